package androidx.test.core;

public final class R {

    private R() {}

    public static final class style {
        public static int WhiteBackgroundDialogTheme;
        public static int WhiteBackgroundTheme;

        private style() {
        }

        static {
            R.style.WhiteBackgroundDialogTheme = 2131951950;
            R.style.WhiteBackgroundTheme = 2131951951;
        }
    }
}
