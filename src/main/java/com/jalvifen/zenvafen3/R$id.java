/*
 * Maps 1,278 names to distinct int ids, one constant per name, in the form Android uses for
 * generated resource id classes, so that code can use a name where a view or tag id is needed. The
 * values begin at 2131296256 and rise by exactly one per field in declaration order, with no gaps
 * and no repeats, ending at 2131297533. The declarations are sorted by comparing the UTF-16 code
 * units of the names, so names starting with an uppercase letter come first, then names starting
 * with an underscore, then names starting with a lowercase letter. The class holds no mutable
 * state and has no methods, so nothing has to be called in any particular order; code only reads
 * its fields.
 */
package com.jalvifen.zenvafen3;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or
 * instantiated and serves only as a namespace for the static fields. Every field is a static final
 * int with a literal initializer, which makes each one a compile-time constant. Java copies such
 * constants into every class that reads them, so if a value here changes, classes compiled against
 * the old value keep the old number until they are recompiled. Constant fields can also be used as
 * switch case labels, because each value is known at compile time.
 */
public final class R$id {
  /**
   * This field has the lowest value in the class. The value of any later field equals 2131296256
   * plus that field's position in the sorted list, counting from zero. For example, ALT is one
   * place further down and is 2131296257, and the last field, zero_corner_chip, is at position
   * 1277 and is 2131297533.
   */
  public static final int AFRIKAANS = 2131296256;
  
  public static final int ALT = 2131296257;
  
  /**
   * Names in this uppercase run are compared one character code at a time. ARABIC comes after ALT
   * because 'R' (0x52) is greater than 'L' (0x4C), which gives ARABIC the next value, 2131296258.
   */
  public static final int ARABIC = 2131296258;
  
  public static final int BENGALI = 2131296259;
  
  /**
   * BOTTOM_END and BOTTOM_START come before BaseQuickAdapter_databinding_support because the
   * second characters compare 'O' (0x4F) against 'a' (0x61). Uppercase letters have lower codes
   * than lowercase ones, so a capitalised second letter sorts first even though both names start
   * with 'B'.
   */
  public static final int BOTTOM_END = 2131296260;
  
  public static final int BOTTOM_START = 2131296261;
  
  /**
   * The four BaseQuickAdapter_ names sit next to each other at 2131296262 through 2131296265
   * because they share a long prefix. After the prefix they are ordered d, d, s, v, and
   * dragging_support comes after databinding_support because 'r' is greater than 'a'.
   */
  public static final int BaseQuickAdapter_databinding_support = 2131296262;
  
  public static final int BaseQuickAdapter_dragging_support = 2131296263;
  
  public static final int BaseQuickAdapter_swiping_support = 2131296264;
  
  public static final int BaseQuickAdapter_viewholder_support = 2131296265;
  
  /**
   * CENTER (2131296266) and the lowercase center further down (2131296570) are separate fields
   * with values 304 apart, because Java identifiers are case-sensitive. Code that picks one of
   * them by name has to use the exact case. Otherwise it gets the other id, and comparisons
   * between the two never match.
   */
  public static final int CENTER = 2131296266;
  
  public static final int CHINESE_SIMPLIFIED = 2131296267;
  
  public static final int CHINESE_TRADITIONAL = 2131296268;
  
  public static final int CTRL = 2131296269;
  
  public static final int CZECH = 2131296270;
  
  /**
   * ChasingDots follows CZECH because the second characters compare 'Z' (0x5A) against 'h' (0x68).
   * Every name that starts with an uppercase letter followed by another uppercase letter sorts
   * before names with the same first letter followed by a lowercase letter.
   */
  public static final int ChasingDots = 2131296271;
  
  /**
   * Circle (2131296272) and the lowercase circle (2131296586) differ only in the case of their
   * first letter. They are still distinct constants, 314 apart, and an id compared against one
   * never equals the other.
   */
  public static final int Circle = 2131296272;
  
  public static final int CubeGrid = 2131296273;
  
  public static final int DUTCH = 2131296274;
  
  public static final int DoubleBounce = 2131296275;
  
  public static final int ENGLISH = 2131296276;
  
  /**
   * Emoji_GridView sorts after ENGLISH, at 2131296277, because the second characters compare 'N'
   * (0x4E) against 'm' (0x6D). The same rule places FadingCircle (2131296283) after FUNCTION and
   * places FoldingCube right after it.
   */
  public static final int Emoji_GridView = 2131296277;
  
  public static final int FARSI = 2131296278;
  
  /**
   * FIXED_LINE comes directly before FIXED_LINE_OR_MOBILE because a name that is a prefix of
   * another sorts first. So the shorter name gets 2131296279 and the longer one gets 2131296280.
   */
  public static final int FIXED_LINE = 2131296279;
  
  public static final int FIXED_LINE_OR_MOBILE = 2131296280;
  
  public static final int FRENCH = 2131296281;
  
  public static final int FUNCTION = 2131296282;
  
  public static final int FadingCircle = 2131296283;
  
  public static final int FoldingCube = 2131296284;
  
  public static final int GERMAN = 2131296285;
  
  public static final int GUJARATI = 2131296286;
  
  public static final int HEBREW = 2131296287;
  
  public static final int HINDI = 2131296288;
  
  public static final int INDONESIA = 2131296289;
  
  public static final int ITALIAN = 2131296290;
  
  public static final int JAPANESE = 2131296291;
  
  public static final int KOREAN = 2131296292;
  
  /**
   * LEFT (2131296293) is unrelated in value to the lowercase left (2131296880), which is 587
   * higher. The same case split appears for RIGHT and right, and for PAGER and pager. An uppercase
   * id and its lowercase twin can never stand in for each other.
   */
  public static final int LEFT = 2131296293;
  
  /**
   * The LOCALE_, NETWORK_ and SIM_ names form ordered families in which a shorter name sorts
   * before any name it is a prefix of. For example, LOCALE_NETWORK (2131296294) comes directly
   * before LOCALE_NETWORK_SIM (2131296295), and LOCALE_ONLY comes after both because 'O' is
   * greater than 'N'.
   */
  public static final int LOCALE_NETWORK = 2131296294;
  
  public static final int LOCALE_NETWORK_SIM = 2131296295;
  
  public static final int LOCALE_ONLY = 2131296296;
  
  public static final int LOCALE_SIM = 2131296297;
  
  public static final int LOCALE_SIM_NETWORK = 2131296298;
  
  public static final int META = 2131296299;
  
  public static final int MOBILE = 2131296300;
  
  public static final int NETWORK_LOCALE = 2131296301;
  
  public static final int NETWORK_LOCALE_SIM = 2131296302;
  
  public static final int NETWORK_ONLY = 2131296303;
  
  public static final int NETWORK_SIM = 2131296304;
  
  public static final int NETWORK_SIM_LOCALE = 2131296305;
  
  public static final int NO_DEBUG = 2131296306;
  
  /**
   * PAGER is 2131296307. The lowercase pager much further down is 2131297049, 742 higher, and the
   * two are not interchangeable.
   */
  public static final int PAGER = 2131296307;
  
  public static final int PERSONAL_NUMBER = 2131296308;
  
  public static final int POLISH = 2131296309;
  
  public static final int PORTUGUESE = 2131296310;
  
  public static final int PREMIUM_RATE = 2131296311;
  
  public static final int PUNJABI = 2131296312;
  
  /**
   * Pulse comes after PUNJABI because the second characters compare 'U' (0x55) against 'u' (0x75).
   * Names with mixed-case tails are placed by their first differing code unit, not by any
   * case-insensitive order.
   */
  public static final int Pulse = 2131296313;
  
  /**
   * RIGHT is 2131296314. The lowercase right appears later at 2131297091, 777 higher.
   */
  public static final int RIGHT = 2131296314;
  
  public static final int RUSSIAN = 2131296315;
  
  public static final int RotatingPlane = 2131296316;
  
  public static final int SHARED_COST = 2131296317;
  
  public static final int SHIFT = 2131296318;
  
  public static final int SHOW_ALL = 2131296319;
  
  public static final int SHOW_PATH = 2131296320;
  
  public static final int SHOW_PROGRESS = 2131296321;
  
  public static final int SIM_LOCALE = 2131296322;
  
  public static final int SIM_LOCALE_NETWORK = 2131296323;
  
  public static final int SIM_NETWORK = 2131296324;
  
  public static final int SIM_NETWORK_LOCALE = 2131296325;
  
  public static final int SIM_ONLY = 2131296326;
  
  public static final int SLOVAK = 2131296327;
  
  public static final int SPANISH = 2131296328;
  
  public static final int SWEDISH = 2131296329;
  
  public static final int SYM = 2131296330;
  
  public static final int TOLL_FREE = 2131296331;
  
  public static final int TOP_END = 2131296332;
  
  public static final int TOP_START = 2131296333;
  
  public static final int TURKISH = 2131296334;
  
  /**
   * ThreeBounce follows TURKISH because 'U' (0x55) is lower than 'h' (0x68). The run of
   * uppercase-initial names then continues with UAN and ends with Wave at 2131296343, which is
   * position 87. So 88 fields start with an uppercase letter.
   */
  public static final int ThreeBounce = 2131296335;
  
  public static final int UAN = 2131296336;
  
  public static final int UKRAINIAN = 2131296337;
  
  public static final int UNKNOWN = 2131296338;
  
  public static final int UZBEK = 2131296339;
  
  public static final int VOICEMAIL = 2131296340;
  
  public static final int VOIP = 2131296341;
  
  public static final int WanderingCubes = 2131296342;
  
  public static final int Wave = 2131296343;
  
  /**
   * The underscore-initial names start here, at 2131296344 (position 88). They come after every
   * uppercase-initial name because '_' (0x5F) is above 'Z' (0x5A). They come before every
   * lowercase-initial name because '_' is below 'a' (0x61).
   */
  public static final int _customId_0_ = 2131296344;
  
  /**
   * _customId_10_ sorts before _customId_1_ because, after the shared "_customId_1", the next code
   * unit is '0' (0x30) in one name and '_' (0x5F) in the other. So the ten names _10_ to _19_ take
   * 2131296345 to 2131296354, and only then does _1_ get 2131296355.
   */
  public static final int _customId_10_ = 2131296345;
  
