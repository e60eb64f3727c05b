package com.zalroria.kplayer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int card_background = 2131099689;
        public static int ic_launcher_background = 2131099748;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int activity_window_background = 2131230839;
        public static int baseline_shuffle = 2131230842;
        public static int card_background = 2131230852;
        public static int help_facebook = 2131230858;
        public static int help_reddit = 2131230859;
        public static int ic_bluetooth = 2131230875;
        public static int ic_close = 2131230881;
        public static int ic_dislike = 2131230882;
        public static int ic_down = 2131230883;
        public static int ic_launcher_foreground = 2131230890;
        public static int ic_library = 2131230891;
        public static int ic_like = 2131230892;
        public static int ic_music_note = 2131230901;
        public static int ic_next = 2131230902;
        public static int ic_notification = 2131230903;
        public static int ic_pause = 2131230906;
        public static int ic_play = 2131230908;
        public static int ic_previous = 2131230909;
        public static int ic_repeat = 2131230910;
        public static int ic_search = 2131230911;
        public static int ic_shuffle = 2131230914;
        public static int ic_sync_preferences = 2131230916;
        public static int ic_up = 2131230917;
        public static int ic_volume = 2131230918;
        public static int icon = 2131230920;
        public static int kplayer_logo = 2131230921;
        public static int lunar_icon = 2131230922;
        public static int main = 2131230934;
        public static int outline_back = 2131230995;
        public static int outline_upgrade_icon = 2131231002;
        public static int widget_background = 2131231007;
    }

    public static final class font {
        private font() {
        }

        public static int orbitron = 2131296256;
        public static int roboto_bold = 2131296257;
        public static int roboto_regular = 2131296258;
    }

    public static final class id {
        private id() {
        }

        public static int account_change_password = 2131361840;
        public static int account_continue = 2131361841;
        public static int account_email = 2131361842;
        public static int account_logout = 2131361843;
        public static int account_password = 2131361844;
        public static int account_pin = 2131361845;
        public static int account_profile = 2131361846;
        public static int account_resend = 2131361847;
        public static int account_toolbar = 2131361848;
        public static int bluetooth = 2131361890;
        public static int choose_library = 2131361921;
        public static int customOverflowButtonId = 2131361942;
        public static int dislike_track = 2131361963;
        public static int fragment_other_settings = 2131362005;
        public static int help_email = 2131362015;
        public static int help_facebook_group = 2131362016;
        public static int help_follow_page = 2131362017;
        public static int help_messenger = 2131362018;
        public static int help_reddit = 2131362019;
        public static int help_telegram = 2131362020;
        public static int help_toolbar = 2131362021;
        public static int information_build_date = 2131362056;
        public static int information_developer = 2131362057;
        public static int information_toolbar = 2131362058;
        public static int information_update = 2131362059;
        public static int information_version = 2131362060;
        public static int information_website = 2131362061;
        public static int library = 2131362073;
        public static int library_artists = 2131362074;
        public static int library_disliked = 2131362075;
        public static int library_folder = 2131362076;
        public static int library_gate = 2131362077;
        public static int library_liked = 2131362078;
        public static int library_play_all = 2131362079;
        public static int library_rescan = 2131362080;
        public static int library_songs = 2131362081;
        public static int like_track = 2131362082;
        public static int main_content = 2131362102;
        public static int menu_account = 2131362129;
        public static int menu_help = 2131362130;
        public static int menu_information = 2131362131;
        public static int menu_playlist = 2131362132;
        public static int menu_settings = 2131362133;
        public static int menu_update = 2131362134;
        public static int music_actions = 2131362172;
        public static int music_empty = 2131362173;
        public static int music_list = 2131362174;
        public static int music_toolbar = 2131362175;
        public static int nav_help = 2131362176;
        public static int nav_information = 2131362177;
        public static int nav_language = 2131362178;
        public static int nav_settings = 2131362179;
        public static int nav_update = 2131362180;
        public static int next = 2131362189;
        public static int play_pause = 2131362213;
        public static int playlist_name = 2131362214;
        public static int position = 2131362215;
        public static int previous = 2131362221;
        public static int queue = 2131362225;
        public static int repeat = 2131362231;
        public static int row_detail = 2131362239;
        public static int row_down = 2131362240;
        public static int row_heart = 2131362241;
        public static int row_play = 2131362243;
        public static int row_remove = 2131362244;
        public static int row_search = 2131362246;
        public static int row_title = 2131362247;
        public static int row_up = 2131362248;
        public static int save_queue_playlist = 2131362252;
        public static int scan_bar = 2131362255;
        public static int scan_count = 2131362256;
        public static int scan_name = 2131362257;
        public static int settings_toolbar = 2131362293;
        public static int shuffle = 2131362298;
        public static int shuffle_songs = 2131362299;
        public static int sync_preferences = 2131362336;
        public static int time = 2131362378;
        public static int toolbar = 2131362383;
        public static int track_artist = 2131362387;
        public static int track_cover = 2131362388;
        public static int track_title = 2131362389;
        public static int volume = 2131362412;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_help = 2131558428;
        public static int activity_information = 2131558429;
        public static int activity_library = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_main_small = 2131558432;
        public static int activity_main_square = 2131558433;
        public static int activity_now_playing = 2131558434;
        public static int activity_settings = 2131558435;
        public static int bluetooth_classic_item = 2131558438;
        public static int dialog_playlist_name = 2131558456;
        public static int music_account = 2131558548;
        public static int music_page = 2131558549;
        public static int music_row = 2131558550;
        public static int scan_progress = 2131558582;
    }

    public static final class menu {
        private menu() {
        }

        public static int library_menu = 2131689474;
        public static int main_menu = 2131689475;
        public static int navigation_menu = 2131689476;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;
    }

    public static final class raw {
        private raw() {
        }

        public static int isrg_root_x1 = 2131886080;
    }

    public static final class string {
        private string() {
        }

        public static int add_audio_tracks = 2131951643;
        public static int add_queue_playlist = 2131951644;
        public static int app_name = 2131951647;
        public static int app_version = 2131951648;
        public static int back = 2131951650;
        public static int build_date = 2131951663;
        public static int cancel_playlist = 2131951665;
        public static int close_now_playing = 2131951675;
        public static int copied_to_clipboard = 2131951681;
        public static int day_label = 2131951686;
        public static int developed_by = 2131951688;
        public static int dislike_track = 2131951689;
        public static int disliked_tracks = 2131951690;
        public static int email = 2131951691;
        public static int email_subject = 2131951692;
        public static int enter_playlist_name = 2131951693;
        public static int facebook_group = 2131951700;
        public static int follow_page = 2131951702;
        public static int gregorian_calendar = 2131951705;
        public static int help = 2131951707;
        public static int home_brand_slogan = 2131951768;
        public static int home_intro = 2131951769;
        public static int home_privacy = 2131951770;
        public static int information = 2131951773;
        public static int library_artists = 2131951780;
        public static int library_folder = 2131951781;
        public static int library_play_all = 2131951782;
        public static int library_scan_busy = 2131951783;
        public static int library_scan_complete = 2131951784;
        public static int library_scan_preparing = 2131951785;
        public static int library_songs = 2131951786;
        public static int like_track = 2131951787;
        public static int liked_tracks = 2131951788;
        public static int lunar_calendar = 2131951813;
        public static int lunar_date_out_of_range = 2131951814;
        public static int lunar_day_month = 2131951815;
        public static int lunar_leap_month = 2131951816;
        public static int lunar_year_format = 2131951817;
        public static int menu_help = 2131951855;
        public static int menu_information = 2131951856;
        public static int menu_language = 2131951857;
        public static int menu_settings = 2131951858;
        public static int messenger_copy = 2131951859;
        public static int month_calendar_next = 2131951860;
        public static int month_calendar_previous = 2131951861;
        public static int month_calendar_title = 2131951862;
        public static int month_label = 2131951863;
        public static int moon_phase = 2131951864;
        public static int msg_acra_comment_prompt = 2131951866;
        public static int new_update = 2131951930;
        public static int now_playing = 2131951933;
        public static int playback_repeat_all = 2131951941;
        public static int playback_repeat_off = 2131951942;
        public static int playback_repeat_one = 2131951943;
        public static int playback_shuffle = 2131951944;
        public static int playback_volume = 2131951945;
        public static int playlist_name = 2131951946;
        public static int rescan_library = 2131951950;
        public static int save_new_playlist = 2131951951;
        public static int save_playlist = 2131951952;
        public static int search_artist = 2131951953;
        public static int settings_about = 2131951962;
        public static int settings_bluetooth_classic = 2131951963;
        public static int settings_bluetooth_classic_summary = 2131951964;
        public static int settings_change_library = 2131951965;
        public static int settings_library = 2131951966;
        public static int settings_library_location = 2131951967;
        public static int settings_no_library = 2131951968;
        public static int settings_rescan_library = 2131951969;
        public static int settings_version = 2131951970;
        public static int settings_widget = 2131951971;
        public static int shuffle_songs = 2131951972;
        public static int sync_cancelled = 2131951979;
        public static int sync_conflict_message = 2131951980;
        public static int sync_conflict_title = 2131951981;
        public static int sync_inconsistent = 2131951982;
        public static int sync_local_changed = 2131951983;
        public static int sync_missing_server = 2131951984;
        public static int sync_overwrite = 2131951985;
        public static int sync_preferences = 2131951986;
        public static int sync_restore = 2131951987;
        public static int sync_restored = 2131951988;
        public static int sync_save_not_confirmed = 2131951989;
        public static int sync_server_changed = 2131951990;
        public static int sync_sign_in_required = 2131951991;
        public static int sync_up_to_date = 2131951992;
        public static int sync_uploaded = 2131951993;
        public static int telegram_copy = 2131951994;
        public static int tet_countdown_days = 2131951995;
        public static int tet_countdown_title = 2131951996;
        public static int unknown = 2131951998;
        public static int update = 2131951999;
        public static int update_available = 2131952001;
        public static int use_theme_white = 2131952005;
        public static int use_theme_white_instead_auto_day_night = 2131952006;
        public static int widget_alarm_permission_summary = 2131952011;
        public static int widget_gregorian_date = 2131952012;
        public static int widget_lunar_day = 2131952013;
        public static int widget_nightly_refresh = 2131952014;
        public static int widget_refresh_summary = 2131952015;
        public static int widget_show_solar_date = 2131952016;
        public static int widget_solar_date_summary = 2131952017;
        public static int year_format = 2131952019;
        public static int year_label = 2131952020;
    }

    public static final class style {
        private style() {
        }

        public static int customOverflowButtonStyle = 2132018308;
        public static int MaterialAlertDialog_App_Scan = 2132017449;
        public static int ShapeAppearance_App_ScanDialog = 2132017532;
        public static int Theme_App = 2132017717;
        public static int Theme_App_NowPlayingDialog = 2132017718;
        public static int ThemeOverlay_App_ScanDialog = 2132017821;
    }

    public static final class xml {
        private xml() {
        }

        public static int locales_config = 2132148228;
        public static int settings_preferences = 2132148232;
    }
}
