/*
 * Declares a flat table of named int constants, one public static final field per entry, with no
 * methods, no mutable state and no order of calls to respect. Callers read an entry by field name
 * and get a fixed int, so nothing is computed at run time. Values rise from each field to the
 * next, mostly by one with a few skipped numbers, so no two fields share a value. Every
 * initializer is a constant expression, so Java copies each value into any class that reads it
 * when that class is compiled, and a changed value here only reaches callers after they are
 * recompiled.
 */
package app.res;

/**
 * The class is final, so no subclass can add or shadow entries. It declares no constructor, so
 * Java supplies a public no-argument one, but an instance holds nothing of its own and every field
 * is reached through the class name. Each field is a compile-time constant, so it can stand
 * anywhere an int constant is required, including as a switch case label, where two equal values
 * would fail to compile.
 */
public final class DrawableIds {
    /**
     * First and lowest value in the table. Below it, each field is one above the field before it
     * unless a number is skipped, so an entry's offset from this value matches its position only
     * up to the first skip. For example, hangouts_button at 2131230938 has offset 211 and is the
     * 212th field, but help_1 at 2131230940 has offset 213 and is only the 213th field.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

    public static final int abc_action_bar_item_background_material = 2131230728;

    public static final int abc_btn_borderless_material = 2131230729;

    public static final int abc_btn_check_material = 2131230730;

    /**
     * Each _anim entry sits directly after its static counterpart, so the pair differs by exactly
     * one (2131230730 and 2131230731 here). Values rise in listing order, so inserting a field
     * between the two would break that one-apart relation.
     */
    public static final int abc_btn_check_material_anim = 2131230731;

    /**
     * The suffixes _000 and _015 are only part of the names. The two fields hold the consecutive
     * ints 2131230732 and 2131230733, and no value is derived from the suffix.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;

    public static final int abc_btn_colored_material = 2131230734;

    public static final int abc_btn_default_mtrl_shape = 2131230735;

    public static final int abc_btn_radio_material = 2131230736;

    public static final int abc_btn_radio_material_anim = 2131230737;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;

    /**
     * As with the check and radio frames above, the suffixes 00001 and 00012 carry no numeric
     * meaning here. The two fields are simply 2131230740 and 2131230741.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;

    public static final int abc_cab_background_internal_bg = 2131230742;

    public static final int abc_cab_background_top_material = 2131230743;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;

    public static final int abc_control_background_material = 2131230745;

    public static final int abc_dialog_material_background = 2131230746;

    public static final int abc_edit_text_material = 2131230747;

    public static final int abc_ic_ab_back_material = 2131230748;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

    public static final int abc_ic_clear_material = 2131230750;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

    public static final int abc_ic_go_search_api_material = 2131230752;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_overflow_material = 2131230755;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

    public static final int abc_ic_search_api_material = 2131230759;

    /**
     * The full-star set runs 2131230760, 2131230761 and 2131230762 for 16dp, 36dp and 48dp. The
     * half-star set follows at 2131230763 to 2131230765 in the same size order, so the same size
     * in the two sets is always three apart.
     */
    public static final int abc_ic_star_black_16dp = 2131230760;

    public static final int abc_ic_star_black_36dp = 2131230761;

    public static final int abc_ic_star_black_48dp = 2131230762;

    public static final int abc_ic_star_half_black_16dp = 2131230763;

    public static final int abc_ic_star_half_black_36dp = 2131230764;

    public static final int abc_ic_star_half_black_48dp = 2131230765;

    public static final int abc_ic_voice_search_api_material = 2131230766;

    /**
     * Each holo dark entry is listed before its light partner, one value below it: 2131230767 and
     * 2131230768 here, and likewise for the pressed, transition, disabled and plain selector pairs
     * further down.
     */
    public static final int abc_item_background_holo_dark = 2131230767;

    public static final int abc_item_background_holo_light = 2131230768;

    public static final int abc_list_divider_material = 2131230769;

    public static final int abc_list_divider_mtrl_alpha = 2131230770;

    public static final int abc_list_focused_holo = 2131230771;

    public static final int abc_list_longpressed_holo = 2131230772;

    public static final int abc_list_pressed_holo_dark = 2131230773;

    public static final int abc_list_pressed_holo_light = 2131230774;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

    public static final int abc_list_selector_background_transition_holo_light = 2131230776;

    public static final int abc_list_selector_disabled_holo_dark = 2131230777;