  public static final int _customId_11_ = 2131296346;
  
  public static final int _customId_12_ = 2131296347;
  
  public static final int _customId_13_ = 2131296348;
  
  public static final int _customId_14_ = 2131296349;
  
  public static final int _customId_15_ = 2131296350;
  
  public static final int _customId_16_ = 2131296351;
  
  public static final int _customId_17_ = 2131296352;
  
  public static final int _customId_18_ = 2131296353;
  
  public static final int _customId_19_ = 2131296354;
  
  /**
   * _customId_1_ is 2131296355, 11 above _customId_0_, not 1 above it. The numeric suffix does not
   * give an id's position: _2_ is 2131296356 and _9_ is 2131296363, so an id must never be
   * computed by adding a suffix number to _customId_0_.
   */
  public static final int _customId_1_ = 2131296355;
  
  public static final int _customId_2_ = 2131296356;
  
  public static final int _customId_3_ = 2131296357;
  
  public static final int _customId_4_ = 2131296358;
  
  public static final int _customId_5_ = 2131296359;
  
  public static final int _customId_6_ = 2131296360;
  
  public static final int _customId_7_ = 2131296361;
  
  public static final int _customId_8_ = 2131296362;
  
  /**
   * _customId_9_ closes the underscore block at 2131296363. That makes 20 underscore-initial
   * fields, positions 88 to 107.
   */
  public static final int _customId_9_ = 2131296363;
  
  /**
   * The lowercase names start here, at 2131296364 (position 108), and run to the end of the class.
   * A lowercase-initial name always has a higher value than any uppercase-initial or
   * underscore-initial one.
   */
  public static final int accelerate = 2131296364;
  
  public static final int accessibility_action_clickable_span = 2131296365;
  
  /**
   * The 32 numbered accessibility_custom_action_ ids fill 2131296366 to 2131296397 in text order,
   * not numeric order. The sequence is 0, 1, 10 to 19, 2, 20 to 29, 3, 30, 31, 4, 5, 6, 7, 8, 9.
   * Looping from _0 and adding a counter therefore does not reach the field with the matching
   * suffix.
   */
  public static final int accessibility_custom_action_0 = 2131296366;
  
  public static final int accessibility_custom_action_1 = 2131296367;
  
  public static final int accessibility_custom_action_10 = 2131296368;
  
  public static final int accessibility_custom_action_11 = 2131296369;
  
  public static final int accessibility_custom_action_12 = 2131296370;
  
  public static final int accessibility_custom_action_13 = 2131296371;
  
  public static final int accessibility_custom_action_14 = 2131296372;
  
  public static final int accessibility_custom_action_15 = 2131296373;
  
  public static final int accessibility_custom_action_16 = 2131296374;
  
  public static final int accessibility_custom_action_17 = 2131296375;
  
  public static final int accessibility_custom_action_18 = 2131296376;
  
  public static final int accessibility_custom_action_19 = 2131296377;
  
  /**
   * accessibility_custom_action_2 is 2131296378, 12 above _0. Between them sit _1 and the ten
   * names _10 through _19, which all sort earlier because their third-from-last character '1' is
   * lower than '2'.
   */
  public static final int accessibility_custom_action_2 = 2131296378;
  
  public static final int accessibility_custom_action_20 = 2131296379;
  
  public static final int accessibility_custom_action_21 = 2131296380;
  
  public static final int accessibility_custom_action_22 = 2131296381;
  
  public static final int accessibility_custom_action_23 = 2131296382;
  
  public static final int accessibility_custom_action_24 = 2131296383;
  
  public static final int accessibility_custom_action_25 = 2131296384;
  
  public static final int accessibility_custom_action_26 = 2131296385;
  
  public static final int accessibility_custom_action_27 = 2131296386;
  
  public static final int accessibility_custom_action_28 = 2131296387;
  
  public static final int accessibility_custom_action_29 = 2131296388;
  
  public static final int accessibility_custom_action_3 = 2131296389;
  
  /**
   * _30 and _31 come directly after _3 (2131296389), at 2131296390 and 2131296391. Then _4 resumes
   * at 2131296392. This shows again that the position follows string comparison.
   */
  public static final int accessibility_custom_action_30 = 2131296390;
  
  public static final int accessibility_custom_action_31 = 2131296391;
  
  public static final int accessibility_custom_action_4 = 2131296392;
  
  public static final int accessibility_custom_action_5 = 2131296393;
  
  public static final int accessibility_custom_action_6 = 2131296394;
  
  public static final int accessibility_custom_action_7 = 2131296395;
  
  public static final int accessibility_custom_action_8 = 2131296396;
  
  public static final int accessibility_custom_action_9 = 2131296397;
  
  /**
   * action0 comes after every accessibility_ name because "acc" is lower than "act". It comes
   * before action_bar because '0' (0x30) is lower than '_' (0x5F), which gives it 2131296398.
   */
  public static final int action0 = 2131296398;
  
  public static final int action_bar = 2131296399;
  
  public static final int action_bar_activity_content = 2131296400;
  
  public static final int action_bar_container = 2131296401;
  
  public static final int action_bar_root = 2131296402;
  
  public static final int action_bar_spinner = 2131296403;
  
  public static final int action_bar_subtitle = 2131296404;
  
  public static final int action_bar_title = 2131296405;
  
  public static final int action_container = 2131296406;
  
  public static final int action_context_bar = 2131296407;
  
  public static final int action_divider = 2131296408;
  
  public static final int action_image = 2131296409;
  
  public static final int action_menu_divider = 2131296410;
  
  public static final int action_menu_presenter = 2131296411;
  
  public static final int action_mode_bar = 2131296412;
  
  public static final int action_mode_bar_stub = 2131296413;
  
  public static final int action_mode_close_button = 2131296414;
  
  public static final int action_text = 2131296415;
  
  public static final int actions = 2131296416;
  
  public static final int activity_chooser_view_content = 2131296417;
  
  public static final int add = 2131296418;
  
  public static final int adjust_height = 2131296419;
  
  public static final int adjust_width = 2131296420;
  
  public static final int afterText = 2131296421;
  
  public static final int album_cover = 2131296422;
  
  public static final int album_media_count = 2131296423;
  
  public static final int album_name = 2131296424;
  
  public static final int alertTitle = 2131296425;
  
  public static final int aligned = 2131296426;
  
  public static final int all = 2131296427;
  
  public static final int always = 2131296428;
  
  public static final int anim_msg_voice = 2131296429;
  
  public static final int animateToEnd = 2131296430;
  
  public static final int animateToStart = 2131296431;
  
  public static final int arrowIcon = 2131296432;
  
  public static final int asConfigured = 2131296433;
  
  public static final int async = 2131296434;
  
  public static final int auto = 2131296435;
  
  public static final int autoComplete = 2131296436;
  
  public static final int autoCompleteToEnd = 2131296437;
  
  public static final int autoCompleteToStart = 2131296438;
  
  /**
   * back_btn, at 2131296439, is the first name in the 'b' range. Fields that share a leading
   * letter always sit in one unbroken block of values, because the list is fully sorted.
   */
  public static final int back_btn = 2131296439;
  
  public static final int barrier = 2131296440;
  
  public static final int barrier_rate = 2131296441;
  
  public static final int baseline = 2131296442;
  
  public static final int beforeText = 2131296443;
  
  public static final int beginOnFirstDraw = 2131296444;
  
  public static final int beginning = 2131296445;
  
  public static final int bgLayout = 2131296446;
  
  public static final int bgaqrcode_camera_preview = 2131296447;
  
  public static final int blocking = 2131296448;
  
  public static final int bmob_update_content = 2131296449;
  
  public static final int bmob_update_id_cancel = 2131296450;
  
  public static final int bmob_update_id_check = 2131296451;
  
  public static final int bmob_update_id_close = 2131296452;
  
  public static final int bmob_update_id_ignore = 2131296453;
  
  public static final int bmob_update_id_ok = 2131296454;
  
  public static final int bmob_update_wifi_indicator = 2131296455;
  
  /**
   * bottom is 2131296456 and has no numeric link to BOTTOM_END or BOTTOM_START near the top of the
   * class. Case-only differences give unrelated ids.
   */
  public static final int bottom = 2131296456;
  
  public static final int bottomToTop = 2131296457;
  
  public static final int bottom_seek_progress = 2131296458;
  
  public static final int bottom_to_top = 2131296459;
  
  public static final int bottom_toolbar = 2131296460;
  
  public static final int bottom_tools_container = 2131296461;
  
  public static final int bottom_tools_line = 2131296462;
  
  public static final int bounce = 2131296463;
  
  public static final int btnCenter = 2131296464;
  
  public static final int btnLeft = 2131296465;
  
  public static final int btnRight = 2131296466;
  
  /**
   * The names sharing the prefix btn_ take one unbroken range, from 2131296467 here to 2131296557
   * at btn_why_verify_on_watch_unavailable, 91 fields in all. Inside the range, btn_add_sns comes
   * before btn_add_sns_pic, and btn_add_sns_pic comes before btn_add_sns_pic_empty, because each
   * is a prefix of the next.
   */
  public static final int btn_add_sns = 2131296467;
  
  public static final int btn_add_sns_pic = 2131296468;
  
  public static final int btn_add_sns_pic_empty = 2131296469;
  
  public static final int btn_admin_unbound_self = 2131296470;
  
  public static final int btn_agree = 2131296471;
  
  public static final int btn_allow = 2131296472;
  
  public static final int btn_block = 2131296473;
  
  public static final int btn_call = 2131296474;
  
  public static final int btn_cancel = 2131296475;
  
  public static final int btn_clear = 2131296476;
  
  public static final int btn_close = 2131296477;
  
  public static final int btn_collect = 2131296478;
  
  public static final int btn_comment_resend = 2131296479;
  
  public static final int btn_complete = 2131296480;
  
  public static final int btn_confirm = 2131296481;
  
  public static final int btn_contacts = 2131296482;
  
  public static final int btn_del = 2131296483;
  
  public static final int btn_del_sns_pic = 2131296484;
  
