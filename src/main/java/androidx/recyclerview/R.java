package androidx.recyclerview;

public final class R {
    private R() {
    }

    /**
     * Attributes that can be used with a RecyclerView.
     *
     * <p>Includes the parent class' attributes as well.
     * @see #RecyclerView_android_orientation
     * @see #RecyclerView_android_clipToPadding
     * @see #RecyclerView_android_descendantFocusability
     * @see #RecyclerView_fastScrollEnabled
     * @see #RecyclerView_fastScrollHorizontalThumbDrawable
     * @see #RecyclerView_fastScrollHorizontalTrackDrawable
     * @see #RecyclerView_fastScrollVerticalThumbDrawable
     * @see #RecyclerView_fastScrollVerticalTrackDrawable
     * @see #RecyclerView_layoutManager
     * @see #RecyclerView_reverseLayout
     * @see #RecyclerView_spanCount
     * @see #RecyclerView_stackFromEnd
     */
    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>Must be one of the following constant values.</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <thead>
         * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
         * </thead>
         * <tr><td><code>horizontal</code></td><td>0</td><td></td></tr>
         * <tr><td><code>vertical</code></td><td>1</td><td></td></tr>
         * </table>
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         * @attr name android:clipToPadding
         */
        public static final int RecyclerView_android_clipToPadding = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>Must be one of the following constant values.</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <thead>
         * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
         * </thead>
         * <tr><td><code>beforeDescendants</code></td><td>0</td><td>The ViewGroup will get focus
        before any of its descendants.</td></tr>
         * <tr><td><code>afterDescendants</code></td><td>1</td><td>The ViewGroup will get focus
        only if none of its descendants want it.</td></tr>
         * <tr><td><code>blocksDescendants</code></td><td>2</td><td>The ViewGroup will block its
        descendants from receiving focus.</td></tr>
         * </table>
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability = 2;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollEnabled}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int RecyclerView_fastScrollEnabled = 3;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#layoutManager}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>May be a string value, such as "<code>&lt;code_text&gt;</code>".
         */
        public static final int RecyclerView_layoutManager = 8;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#reverseLayout}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int RecyclerView_reverseLayout = 9;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#spanCount}
         * attribute's value can be found in the {@link #RecyclerView} array.
         */
        public static final int RecyclerView_spanCount = 10;
        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#stackFromEnd}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         *
         * <p>May be a boolean value, such as "<code>true</code>" or
         * "<code>false</code>".
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968969, 2130968970, 2130968971, 2130968972, 2130968973, 2130969076, 2130969350, 2130969464, 2130969475};

        private styleable() {
        }
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130968969;
        public static final int fastScrollHorizontalThumbDrawable = 2130968970;
        public static final int fastScrollHorizontalTrackDrawable = 2130968971;
        public static final int fastScrollVerticalThumbDrawable = 2130968972;
        public static final int fastScrollVerticalTrackDrawable = 2130968973;
        public static final int layoutManager = 2130969076;
        public static final int recyclerViewStyle = 2130969343;
        public static final int reverseLayout = 2130969350;
        public static final int spanCount = 2130969464;
        public static final int stackFromEnd = 2130969475;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165426;
        public static final int fastscroll_margin = 2131165427;
        public static final int fastscroll_minimum_range = 2131165428;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165449;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165450;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165451;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362293;

        private id() {
        }
    }
}
