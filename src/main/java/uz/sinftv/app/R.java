package uz.sinftv.app;

/**
 * Static resource ids.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f040006;
        public static int tv_banner = 0x7f040014;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SinfTV = 0x7f0a0005;
        public static int Theme_SinfTV_Router = 0x7f0a0006;
        public static int Theme_SinfTV_Tv = 0x7f0a0007;
    }
}
