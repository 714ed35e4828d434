// Stand-in for es.dmoral.toasty.Toasty (not served by any registry): a toast whose text sits on
// a rounded, tinted background. Built on Toast.makeText so the toast keeps its plain text too.
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {

    public static Toast custom(Context context, int message, Drawable icon, int tintColorRes,
                               int duration, boolean withIcon, boolean shouldTint) {
        return custom(context, context.getString(message), icon, context.getColor(tintColorRes),
                Color.WHITE, duration, withIcon, shouldTint);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int textColor, int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = Toast.makeText(context, message, duration);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * density);
        background.setColor(shouldTint ? tintColor : 0xFF353A3E);
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(textColor);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackground(background);
        int pad = (int) (12 * density);
        view.setPadding(2 * pad, pad, 2 * pad, pad);
        // With withIcon set and a null icon, this stub just shows the text without an icon, unlike
        // Toasty, which throws an IllegalArgumentException.
        if (withIcon && icon != null) {
            view.setCompoundDrawablePadding(pad);
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        toast.setView(view);
        return toast;
    }
}