  public static final int btn_delete = 2131296485;
  
  public static final int btn_delete_extend = 2131296486;
  
  public static final int btn_disagree = 2131296487;
  
  public static final int btn_done = 2131296488;
  
  public static final int btn_face = 2131296489;
  
  public static final int btn_forgot_password = 2131296490;
  
  public static final int btn_fun = 2131296491;
  
  public static final int btn_get_verification_code = 2131296492;
  
  public static final int btn_group_chat = 2131296493;
  
  public static final int btn_guide_next = 2131296494;
  
  public static final int btn_guide_return = 2131296495;
  
  public static final int btn_hang_up = 2131296496;
  
  public static final int btn_hide = 2131296497;
  
  public static final int btn_history_trace = 2131296498;
  
  public static final int btn_locate_all_devices = 2131296499;
  
  public static final int btn_locate_dev = 2131296500;
  
  public static final int btn_locate_user = 2131296501;
  
  public static final int btn_login = 2131296502;
  
  public static final int btn_modify_permission = 2131296503;
  
  public static final int btn_more_operate = 2131296504;
  
  public static final int btn_msg = 2131296505;
  
  public static final int btn_multimedia = 2131296506;
  
  public static final int btn_my_sns = 2131296507;
  
  public static final int btn_next = 2131296508;
  
  public static final int btn_pair = 2131296509;
  
  public static final int btn_pause = 2131296510;
  
  public static final int btn_play = 2131296511;
  
  public static final int btn_play_extend = 2131296512;
  
  public static final int btn_playback = 2131296513;
  
  public static final int btn_previous = 2131296514;
  
  public static final int btn_record = 2131296515;
  
  public static final int btn_register = 2131296516;
  
  public static final int btn_reject = 2131296517;
  
  public static final int btn_reminder = 2131296518;
  
  public static final int btn_reply_resend = 2131296519;
  
  public static final int btn_resume = 2131296520;
  
  public static final int btn_return = 2131296521;
  
  public static final int btn_save = 2131296522;
  
  public static final int btn_see_all_friends = 2131296523;
  
  public static final int btn_select_email = 2131296524;
  
  public static final int btn_select_google_pixel = 2131296525;
  
  public static final int btn_select_parent_watch_icon = 2131296526;
  
  public static final int btn_select_phone = 2131296527;
  
  public static final int btn_select_samsung = 2131296528;
  
  public static final int btn_send = 2131296529;
  
  public static final int btn_share = 2131296530;
  
  public static final int btn_sns_notify = 2131296531;
  
  public static final int btn_switch_emoji = 2131296532;
  
  public static final int btn_switch_map_type = 2131296533;
  
  public static final int btn_switch_mock_mode = 2131296534;
  
  public static final int btn_switch_more = 2131296535;
  
  public static final int btn_switch_server = 2131296536;
  
  public static final int btn_switch_voice = 2131296537;
  
  public static final int btn_tab = 2131296538;
  
  public static final int btn_test = 2131296539;
  
  public static final int btn_try = 2131296540;
  
  public static final int btn_update = 2131296541;
  
  public static final int btn_video_call = 2131296542;
  
  public static final int btn_video_camera = 2131296543;
  
  public static final int btn_video_mute = 2131296544;
  
  public static final int btn_voice = 2131296545;
  
  public static final int btn_voice_call = 2131296546;
  
  public static final int btn_voice_delete = 2131296547;
  
  public static final int btn_voice_input = 2131296548;
  
  public static final int btn_voice_msg_play = 2131296549;
  
  public static final int btn_voice_msg_play_mode = 2131296550;
  
  public static final int btn_voice_or_text = 2131296551;
  
  public static final int btn_voice_play = 2131296552;
  
  public static final int btn_voice_play_mode = 2131296553;
  
  public static final int btn_voice_speaker = 2131296554;
  
  public static final int btn_welcome_cancel = 2131296555;
  
  public static final int btn_why = 2131296556;
  
  public static final int btn_why_verify_on_watch_unavailable = 2131296557;
  
  public static final int buttonPanel = 2131296558;
  
  public static final int button_apply = 2131296559;
  
  public static final int button_back = 2131296560;
  
  public static final int button_preview = 2131296561;
  
  public static final int buttonsContainer = 2131296562;
  
  public static final int bvp_layout_indicator = 2131296563;
  
  public static final int cache_measures = 2131296564;
  
  public static final int calligraphy_tag_id = 2131296565;
  
  public static final int cancel_action = 2131296566;
  
  public static final int cancel_button = 2131296567;
  
  public static final int cb_privacy_policy = 2131296568;
  
  public static final int cb_select = 2131296569;
  
  /**
   * center is 2131296570. center_horizontal, center_play_btn and center_vertical follow in that
   * order because, after "center_", 'h' is lower than 'p', which is lower than 'v'.
   */
  public static final int center = 2131296570;
  
  public static final int center_horizontal = 2131296571;
  
  public static final int center_play_btn = 2131296572;
  
  public static final int center_vertical = 2131296573;
  
  public static final int chain = 2131296574;
  
  public static final int chains = 2131296575;
  
  public static final int check_view = 2131296576;
  
  public static final int checkbox = 2131296577;
  
  public static final int checkboxs = 2131296578;
  
  public static final int checked = 2131296579;
  
  /**
   * chip sorts first, at 2131296580. chip1, chip2 and chip3 come next, and chip_group comes last
   * at 2131296584, because the digits (0x31 to 0x33) are lower than '_' (0x5F).
   */
  public static final int chip = 2131296580;
  
  public static final int chip1 = 2131296581;
  
  public static final int chip2 = 2131296582;
  
  public static final int chip3 = 2131296583;
  
  public static final int chip_group = 2131296584;
  
  public static final int chronometer = 2131296585;
  
  /**
   * circle is 2131296586, 314 above Circle near the top of the class.
   */
  public static final int circle = 2131296586;
  
  public static final int circularProgressBar = 2131296587;
  
  public static final int clear_text = 2131296588;
  
  public static final int clip_horizontal = 2131296589;
  
  public static final int clip_vertical = 2131296590;
  
  public static final int collapseActionView = 2131296591;
  
  public static final int color = 2131296592;
  
  public static final int comment_praised_user_container = 2131296593;
  
  public static final int comment_voice_container = 2131296594;
  
  public static final int confirm_button = 2131296595;
  
  public static final int container = 2131296596;
  
  public static final int container_admin = 2131296597;
  
  public static final int container_btn_sns_notify = 2131296598;
  
  public static final int container_char_platform = 2131296599;
  
  public static final int container_content = 2131296600;
  
  public static final int container_duration = 2131296601;
  
  public static final int container_friend_blacklist = 2131296602;
  
  public static final int container_friend_list = 2131296603;
  
  public static final int container_friends_state = 2131296604;
  
  public static final int container_locate_dev = 2131296605;
  
  public static final int container_operate = 2131296606;
  
  public static final int container_pin = 2131296607;
  
  public static final int container_right_fun = 2131296608;
  
  public static final int container_steps = 2131296609;
  
  public static final int container_time = 2131296610;
  
  public static final int container_tips = 2131296611;
  
  public static final int container_user = 2131296612;
  
  public static final int container_watch = 2131296613;
  
  public static final int container_welcome = 2131296614;
  
  public static final int content = 2131296615;
  
  public static final int contentPanel = 2131296616;
  
  public static final int control_layout = 2131296617;
  
  public static final int coordinator = 2131296618;
  
  public static final int cos = 2131296619;
  
  public static final int countryCodeHolder = 2131296620;
  
  public static final int custom = 2131296621;
  
  public static final int customPanel = 2131296622;
  
  public static final int custom_notch_view = 2131296623;
  
  public static final int cut = 2131296624;
  
  public static final int cv_crop_image = 2131296625;
  
  public static final int dark = 2131296626;
  
  public static final int dash = 2131296627;
  
  public static final int date_picker_actions = 2131296628;
  
  public static final int decelerate = 2131296629;
  
  public static final int decelerateAndComplete = 2131296630;
  
  public static final int decor_content_parent = 2131296631;
  
  public static final int default_activity_button = 2131296632;
  
  public static final int deltaRelative = 2131296633;
  
  public static final int dependency_ordering = 2131296634;
  
  public static final int design_bottom_sheet = 2131296635;
  
  public static final int design_menu_item_action_area = 2131296636;
  
  public static final int design_menu_item_action_area_stub = 2131296637;
  
  public static final int design_menu_item_text = 2131296638;
  
  public static final int design_navigation_view = 2131296639;
  
  public static final int dialogContentContainer = 2131296640;
  
  public static final int dialogContentLayout = 2131296641;
  
  public static final int dialogLayout = 2131296642;
  
  public static final int dialog_button = 2131296643;
  
  public static final int dialog_star = 2131296644;
  
  public static final int dialog_top_bg = 2131296645;
  
  public static final int dimensions = 2131296646;
  
  public static final int direct = 2131296647;
  
  public static final int disableHome = 2131296648;
  
  public static final int disablePostScroll = 2131296649;
  
  public static final int disableScroll = 2131296650;
  
  public static final int divider = 2131296651;
  
  public static final int divider_mGreetingCardSelector = 2131296652;
  
  public static final int down = 2131296653;
  
  public static final int dragDown = 2131296654;
  
  public static final int dragEnd = 2131296655;
  
  public static final int dragLeft = 2131296656;
  
  public static final int dragRight = 2131296657;
  
  public static final int dragStart = 2131296658;
  
  public static final int dragUp = 2131296659;
  
  public static final int drawableWithText = 2131296660;
  
  public static final int drawerLayout = 2131296661;
  
  public static final int dropdown_menu = 2131296662;
  
  public static final int duration = 2131296663;
  
  public static final int easeIn = 2131296664;
  
  public static final int easeInOut = 2131296665;
  
  public static final int easeOut = 2131296666;
  
  public static final int editText_search = 2131296667;
  
  public static final int edit_query = 2131296668;
  
  public static final int edittext_cleanable_container = 2131296669;
  
  public static final int edittext_clearable = 2131296670;
  
  public static final int edittext_text_count_limit_handler = 2131296671;
  
  public static final int ek_bar = 2131296672;
  
