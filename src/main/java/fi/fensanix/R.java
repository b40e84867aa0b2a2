package fi.fensanix;

public final class R {
    public static final class color {
        public static int accent = 2131099673;

        public static int primary = 2131100243;

        public static int primary_dark = 2131100244;

        public static int splashscreen_background = 2131100264;

        private color() {
        }
    }

    public static final class dimen {
        public static int bottom_padding = 2131165268;

        public static int breaking_news_teaser_vertical_padding = 2131165269;

        public static int horizontal_margin = 2131165365;

        public static int horizontal_padding = 2131165366;

        public static int subject_vertical_padding = 2131165793;

        public static int teaser_bottom_padding = 2131165798;

        public static int teaser_image_margin = 2131165799;

        public static int vertical_padding = 2131165821;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int culture_module_icon = 2131230868;

        public static int entertainment_module_icon = 2131230888;

        public static int epaper_tabs_module_icon = 2131230889;

        public static int event_module_icon = 2131230893;

        public static int financial_module_icon = 2131230895;

        public static int follow_bell_filled = 2131230896;

        public static int follow_bell_outline = 2131230897;

        public static int follow_module_icon = 2131230898;

        public static int follow_nearme_topic_picker_icon = 2131230899;

        public static int food_module_icon = 2131230900;

        public static int front_daily_module_icon = 2131230901;

        public static int front_tabs_module_icon = 2131230902;

        public static int front_weekly_module_icon = 2131230903;

        public static int latest_module_icon = 2131230953;

        public static int latest_news_module_icon = 2131230954;

        public static int live_module_icon = 2131230958;

        public static int local_module_icon = 2131230959;

        public static int more_module_icon = 2131230982;

        public static int more_trailing_icon = 2131230983;

        public static int native_module_icon = 2131230994;

        public static int shared_account_toolbar_icon = 2131231027;

        public static int shared_action_change_text_size = 2131231028;

        public static int shared_action_close = 2131231029;

        public static int shared_action_delete = 2131231030;

        public static int shared_action_up = 2131231031;

        public static int shared_blockquote_icon = 2131231032;

        public static int shared_epaper_archive_toolbar_icon = 2131231033;

        public static int shared_facebook_logo = 2131231034;

        public static int shared_fallback_background = 2131231035;

        public static int shared_fallback_youtube_play_icon = 2131231036;

        public static int shared_fallback_youtube_play_icon_background = 2131231037;

        public static int shared_ic_stat_notify = 2131231038;

        public static int shared_instagram_logo = 2131231039;

        public static int shared_kalajaska_logo = 2131231040;

        public static int shared_kokkola_logo = 2131231041;

        public static int shared_kotikajaani_logo = 2131231042;

        public static int shared_list_heading_icon = 2131231043;

        public static int shared_onboard_bookmarks_illustration = 2131231045;

        public static int shared_onboard_for_you_illustration = 2131231046;

        public static int shared_onboard_latest_illustration = 2131231047;

        public static int shared_onboard_start_illustration = 2131231048;

        public static int shared_opinion_disclaimer_separator = 2131231049;

        public static int shared_paywall_header_background = 2131231050;

        public static int shared_premium_icon = 2131231051;

        public static int shared_provisioning_close_icon = 2131231052;

        public static int shared_provisioning_logo = 2131231053;

        public static int shared_search_toolbar_icon = 2131231054;

        public static int shared_splashscreen = 2131231055;

        public static int shared_splashscreen_logo = 2131231056;

        public static int shared_star_filled = 2131231057;

        public static int shared_star_outline = 2131231058;

        public static int shared_teaser_bookmark_icon = 2131231059;

        public static int shared_teaser_premium_icon = 2131231060;

        public static int shared_toolbar_logo = 2131231061;

        public static int shared_twitter_logo = 2131231062;

        public static int sport_module_icon = 2131231064;

        public static int well_being_module_icon = 2131231079;

        private drawable() {
        }
    }

    public static final class id {
        public static int adFrame = 2131296332;

        public static int alreadySubscribedText = 2131296347;

        public static int alreadySubscribedTitle = 2131296348;

        public static int bookmark_marker_icon = 2131296385;

        public static int bullet = 2131296401;

        public static int cancelButton = 2131296406;

        public static int contactCustomerServiceButton = 2131296455;

        public static int customerCategoryName = 2131296480;

        public static int customerCustomerName = 2131296481;

        public static int dateline_wrapper = 2131296485;

        public static int defaultView = 2131296491;

        public static int doneButton = 2131296517;

        public static int firstTextView = 2131296569;

        public static int headingTrailingIcon = 2131296613;

        public static int image = 2131296632;

        public static int indicator = 2131296646;

        public static int leadin = 2131296661;

        public static int logo = 2131296687;

        public static int logoutButton = 2131296688;

        public static int nextButton = 2131296784;

        public static int pager = 2131296827;

        public static int paywall_header_container = 2131296842;

        public static int play_icon = 2131296857;

        public static int premiumOn = 2131296866;

        public static int premium_marker_icon_wrapper = 2131296867;

