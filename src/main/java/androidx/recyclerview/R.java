package androidx.recyclerview;

public final class R {

    private R() {}

    public static final class attr {
        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;

        private attr() {
        }

        static {
            R.attr.layoutManager = 2130968797;
            R.attr.spanCount = 2130968895;
            R.attr.reverseLayout = 2130968866;
            R.attr.stackFromEnd = 2130968901;
            R.attr.fastScrollEnabled = 2130968755;
            R.attr.fastScrollVerticalThumbDrawable = 2130968758;
            R.attr.fastScrollVerticalTrackDrawable = 2130968759;
            R.attr.fastScrollHorizontalThumbDrawable = 2130968756;
            R.attr.fastScrollHorizontalTrackDrawable = 2130968757;
            R.attr.recyclerViewStyle = 2130968863;
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;

        private dimen() {
        }

        static {
            R.dimen.fastscroll_margin = 2131165339;
            R.dimen.fastscroll_minimum_range = 2131165340;
            R.dimen.fastscroll_default_thickness = 2131165338;
            R.dimen.item_touch_helper_max_drag_scroll_per_frame = 2131165389;
            R.dimen.item_touch_helper_swipe_escape_velocity = 2131165391;
            R.dimen.item_touch_helper_swipe_escape_max_velocity = 2131165390;
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation;

        private id() {}

        static {
            R.id.item_touch_helper_previous_elevation = 2131362369;
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding;
        public static int RecyclerView_android_descendantFocusability;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static int RecyclerView_fastScrollVerticalThumbDrawable;
        public static int RecyclerView_fastScrollVerticalTrackDrawable;
        public static int RecyclerView_layoutManager;
        public static int RecyclerView_reverseLayout;
        public static int RecyclerView_spanCount;
        public static int RecyclerView_stackFromEnd;
        public static int[] RecyclerView;

        private styleable() {
        }

        static {
            R.styleable.RecyclerView = new int[]{16842948, 16842987, 16842993, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968797, 2130968866, 2130968895, 2130968901};
            R.styleable.RecyclerView_android_orientation = 0;
            R.styleable.RecyclerView_android_clipToPadding = 1;
            R.styleable.RecyclerView_android_descendantFocusability = 2;
            R.styleable.RecyclerView_fastScrollEnabled = 3;
            R.styleable.RecyclerView_fastScrollHorizontalThumbDrawable = 4;
            R.styleable.RecyclerView_fastScrollHorizontalTrackDrawable = 5;
            R.styleable.RecyclerView_fastScrollVerticalThumbDrawable = 6;
            R.styleable.RecyclerView_fastScrollVerticalTrackDrawable = 7;
            R.styleable.RecyclerView_layoutManager = 8;
            R.styleable.RecyclerView_reverseLayout = 9;
            R.styleable.RecyclerView_spanCount = 10;
            R.styleable.RecyclerView_stackFromEnd = 11;
        }
    }
}