  public static final int emojicon_icon = 2131296673;
  
  public static final int emojis_backspace = 2131296674;
  
  public static final int emojis_pager = 2131296675;
  
  public static final int emojis_tab = 2131296676;
  
  public static final int emojis_tab_0_recents = 2131296677;
  
  public static final int emojis_tab_1_people = 2131296678;
  
  public static final int emojis_tab_2_nature = 2131296679;
  
  public static final int emojis_tab_3_objects = 2131296680;
  
  public static final int emojis_tab_4_cars = 2131296681;
  
  public static final int emojis_tab_5_punctuation = 2131296682;
  
  public static final int empty_view = 2131296683;
  
  public static final int empty_view_content = 2131296684;
  
  public static final int end = 2131296685;
  
  public static final int end_padder = 2131296686;
  
  public static final int enterAlways = 2131296687;
  
  public static final int enterAlwaysCollapsed = 2131296688;
  
  public static final int error_layout = 2131296689;
  
  public static final int error_text = 2131296690;
  
  public static final int etInput = 2131296691;
  
  /**
   * et_Label_ and et_label are distinct fields 10 apart (2131296692 and 2131296702). The uppercase
   * 'L' (0x4C) places et_Label_ ahead of even et_chat, because 'L' is lower than 'c'. Choosing
   * between the two requires matching the exact spelling, including the trailing underscore.
   */
  public static final int et_Label_ = 2131296692;
  
  public static final int et_chat = 2131296693;
  
  public static final int et_code = 2131296694;
  
  public static final int et_content = 2131296695;
  
  public static final int et_country_code = 2131296696;
  
  public static final int et_email = 2131296697;
  
  public static final int et_im_input = 2131296698;
  
  public static final int et_imei = 2131296699;
  
  public static final int et_input = 2131296700;
  
  public static final int et_input_verification_code = 2131296701;
  
  public static final int et_label = 2131296702;
  
  public static final int et_name = 2131296703;
  
  public static final int et_name1 = 2131296704;
  
  public static final int et_new_password = 2131296705;
  
  public static final int et_new_password_again = 2131296706;
  
  public static final int et_old_password = 2131296707;
  
  public static final int et_parent_email = 2131296708;
  
  public static final int et_password = 2131296709;
  
  public static final int et_password_again = 2131296710;
  
  public static final int et_phone = 2131296711;
  
  public static final int et_phone_code = 2131296712;
  
  public static final int et_query = 2131296713;
  
  public static final int et_signature = 2131296714;
  
  public static final int et_title = 2131296715;
  
  public static final int et_user = 2131296716;
  
  public static final int exitUntilCollapsed = 2131296717;
  
  public static final int expand_activities_button = 2131296718;
  
  public static final int expanded_menu = 2131296719;
  
  public static final int fade = 2131296720;
  
  public static final int fast_scroller = 2131296721;
  
  public static final int fastscroll = 2131296722;
  
  public static final int fill = 2131296723;
  
  public static final int fill_horizontal = 2131296724;
  
  public static final int fill_vertical = 2131296725;
  
  public static final int filled = 2131296726;
  
  public static final int fitCenter = 2131296727;
  
  public static final int fitToContents = 2131296728;
  
  public static final int fitXY = 2131296729;
  
  public static final int fixed = 2131296730;
  
  public static final int fl_always = 2131296731;
  
  public static final int fl_dev_container = 2131296732;
  
  public static final int fl_play_all_network = 2131296733;
  
  public static final int fl_play_wifi_only = 2131296734;
  
  public static final int flag_arrow = 2131296735;
  
  public static final int flag_cursor = 2131296736;
  
  public static final int flag_expandable_arrow = 2131296737;
  
  public static final int flag_expandable_arrow_black_list = 2131296738;
  
  public static final int flag_expandable_arrow_friends = 2131296739;
  
  public static final int flag_expandable_arrow_request = 2131296740;
  
  public static final int flag_group_chat_unread = 2131296741;
  
  public static final int flag_im_warn = 2131296742;
  
  public static final int flag_single_chat_unread = 2131296743;
  
  public static final int flag_sns_notify_unread = 2131296744;
  
  public static final int flag_sysmsg_unread = 2131296745;
  
  public static final int flag_unread = 2131296746;
  
  public static final int flag_warn = 2131296747;
  
  public static final int flip = 2131296748;
  
  public static final int floating = 2131296749;
  
  public static final int forever = 2131296750;
  
  public static final int fragment_container_view_tag = 2131296751;
  
  public static final int fragment_title = 2131296752;
  
  public static final int fullscreen_content = 2131296753;
  
  public static final int fun_choose_from_photos = 2131296754;
  
  public static final int functions_container_bottom = 2131296755;
  
  public static final int functions_container_top = 2131296756;
  
  public static final int ghost_view = 2131296757;
  
  public static final int ghost_view_holder = 2131296758;
  
  public static final int gif = 2131296759;
  
  public static final int glide_custom_view_target_tag = 2131296760;
  
  public static final int gone = 2131296761;
  
  public static final int graph = 2131296762;
  
  public static final int graph_wrap = 2131296763;
  
  public static final int greeting_card_video_container = 2131296764;
  
  public static final int group_divider = 2131296765;
  
  public static final int grouping = 2131296766;
  
  public static final int groups = 2131296767;
  
  /**
   * guideLine, guideLine1 and guideLine2 take 2131296768 to 2131296770, ahead of
   * guide_bottom_container (2131296771). After "guide", 'L' (0x4C) is lower than '_' (0x5F), and
   * the unsuffixed name comes first because it is a prefix of the others.
   */
  public static final int guideLine = 2131296768;
  
  public static final int guideLine1 = 2131296769;
  
  public static final int guideLine2 = 2131296770;
  
  public static final int guide_bottom_container = 2131296771;
  
  public static final int gv_emotion = 2131296772;
  
  public static final int gv_functions = 2131296773;
  
  public static final int has_played = 2131296774;
  
  public static final int headsContainer = 2131296775;
  
  public static final int hideable = 2131296776;
  
  public static final int hint = 2131296777;
  
  public static final int history_include = 2131296778;
  
  public static final int history_play = 2131296779;
  
  public static final int history_quickly = 2131296780;
  
  public static final int history_seekbar = 2131296781;
  
  public static final int history_slowly = 2131296782;
  
  public static final int history_start = 2131296783;
  
  public static final int home = 2131296784;
  
  public static final int homeAsUp = 2131296785;
  
  public static final int honorRequest = 2131296786;
  
  public static final int horizontal = 2131296787;
  
  public static final int hsv_toolbar = 2131296788;
  
  public static final int hybrid = 2131296789;
  
  public static final int ic_icon = 2131296790;
  
  public static final int icon = 2131296791;
  
  public static final int icon_group = 2131296792;
  
  public static final int icon_only = 2131296793;
  
  public static final int id_autolayout = 2131296794;
  
  public static final int id_ivRight = 2131296795;
  
  public static final int id_rlRight = 2131296796;
  
  public static final int id_tag_pageset = 2131296797;
  
  public static final int id_toolbar_left = 2131296798;
  
  public static final int id_toolbar_right = 2131296799;
  
  public static final int id_tvRight = 2131296800;
  
  public static final int id_tvTitle = 2131296801;
  
  public static final int ifRoom = 2131296802;
  
  public static final int ignore = 2131296803;
  
  public static final int ignoreRequest = 2131296804;
  
  public static final int image = 2131296805;
  
  public static final int imageView_arrow = 2131296806;
  
  public static final int image_flag = 2131296807;
  
  public static final int image_view = 2131296808;
  
  public static final int img_clear_query = 2131296809;
  
  public static final int img_dismiss = 2131296810;
  
  public static final int immersion_fits_layout_overlap = 2131296811;
  
  public static final int immersion_navigation_bar_view = 2131296812;
  
  public static final int immersion_status_bar_view = 2131296813;
  
  public static final int info = 2131296814;
  
  public static final int inputLayout = 2131296815;
  
  public static final int inside = 2131296816;
  
  public static final int invisible = 2131296817;
  
  public static final int italic = 2131296818;
  
  public static final int item1 = 2131296819;
  
  public static final int item2 = 2131296820;
  
  public static final int item3 = 2131296821;
  
  public static final int item4 = 2131296822;
  
  public static final int itemContent = 2131296823;
  
  public static final int item_touch_helper_previous_elevation = 2131296824;
  
  public static final int iv_ads_pic = 2131296825;
  
  public static final int iv_bg = 2131296826;
  
  public static final int iv_bucket_cover = 2131296827;
  
  public static final int iv_cal = 2131296828;
  
  public static final int iv_call_type = 2131296829;
  
  /**
   * iv_calories_ (2131296830) comes directly before iv_calories_rate_arrow (2131296831) because
   * the first is a prefix of the second. The same pairing appears with iv_duration_, which follows
   * iv_duration, and with iv_steps_, which follows iv_steps.
   */
  public static final int iv_calories_ = 2131296830;
  
  public static final int iv_calories_rate_arrow = 2131296831;
  
  public static final int iv_chat_background = 2131296832;
  
  public static final int iv_commenter = 2131296833;
  
  public static final int iv_desc = 2131296834;
  
  public static final int iv_dev_icon = 2131296835;
  
  public static final int iv_duration = 2131296836;
  
  public static final int iv_duration_ = 2131296837;
  
  public static final int iv_duration_rate_arrow = 2131296838;
  
  public static final int iv_emoticon = 2131296839;
  
  public static final int iv_emoticon_gif = 2131296840;
  
  public static final int iv_flag_location_type = 2131296841;
  
  public static final int iv_gif_tips = 2131296842;
  
  public static final int iv_gif_voice = 2131296843;
  
  public static final int iv_gif_watch = 2131296844;
  
  public static final int iv_greeting_card_theme = 2131296845;
  
  public static final int iv_greeting_card_theme_selected = 2131296846;
  
  public static final int iv_guide_gif = 2131296847;
  
  /**
   * iv_head is 2131296848, and iv_head1 to iv_head4 take the next four values in order, up to
   * 2131296852. Here the digit order does match the numeric order, because each suffix is a single
   * digit.
   */
  public static final int iv_head = 2131296848;
  
