package com.sytemex.wepay;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_launcher = 2131231260;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886355;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951625;
        public static final int AppTheme = 2131951628;

        private style() {
        }
    }
}
