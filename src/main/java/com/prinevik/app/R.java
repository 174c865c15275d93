package com.prinevik.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int prinevik_bg = 0x7f050009;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_logo_header = 0x7f070000;
        public static int app_logo_splash = 0x7f070001;
        public static int dialog_bg_dark = 0x7f070002;
        public static int dialog_bg_light = 0x7f070003;
        public static int fb_logo = 0x7f070055;
        public static int ic_close = 0x7f070056;
        public static int ic_download = 0x7f070057;
        public static int ic_globe = 0x7f070058;
        public static int ic_home = 0x7f070059;
        public static int ic_info = 0x7f07005a;
        public static int ic_launcher_background = 0x7f07005b;
        public static int ic_launcher_foreground = 0x7f07005c;
        public static int ic_launcher_monochrome = 0x7f07005d;
        public static int ic_menu_strip = 0x7f07005e;
        public static int ic_moon = 0x7f07005f;
        public static int ic_note = 0x7f070060;
        public static int ic_pause = 0x7f070061;
        public static int ic_play = 0x7f070062;
        public static int ic_playlist_nav = 0x7f070063;
        public static int ic_playlist_normal = 0x7f070064;
        public static int ic_repeat = 0x7f070065;
        public static int ic_repeat_one = 0x7f070066;
        public static int ic_search = 0x7f070067;
        public static int ic_settings = 0x7f070068;
        public static int ic_shuffle = 0x7f070069;
        public static int ic_skip_next = 0x7f07006a;
        public static int ic_sun = 0x7f07006b;
        public static int ic_trash = 0x7f07006c;
        public static int ig_logo = 0x7f07006d;
        public static int launcher_logo_foreground = 0x7f07006e;
        public static int launcher_logo_monochrome = 0x7f07006f;
        public static int splash_bg_orange = 0x7f0700c8;
        public static int splash_screen = 0x7f0700c9;
        public static int tiktok_logo = 0x7f0700ca;
        public static int x_logo = 0x7f0700cb;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int action_add_playlist = 0x7f0e0000;
        public static int action_choose_resolution = 0x7f0e0001;
        public static int action_clear = 0x7f0e0002;
        public static int action_next = 0x7f0e0003;
        public static int action_play = 0x7f0e0004;
        public static int action_resolution_prefix = 0x7f0e0005;
        public static int action_retry = 0x7f0e0006;
        public static int action_scan = 0x7f0e0007;
        public static int action_search = 0x7f0e0008;
        public static int app_name = 0x7f0e000a;
        public static int available_formats_title = 0x7f0e000b;
        public static int cd_app_logo = 0x7f0e000c;
        public static int cd_fab = 0x7f0e000d;
        public static int cd_fullscreen = 0x7f0e000e;
        public static int cd_icon = 0x7f0e000f;
        public static int cd_logo = 0x7f0e0010;
        public static int cd_mini_thumb = 0x7f0e0011;
        public static int cd_more = 0x7f0e0012;
        public static int cd_nav_home = 0x7f0e0013;
        public static int cd_nav_search = 0x7f0e0014;
        public static int cd_next = 0x7f0e0015;
        public static int cd_play = 0x7f0e0016;
        public static int cd_player_loading_thumb = 0x7f0e0017;
        public static int cd_player_thumb = 0x7f0e0018;
        public static int cd_playlist_mode = 0x7f0e0019;
        public static int cd_playlist_toggle = 0x7f0e001a;
        public static int cd_previous = 0x7f0e001b;
        public static int cd_sun = 0x7f0e001c;
        public static int cd_thumbnail = 0x7f0e001d;
        public static int download_hint_url = 0x7f0e001f;
        public static int empty_state_feed = 0x7f0e0020;
        public static int empty_state_no_network = 0x7f0e0021;
        public static int empty_state_search = 0x7f0e0022;
        public static int error_video_cannot_play = 0x7f0e0034;
        public static int error_video_not_playable = 0x7f0e0035;
        public static int label_app_feedback_key = 0x7f0e006a;
        public static int label_download_folder = 0x7f0e006b;
        public static int label_feedback_api_url = 0x7f0e006c;
        public static int loading_videos = 0x7f0e006d;
        public static int note_playback_only_hd = 0x7f0e0074;
        public static int offline_banner = 0x7f0e0075;
        public static int player_empty_meta = 0x7f0e0076;
        public static int player_empty_title = 0x7f0e0077;
        public static int related_videos_title = 0x7f0e0078;
        public static int related_videos_unavailable_title = 0x7f0e0079;
        public static int search_hint = 0x7f0e007a;
        public static int search_history_empty = 0x7f0e007b;
        public static int search_history_title = 0x7f0e007c;
        public static int sleep_timer_15m = 0x7f0e007d;
        public static int sleep_timer_30m = 0x7f0e007e;
        public static int sleep_timer_60m = 0x7f0e007f;
        public static int sleep_timer_active = 0x7f0e0080;
        public static int sleep_timer_cancelled = 0x7f0e0081;
        public static int sleep_timer_fired = 0x7f0e0082;
        public static int sleep_timer_off = 0x7f0e0083;
        public static int sleep_timer_title = 0x7f0e0084;
        public static int splash_tagline = 0x7f0e0085;
        public static int status_video_playing = 0x7f0e0087;
        public static int stream_url_refresh = 0x7f0e0088;
        public static int toast_download_failed_mux_cancel = 0x7f0e0089;
        public static int toast_mux_in_progress = 0x7f0e008a;
        public static int youtube_video_label = 0x7f0e008b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0000;
        public static int AppTheme_Dialog = 0x7f0f0001;
        public static int AppTheme_Dialog_Light = 0x7f0f0002;
        public static int Theme_PrineVik_Splash = 0x7f0f002d;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int network_security_config = 0x7f110002;
    }
}