  public static final int iv_head1 = 2131296849;
  
  public static final int iv_head2 = 2131296850;
  
  public static final int iv_head3 = 2131296851;
  
  public static final int iv_head4 = 2131296852;
  
  public static final int iv_icon = 2131296853;
  
  public static final int iv_image_watch = 2131296854;
  
  public static final int iv_logo = 2131296855;
  
  public static final int iv_mask = 2131296856;
  
  public static final int iv_msg_gif = 2131296857;
  
  public static final int iv_msg_img = 2131296858;
  
  public static final int iv_my_album = 2131296859;
  
  public static final int iv_page_bg = 2131296860;
  
  public static final int iv_placeholder = 2131296861;
  
  public static final int iv_record = 2131296862;
  
  public static final int iv_replier = 2131296863;
  
  public static final int iv_selected = 2131296864;
  
  public static final int iv_sns_input = 2131296865;
  
  public static final int iv_steps = 2131296866;
  
  public static final int iv_steps_ = 2131296867;
  
  public static final int iv_steps_rate_arrow = 2131296868;
  
  public static final int iv_target_head = 2131296869;
  
  public static final int iv_zenvafen3 = 2131296870;
  
  public static final int jumpToEnd = 2131296871;
  
  public static final int jumpToStart = 2131296872;
  
  public static final int labeled = 2131296873;
  
  public static final int largeLabel = 2131296874;
  
  public static final int layer = 2131296875;
  
  public static final int layer_mask_view = 2131296876;
  
  public static final int layout = 2131296877;
  
  public static final int layout_digital_keyboard = 2131296878;
  
  public static final int layout_digital_keyboard_container = 2131296879;
  
  /**
   * left is 2131296880, 587 above LEFT. The names that follow, leftBottom, leftToRight, leftTop
   * and left_to_right, sort by their next character: 'B' is lower than 'T', and 'T' is lower than
   * '_'.
   */
  public static final int left = 2131296880;
  
  public static final int leftBottom = 2131296881;
  
  public static final int leftToRight = 2131296882;
  
  public static final int leftTop = 2131296883;
  
  public static final int left_to_right = 2131296884;
  
  public static final int light = 2131296885;
  
  /**
   * line1 to line3 come before line_bottom because the digits are lower than '_'. line_divider is
   * followed by line_divider_1 to line_divider_6 and then line_divider_bottom, because a digit is
   * lower than 'b'.
   */
  public static final int line1 = 2131296886;
  
  public static final int line2 = 2131296887;
  
  public static final int line3 = 2131296888;
  
  public static final int line_bottom = 2131296889;
  
  public static final int line_divider = 2131296890;
  
  public static final int line_divider_1 = 2131296891;
  
  public static final int line_divider_2 = 2131296892;
  
  public static final int line_divider_3 = 2131296893;
  
  public static final int line_divider_4 = 2131296894;
  
  public static final int line_divider_5 = 2131296895;
  
  public static final int line_divider_6 = 2131296896;
  
  public static final int line_divider_bottom = 2131296897;
  
  public static final int line_divider_bottom_comment = 2131296898;
  
  public static final int line_divider_bottom_reply = 2131296899;
  
  public static final int line_divider_top = 2131296900;
  
  public static final int line_divider_top_comment_praise = 2131296901;
  
  public static final int line_login_account_input = 2131296902;
  
  public static final int line_other_users = 2131296903;
  
  public static final int line_time = 2131296904;
  
  public static final int line_top = 2131296905;
  
  public static final int linear = 2131296906;
  
  public static final int linear_flag_border = 2131296907;
  
  public static final int linear_flag_holder = 2131296908;
  
  public static final int listMode = 2131296909;
  
  public static final int list_item = 2131296910;
  
  public static final int ll_account = 2131296911;
  
  public static final int ll_input_verification_code = 2131296912;
  
  public static final int ll_key_container1 = 2131296913;
  
  public static final int ll_key_container2 = 2131296914;
  
  public static final int ll_key_container3 = 2131296915;
  
  public static final int ll_test1 = 2131296916;
  
  public static final int ll_test2 = 2131296917;
  
  public static final int load_more_load_complete_view = 2131296918;
  
  public static final int load_more_load_end_view = 2131296919;
  
  public static final int load_more_load_fail_view = 2131296920;
  
  public static final int load_more_loading_view = 2131296921;
  
  public static final int loadingIcon = 2131296922;
  
  public static final int loading_layout = 2131296923;
  
  public static final int loading_progress = 2131296924;
  
  public static final int loading_text = 2131296925;
  
  public static final int local_video_container = 2131296926;
  
  public static final int loginContainer = 2131296927;
  
  public static final int loopView_ap = 2131296928;
  
  public static final int loopView_date = 2131296929;
  
  public static final int loopView_hour = 2131296930;
  
  public static final int loopView_min = 2131296931;
  
  public static final int loopView_year = 2131296932;
  
  public static final int lv_chat = 2131296933;
  
  public static final int lv_child_info = 2131296934;
  
  public static final int lv_menu_items = 2131296935;
  
  public static final int ly_kvml = 2131296936;
  
  public static final int ly_root = 2131296937;
  
  public static final int ly_tool = 2131296938;
  
  /**
   * The names that start with 'm' followed by an uppercase letter take 2131296939 to 2131296992,
   * 54 fields. They come before masked because every uppercase second letter is lower than 'a'.
   * Within the block, mIMProgressBar comes before mIcon_progress because 'M' is lower than 'c'.
   */
  public static final int mAdaptiveMultiScreenContainer = 2131296939;
  
  public static final int mBadgeValueContainer = 2131296940;
  
  public static final int mBarrier = 2131296941;
  
  public static final int mChartContainer = 2131296942;
  
  public static final int mChartView = 2131296943;
  
  public static final int mCheckTextureView = 2131296944;
  
  public static final int mContainer_my_album = 2131296945;
  
  public static final int mDisplayImageView = 2131296946;
  
  public static final int mDownloadDashboard = 2131296947;
  
  public static final int mFragmentContainer = 2131296948;
  
  public static final int mFrameAnimView = 2131296949;
  
  public static final int mGifGroup = 2131296950;
  
  public static final int mGifImageView = 2131296951;
  
  public static final int mGifLayout = 2131296952;
  
  public static final int mGreetingCardContainer = 2131296953;
  
  public static final int mGreetingCardSelector = 2131296954;
  
  public static final int mGreetingCardThemesList = 2131296955;
  
  public static final int mGuideline = 2131296956;
  
  public static final int mGuideline1 = 2131296957;
  
  public static final int mGuideline2 = 2131296958;
  
  public static final int mIMProgressBar = 2131296959;
  
  public static final int mIcon_progress = 2131296960;
  
  public static final int mImageStateView = 2131296961;
  
  public static final int mKeyboardPanel = 2131296962;
  
  public static final int mMapViewContainer = 2131296963;
  
  public static final int mMessageProgressBar = 2131296964;
  
  public static final int mMockDataContainer = 2131296965;
  
  public static final int mMockDataController = 2131296966;
  
  public static final int mParentHeadsContainer = 2131296967;
  
  public static final int mProgressBar = 2131296968;
  
  public static final int mProgressContainer = 2131296969;
  
  public static final int mProgressStateContainer = 2131296970;
  
  public static final int mQRCodeView = 2131296971;
  
  public static final int mRecordLayout = 2131296972;
  
  public static final int mRecordWaveView = 2131296973;
  
  public static final int mRecyclerView = 2131296974;
  
  public static final int mRefreshLayout = 2131296975;
  
  public static final int mRefreshProgressBarContainer = 2131296976;
  
  public static final int mSNSVoiceCommentContainer = 2131296977;
  
  public static final int mScaledImageView = 2131296978;
  
  public static final int mScreenTouchView = 2131296979;
  
  public static final int mScrollView = 2131296980;
  
  public static final int mScrollViewRefreshLayout = 2131296981;
  
  public static final int mSeekBarContainer = 2131296982;
  
  public static final int mStepsLoopViewContainer = 2131296983;
  
  public static final int mStickyHeadContainer = 2131296984;
  
  public static final int mZenvafenProgressBar = 2131296985;
  
  public static final int mZenvafenProgressText = 2131296986;
  
  public static final int mTipsContainer = 2131296987;
  
  public static final int mTouchEventHelpfulContainer = 2131296988;
  
  public static final int mUniversalMediaController = 2131296989;
  
  public static final int mVideoCover = 2131296990;
  
  public static final int mVideoView = 2131296991;
  
  public static final int mViewPager = 2131296992;
  
  /**
   * masked follows mViewPager (2131296992) and takes 2131296993. It is the first 'm' name whose
   * second character is lowercase.
   */
  public static final int masked = 2131296993;
  
  public static final int media_actions = 2131296994;
  
  public static final int media_thumbnail = 2131296995;
  
  public static final int message = 2131296996;
  
  public static final int message_container = 2131296997;
  
  public static final int middle = 2131296998;
  
  public static final int mini = 2131296999;
  
  /**
   * month_grid is exactly 2131297000, position 744. As with every field, the value comes only from
   * the field's place in the sorted list.
   */
  public static final int month_grid = 2131297000;
  
  public static final int month_navigation_bar = 2131297001;
  
  public static final int month_navigation_fragment_toggle = 2131297002;
  
  public static final int month_navigation_next = 2131297003;
  
  public static final int month_navigation_previous = 2131297004;
  
  public static final int month_title = 2131297005;
  
  public static final int motion_base = 2131297006;
  
  public static final int mtrl_calendar_day_selector_frame = 2131297007;
  
  public static final int mtrl_calendar_days_of_week = 2131297008;
  
  public static final int mtrl_calendar_frame = 2131297009;
  
  public static final int mtrl_calendar_main_pane = 2131297010;
  
  public static final int mtrl_calendar_months = 2131297011;
  
  public static final int mtrl_calendar_selection_frame = 2131297012;
  
  public static final int mtrl_calendar_text_input_frame = 2131297013;
  
  public static final int mtrl_calendar_year_selector_frame = 2131297014;
  
  public static final int mtrl_card_checked_layer_id = 2131297015;
  
