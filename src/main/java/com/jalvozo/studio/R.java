package com.jalvozo.studio;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296259;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        public static int sigmark_launcher = 2131230722;
    }

    public static final class drawable {
        private drawable() {}
        public static int camera_back_frame = 2130968587;
        public static int demo_landscape = 2130968588;
        public static int ic_launcher_background = 2130968595;
        public static int ic_launcher_foreground = 2130968596;
        public static int sigmark_icon_background = 2130968610;
        public static int sigmark_icon_foreground = 2130968611;
        public static int sigmark_icon_vector = 2130968612;
        public static int studio_home_cover = 2130968613;
        public static int studio_icon = 2130968614;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int export_paths = 2131492866;
    }

    public static final class style {
        private style() {}
        public static int Theme_JalvozoStudio = 2131361801;
    }

    public static final class color {
        private color() {}
        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }
}