        public static int publicationDate = 2131296880;

        public static int secondTextView = 2131296956;

        public static int showLogin = 2131296972;

        public static int static_banner_image = 2131297011;

        public static int subscriptionExpired = 2131297017;

        public static int subscriptionRenewalMessage = 2131297018;

        public static int subtitle = 2131297019;

        public static int teaserHeadline = 2131297045;

        public static int teaserImage = 2131297046;

        public static int teaserImageContainer = 2131297047;

        public static int teaserLeadin = 2131297048;

        public static int teaserPremiumIcon = 2131297051;

        public static int teaserSubject = 2131297052;

        public static int text = 2131297060;

        public static int text_container = 2131297069;

        public static int title = 2131297084;

        public static int updatedDate = 2131297130;

        private id() {
        }
    }

    public static final class layout {
        public static int bookmarks_bookmark_teaser = 2131492927;

        public static int search_no_articles = 2131493120;

        public static int search_search_pre_search_view = 2131493121;

        public static int shared_ad = 2131493130;

        public static int shared_ad_article_customer_display = 2131493131;

        public static int shared_ad_article_header = 2131493132;

        public static int shared_article_item_spacing = 2131493133;

        public static int shared_author = 2131493134;

        public static int shared_blockquote = 2131493135;

        public static int shared_concept = 2131493136;

        public static int shared_fallback_facebook = 2131493137;

        public static int shared_fallback_instagram = 2131493138;

        public static int shared_fallback_twitter = 2131493139;

        public static int shared_fallback_youtube = 2131493140;

        public static int shared_link_item = 2131493141;

        public static int shared_onboard_view = 2131493142;

        public static int shared_override_inline_purchase_view_login_only = 2131493143;

        public static int shared_paywall_header = 2131493144;

        public static int shared_promotion_container = 2131493145;

        public static int shared_teaser_breaking = 2131493146;

        public static int shared_teaser_compact = 2131493147;

        public static int shared_teaser_grey_first = 2131493148;

        public static int shared_teaser_grey_small = 2131493149;

        public static int shared_teaser_highlights_first = 2131493150;

        public static int shared_teaser_kalajaska_logo = 2131493151;

        public static int shared_teaser_kokkola_logo = 2131493152;

        public static int shared_teaser_koti = 2131493153;

        public static int shared_teaser_koti_logo = 2131493154;

        public static int shared_teaser_native = 2131493155;

        public static int shared_teaser_related = 2131493156;

        public static int shared_teaser_search = 2131493157;

        public static int shared_teaser_small = 2131493158;

        public static int shared_teaser_standard = 2131493159;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int bookmarks_removed = 2131689473;

        private plurals() {
        }
    }

    public static final class string {
        public static int add_feeds = 2131820576;

        public static int app_language = 2131820583;

        public static int article_list_date_format = 2131820589;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820611;

        public static int contact_customer_service_button = 2131820633;

        public static int core_app_name = 2131820639;

        public static int default_web_client_id = 2131820656;

        public static int deleted_stream = 2131820658;

        public static int edit_feeds = 2131820665;

        public static int gcm_defaultSenderId = 2131820691;

        public static int google_api_key = 2131820693;

        public static int google_app_id = 2131820694;

        public static int google_crash_reporting_api_key = 2131820695;

        public static int google_storage_bucket = 2131820696;

        public static int login = 2131820716;

        public static int loginAlreadyCustomer = 2131820717;

        public static int loginButton = 2131820718;

        public static int loginLockedArticle = 2131820719;

        public static int loginSubscriptionExpired = 2131820720;

        public static int loginSubscriptionRenewalMessage = 2131820721;

        public static int loginTitle = 2131820722;

        public static int login_button = 2131820723;

        public static int logout_button = 2131820725;

        public static int my_profile_log_out = 2131820802;

        public static int my_profile_log_out_message = 2131820803;

        public static int photographer = 2131820852;

        public static int project_id = 2131820871;

        public static int provisioningLeadin = 2131820873;

        public static int provisioningText = 2131820874;

        public static int provisioningTitle = 2131820875;

        public static int search_hint = 2131820913;

        public static int search_pre_search_message = 2131820915;

        public static int search_pre_search_title = 2131820916;

        public static int shared_bookmark_action_reverse_remove = 2131820942;

        public static int shared_bookmark_action_reverse_save = 2131820943;

        public static int shared_bookmark_remove_bookmark = 2131820944;

        public static int shared_bookmark_save_bookmark = 2131820945;

        public static int shared_follow = 2131820946;

        public static int shared_following = 2131820947;

        public static int shared_user_login_prompt = 2131820948;

        public static int shared_user_logout_prompt = 2131820949;

        public static int store_listing = 2131820956;

        public static int target_platform = 2131820967;

        public static int teaser_highlights_heading = 2131820968;

        public static int topic_picker = 2131820975;

        public static int update_date_prefix = 2131820997;

        public static int version_name = 2131821002;

        private string() {
        }
    }

    public static final class style {
        public static int Splashscreen = 2131886491;

        private style() {
        }
    }

    private R() {
    }
}