  public static final int mtrl_child_content_container = 2131297016;
  
  public static final int mtrl_internal_children_alpha_tag = 2131297017;
  
  public static final int mtrl_motion_snapshot_view = 2131297018;
  
  public static final int mtrl_picker_fullscreen = 2131297019;
  
  public static final int mtrl_picker_header = 2131297020;
  
  public static final int mtrl_picker_header_selection_text = 2131297021;
  
  public static final int mtrl_picker_header_title_and_selection = 2131297022;
  
  public static final int mtrl_picker_header_toggle = 2131297023;
  
  public static final int mtrl_picker_text_input_date = 2131297024;
  
  public static final int mtrl_picker_text_input_range_end = 2131297025;
  
  public static final int mtrl_picker_text_input_range_start = 2131297026;
  
  public static final int mtrl_picker_title_text = 2131297027;
  
  public static final int multi_page = 2131297028;
  
  public static final int multi_page_overlap = 2131297029;
  
  public static final int multi_page_scale = 2131297030;
  
  public static final int multiline_hint_view = 2131297031;
  
  public static final int multiline_hint_view_container = 2131297032;
  
  public static final int multiply = 2131297033;
  
  public static final int navigation_header_container = 2131297034;
  
  public static final int never = 2131297035;
  
  public static final int noScroll = 2131297036;
  
  public static final int none = 2131297037;
  
  public static final int normal = 2131297038;
  
  public static final int notch_statusbarutil_translucent_view = 2131297039;
  
  public static final int notification_background = 2131297040;
  
  public static final int notification_main_column = 2131297041;
  
  public static final int notification_main_column_container = 2131297042;
  
  public static final int off = 2131297043;
  
  public static final int on = 2131297044;
  
  public static final int original = 2131297045;
  
  public static final int originalLayout = 2131297046;
  
  public static final int outline = 2131297047;
  
  public static final int packed = 2131297048;
  
  /**
   * pager is 2131297049, 742 above PAGER.
   */
  public static final int pager = 2131297049;
  
  public static final int parallax = 2131297050;
  
  public static final int parent = 2131297051;
  
  public static final int parentPanel = 2131297052;
  
  public static final int parentRelative = 2131297053;
  
  public static final int parent_matrix = 2131297054;
  
  public static final int password_toggle = 2131297055;
  
  public static final int path = 2131297056;
  
  public static final int pathRelative = 2131297057;
  
  public static final int peekHeight = 2131297058;
  
  public static final int percent = 2131297059;
  
  public static final int pin = 2131297060;
  
  public static final int point = 2131297061;
  
  public static final int popAllParentsLine = 2131297062;
  
  public static final int position = 2131297063;
  
  public static final int postLayout = 2131297064;
  
  public static final int preferenceDivider = 2131297065;
  
  public static final int progress_circular = 2131297066;
  
  public static final int progress_horizontal = 2131297067;
  
  public static final int radio = 2131297068;
  
  public static final int ratio = 2131297069;
  
  public static final int rb_chores = 2131297070;
  
  public static final int rb_daily = 2131297071;
  
  public static final int rb_interests = 2131297072;
  
  public static final int rb_location_manual = 2131297073;
  
  public static final int rb_location_tracking = 2131297074;
  
  public static final int rb_selected = 2131297075;
  
  public static final int rb_sports = 2131297076;
  
  public static final int rb_studies = 2131297077;
  
  public static final int rb_wifi_auto_connect = 2131297078;
  
  public static final int rb_wifi_manual_connect = 2131297079;
  
  public static final int rectangle = 2131297080;
  
  public static final int rectangles = 2131297081;
  
  public static final int recycler_countryDialog = 2131297082;
  
  public static final int recyclerview = 2131297083;
  
  public static final int remote_video_container = 2131297084;
  
  public static final int reply_praised_user_container = 2131297085;
  
  public static final int reply_voice_container = 2131297086;
  
  public static final int reverseSawtooth = 2131297087;
  
  public static final int rg_location_mode = 2131297088;
  
  public static final int rg_reminders = 2131297089;
  
  public static final int rg_wifi_auto_connect = 2131297090;
  
  /**
   * right is 2131297091, 777 above RIGHT. rightBottom, rightToLeft and rightTop follow before
   * right_icon because 'B' and 'T' are both lower than '_'.
   */
  public static final int right = 2131297091;
  
  public static final int rightBottom = 2131297092;
  
  public static final int rightToLeft = 2131297093;
  
  public static final int rightTop = 2131297094;
  
  public static final int right_icon = 2131297095;
  
  public static final int right_menu_1 = 2131297096;
  
  public static final int right_menu_2 = 2131297097;
  
  public static final int right_side = 2131297098;
  
  public static final int right_to_left = 2131297099;
  
  public static final int rlClickConsumer = 2131297100;
  
  public static final int rl_holder = 2131297101;
  
  public static final int rl_input = 2131297102;
  
  public static final int rl_multi_and_send = 2131297103;
  
  public static final int rl_query_holder = 2131297104;
  
  public static final int rl_title = 2131297105;
  
  public static final int root = 2131297106;
  
  public static final int rootLayout = 2131297107;
  
  public static final int rootView = 2131297108;
  
  public static final int round_rect = 2131297109;
  
  public static final int rounded = 2131297110;
  
  public static final int row_index_key = 2131297111;
  
  public static final int rtl = 2131297112;
  
  /**
   * rv_List sorts before rv_basic_permission_user_functions because 'L' (0x4C) is lower than 'b'
   * (0x62). So the capitalised name gets 2131297113 even though it would come later in a
   * case-insensitive order.
   */
  public static final int rv_List = 2131297113;
  
  public static final int rv_basic_permission_user_functions = 2131297114;
  
  public static final int rv_comment_praised_user = 2131297115;
  
  public static final int rv_country_list = 2131297116;
  
  public static final int rv_dev_list = 2131297117;
  
  public static final int rv_dev_users = 2131297118;
  
  public static final int rv_emojiFunSelect = 2131297119;
  
  public static final int rv_folder = 2131297120;
  
  public static final int rv_group_members = 2131297121;
  
  /**
   * rv_list1 to rv_list3 take 2131297122 to 2131297124, after rv_group_members and before
   * rv_my_dev_list. They are lowercase, so they are placed far from rv_List, which starts with a
   * capital.
   */
  public static final int rv_list1 = 2131297122;
  
  public static final int rv_list2 = 2131297123;
  
  public static final int rv_list3 = 2131297124;
  
  public static final int rv_my_dev_list = 2131297125;
  
  public static final int rv_reply_list = 2131297126;
  
  public static final int rv_reply_praised_user = 2131297127;
  
  public static final int rv_sns_comment = 2131297128;
  
  public static final int rv_sns_contacts = 2131297129;
  
  public static final int rv_sns_praise_user = 2131297130;
  
  public static final int rv_sync_type_list = 2131297131;
  
  public static final int rv_watch = 2131297132;
  
  public static final int satellite = 2131297133;
  
  public static final int save_non_transition_alpha = 2131297134;
  
  public static final int save_overlay_view = 2131297135;
  
  public static final int sawtooth = 2131297136;
  
  /**
   * sb__action, sb__divider, sb__inner and sb__text contain a double underscore and sort as "sb_"
   * followed by '_'. They take 2131297137 to 2131297140, right before scale, because '_' is lower
   * than 'c'.
   */
  public static final int sb__action = 2131297137;
  
  public static final int sb__divider = 2131297138;
  
  public static final int sb__inner = 2131297139;
  
  public static final int sb__text = 2131297140;
  
  public static final int scale = 2131297141;
  
  public static final int scale_button = 2131297142;
  
  public static final int screen = 2131297143;
  
  public static final int scroll = 2131297144;
  
  public static final int scrollIndicatorDown = 2131297145;
  
  public static final int scrollIndicatorUp = 2131297146;
  
  public static final int scrollView = 2131297147;
  
  public static final int scrollable = 2131297148;
  
  public static final int search_badge = 2131297149;
  
  public static final int search_bar = 2131297150;
  
  public static final int search_button = 2131297151;
  
  public static final int search_close_btn = 2131297152;
  
  public static final int search_edit_frame = 2131297153;
  
  public static final int search_go_btn = 2131297154;
  
  public static final int search_mag_icon = 2131297155;
  
  public static final int search_plate = 2131297156;
  
  public static final int search_src_text = 2131297157;
  
  public static final int search_voice_btn = 2131297158;
  
  public static final int seekbar = 2131297159;
  
  public static final int select_dialog_listview = 2131297160;
  
  public static final int selected = 2131297161;
  
  public static final int selected_album = 2131297162;
  
  public static final int selected_album_container = 2131297163;
  
  public static final int selector_history_end = 2131297164;
  
  public static final int selector_history_start = 2131297165;
  
  public static final int shortcut = 2131297166;
  
  public static final int showCustom = 2131297167;
  
  public static final int showHome = 2131297168;
  
  public static final int showTitle = 2131297169;
  
  public static final int sin = 2131297170;
  
  public static final int size = 2131297171;
  
  public static final int skipCollapsed = 2131297172;
  
  public static final int slide = 2131297173;
  
  public static final int smallLabel = 2131297174;
  
  public static final int smooth = 2131297175;
  
  public static final int snackbar_action = 2131297176;
  
  public static final int snackbar_text = 2131297177;
  
  public static final int snap = 2131297178;
  
  public static final int snapMargins = 2131297179;
  
  public static final int sns_comment_container = 2131297180;
  
  public static final int sns_comment_content_container = 2131297181;
  
  public static final int sns_comment_control_container = 2131297182;
  
  public static final int sns_comment_praise_count_container = 2131297183;
  
  public static final int sns_content_container = 2131297184;
  
  public static final int sns_content_pic_banner = 2131297185;
  
  public static final int sns_content_text = 2131297186;
  
  public static final int sns_operate_container = 2131297187;
  
  public static final int sns_praise_container = 2131297188;
  
  public static final int sns_reply_content_container = 2131297189;
  
  public static final int sns_reply_control_container = 2131297190;
  
  public static final int sns_voice_container = 2131297191;
  
  public static final int spacer = 2131297192;
  
