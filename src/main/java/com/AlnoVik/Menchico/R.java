package com.AlnoVik.Menchico;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int app_icon;
        public static int app_icon_round;

        private mipmap() {
        }

        static {
            R.mipmap.app_icon = 2131689472;
            R.mipmap.app_icon_round = 2131689473;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            R.string.app_name = 2131886115;
        }
    }
}
