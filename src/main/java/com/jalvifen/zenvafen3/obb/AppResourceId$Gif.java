package com.jalvifen.zenvafen3.obb;

import androidx.annotation.Keep;

@Keep
public final class AppResourceId$Gif {
    @Keep
    public static final Integer gi_call_up;
    @Keep
    public static final Integer gif_connect_network_tt3;
    @Keep
    public static final Integer gif_custom_text_msg;
    @Keep
    public static final Integer gif_disconnection_tt3;
    @Keep
    public static final Integer gif_disconnection_tt4;
    @Keep
    public static final Integer gif_do_not_disturb_tt3;
    @Keep
    public static final Integer gif_do_not_disturb_tt4;
    @Keep
    public static final Integer gif_find_qr_code_tt3;
    @Keep
    public static final Integer gif_find_qr_code_tt4;
    @Keep
    public static final Integer gif_find_ttid_tt3;
    @Keep
    public static final Integer gif_find_ttid_tt4;
    @Keep
    public static final Integer gif_greeting_card_tt3;
    @Keep
    public static final Integer gif_greeting_card_tt4;
    @Keep
    public static final Integer gif_lock_srceen;
    @Keep
    public static final Integer gif_reminder_tt3;
    @Keep
    public static final Integer gif_reminder_tt4;
    @Keep
    public static final Integer gif_watch_reboot_tt3;
    @Keep
    public static final Integer gif_watch_reboot_tt4;
    @Keep
    public static final Integer watch_gif_tcloud_backuping;
    @Keep
    public static final Integer watch_gif_tcloud_syncing;

    static {
        gi_call_up = new Integer(0);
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