    public static final int abc_list_selector_disabled_holo_light = 2131230778;

    public static final int abc_list_selector_holo_dark = 2131230779;

    public static final int abc_list_selector_holo_light = 2131230780;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

    public static final int abc_popup_background_mtrl_mult = 2131230782;

    public static final int abc_ratingbar_indicator_material = 2131230783;

    public static final int abc_ratingbar_material = 2131230784;

    public static final int abc_ratingbar_small_material = 2131230785;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

    public static final int abc_seekbar_thumb_material = 2131230791;

    public static final int abc_seekbar_tick_mark_material = 2131230792;

    public static final int abc_seekbar_track_material = 2131230793;

    public static final int abc_spinner_mtrl_am_alpha = 2131230794;

    public static final int abc_spinner_textfield_background_material = 2131230795;

    public static final int abc_switch_thumb_material = 2131230796;

    public static final int abc_switch_track_mtrl_alpha = 2131230797;

    public static final int abc_tab_indicator_material = 2131230798;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

    public static final int abc_text_cursor_material = 2131230800;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

    public static final int abc_textfield_default_mtrl_alpha = 2131230808;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

    public static final int abc_textfield_search_material = 2131230811;

    /**
     * Last entry of the abc_ prefixed run. That run spans 2131230727 to 2131230812, which is 86
     * consecutive values with no skip, so within it offset and position still agree.
     */
    public static final int abc_vector_test = 2131230812;

    /**
     * The unprefixed entries start here, directly after the abc_ run. app_off at 2131230815 and
     * app_on at 2131230816 are unrelated ints, so picking one from a flag needs an explicit choice
     * such as on ? app_on : app_off, not arithmetic on the flag.
     */
    public static final int alarm_active = 2131230813;

    public static final int app_active_icon = 2131230814;

    public static final int app_off = 2131230815;

    public static final int app_on = 2131230816;

    public static final int attachments_audio = 2131230817;

    public static final int attachments_image = 2131230818;

    public static final int attachments_video = 2131230819;

    /**
     * The hide and show entries are adjacent, at 2131230820 and 2131230821, with hide first
     * because the names are listed in that order.
     */
    public static final int avd_hide_password = 2131230820;

    public static final int avd_show_password = 2131230821;

    public static final int background = 2131230822;

    public static final int balloon_background = 2131230823;

    public static final int black_sms = 2131230824;

    public static final int bordered_background = 2131230825;

    /**
     * The four checkbox entries run 2131230826 to 2131230829: checked, the checked-to-unchecked
     * animation, unchecked, then the unchecked-to-checked animation. Each animation therefore sits
     * one above the state it starts from.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230826;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230827;

    public static final int btn_checkbox_unchecked_mtrl = 2131230828;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230829;

    /**
     * The radio entries repeat the checkbox layout four values later, 2131230830 to 2131230833.
     * For example, radio off at 2131230830 is four above checkbox checked at 2131230826, but the
     * two groups order their states differently, so only the offsets line up, not the meanings.
     */
    public static final int btn_radio_off_mtrl = 2131230830;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230831;

    public static final int btn_radio_on_mtrl = 2131230832;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230833;

    public static final int bullet_green = 2131230834;

    public static final int bullet_red = 2131230835;

    /**
     * Five consecutive values, 2131230836 to 2131230840. The plain button entry comes first,
     * followed by disabled, enabled, focused and pressed in alphabetical order.
     */
    public static final int button = 2131230836;

    public static final int button_disabled = 2131230837;

    public static final int button_enabled = 2131230838;

    public static final int button_focused = 2131230839;

    public static final int button_pressed = 2131230840;

    public static final int buy = 2131230841;

    public static final int cancel_search_btn = 2131230842;

    public static final int checked_item = 2131230843;

    /**
     * This prefixed group runs from here to 2131230871, 28 consecutive values with no skip. Its
     * tooltip entries come in two colour sets of four (background, bottomnub, topnub, xout), each
     * set ordered the same way, so matching entries in the two sets are four apart.
     */
    public static final int com_facebook_auth_dialog_background = 2131230844;

    public static final int com_facebook_auth_dialog_cancel_background = 2131230845;

    public static final int com_facebook_auth_dialog_header_background = 2131230846;

    public static final int com_facebook_button_background = 2131230847;

    public static final int com_facebook_button_icon = 2131230848;

    public static final int com_facebook_button_icon_blue = 2131230849;

