// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip (not served by any
// registry): a PopupWindow holding an arrow and a rounded TextView, shown under (or above) its
// anchor. A touch outside, or inside when asked, dismisses it and tells the dismiss listener.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final View anchorView;
    private final int gravity;
    private final PopupWindow popupWindow;
    private final LinearLayout contentView;

    private SimpleTooltip(Builder builder) {
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        anchorView = builder.anchorView;
        gravity = builder.gravity;

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        int pad = (int) (8 * density);
        textView.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * density);
        background.setColor(builder.backgroundColor);
        textView.setBackground(background);

        int arrowColor = builder.arrowColor;
        // Only TOP is told apart: every other gravity, START and END among them, puts the tooltip
        // under its anchor with the arrow pointing up, while the real SimpleTooltip can also place
        // it to either side.
        boolean pointsUp = gravity != Gravity.TOP;
        View arrowView = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                path.reset();
                path.moveTo(w / 2, pointsUp ? 0 : h);
                path.lineTo(w, pointsUp ? h : 0);
                path.lineTo(0, pointsUp ? h : 0);
                path.close();
                paint.setColor(arrowColor);
                canvas.drawPath(path, paint);
            }
        };
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams((int) (15 * density),
                (int) (8 * density));
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;

        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(textView);
        contentView.addView(arrowView, pointsUp ? 0 : 1, arrowParams);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        if (builder.dismissOnInsideTouch)
            contentView.setOnClickListener(v -> popupWindow.dismiss());
        OnDismissListener listener = builder.onDismissListener;
        if (listener != null)
            popupWindow.setOnDismissListener(() -> listener.onDismiss(this));
    }

    public void show() {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOff = (anchorView.getWidth() - contentView.getMeasuredWidth()) / 2;
        int yOff = gravity == Gravity.TOP ? -(anchorView.getHeight() + contentView.getMeasuredHeight()) : 0;
        popupWindow.showAsDropDown(anchorView, xOff, yOff);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int arrowColor = 0xFF000000;
        private int backgroundColor = 0xFF000000;
        private int textColor = 0xFFFFFFFF;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnInsideTouch;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.text = context.getString(textRes);
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        /**
         * Nothing is checked here, so a missing anchorView only fails later in show(), while the
         * real Builder throws IllegalArgumentException when no anchor view was given.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
