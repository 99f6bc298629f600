package raldezo.common.free;

/**
 * Resource ids read with getString and getBoolean. Both throw Resources.NotFoundException for an
 * id the app's resources do not define.
 */
public final class Ids {
    public static final class StringIds {
        public static final int abc_action_bar_home_description = 2131165184;
        public static final int abc_action_bar_home_description_format = 2131165185;
        public static final int abc_action_bar_home_subtitle_description_format = 2131165186;
        public static final int abc_action_bar_up_description = 2131165187;
        public static final int abc_action_menu_overflow_description = 2131165188;
        public static final int abc_action_mode_done = 2131165189;
        public static final int abc_activity_chooser_view_see_all = 2131165190;
        public static final int abc_activitychooserview_choose_application = 2131165191;
        public static final int abc_capital_off = 2131165192;
        public static final int abc_capital_on = 2131165193;
        public static final int abc_font_family_body_1_material = 2131165231;
        public static final int abc_font_family_body_2_material = 2131165232;
        public static final int abc_font_family_button_material = 2131165233;
        public static final int abc_font_family_caption_material = 2131165234;
        public static final int abc_font_family_display_1_material = 2131165235;
        public static final int abc_font_family_display_2_material = 2131165236;
        public static final int abc_font_family_display_3_material = 2131165237;
        public static final int abc_font_family_display_4_material = 2131165238;
        public static final int abc_font_family_headline_material = 2131165239;
        public static final int abc_font_family_menu_material = 2131165240;
        public static final int abc_font_family_subhead_material = 2131165241;
        public static final int abc_font_family_title_material = 2131165242;
        public static final int abc_search_hint = 2131165194;
        public static final int abc_searchview_description_clear = 2131165195;
        public static final int abc_searchview_description_query = 2131165196;
        public static final int abc_searchview_description_search = 2131165197;
        public static final int abc_searchview_description_submit = 2131165198;
        public static final int abc_searchview_description_voice = 2131165199;
        public static final int abc_shareactionprovider_share_with = 2131165200;
        public static final int abc_shareactionprovider_share_with_application = 2131165201;
        public static final int abc_toolbar_collapse_description = 2131165202;
        public static final int accept = 2131165203;
        public static final int accessibility_desc = 2131165243;
        public static final int app_name = 2131165247;
        public static final int com_crashlytics_android_build_id = 2131165254;
        public static final int common_google_play_services_enable_button = 2131165204;
        public static final int common_google_play_services_enable_text = 2131165205;
        public static final int common_google_play_services_enable_title = 2131165206;
        public static final int common_google_play_services_install_button = 2131165207;
        public static final int common_google_play_services_install_text = 2131165208;
        public static final int common_google_play_services_install_title = 2131165209;
        public static final int common_google_play_services_notification_ticker = 2131165210;
        public static final int common_google_play_services_unknown_issue = 2131165211;
        public static final int common_google_play_services_unsupported_text = 2131165212;
        public static final int common_google_play_services_update_button = 2131165213;
        public static final int common_google_play_services_update_text = 2131165214;
        public static final int common_google_play_services_update_title = 2131165215;
        public static final int common_google_play_services_updating_text = 2131165216;
        public static final int common_google_play_services_wear_update_text = 2131165217;
        public static final int common_open_on_phone = 2131165218;
        public static final int common_signin_button_text = 2131165219;
        public static final int common_signin_button_text_long = 2131165220;
        public static final int create_calendar_message = 2131165221;
        public static final int create_calendar_title = 2131165222;
        public static final int debug_menu_ad_information = 2131165223;
        public static final int debug_menu_creative_preview = 2131165224;
        public static final int debug_menu_title = 2131165225;
        public static final int debug_menu_troubleshooting = 2131165226;
        public static final int decline = 2131165227;
        public static final int default_lock_delay = 2131165256;
        public static final int default_screen_off_timeout = 2131165257;
        public static final int feedback_email = 2131165266;
        public static final int flurry = 2131165267;
        /**
         * gad1, gid and pro are assigned in static blocks, so they are not compile-time constants.
         * Code that reads them loads the value from this class at run time instead of inlining it.
         */
        public static final int gad1;
        public static final int gad2 = 2131165269;
        public static final int gid;
        public static final int lock_uri = 2131165291;
        public static final int locker = 2131165292;
        public static final int mpref_authority = 2131165293;
        public static final int overlay_service = 2131165296;
        public static final int pn = 2131165297;
        public static final int share_message = 2131165304;
        public static final int status_bar_notification_info_overflow = 2131165228;
        public static final int store_picture_message = 2131165229;
        public static final int store_picture_title = 2131165230;
        public static final int unlock_uri = 2131165313;

        static {
            // gid is the prefix of every ad unit id, and gad1 is the interstitial's part.
            gad1 = 2131165268;
            gid = 2131165278;
        }
    }

    public static final class BoolIds {
        public static final int abc_action_bar_embed_tabs = 2131361792;
        public static final int abc_allow_stacked_button_bar = 2131361793;
        public static final int abc_config_actionMenuItemAllCaps = 2131361794;
        public static final int abc_config_closeDialogWhenTouchOutside = 2131361795;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131361796;
        public static final int pro;
        public static final int support_lwp = 2131361798;

        static {
            // pro decides whether banners and interstitials depend on isPrintEnabled.
            pro = 2131361797;
        }
    }
}
