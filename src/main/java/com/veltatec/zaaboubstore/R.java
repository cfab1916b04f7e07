package com.veltatec.zaaboubstore;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int drawer_bg = 2131034213;
        public static int drawer_selected_bg = 2131034214;
        public static int drawer_text = 2131034215;
        public static int ic_launcher_background = 2131034222;
        public static int nav_item_icon_color = 2131034847;
        public static int nav_item_text_color = 2131034848;
        public static int orange_selected = 2131034851;
        public static int toolbar_bg = 2131034873;
        public static int toolbar_text = 2131034874;
        public static int white = 2131034877;

        private color() {}
    }

    public static final class dimen {
        public static int drawer_width = 2131099792;

        private dimen() {}
    }

    public static final class drawable {
        public static int button_retry_bg = 2131165314;
        public static int ic_account = 2131165341;
        public static int ic_arrow_right = 2131165344;
        public static int ic_cart = 2131165351;
        public static int ic_help = 2131165354;
        public static int ic_home = 2131165355;
        public static int ic_launcher_background = 2131165357;
        public static int ic_launcher_foreground = 2131165358;
        public static int ic_menu = 2131165362;
        public static int ic_no_wifi = 2131165367;
        public static int ic_notification = 2131165368;
        public static int ic_orders = 2131165369;
        public static int ic_privacy = 2131165370;
        public static int ic_shop = 2131165372;
        public static int logo = 2131165373;
        public static int nav_item_background = 2131165433;

        private drawable() {}
    }

    public static final class id {
        public static int animated_text = 2131230801;
        public static int btn_retry = 2131230822;
        public static int custom_nav_view = 2131230861;
        public static int drawer_layout = 2131230892;
        public static int error_icon = 2131230906;
        public static int error_message = 2131230907;
        public static int error_title = 2131230908;
        public static int expandIcon = 2131230910;
        public static int icon = 2131230945;
        public static int logo = 2131230976;
        public static int menu_button = 2131231004;
        public static int navRecyclerView = 2131231039;
        public static int nav_account = 2131231040;
        public static int nav_cart = 2131231041;
        public static int nav_help = 2131231042;
        public static int nav_home = 2131231043;
        public static int nav_orders = 2131231044;
        public static int nav_privacy = 2131231045;
        public static int nav_shop = 2131231046;
        public static int nav_view = 2131231047;
        public static int progress_bar = 2131231105;
        public static int splash_container = 2131231164;
        public static int splash_content = 2131231165;
        public static int title = 2131231219;
        public static int toolbar = 2131231223;
        public static int version_text = 2131231240;
        public static int webView = 2131231250;
        public static int webview_container = 2131231251;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int drawer_layout = 2131427374;
        public static int item_nav_category = 2131427377;
        public static int item_nav_header = 2131427378;
        public static int item_nav_static = 2131427379;
        public static int nav_header = 2131427431;
        public static int no_internet = 2131427432;

        private layout() {}
    }

    public static final class menu {
        public static int menu = 2131558400;
        public static int nav_menu = 2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int close_drawer = 2131820591;
        public static int gcm_defaultSenderId = 2131820618;
        public static int google_api_key = 2131820619;
        public static int google_app_id = 2131820620;
        public static int google_crash_reporting_api_key = 2131820621;
        public static int google_storage_bucket = 2131820622;
        public static int navigation_drawer_close = 2131820726;
        public static int navigation_drawer_open = 2131820727;
        public static int open_drawer = 2131820729;
        public static int project_id = 2131820736;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_ZaaboubStore = 2131886200;
        public static int Theme_Splash = 2131886739;
        public static int Theme_ZaaboubStore = 2131886740;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {}
    }
}
