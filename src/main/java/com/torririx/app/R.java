package com.torririx.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 2130837506;
        public static int splash_bg = 2130837511;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130968584;
        public static int splash_logo = 2130968599;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}
        public static int accessibility_description = 2131296256;
        public static int app_name = 2131296258;
    }

    public static final class style {
        private style() {}
        public static int Theme_TorriRix = 2131361809;
        public static int Theme_TorriRix_Starting = 2131361810;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131492864;
        public static int backup_rules = 2131492865;
        public static int data_extraction_rules = 2131492866;
    }
}
