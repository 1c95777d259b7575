package com.jaltarel.phone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130968591;
        public static int jaltarel_gold = 2130968592;
        public static int jaltarel_navy = 2130968593;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_dark = 2131099682;
        public static int logo_light = 2131099683;
    }

    public static final class font {
        private font() {}

        public static int cairo_bold = 2131165184;
        public static int cairo_regular = 2131165185;
        public static int plex_arabic_bold = 2131165186;
        public static int plex_arabic_regular = 2131165187;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558405;
        public static int call_channel_desc = 2131558406;
        public static int call_channel_name = 2131558407;
        public static int chat_channel_desc = 2131558415;
        public static int chat_channel_name = 2131558416;
        public static int gcm_defaultSenderId = 2131558441;
        public static int general_channel_desc = 2131558442;
        public static int general_channel_name = 2131558443;
        public static int google_api_key = 2131558444;
        public static int google_app_id = 2131558445;
        public static int google_crash_reporting_api_key = 2131558446;
        public static int google_storage_bucket = 2131558447;
        public static int project_id = 2131558525;
    }

    public static final class style {
        private style() {}

        public static int Theme_JaltarelPhone = 2131623953;
    }
}