    public static final int com_facebook_button_icon_white = 2131230850;

    public static final int com_facebook_button_like_background = 2131230851;

    public static final int com_facebook_button_like_icon_selected = 2131230852;

    public static final int com_facebook_button_login_background = 2131230853;

    public static final int com_facebook_button_login_logo = 2131230854;

    public static final int com_facebook_button_login_silver_background = 2131230855;

    public static final int com_facebook_button_send_background = 2131230856;

    public static final int com_facebook_button_send_icon_blue = 2131230857;

    public static final int com_facebook_button_send_icon_white = 2131230858;

    public static final int com_facebook_close = 2131230859;

    public static final int com_facebook_favicon_blue = 2131230860;

    public static final int com_facebook_profile_picture_blank_portrait = 2131230861;

    public static final int com_facebook_profile_picture_blank_square = 2131230862;

    public static final int com_facebook_send_button_icon = 2131230863;

    public static final int com_facebook_tooltip_black_background = 2131230864;

    public static final int com_facebook_tooltip_black_bottomnub = 2131230865;

    public static final int com_facebook_tooltip_black_topnub = 2131230866;

    public static final int com_facebook_tooltip_black_xout = 2131230867;

    public static final int com_facebook_tooltip_blue_background = 2131230868;

    public static final int com_facebook_tooltip_blue_bottomnub = 2131230869;

    public static final int com_facebook_tooltip_blue_topnub = 2131230870;

    public static final int com_facebook_tooltip_blue_xout = 2131230871;

    public static final int common_full_open_on_phone = 2131230872;

    /**
     * A block of eighteen entries, 2131230873 to 2131230890. Icon and text each have a dark set
     * and a light set, each set holding a base, focused, normal and normal_background form, plus
     * one disabled entry between the dark and light sets.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230873;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230874;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230875;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230876;

    public static final int common_google_signin_btn_icon_disabled = 2131230877;

    public static final int common_google_signin_btn_icon_light = 2131230878;

    public static final int common_google_signin_btn_icon_light_focused = 2131230879;

    public static final int common_google_signin_btn_icon_light_normal = 2131230880;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230881;

    public static final int common_google_signin_btn_text_dark = 2131230882;

    public static final int common_google_signin_btn_text_dark_focused = 2131230883;

    public static final int common_google_signin_btn_text_dark_normal = 2131230884;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230885;

    public static final int common_google_signin_btn_text_disabled = 2131230886;

    public static final int common_google_signin_btn_text_light = 2131230887;

    public static final int common_google_signin_btn_text_light_focused = 2131230888;

    public static final int common_google_signin_btn_text_light_normal = 2131230889;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230890;

    public static final int contacts_selector = 2131230891;

    /**
     * The *_blue entries are scattered across the table (credits 2131230892, group 2131230935,
     * help 2131230946, report 2131231093, reward 2131231095, share 2131231104, subscroption
     * 2131231122), so they can't be walked as a contiguous range.
     */
    public static final int credits_blue = 2131230892;

    public static final int customborder = 2131230893;

    public static final int delete = 2131230894;

    public static final int design_bottom_navigation_item_background = 2131230895;

    public static final int design_fab_background = 2131230896;

    public static final int design_ic_visibility = 2131230897;

    public static final int design_ic_visibility_off = 2131230898;

    public static final int design_password_eye = 2131230899;

    public static final int design_snackbar_background = 2131230900;

    /**
     * done at 2131230901 and done_all at 2131230902 are adjacent, but not_done sits far below at
     * 2131231064, so the three completion entries don't form one block.
     */
    public static final int done = 2131230901;

    public static final int done_all = 2131230902;

    public static final int drawer_shadow = 2131230903;

    public static final int edit_box = 2131230904;

    public static final int edit_status_button = 2131230905;

    public static final int expand_more = 2131230906;

    public static final int expander_close = 2131230907;

    public static final int expander_open = 2131230908;

    public static final int facebook_button = 2131230909;

    /**
     * Every *_resp_selected entry is followed directly by its *_resp_unselected partner, exactly
     * one higher. Here the pair is 2131230910 and 2131230911, and the same holds for each such
     * pair through 2131231170 and 2131231171 near the end.
     */
    public static final int facebook_resp_selected = 2131230910;

    public static final int facebook_resp_unselected = 2131230911;

