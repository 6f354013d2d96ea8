package uts.sdk.modules.njScan;

/**
 * 定义资源类，用于获取xml资源id
 */
public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int NJScanTheme = 2131755182;
    }
    public static final class drawable {
        private drawable() {
        }

        public static int nj_scan_ic_photo_library = 2131165404;
        public static int nj_scan_ic_flashlight_off = 2131165402;
        public static int nj_scan_ic_flashlight_on = 2131165403;
        public static int nj_scan_ic_close = 2131165401;
    }
    public static final class string {
        private string() {
        }

        public static int nj_scan_title = 2131689861;
        public static int nj_scan_hint = 2131689860;
        public static int nj_scan_count = 2131689859;
    }
}