  public static final int special_effects_controller_view_tag = 2131297193;
  
  public static final int spin_kit = 2131297194;
  
  public static final int spline = 2131297195;
  
  public static final int split_action_bar = 2131297196;
  
  public static final int spread = 2131297197;
  
  public static final int spread_inside = 2131297198;
  
  public static final int square = 2131297199;
  
  public static final int src_atop = 2131297200;
  
  public static final int src_in = 2131297201;
  
  public static final int src_over = 2131297202;
  
  public static final int standard = 2131297203;
  
  public static final int start = 2131297204;
  
  public static final int startHorizontal = 2131297205;
  
  public static final int startVertical = 2131297206;
  
  public static final int state = 2131297207;
  
  public static final int stateDrawableWithText = 2131297208;
  
  public static final int staticLayout = 2131297209;
  
  public static final int staticPostLayout = 2131297210;
  
  public static final int statusText = 2131297211;
  
  public static final int status_bar_latest_event_content = 2131297212;
  
  public static final int stop = 2131297213;
  
  public static final int stretch = 2131297214;
  
  public static final int submenuarrow = 2131297215;
  
  public static final int submit_area = 2131297216;
  
  public static final int successIcon = 2131297217;
  
  public static final int sw_friends = 2131297218;
  
  public static final int sw_friends_parent_manage_add_friends = 2131297219;
  
  public static final int sw_switch = 2131297220;
  
  public static final int swipe_menu_builder = 2131297221;
  
  public static final int swipe_menu_wraped_flag = 2131297222;
  
  public static final int switch_available = 2131297223;
  
  public static final int switch_enable = 2131297224;
  
  public static final int switch_wifi_only = 2131297225;
  
  public static final int tabContainer = 2131297226;
  
  public static final int tabMode = 2131297227;
  
  public static final int tagId = 2131297228;
  
  public static final int tag_accessibility_actions = 2131297229;
  
  public static final int tag_accessibility_clickable_spans = 2131297230;
  
  public static final int tag_accessibility_heading = 2131297231;
  
  public static final int tag_accessibility_pane_title = 2131297232;
  
  public static final int tag_on_apply_window_listener = 2131297233;
  
  public static final int tag_on_receive_content_listener = 2131297234;
  
  public static final int tag_on_receive_content_mime_types = 2131297235;
  
  public static final int tag_request_lock = 2131297236;
  
  public static final int tag_screen_reader_focusable = 2131297237;
  
  public static final int tag_second = 2131297238;
  
  public static final int tag_state_description = 2131297239;
  
  public static final int tag_transition_group = 2131297240;
  
  public static final int tag_unhandled_key_event_manager = 2131297241;
  
  public static final int tag_unhandled_key_listeners = 2131297242;
  
  public static final int tag_window_insets_animation_callback = 2131297243;
  
  public static final int terrain = 2131297244;
  
  public static final int test_checkbox_android_button_tint = 2131297245;
  
  public static final int test_checkbox_app_button_tint = 2131297246;
  
  public static final int test_radiobutton_android_button_tint = 2131297247;
  
  public static final int test_radiobutton_app_button_tint = 2131297248;
  
  /**
   * text (2131297249) comes before text2, textEnd, textSpacerNoButtons, textSpacerNoTitle,
   * textStart and textView_code. In code-unit order, '2' is lower than 'E', 'E' is lower than 'S',
   * and 'S' is lower than 'V'. Only after all of these do the text_ and textinput_ names follow.
   */
  public static final int text = 2131297249;
  
  public static final int text2 = 2131297250;
  
  public static final int textEnd = 2131297251;
  
  public static final int textSpacerNoButtons = 2131297252;
  
  public static final int textSpacerNoTitle = 2131297253;
  
  public static final int textStart = 2131297254;
  
  public static final int textView_code = 2131297255;
  
  public static final int textView_countryName = 2131297256;
  
  public static final int textView_noresult = 2131297257;
  
  public static final int textView_selectedCountry = 2131297258;
  
  public static final int textView_title = 2131297259;
  
  /**
   * text_input_end_icon comes after textView_title because 'V' (0x56) is lower than '_' (0x5F).
   * textinput_counter comes after text_result_api because '_' is lower than 'i'.
   */
  public static final int text_input_end_icon = 2131297260;
  
  public static final int text_input_start_icon = 2131297261;
  
  public static final int text_result_api = 2131297262;
  
  public static final int textinput_counter = 2131297263;
  
  public static final int textinput_error = 2131297264;
  
  public static final int textinput_helper_text = 2131297265;
  
  public static final int textinput_placeholder = 2131297266;
  
  public static final int textinput_prefix_text = 2131297267;
  
  public static final int textinput_suffix_text = 2131297268;
  
  public static final int time = 2131297269;
  
  public static final int tips_container = 2131297270;
  
  public static final int tips_container_scroller = 2131297271;
  
  public static final int title = 2131297272;
  
  public static final int titleDividerNoCustom = 2131297273;
  
  public static final int title_part = 2131297274;
  
  public static final int title_template = 2131297275;
  
  public static final int to_left = 2131297276;
  
  public static final int to_right = 2131297277;
  
  public static final int toggle = 2131297278;
  
  public static final int toolbar = 2131297279;
  
  public static final int toolbar_container = 2131297280;
  
  public static final int toolbar_layout = 2131297281;
  
  public static final int toolbar_right_btn = 2131297282;
  
  public static final int toolbar_title = 2131297283;
  
  public static final int top = 2131297284;
  
  public static final int topPanel = 2131297285;
  
  public static final int topToBottom = 2131297286;
  
  public static final int top_to_bottom = 2131297287;
  
  public static final int top_toolbar = 2131297288;
  
  public static final int top_view = 2131297289;
  
  public static final int touch_outside = 2131297290;
  
  public static final int transitionToEnd = 2131297291;
  
  public static final int transitionToStart = 2131297292;
  
  public static final int transition_current_scene = 2131297293;
  
  public static final int transition_layout_save = 2131297294;
  
  public static final int transition_position = 2131297295;
  
  public static final int transition_scene_layoutid_cache = 2131297296;
  
  public static final int transition_transform = 2131297297;
  
  public static final int triangle = 2131297298;
  
  public static final int turn_button = 2131297299;
  
  /**
   * tvHint, tvMsg and tvTitle take 2131297300 to 2131297302, ahead of every tv_ name, because
   * their third characters 'H', 'M' and 'T' are all lower than '_'.
   */
  public static final int tvHint = 2131297300;
  
  public static final int tvMsg = 2131297301;
  
  public static final int tvTitle = 2131297302;
  
  public static final int tv_access_users = 2131297303;
  
  public static final int tv_account_tips = 2131297304;
  
  public static final int tv_add_friends_request = 2131297305;
  
  public static final int tv_add_friends_switch = 2131297306;
  
  /**
   * tv_admin is 2131297307, and tv_admin_ with a trailing underscore is 2131297308. They are two
   * separate fields, so code must spell the one it means exactly.
   */
  public static final int tv_admin = 2131297307;
  
  public static final int tv_admin_ = 2131297308;
  
  public static final int tv_ads_content = 2131297309;
  
  public static final int tv_all_right = 2131297310;
  
  public static final int tv_battery = 2131297311;
  
  public static final int tv_birth = 2131297312;
  
  public static final int tv_birthday = 2131297313;
  
  public static final int tv_break_text = 2131297314;
  
  public static final int tv_bucket_file_count = 2131297315;
  
  public static final int tv_bucket_name = 2131297316;
  
  public static final int tv_cal = 2131297317;
  
  public static final int tv_call_duration = 2131297318;
  
  public static final int tv_call_state = 2131297319;
  
  public static final int tv_call_state_small = 2131297320;
  
  public static final int tv_call_time = 2131297321;
  
  public static final int tv_calories_ = 2131297322;
  
  public static final int tv_calories_rate = 2131297323;
  
  public static final int tv_calories_total = 2131297324;
  
  public static final int tv_card_name = 2131297325;
  
  public static final int tv_card_time = 2131297326;
  
  public static final int tv_check_email_code_tips = 2131297327;
  
  public static final int tv_child_info_usage_detail = 2131297328;
  
  public static final int tv_comment_content = 2131297329;
  
  public static final int tv_comment_praise_count = 2131297330;
  
  public static final int tv_comment_time = 2131297331;
  
  public static final int tv_commenter = 2131297332;
  
  public static final int tv_connection_tips = 2131297333;
  
  public static final int tv_contact = 2131297334;
  
  public static final int tv_content = 2131297335;
  
  public static final int tv_content_words = 2131297336;
  
  public static final int tv_country = 2131297337;
  
  public static final int tv_country_code = 2131297338;
  
  public static final int tv_custom_text = 2131297339;
  
  public static final int tv_daily_time = 2131297340;
  
  public static final int tv_date = 2131297341;
  
  public static final int tv_day = 2131297342;
  
  public static final int tv_dev_address = 2131297343;
  
  public static final int tv_dev_imei = 2131297344;
  
  public static final int tv_dev_name = 2131297345;
  
  public static final int tv_dev_state = 2131297346;
  
  public static final int tv_duration = 2131297347;
  
  public static final int tv_duration_ = 2131297348;
  
  public static final int tv_duration_rate = 2131297349;
  
  public static final int tv_duration_total = 2131297350;
  
  public static final int tv_edit = 2131297351;
  
  public static final int tv_edit_goal = 2131297352;
  
  public static final int tv_email = 2131297353;
  
  public static final int tv_email_code_not_received = 2131297354;
  
  public static final int tv_emoji_name = 2131297355;
  
  public static final int tv_facetalk_state = 2131297356;
  
  public static final int tv_fix_ways = 2131297357;
  
  public static final int tv_from = 2131297358;
  
  public static final int tv_function = 2131297359;
  
  public static final int tv_function_choose_from_photos = 2131297360;
  
  public static final int tv_give_encouragements = 2131297361;
  
  public static final int tv_goal_steps = 2131297362;
  
  public static final int tv_greeting_card_content = 2131297363;
  
  public static final int tv_greeting_card_signature = 2131297364;
  
  public static final int tv_greeting_card_title = 2131297365;
  
