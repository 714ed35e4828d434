// Stand-in for pl.droidsonroids.gif.GifImageView (served, but it needs a native library that
// Robolectric cannot load): an ImageView that plays an animated GIF set by resource id.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
            setImageDrawable(drawable);
            if (drawable instanceof AnimatedImageDrawable)
                ((AnimatedImageDrawable) drawable).start();
        } catch (IOException e) {
            super.setImageResource(resId);
        }
    }
}
