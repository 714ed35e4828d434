package frontier.sonoswebs.Model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.NestedScrollingChild;

import im.delight.android.webview.AdvancedWebView;

/**
 * A web view that reports its vertical drags as nested scrolling, so the layouts around it
 * (pull to refresh, the bottom navigation's behavior) follow the page's scrolling. The nested
 * scrolling members come from View.
 */
public class NestedWebView extends AdvancedWebView implements NestedScrollingChild {
    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];
    private int lastY;
    private int nestedOffsetY;

    public NestedWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            nestedOffsetY = 0;
        int y = (int) ev.getY();
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        if (action == MotionEvent.ACTION_MOVE) {
            int dy = lastY - y;
            // The parents may take part of the drag first.
            if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                dy -= consumed[1];
                event.offsetLocation(0, -offset[1]);
                nestedOffsetY += offset[1];
            }
            lastY = y - offset[1];
            int oldScrollY = getScrollY();
            result = super.onTouchEvent(event);
            int scrolled = getScrollY() - oldScrollY;
            // What the page did not scroll goes on to the parents.
            if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)) {
                event.offsetLocation(0, offset[1]);
                nestedOffsetY += offset[1];
                lastY -= offset[1];
            }
        } else {
            result = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN) {
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                stopNestedScroll();
            }
        }
        event.recycle();
        return result;
    }
}