    /**
     * The fui_ group spans 2131230912 to 2131230926, fifteen values: eight ic_ icons at 2131230912
     * to 2131230919, then seven button backgrounds at 2131230920 to 2131230926. Because the icon
     * set has one more entry, icons and backgrounds don't pair up by a fixed offset.
     */
    public static final int fui_ic_anonymous_white_24dp = 2131230912;

    public static final int fui_ic_check_circle_black_128dp = 2131230913;

    public static final int fui_ic_facebook_white_22dp = 2131230914;

    public static final int fui_ic_github_white_24dp = 2131230915;

    public static final int fui_ic_googleg_color_24dp = 2131230916;

    public static final int fui_ic_mail_white_24dp = 2131230917;

    public static final int fui_ic_phone_white_24dp = 2131230918;

    public static final int fui_ic_twitter_bird_white_24dp = 2131230919;

    public static final int fui_idp_button_background_anonymous = 2131230920;

    public static final int fui_idp_button_background_email = 2131230921;

    public static final int fui_idp_button_background_facebook = 2131230922;

    public static final int fui_idp_button_background_github = 2131230923;

    public static final int fui_idp_button_background_google = 2131230924;

    public static final int fui_idp_button_background_phone = 2131230925;

    public static final int fui_idp_button_background_twitter = 2131230926;

    public static final int go = 2131230927;

    public static final int google_voice_button = 2131230928;

    public static final int googleg_disabled_color_18 = 2131230929;

    public static final int googleg_standard_color_18 = 2131230930;

    public static final int googlevoice_resp_selected = 2131230931;

    public static final int googlevoice_resp_unselected = 2131230932;

    public static final int gray_border = 2131230933;

    public static final int gray_round_background = 2131230934;

    public static final int group_blue = 2131230935;

    public static final int hangouts_business_resp_selected = 2131230936;

    public static final int hangouts_business_resp_unselected = 2131230937;

    public static final int hangouts_button = 2131230938;

    /**
     * The value 2131230939, between hangouts_button and this field, belongs to no field in this
     * class. This is the first place where a field is two above the one before it.
     */
    public static final int help_1 = 2131230940;

    public static final int help_2 = 2131230941;

    public static final int help_3 = 2131230942;

    /**
     * help_1 to help_3 run 2131230940 to 2131230942, but help_blue jumps to 2131230946, skipping
     * three values. So help_1 + i names a help_ field only for i from 0 to 2; i = 3 gives
     * 2131230943, which no field here holds.
     */
    public static final int help_blue = 2131230946;

    public static final int ic_activate_main = 2131230947;

    public static final int ic_activate_main_blue = 2131230948;

    public static final int ic_add_edit_keyword = 2131230949;

    public static final int ic_add_edit_schedule = 2131230950;

    public static final int ic_add_edit_subscription = 2131230951;

    public static final int ic_arrow_down_24dp = 2131230952;

    public static final int ic_attachment = 2131230953;

    public static final int ic_audio = 2131230954;

    public static final int ic_backup = 2131230955;

    public static final int ic_blue_plus = 2131230956;

    public static final int ic_camera = 2131230957;

    public static final int ic_close = 2131230958;

    public static final int ic_cloud_download = 2131230959;

    public static final int ic_create_main = 2131230960;

    public static final int ic_csv_import = 2131230961;

    public static final int ic_delete_white = 2131230962;

    public static final int ic_drawer = 2131230963;

    public static final int ic_edistatus_plus = 2131230964;

    public static final int ic_editstatus_delete = 2131230965;

    public static final int ic_editstatus_edit = 2131230966;

    public static final int ic_editstatus_edit_disabled = 2131230967;

    public static final int ic_editstatus_list = 2131230968;

    public static final int ic_exit_white = 2131230969;

    public static final int ic_forum_white = 2131230970;

    public static final int ic_group_managment = 2131230971;

    public static final int ic_help_back = 2131230972;

    public static final int ic_help_forward = 2131230973;

    public static final int ic_home_white = 2131230974;

    public static final int ic_image = 2131230975;

    public static final int ic_insert_tag = 2131230976;

    public static final int ic_keyword_dashboard = 2131230977;

    public static final int ic_launcher = 2131230978;

    /**
     * ic_launcher at 2131230978 and this field at 2131230981 are three apart. The values
     * 2131230979 and 2131230980 match no field, so a reverse lookup from value to name must treat
     * them as unknown.
     */
    public static final int ic_loop_white = 2131230981;

    public static final int ic_menu_about = 2131230982;

