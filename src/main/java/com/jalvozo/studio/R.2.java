package com.jalvozo.studio;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int demo_landscape = 0x7f04000b;
        public static int ic_launcher_background = 0x7f040012;
        public static int ic_launcher_foreground = 0x7f040013;
        public static int sigmark_icon_background = 0x7f040021;
        public static int sigmark_icon_foreground = 0x7f040022;
        public static int sigmark_icon_vector = 0x7f040023;
        public static int studio_home_cover = 0x7f040024;
        public static int studio_icon = 0x7f040025;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        public static int sigmark_launcher = 0x7f080002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_JalvozoStudio = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int export_paths = 0x7f0c0002;

        private xml() {
        }
    }
}