  public static final int tv_guide_subtitle = 2131297366;
  
  public static final int tv_guide_tips = 2131297367;
  
  public static final int tv_guide_tips_1 = 2131297368;
  
  public static final int tv_guide_tips_2 = 2131297369;
  
  public static final int tv_guide_title = 2131297370;
  
  public static final int tv_guide_title_1 = 2131297371;
  
  public static final int tv_guide_title_2 = 2131297372;
  
  public static final int tv_history_route_end = 2131297373;
  
  public static final int tv_history_route_start = 2131297374;
  
  public static final int tv_hit_content = 2131297375;
  
  public static final int tv_hours = 2131297376;
  
  public static final int tv_icon = 2131297377;
  
  public static final int tv_imei = 2131297378;
  
  public static final int tv_img_range = 2131297379;
  
  public static final int tv_index = 2131297380;
  
  public static final int tv_label = 2131297381;
  
  public static final int tv_language = 2131297382;
  
  public static final int tv_limit_time = 2131297383;
  
  public static final int tv_limit_words = 2131297384;
  
  public static final int tv_location_time = 2131297385;
  
  public static final int tv_location_type = 2131297386;
  
  public static final int tv_location_type_describe = 2131297387;
  
  public static final int tv_min = 2131297388;
  
  public static final int tv_missing_watch = 2131297389;
  
  public static final int tv_mode = 2131297390;
  
  public static final int tv_mode_describe = 2131297391;
  
  public static final int tv_month = 2131297392;
  
  public static final int tv_msg = 2131297393;
  
  public static final int tv_msg_text = 2131297394;
  
  public static final int tv_name = 2131297395;
  
  public static final int tv_nickname = 2131297396;
  
  public static final int tv_or = 2131297397;
  
  public static final int tv_other_users = 2131297398;
  
  public static final int tv_parent_manage_add_friends_switch = 2131297399;
  
  public static final int tv_password = 2131297400;
  
  public static final int tv_permission = 2131297401;
  
  public static final int tv_permission_detail = 2131297402;
  
  public static final int tv_phone = 2131297403;
  
  public static final int tv_pin1 = 2131297404;
  
  public static final int tv_pin2 = 2131297405;
  
  public static final int tv_pin3 = 2131297406;
  
  public static final int tv_pin4 = 2131297407;
  
  public static final int tv_privacy_policy = 2131297408;
  
  public static final int tv_prompt = 2131297409;
  
  public static final int tv_publisher = 2131297410;
  
  public static final int tv_reasons = 2131297411;
  
  public static final int tv_relationship = 2131297412;
  
  public static final int tv_relative_user = 2131297413;
  
  public static final int tv_remain_count = 2131297414;
  
  public static final int tv_remain_record_time = 2131297415;
  
  public static final int tv_remain_time = 2131297416;
  
  public static final int tv_reminder = 2131297417;
  
  public static final int tv_repeat = 2131297418;
  
  public static final int tv_replier = 2131297419;
  
  public static final int tv_reply_content = 2131297420;
  
  public static final int tv_reply_praise_count = 2131297421;
  
  public static final int tv_reply_time = 2131297422;
  
  public static final int tv_resent = 2131297423;
  
  public static final int tv_roaming = 2131297424;
  
  public static final int tv_sex = 2131297425;
  
  public static final int tv_signature_words = 2131297426;
  
  public static final int tv_sms_content = 2131297427;
  
  public static final int tv_sms_time = 2131297428;
  
  public static final int tv_sns_comment = 2131297429;
  
  public static final int tv_sns_comment_count = 2131297430;
  
  public static final int tv_sns_input_tips = 2131297431;
  
  public static final int tv_sns_input_words = 2131297432;
  
  public static final int tv_sns_praise = 2131297433;
  
  public static final int tv_sns_praise_count = 2131297434;
  
  public static final int tv_sns_share = 2131297435;
  
  public static final int tv_speed = 2131297436;
  
  public static final int tv_steps = 2131297437;
  
  public static final int tv_steps_ = 2131297438;
  
  public static final int tv_steps_rate = 2131297439;
  
  public static final int tv_steps_total = 2131297440;
  
  public static final int tv_summary_calories_tips = 2131297441;
  
  public static final int tv_summary_duration_tips = 2131297442;
  
  public static final int tv_summary_steps_tips = 2131297443;
  
  public static final int tv_support_address = 2131297444;
  
  public static final int tv_support_email = 2131297445;
  
  public static final int tv_support_tel = 2131297446;
  
  public static final int tv_system_msg = 2131297447;
  
  /**
   * tv_tab1 and tv_tab2 come before tv_tag because, at the sixth character, 'b' is lower than 'g'.
   * The digit suffixes then order the two tab fields.
   */
  public static final int tv_tab1 = 2131297448;
  
  public static final int tv_tab2 = 2131297449;
  
  public static final int tv_tag = 2131297450;
  
  public static final int tv_test_afont = 2131297451;
  
  public static final int tv_text = 2131297452;
  
  public static final int tv_themes = 2131297453;
  
  public static final int tv_time = 2131297454;
  
  public static final int tv_tips = 2131297455;
  
  public static final int tv_tips_content = 2131297456;
  
  public static final int tv_tips_find_qr_code = 2131297457;
  
  public static final int tv_tips_music_limit = 2131297458;
  
  public static final int tv_tips_remove_account = 2131297459;
  
  public static final int tv_tips_who_reach_steps_goal = 2131297460;
  
  public static final int tv_title = 2131297461;
  
  public static final int tv_title_account = 2131297462;
  
  public static final int tv_title_fix_ways = 2131297463;
  
  /**
   * tv_title_list1 and tv_title_list2 (2131297464 and 2131297465) come before
   * tv_title_local_manual. "lis" and "loc" are compared at their second letter, and 'i' is lower
   * than 'o'.
   */
  public static final int tv_title_list1 = 2131297464;
  
  public static final int tv_title_list2 = 2131297465;
  
  public static final int tv_title_local_manual = 2131297466;
  
  public static final int tv_title_location_tracking = 2131297467;
  
  public static final int tv_title_reasons = 2131297468;
  
  public static final int tv_title_wifi_auto_connect = 2131297469;
  
  public static final int tv_title_wifi_manual_connect = 2131297470;
  
  public static final int tv_title_words = 2131297471;
  
  public static final int tv_to = 2131297472;
  
  public static final int tv_to_go = 2131297473;
  
  public static final int tv_today = 2131297474;
  
  public static final int tv_ttid = 2131297475;
  
  public static final int tv_unread_flag = 2131297476;
  
  public static final int tv_user_account = 2131297477;
  
  public static final int tv_user_relationship = 2131297478;
  
  public static final int tv_verify_on_watch_wait_time = 2131297479;
  
  public static final int tv_version = 2131297480;
  
  public static final int tv_voice_duration = 2131297481;
  
  public static final int tv_voice_tips = 2131297482;
  
  public static final int tv_watch_type = 2131297483;
  
  public static final int tv_web_link = 2131297484;
  
  public static final int tv_week = 2131297485;
  
  public static final int tv_weight = 2131297486;
  
  public static final int tv_welcome_login = 2131297487;
  
  public static final int tv_welcome_sign_up = 2131297488;
  
  public static final int tv_where_find_imei = 2131297489;
  
  public static final int tv_work_time = 2131297490;
  
  /**
   * The names from unchecked to zero_corner_chip continue the lowercase block in the same order,
   * so each value is still 2131296256 plus the field's position.
   */
  public static final int unchecked = 2131297491;
  
  public static final int uniform = 2131297492;
  
  public static final int unlabeled = 2131297493;
  
  public static final int up = 2131297494;
  
  public static final int useLogo = 2131297495;
  
  public static final int vertical = 2131297496;
  
  public static final int video_duration = 2131297497;
  
  public static final int video_login_mask = 2131297498;
  
  public static final int video_play_button = 2131297499;
  
  public static final int view_eiv = 2131297500;
  
  public static final int view_epv = 2131297501;
  
  public static final int view_etv = 2131297502;
  
  public static final int view_mask = 2131297503;
  
  public static final int view_offset_helper = 2131297504;
  
  public static final int view_spit = 2131297505;
  
  public static final int view_tree_lifecycle_owner = 2131297506;
  
  public static final int view_tree_saved_state_registry_owner = 2131297507;
  
  public static final int view_tree_view_model_store_owner = 2131297508;
  
  public static final int viewholder = 2131297509;
  
  public static final int viewpump_layout_res = 2131297510;
  
  public static final int viewpump_tag_id = 2131297511;
  
  public static final int visible = 2131297512;
  
  public static final int visible_removing_fragment_view_tag = 2131297513;
  
  public static final int voice_msg_container = 2131297514;
  
  public static final int vp_main = 2131297515;
  
  public static final int vv_login_bg = 2131297516;
  
  /**
   * watchGif_tt4 comes before watch_content_container because 'G' (0x47) is lower than '_' (0x5F).
   * That gives it 2131297517.
   */
  public static final int watchGif_tt4 = 2131297517;
  
  public static final int watch_content_container = 2131297518;
  
  public static final int watch_dial_container = 2131297519;
  
  public static final int watch_dial_icon_left = 2131297520;
  
  public static final int watch_dial_icon_right = 2131297521;
  
  public static final int watch_dial_screen = 2131297522;
  
  public static final int watch_dial_screen_foreground = 2131297523;
  
  public static final int watch_gif = 2131297524;
  
  public static final int webView = 2131297525;
  
  public static final int wheel_container = 2131297526;
  
  public static final int wide = 2131297527;
  
  public static final int withText = 2131297528;
  
  public static final int withinBounds = 2131297529;
  
  public static final int worm = 2131297530;
  
  public static final int wrap = 2131297531;
  
  public static final int wrap_content = 2131297532;
  
  /**
   * This is the last and highest constant, position 1277. Every field therefore lies in the range
   * 2131296256 to 2131297533, and each value in that range belongs to exactly one field.
   */
  public static final int zero_corner_chip = 2131297533;
  
  /**
   * The private empty constructor stops other code from creating instances, so the fields are only
   * read statically through the class name.
   */
  private R$id() {}
}