    public static final int ic_menu_add_status = 2131230983;

    public static final int ic_menu_backup = 2131230984;

    public static final int ic_menu_bug_report = 2131230985;

    public static final int ic_menu_diagnostic = 2131230986;

    public static final int ic_menu_feature_request = 2131230987;

    public static final int ic_menu_help = 2131230988;

    public static final int ic_menu_login = 2131230989;

    public static final int ic_menu_logout = 2131230990;

    public static final int ic_menu_rate_us = 2131230991;

    public static final int ic_menu_remove_ads = 2131230992;

    public static final int ic_menu_sent_list = 2131230993;

    public static final int ic_menu_settings = 2131230994;

    public static final int ic_menu_tell_friend = 2131230995;

    public static final int ic_menu_unlock = 2131230996;

    public static final int ic_menu_whats_settings = 2131230997;

    public static final int ic_missing_thumbnail_picture = 2131230998;

    public static final int ic_mtrl_checked_circle = 2131230999;

    public static final int ic_mtrl_chip_checked_black = 2131231000;

    public static final int ic_mtrl_chip_checked_circle = 2131231001;

    public static final int ic_mtrl_chip_close_circle = 2131231002;

    public static final int ic_notification = 2131231003;

    public static final int ic_phone_android = 2131231004;

    public static final int ic_rate_star = 2131231005;

    public static final int ic_recorder = 2131231006;

    public static final int ic_sent_details = 2131231007;

    public static final int ic_set_status_turn_status = 2131231008;

    public static final int ic_set_time_blue = 2131231009;

    public static final int ic_set_time_main = 2131231010;

    public static final int ic_settings_apn = 2131231011;

    public static final int ic_settings_general = 2131231012;

    public static final int ic_settings_ignore = 2131231013;

    public static final int ic_share_facebook = 2131231014;

    public static final int ic_share_goole = 2131231015;

    public static final int ic_share_linkedin = 2131231016;

    public static final int ic_share_twitter = 2131231017;

    public static final int ic_show_tooltip = 2131231018;

    public static final int ic_star_empty = 2131231019;

    public static final int ic_stop_debug_mode = 2131231020;

    public static final int ic_subscription_management = 2131231021;

    /**
     * This field and the one above differ by a single letter yet hold distinct values, 2131231021
     * and 2131231022. A reference to one never reaches the other, so a rename has to keep
     * whichever spelling each caller uses.
     */
    public static final int ic_subscription_managment = 2131231022;

    public static final int ic_widhet_reply = 2131231023;

    public static final int import_export = 2131231024;

    public static final int instagram_button = 2131231025;

    public static final int instagram_resp_selected = 2131231026;

    public static final int instagram_resp_unselected = 2131231027;

    /**
     * letter_k and letter_wa are adjacent at 2131231028 and 2131231029. Nothing in this class ties
     * them to any other group.
     */
    public static final int letter_k = 2131231028;

    public static final int letter_wa = 2131231029;

    public static final int linkedin_button = 2131231030;

    public static final int linkedin_resp_selected = 2131231031;

    public static final int linkedin_resp_unselected = 2131231032;

    public static final int list_working_item_background = 2131231033;

    /**
     * The material_ic_ entries span 2131231034 to 2131231040, seven consecutive values ordered by
     * name.
     */
    public static final int material_ic_calendar_black_24dp = 2131231034;

    public static final int material_ic_clear_black_24dp = 2131231035;

    public static final int material_ic_edit_black_24dp = 2131231036;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231037;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231038;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231039;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231040;

    /**
     * Nine entries, 2131231041 to 2131231049. Four bubble entries (large and small, each blue then
     * white) come first, followed by five button entries.
     */
    public static final int messenger_bubble_large_blue = 2131231041;

    public static final int messenger_bubble_large_white = 2131231042;

    public static final int messenger_bubble_small_blue = 2131231043;

    public static final int messenger_bubble_small_white = 2131231044;

    public static final int messenger_button_blue_bg_round = 2131231045;

    public static final int messenger_button_blue_bg_selector = 2131231046;

    public static final int messenger_button_send_round_shadow = 2131231047;

    public static final int messenger_button_white_bg_round = 2131231048;

    public static final int messenger_button_white_bg_selector = 2131231049;

    public static final int microsoftteams_resp_selected = 2131231050;

    public static final int microsoftteams_resp_unselected = 2131231051;

