/*
 * Applies one cached Typeface to the paint both when text is measured and when it is drawn, so
 * widths and rendering agree.
 */
package frontier.sonoswebs.Model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font from assets/fonts. Each font file is loaded once and kept.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private static final Map<String, Typeface> cache = new HashMap<>();
    private final Typeface typeface;

    public TypefaceSpan(Context context, String assetFont) {
        // Lookup and insert share one lock, so a font name is loaded at most once even when spans
        // are built on several threads.
        synchronized (cache) {
            Typeface font = cache.get(assetFont);
            if (font == null) {
                // The file is read from assets/fonts. The static cache never drops entries, so the
                // font stays loaded for the life of the process.
                font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + assetFont);
                cache.put(assetFont, font);
            }
            typeface = font;
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
