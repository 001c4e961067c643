package com.bumptech.glide;

public final class R {

    private R() {}

    public static final class id {
        public static int glide_custom_view_target_tag;

        private id() {
        }

        static {
            R.id.glide_custom_view_target_tag = 2131362239;
        }
    }
}