    /**
     * The mtrl_ entries span 2131231052 to 2131231060, nine consecutive values. The two popupmenu
     * backgrounds are adjacent, with the dark one one above the plain one.
     */
    public static final int mtrl_dialog_background = 2131231052;

    public static final int mtrl_dropdown_arrow = 2131231053;

    public static final int mtrl_ic_arrow_drop_down = 2131231054;

    public static final int mtrl_ic_arrow_drop_up = 2131231055;

    public static final int mtrl_ic_cancel = 2131231056;

    public static final int mtrl_ic_error = 2131231057;

    public static final int mtrl_popupmenu_background = 2131231058;

    public static final int mtrl_popupmenu_background_dark = 2131231059;

    public static final int mtrl_tabs_default_indicator = 2131231060;

    public static final int navigation_empty_icon = 2131231061;

    /**
     * no_avatar and no_avatar_round are adjacent at 2131231062 and 2131231063, with the round
     * variant one higher.
     */
    public static final int no_avatar = 2131231062;

    public static final int no_avatar_round = 2131231063;

    public static final int not_done = 2131231064;

    /**
     * The notification_ entries run 2131231065 to 2131231076, with
     * notify_panel_notification_icon_bg right after at 2131231077. The six notification_bg entries
     * inside, 2131231066 to 2131231071, go plain, low, low_normal, low_pressed, normal and
     * normal_pressed.
     */
    public static final int notification_action_background = 2131231065;

    public static final int notification_bg = 2131231066;

    public static final int notification_bg_low = 2131231067;

    public static final int notification_bg_low_normal = 2131231068;

    public static final int notification_bg_low_pressed = 2131231069;

    public static final int notification_bg_normal = 2131231070;

    public static final int notification_bg_normal_pressed = 2131231071;

    public static final int notification_icon = 2131231072;

    public static final int notification_icon_background = 2131231073;

    public static final int notification_template_icon_bg = 2131231074;

    public static final int notification_template_icon_low_bg = 2131231075;

    public static final int notification_tile_bg = 2131231076;

    public static final int notify_panel_notification_icon_bg = 2131231077;

    public static final int plus = 2131231078;

    public static final int popup_background = 2131231079;

    public static final int preference_list_divider_material = 2131231080;

    public static final int pressed_state = 2131231081;

    /**
     * progress_0 to progress_8 are nine consecutive values, 2131231082 to 2131231090, so
     * progress_0 + n equals progress_n for n from 0 to 8, e.g. progress_0 + 5 = 2131231087 =
     * progress_5. At n = 9 the sum is 2131231091, which is red_round_background, not another
     * progress entry.
     */
    public static final int progress_0 = 2131231082;

    public static final int progress_1 = 2131231083;

    public static final int progress_2 = 2131231084;

    public static final int progress_3 = 2131231085;

    public static final int progress_4 = 2131231086;

    public static final int progress_5 = 2131231087;

    public static final int progress_6 = 2131231088;

    public static final int progress_7 = 2131231089;

    public static final int progress_8 = 2131231090;

    public static final int red_round_background = 2131231091;

    public static final int repeated_ic = 2131231092;

    public static final int report_blue = 2131231093;

    public static final int responder_type = 2131231094;

    public static final int reward_blue = 2131231095;

    public static final int round_background = 2131231096;

    public static final int rounded_corner = 2131231097;

    /**
     * selected_state at 2131231098, unselected_state at 2131231161 and pressed_state at 2131231081
     * are far apart. One can't be derived from another by a fixed offset.
     */
    public static final int selected_state = 2131231098;

    public static final int sender_type = 2131231099;

    /**
     * set_status_duration at 2131231100 is followed by set_time, set_time_button and
     * set_time_disabled at 2131231101 to 2131231103, four adjacent values.
     */
    public static final int set_status_duration = 2131231100;

    public static final int set_time = 2131231101;

    public static final int set_time_button = 2131231102;

    public static final int set_time_disabled = 2131231103;

    public static final int share_blue = 2131231104;

    public static final int skype_button = 2131231105;

    public static final int skype_resp_selected = 2131231106;

    public static final int skype_resp_unselected = 2131231107;

    /**
     * The small_ entries span 2131231108 to 2131231114, seven consecutive values ordered by name.
     */
    public static final int small_done = 2131231108;

    public static final int small_facebook = 2131231109;

    public static final int small_google_voice = 2131231110;

    public static final int small_keyword = 2131231111;

    public static final int small_sms = 2131231112;

