package com.tortelio.shell;

/**
 * Resource identifier class for The Healthy House Android Shell
 */
public final class R {

    private R() {
        // Prevent instantiation
    }

    public static final class id {
        private id() {}

        public static int main = 0x7f0800ef;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    public static final class style {
        private style() {}

        public static int Theme_TorteLioShell = 0x7f100228;
        public static int Base_Theme_TorteLioShell = 0x7f100059;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int white = 0x7f0502e8;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f120001;
        public static int backup_rules = 0x7f120000;
    }
}
