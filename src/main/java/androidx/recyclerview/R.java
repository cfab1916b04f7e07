package androidx.recyclerview;

/**
 * Resource identifiers used by the RecyclerView library code.
 */
public final class R {
    private R() { /* no instances */ }

    public static final class attr {
        private attr() { /* no instances */ }

        public static int fastScrollEnabled = 0x7f0301ec;
        public static int fastScrollHorizontalThumbDrawable = 0x7f0301ed;
        public static int fastScrollHorizontalTrackDrawable = 0x7f0301ee;
        public static int fastScrollVerticalThumbDrawable = 0x7f0301ef;
        public static int fastScrollVerticalTrackDrawable = 0x7f0301f0;
        public static int layoutManager = 0x7f03028f;
        public static int recyclerViewStyle = 0x7f0303ca;
        public static int reverseLayout = 0x7f0303d0;
        public static int spanCount = 0x7f030411;
        public static int stackFromEnd = 0x7f030420;
    }

    public static final class dimen {
        private dimen() { /* no instances */ }

        public static int fastscroll_default_thickness = 0x7f060091;
        public static int fastscroll_margin = 0x7f060092;
        public static int fastscroll_minimum_range = 0x7f060093;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f06009b;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f06009c;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f06009d;
    }

    public static final class id {
        private id() { /* no instances */ }

        public static int item_touch_helper_previous_elevation = 0x7f0800f1;
    }

    /**
     * Styleable attribute array for RecyclerView and the indices into it.
     */
    public static final class styleable {
        private styleable() { /* no instances */ }

        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;

        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        // This is the array of attribute IDs for RecyclerView styleable.
        public static int[] RecyclerView = new int[] {
                android.R.attr.orientation,                 // index 0
                android.R.attr.clipToPadding,               // index 1
                android.R.attr.descendantFocusability,      // index 2

                attr.fastScrollEnabled,                     // index 3
                attr.fastScrollHorizontalThumbDrawable,     // index 4
                attr.fastScrollHorizontalTrackDrawable,     // index 5
                attr.fastScrollVerticalThumbDrawable,       // index 6
                attr.fastScrollVerticalTrackDrawable,       // index 7

                attr.layoutManager,                         // index 8
                attr.reverseLayout,                         // index 9
                attr.spanCount,                             // index 10
                attr.stackFromEnd                           // index 11
        };
    }
}
