package com.jalvifen.zenvafen3.obb;

import androidx.annotation.Keep;

@Keep
public final class AppResourceId$GifFrame {
    @Keep
    public static final Integer gif_frame_watch_boot_tt4;
    @Keep
    public static final Integer guide_gif_0_tips_es_tt3;
    @Keep
    public static final Integer guide_gif_0_tips_tt3;
    @Keep
    public static final Integer guide_gif_0_tips_zh_tt3;
    @Keep
    public static final Integer guide_gif_1_tips_es_tt3;
    @Keep
    public static final Integer guide_gif_1_tips_tt3;
    @Keep
    public static final Integer guide_gif_1_tips_zh_tt3;
    @Keep
    public static final Integer guide_gif_2_tips_es_tt3;
    @Keep
    public static final Integer guide_gif_2_tips_tt3;
    @Keep
    public static final Integer guide_gif_2_tips_zh_tt3;
    @Keep
    public static final Integer guide_gif_2_tt3;
    @Keep
    public static final Integer anim_sns_voice;
    @Keep
    public static final Integer anim_switch_dev;
    @Keep
    public static final Integer anim_voice_record;
    @Keep
    public static final Integer gif_frame_watch_connect_network_tt4;
    @Keep
    public static final Integer gif_frame_watch_os_upgrade_tt4;
    @Keep
    public static final Integer guide_gif_0_tt3;
    @Keep
    public static final Integer guide_gif_1_tt4;
    @Keep
    public static final Integer guide_gif_2_tt4;
    @Keep
    public static final Integer notification_setting_samsung;

    static {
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
        notification_setting_samsung = new Integer(0);
    }
}
