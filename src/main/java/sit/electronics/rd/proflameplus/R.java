package sit.electronics.rd.proflameplus;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131034153;
        public static int colorPrimary = 2131034154;
        public static int colorPrimaryDark = 2131034155;
        public static int ic_launcher_background = 2131034166;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165272;
        public static int ic_launcher_foreground = 2131165273;
    }

    public static final class id {
        private id() {
        }

        public static int layoutProgress = 2131230821;
        public static int webView = 2131230912;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131755008;
    }
}
