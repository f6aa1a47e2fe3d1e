/*
 * Ids of the bundled gif and frame-animation resources. AppResourceManifest writes each field by
 * reflection when it loads the manifest, so the fields are not final.
 */
package com.jalvifen.zenvafen3.obb;

import androidx.annotation.Keep;

@Keep
public final class AppResourceId {
    /**
     * Gif and GifFrame have the same shape: public static Integer fields that stay assignable,
     * plus a static block that gives each field its starting value.
     */
    @Keep
    public static final class Gif {
        /**
         * Each field is a boxed Integer, not an int, so reading one into an int unboxes it; the
         * static block below keeps every field non-null from class initialization on.
         */
        @Keep
        public static Integer gi_call_up;
        @Keep
        public static Integer gif_connect_network_tt3;
        @Keep
        public static Integer gif_custom_text_msg;
        @Keep
        public static Integer gif_disconnection_tt3;
        @Keep
        public static Integer gif_disconnection_tt4;
        @Keep
        public static Integer gif_do_not_disturb_tt3;
        @Keep
        public static Integer gif_do_not_disturb_tt4;
        @Keep
        public static Integer gif_find_qr_code_tt3;
        @Keep
        public static Integer gif_find_qr_code_tt4;
        @Keep
        public static Integer gif_find_ttid_tt3;
        @Keep
        public static Integer gif_find_ttid_tt4;
        @Keep
        public static Integer gif_greeting_card_tt3;
        @Keep
        public static Integer gif_greeting_card_tt4;
        @Keep
        public static Integer gif_lock_srceen;
        @Keep
        public static Integer gif_reminder_tt3;
        @Keep
        public static Integer gif_reminder_tt4;
        @Keep
        public static Integer gif_watch_reboot_tt3;
        @Keep
        public static Integer gif_watch_reboot_tt4;
        @Keep
        public static Integer watch_gif_tcloud_backuping;
        @Keep
        public static Integer watch_gif_tcloud_syncing;

        static {
            // The static block runs once, when Gif is first initialized. Until the manifest
            // assigns a field, that field holds 0, which Android uses as the null resource id, so
            // 0 here means no resource.
            gi_call_up = new Integer(0);
            // new Integer creates a separate object for each field, so two fields that both hold 0
            // are not equal under ==; compare ids with equals or after unboxing.
            gif_connect_network_tt3 = new Integer(0);
            gif_custom_text_msg = new Integer(0);
            gif_disconnection_tt3 = new Integer(0);
            gif_disconnection_tt4 = new Integer(0);
            gif_do_not_disturb_tt3 = new Integer(0);
            gif_do_not_disturb_tt4 = new Integer(0);
            gif_find_qr_code_tt3 = new Integer(0);
            gif_find_qr_code_tt4 = new Integer(0);
            gif_find_ttid_tt3 = new Integer(0);
            gif_find_ttid_tt4 = new Integer(0);
            gif_greeting_card_tt3 = new Integer(0);
            gif_greeting_card_tt4 = new Integer(0);
            gif_reminder_tt3 = new Integer(0);
            gif_reminder_tt4 = new Integer(0);
            gif_watch_reboot_tt3 = new Integer(0);
            gif_watch_reboot_tt4 = new Integer(0);
            gif_lock_srceen = new Integer(0);
            watch_gif_tcloud_backuping = new Integer(0);
            watch_gif_tcloud_syncing = new Integer(0);
        }
    }

    @Keep
    public static final class GifFrame {
        /**
         * GifFrame fields follow the same rules as those in Gif: public, static, assignable and
         * boxed, each starting at 0.
         */
        @Keep
        public static Integer gif_frame_watch_boot_tt4;
        @Keep
        public static Integer guide_gif_0_tips_es_tt3;
        @Keep
        public static Integer guide_gif_0_tips_tt3;
        @Keep
        public static Integer guide_gif_0_tips_zh_tt3;
        @Keep
        public static Integer guide_gif_1_tips_es_tt3;
        @Keep
        public static Integer guide_gif_1_tips_tt3;
        @Keep
        public static Integer guide_gif_1_tips_zh_tt3;
        @Keep
        public static Integer guide_gif_2_tips_es_tt3;
        @Keep
        public static Integer guide_gif_2_tips_tt3;
        @Keep
        public static Integer guide_gif_2_tips_zh_tt3;
        @Keep
        public static Integer guide_gif_2_tt3;
        @Keep
        public static Integer anim_sns_voice;
        @Keep
        public static Integer anim_switch_dev;
        @Keep
        public static Integer anim_voice_record;
        @Keep
        public static Integer gif_frame_watch_connect_network_tt4;
        @Keep
        public static Integer gif_frame_watch_os_upgrade_tt4;
        @Keep
        public static Integer guide_gif_0_tt3;
        @Keep
        public static Integer guide_gif_1_tt4;
        @Keep
        public static Integer guide_gif_2_tt4;
        @Keep
        public static Integer notification_setting_samsung;

        static {
            // As in Gif's block, each GifFrame field gets its own Integer holding 0, so a field
            // the manifest never sets reads as 0 rather than null.
            gif_frame_watch_boot_tt4 = new Integer(0);
            guide_gif_0_tips_es_tt3 = new Integer(0);
            guide_gif_0_tips_tt3 = new Integer(0);
            guide_gif_0_tips_zh_tt3 = new Integer(0);
            guide_gif_1_tips_es_tt3 = new Integer(0);
            guide_gif_1_tips_tt3 = new Integer(0);
            guide_gif_1_tips_zh_tt3 = new Integer(0);
            guide_gif_2_tips_es_tt3 = new Integer(0);
            guide_gif_2_tips_tt3 = new Integer(0);
            guide_gif_2_tips_zh_tt3 = new Integer(0);
            guide_gif_2_tt3 = new Integer(0);
            anim_sns_voice = new Integer(0);
            anim_switch_dev = new Integer(0);
            anim_voice_record = new Integer(0);
            gif_frame_watch_connect_network_tt4 = new Integer(0);
            gif_frame_watch_os_upgrade_tt4 = new Integer(0);
            guide_gif_0_tt3 = new Integer(0);
            guide_gif_1_tt4 = new Integer(0);
            guide_gif_2_tt4 = new Integer(0);
            // This block sets all twenty fields declared above. A field added without a line here
            // would start as null, and unboxing it would throw NullPointerException.
            notification_setting_samsung = new Integer(0);
        }
    }
}