    public static final int small_super_sale = 2131231113;

    public static final int small_whatsapp = 2131231114;

    public static final int sms_button = 2131231115;

    public static final int sms_resp_selected = 2131231116;

    public static final int sms_resp_unselected = 2131231117;

    public static final int special_offer = 2131231118;

    public static final int subscription = 2131231119;

    public static final int subscription_background = 2131231120;

    public static final int subscription_button_background = 2131231121;

    public static final int subscroption_blue = 2131231122;

    public static final int tab_keyword_replay = 2131231123;

    public static final int tab_responder = 2131231124;

    public static final int tab_sender = 2131231125;

    public static final int tab_subscribers_msg = 2131231126;

    public static final int telegram_button = 2131231127;

    public static final int telegram_resp_selected = 2131231128;

    public static final int telegram_resp_unselected = 2131231129;

    public static final int test_custom_background = 2131231130;

    public static final int textnow_button = 2131231131;

    public static final int textnow_resp_selected = 2131231132;

    public static final int textnow_resp_unselected = 2131231133;

    /**
     * The timepicker_ entries span 2131231134 to 2131231150, seventeen values. Down has six (btn,
     * disabled, disabled_focused, normal, pressed, selected), input has five, and up has the same
     * six as down. So each up entry is exactly eleven above its down counterpart, e.g. 2131231134
     * + 11 = 2131231145 for up_btn.
     */
    public static final int timepicker_down_btn = 2131231134;

    public static final int timepicker_down_disabled = 2131231135;

    public static final int timepicker_down_disabled_focused = 2131231136;

    public static final int timepicker_down_normal = 2131231137;

    public static final int timepicker_down_pressed = 2131231138;

    public static final int timepicker_down_selected = 2131231139;

    public static final int timepicker_input = 2131231140;

    public static final int timepicker_input_disabled = 2131231141;

    public static final int timepicker_input_normal = 2131231142;

    public static final int timepicker_input_pressed = 2131231143;

    public static final int timepicker_input_selected = 2131231144;

    public static final int timepicker_up_btn = 2131231145;

    public static final int timepicker_up_disabled = 2131231146;

    public static final int timepicker_up_disabled_focused = 2131231147;

    public static final int timepicker_up_normal = 2131231148;

    public static final int timepicker_up_pressed = 2131231149;

    public static final int timepicker_up_selected = 2131231150;

    public static final int tn2nd_resp_selected = 2131231151;

    public static final int tn2nd_resp_unselected = 2131231152;

    /**
     * The tn2nd pair sits at 2131231151 and 2131231152, and tn2ndline_button follows at
     * 2131231153. That puts the button after its pair, unlike groups such as the textnow ones
     * above, where the button comes first.
     */
    public static final int tn2ndline_button = 2131231153;

    public static final int tooltip_frame_dark = 2131231154;

    public static final int tooltip_frame_light = 2131231155;

    /**
     * The tw__ entries, with a double underscore, span 2131231156 to 2131231160. The logo comes
     * first, then login_btn and its default, disabled and pressed forms in name order.
     */
    public static final int tw__ic_logo_default = 2131231156;

    public static final int tw__login_btn = 2131231157;

    public static final int tw__login_btn_default = 2131231158;

    public static final int tw__login_btn_disabled = 2131231159;

    public static final int tw__login_btn_pressed = 2131231160;

    public static final int unselected_state = 2131231161;

    public static final int viber_button = 2131231162;

    public static final int viber_resp_selected = 2131231163;

    public static final int viber_resp_unselected = 2131231164;

    /**
     * wa_large_notification at 2131231165 sits just before the whatsapp_ group at 2131231166 to
     * 2131231171, but it isn't part of that group's button and pair layout.
     */
    public static final int wa_large_notification = 2131231165;

    public static final int whatsapp_business_button = 2131231166;

    public static final int whatsapp_business_resp_selected = 2131231167;

    public static final int whatsapp_business_resp_unselected = 2131231168;

    public static final int whatsapp_button = 2131231169;

    public static final int whatsapp_resp_selected = 2131231170;

    public static final int whatsapp_resp_unselected = 2131231171;

    /**
     * Last and highest value, 2131231172. It is 445 above the first field and 16252475 below
     * Integer.MAX_VALUE, so every value fits in int, but Java does not check int arithmetic on
     * them for overflow.
     */
    public static final int white_main_btn_bg = 2131231172;
}
