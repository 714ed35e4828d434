package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        /**
         * The background color of the CardView.
         */
        public static final int cardBackgroundColor = 2130968693;
        /**
         * The radius for the card corners.
         */
        public static final int cardCornerRadius = 2130968694;
        public static final int cardElevation = 2130968695;
        public static final int cardMaxElevation = 2130968696;
        public static final int cardPreventCornerOverlap = 2130968697;
        public static final int cardUseCompatPadding = 2130968698;
        public static final int cardViewStyle = 2130968699;
        /**
         * Inner padding between the edges of the CardView and children of the
         * CardView.
         */
        public static final int contentPadding = 2130968833;
        /**
         * Inner padding between the bottom edge of the CardView and children of the
         * CardView.
         */
        public static final int contentPaddingBottom = 2130968834;
        /**
         * Inner padding between the left edge of the CardView and children of the
         * CardView.
         */
        public static final int contentPaddingLeft = 2130968835;
        /**
         * Inner padding between the right edge of the CardView and children of the
         * CardView.
         */
        public static final int contentPaddingRight = 2130968836;
        /**
         * Inner padding between the top edge of the CardView and children of the
         * CardView.
         */
        public static final int contentPaddingTop = 2130968837;

        private attr() {
        }
    }

    /**
     * Color palette.
     */
    public static final class color {
        public static final int cardview_dark_background = 2131099699;
        public static final int cardview_light_background = 2131099700;
        public static final int cardview_shadow_end_color = 2131099701;
        public static final int cardview_shadow_start_color = 2131099702;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165269;
        public static final int cardview_default_elevation = 2131165270;
        public static final int cardview_default_radius = 2131165271;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131951631;
        public static final int CardView = 2131951815;
        public static final int CardView_Dark = 2131951816;
        public static final int CardView_Light = 2131951817;

        private style() {
        }
    }

    /**
     * Attributes that can be used with a CardView.
     *
     * <p>Includes the parent class' attributes as well.
     * @see #CardView_android_minWidth
     * @see #CardView_android_minHeight
     * @see #CardView_cardBackgroundColor
     * @see #CardView_cardCornerRadius
     * @see #CardView_cardElevation
     * @see #CardView_cardMaxElevation
     * @see #CardView_cardPreventCornerOverlap
     * @see #CardView_cardUseCompatPadding
     * @see #CardView_contentPadding
     * @see #CardView_contentPaddingBottom
     * @see #CardView_contentPaddingLeft
     * @see #CardView_contentPaddingRight
     * @see #CardView_contentPaddingTop
     */
    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardBackgroundColor}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
         * "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
         * "<code>#<i>aarrggbb</i></code>".
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardCornerRadius}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_cardElevation = 4;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardMaxElevation}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardPreventCornerOverlap}
         * attribute's value can be found in the {@link #CardView} array.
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
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#cardUseCompatPadding}
         * attribute's value can be found in the {@link #CardView} array.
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
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPadding}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_contentPadding = 8;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingBottom}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingLeft}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingRight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#contentPaddingTop}
         * attribute's value can be found in the {@link #CardView} array.
         *
         *
         * <p>May be a dimension value, which is a floating point number appended
         * with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         *
         * <p>This may also be a reference to a resource (in the form
         * <code>"@[<i>package</i>:]<i>type</i>:<i>name</i>"</code>) or
         * theme attribute (in the form
         * <code>"?[<i>package</i>:][<i>type</i>:]<i>name</i>"</code>)
         * containing a value of this type.
         */
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = {16843071, 16843072, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837};

        private styleable() {
        }
    }
}
