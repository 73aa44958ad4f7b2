package com.seltetor;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static int launch_background = 0x7f070065;
        public static int notification_large = 0x7f07006e;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        public static int notification_icon = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int acroos_qiang = 0x7f0d0000;
        public static int acroos_ruo = 0x7f0d0001;
        public static int acroos_zhong = 0x7f0d0002;
        public static int life_reminder_voice = 0x7f0d0003;
        public static int longbo_qiang = 0x7f0d0004;
        public static int longbo_ruo = 0x7f0d0005;
        public static int longbo_thai_long = 0x7f0d0006;
        public static int longbo_thai_medium = 0x7f0d0007;
        public static int longbo_thai_short = 0x7f0d0008;
        public static int longbo_zhong = 0x7f0d0009;
        public static int morning_qiang = 0x7f0d000a;
        public static int morning_ruo = 0x7f0d000b;
        public static int morning_zhong = 0x7f0d000c;
        public static int practice_reminder_voice = 0x7f0d000d;

        private raw() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;

        private style() {
        }
    }

    public static final class xml {

        public static int share_file_paths = 0x7f110002;

        private xml() {
        }
    }
}
