/*
 * Hosts a video player that can be dragged between a full-size state and a small state docked near
 * the bottom-right corner, and can be flicked or slid away entirely. onFinishInflate finds the
 * child views, sets up the gesture detectors and the touch listener, and normalises the screen
 * size to landscape terms. onMeasure and update then derive the orientation's player size, docked
 * scale and the top margin of the docked position. Touches on the player move through
 * PlayerTouchListener into updateYouTubeLayout while dragging and into goMin, goMax, dismissView
 * or confirmState on release. The inner wrapper exposes the player's layout params as property
 * pairs that ObjectAnimator drives. curScale and bCanHide are the shared state that every one of
 * these paths reads and writes.
 */
package frontier.sonoswebs.Model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

/**
 * The inflated layout must contain children with ids player_view, player, controller_view,
 * detail_view, cast_tv and audio_view, and this view needs a background, since its alpha is read
 * and animated.
 */
public class PlayerLayout extends LinearLayout {

    /**
     * Width-to-height ratio of the cast and audio icons, so an icon's width is always its height
     * times 1.6.
     */
    private static final float RATIO_16_10 = 1.6f;
    private static final float VIDEO_RATIO = 16.f / 9.f;
    /**
     * The audio and cast icon heights are these fractions of a reference height, which is the
     * screen or player height depending on state.
     */
    private static final float AUDIO_VIEW_HEIGHT_PERCENT = 0.3f;
    private static final float CAST_TV_HEIGHT_PERCENT = 0.4f;
    /**
     * Values in dp, converted to pixels once in onFinishInflate.
     */
    private static final int MARGIN_DP_RIGHT = 5;
    private static final int MARGIN_DP_BOTTOM = 110;
    /**
     * Docked size as a fraction of the full player size; onMeasure and update choose one per
     * orientation into minScale.
     */
    public static final float PORTRAIT_SCALE = 0.35f;
    public static final float LANDSCAPE_SCALE = 0.25f;
    public static final float FULL_SCALE = 1f;

    /**
     * curScale is FULL_SCALE when expanded and exactly minScale after goMin finishes; it holds
     * values in between only while dragging. The code compares it with == in many places, so it
     * must be assigned those exact constants.
     */
    private float minScale, curScale;
    /**
     * True only once the docking animation has ended; it allows horizontal sliding and the
     * dismiss-or-redock choice on release.
     */
    private boolean bCanHide;
    private int marginMaxRight, marginMaxBottom;
    /**
     * Top margin of the player when docked; vertical drags clamp the margin to the range
     * 0..marginMaxTop.
     */
    private float marginMaxTop;
    /**
     * Full-size player dimensions for the current orientation, with the height being the width
     * divided by 16/9.
     */
    private int playerWidth, playerHeight;
    /**
     * After onFinishInflate, screenWidth is always the longer side and screenHeight the shorter
     * one, whatever the orientation was at inflate time.
     */
    private int screenWidth, screenHeight;

    private YouTubeWrapper wVideo;
    private View vPlayer, vDetail, vController;
    private VideoPlayer player;
    private ImageView ivAudio, ivCastTV;
    private GestureDetector doubleTapGestureDetector;
    private ScaleGestureDetector pinchGestureDetector;
    /**
     * May stay null; every use is null-checked.
     */
    private Callback callback = null;

    public interface Callback {
        void onVideoDoubleTap();
        void onVideoPinch();
        void onVideoSingleTap();
        void onVideoMove();
        void onVideoMin();
        void onVideoMax();
        void onVideoDismiss();
    }

    public PlayerLayout(Context context) {
        this(context, null);
    }

    public PlayerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier callback; passing null silences all notifications.
     */
    public void setCallback(Callback callback) { this.callback = callback; }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every other method depends on these lookups, so none may run before inflation finishes.
        vPlayer = findViewById(R.id.player_view);
        player = findViewById(R.id.player);
        vController = findViewById(R.id.controller_view);
        vDetail = findViewById(R.id.detail_view);
        ivCastTV = findViewById(R.id.cast_tv);
        ivAudio = findViewById(R.id.audio_view);
        doubleTapGestureDetector = new GestureDetector(getContext(), new DoubleTapGestureListener());
        pinchGestureDetector = new ScaleGestureDetector(getContext(), new PinchGestureListener());
        // The listener sits on the player view only, so drags that start on the detail pane do not
        // move the player.
        vPlayer.setOnTouchListener(new PlayerTouchListener());
        // The wrapper's constructor reads vPlayer's layout params, so it must be created after
        // vPlayer is found.
        wVideo = new YouTubeWrapper();
        // densityDpi / DENSITY_DEFAULT is taken as a float factor. At 480 dpi it is 3 and 5dp
        // becomes 15px; at 240 dpi it is 1.5 and 5dp becomes 7px.
        marginMaxRight = (int) (MARGIN_DP_RIGHT * ((float) getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
        // With the same factor, 110dp becomes 330px at 480 dpi.
        marginMaxBottom = (int) (MARGIN_DP_BOTTOM * ((float) getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));

        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // For example, a 1080x2340 portrait display is stored as screenWidth 2340 and screenHeight
        // 1080.
        if (screenWidth < screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        // 세로
        if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait the player spans the short side: 1080 wide gives 1080 / 1.777… = 607.5,
            // truncated to 607.
            ViewGroup.LayoutParams params = player.getLayoutParams();
            params.width = screenHeight;
            params.height = (int) (params.width / VIDEO_RATIO);
            player.setLayoutParams(params);
        } else { // 가로
            ViewGroup.LayoutParams params = player.getLayoutParams();
            params.width = screenWidth;
            params.height = (int) (params.width / VIDEO_RATIO);
            player.setLayoutParams(params);
        }

        curScale = FULL_SCALE;
        // Saves the current system UI flags so goMin and dismissView can restore them after goMax
        // changes them.
        Utils.normalUIId = getSystemUiVisibility();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputes the orientation values on every measure pass. Landscape at 1080 high and 3x
        // density gives a playerHeight of 1316, a docked height of 329 and marginMaxTop = 1080 -
        // 329 - 330 = 421. Portrait gives 607 * 0.35 = 212.45 and 2340 - 212.45 - 330 = 1797.55.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 가로
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minScale = LANDSCAPE_SCALE;
            playerWidth = screenWidth;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenHeight - playerHeight * minScale - marginMaxBottom; // top 여백
        } else {
            minScale = PORTRAIT_SCALE;
            playerWidth = screenHeight;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenWidth - playerHeight * minScale - marginMaxBottom; // top 여백
        }
    }

    /**
     * Animates every wrapped property to its full-size value over 200 ms and marks the state full.
     * isForce only matters in portrait, where it hides the controller and the detail pane instead
     * of showing the detail pane.
     */
    public void goMax(boolean isForce) {

        // 전체 화면(immersive) 플래그
        setSystemUiVisibility(3846);
        // Once docked, the layout is WRAP_CONTENT (set at the end of goMin), so it is widened back
        // to MATCH_PARENT first to give the player room to grow.
        if (curScale == minScale) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }

        AnimatorSet as = new AnimatorSet();
        // Landscape targets the whole screen and sizes the icons from screenHeight. For 1080 that
        // gives a cast icon of 691x432 and an audio icon of 518x324.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float castTVHeight = screenHeight * CAST_TV_HEIGHT_PERCENT;
            float castTVWidth = castTVHeight * RATIO_16_10;
            float audioViewHeight = screenHeight * AUDIO_VIEW_HEIGHT_PERCENT;
            float audioViewWidth = audioViewHeight * RATIO_16_10;

            as.playTogether(
                    ObjectAnimator.ofFloat(wVideo, "playerWidth", wVideo.getPlayerWidth(), screenWidth),
                    ObjectAnimator.ofFloat(wVideo, "playerHeight", wVideo.getPlayerHeight(), screenHeight),
                    ObjectAnimator.ofInt(wVideo, "marginTop", wVideo.getMarginTop(), 0),
                    ObjectAnimator.ofInt(wVideo, "marginRight", wVideo.getMarginRight(), 0),
                    ObjectAnimator.ofFloat(wVideo, "z", wVideo.getZ(), 0),
                    ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), FULL_SCALE),
                    ObjectAnimator.ofInt(wVideo, "castTVWidth", wVideo.getCastTVWidth(), (int) castTVWidth),
                    ObjectAnimator.ofInt(wVideo, "castTVHeight", wVideo.getCastTVHeight(), (int) castTVHeight),
                    ObjectAnimator.ofInt(wVideo, "audioViewWidth", wVideo.getAudioViewWidth(), (int) audioViewWidth),
                    ObjectAnimator.ofInt(wVideo, "audioViewHeight", wVideo.getAudioViewHeight(), (int) audioViewHeight),
                    ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 0xFF)
            );
            // In landscape the detail pane is removed at once even though its alpha animates
            // toward 1.
            vDetail.setVisibility(View.GONE);
        } else {
            // Portrait sizes the icons from playerHeight. For 607 the cast icon is 388x242 and the
            // audio icon is 291x182.
            float castTVHeight = playerHeight * CAST_TV_HEIGHT_PERCENT;
            float castTVWidth = castTVHeight * RATIO_16_10;
            float audioViewHeight = playerHeight * AUDIO_VIEW_HEIGHT_PERCENT;
            float audioViewWidth = audioViewHeight * RATIO_16_10;

            as.playTogether(
                    ObjectAnimator.ofFloat(wVideo, "playerWidth", wVideo.getPlayerWidth(), playerWidth),
                    ObjectAnimator.ofFloat(wVideo, "playerHeight", wVideo.getPlayerHeight(), playerHeight),
                    ObjectAnimator.ofInt(wVideo, "marginTop", wVideo.getMarginTop(), 0),
                    ObjectAnimator.ofInt(wVideo, "marginRight", wVideo.getMarginRight(), 0),
                    ObjectAnimator.ofFloat(wVideo, "z", wVideo.getZ(), 0),
                    ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), FULL_SCALE),
                    ObjectAnimator.ofInt(wVideo, "castTVWidth", wVideo.getCastTVWidth(), (int) castTVWidth),
                    ObjectAnimator.ofInt(wVideo, "castTVHeight", wVideo.getCastTVHeight(), (int) castTVHeight),
                    ObjectAnimator.ofInt(wVideo, "audioViewWidth", wVideo.getAudioViewWidth(), (int) audioViewWidth),
                    ObjectAnimator.ofInt(wVideo, "audioViewHeight", wVideo.getAudioViewHeight(), (int) audioViewHeight),
                    ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 0xFF)
            );
            if (isForce) {
                vController.setVisibility(View.INVISIBLE);
                vDetail.setVisibility(View.GONE);
            }
            else {
                vDetail.setVisibility(View.VISIBLE);
            }
        }
        // curScale is set right away rather than when the animation ends, so touches during the
        // animation already see the full state.
        as.setDuration(200).start();
        curScale = FULL_SCALE;
        // Clearing bCanHide means a later horizontal drag resizes instead of sliding, and a
        // release goes through confirmState.
        bCanHide = false;
        // A clickable view consumes the touches it receives; goMin clears this again.
        setClickable(true);
        if (callback != null) {
            callback.onVideoMax();
        }
    }

    public void goMin() {

        // Restores the flags saved in onFinishInflate.
        setSystemUiVisibility(Utils.normalUIId);
        vController.setVisibility(View.INVISIBLE);
        AnimatorSet as = new AnimatorSet();
        // The icons are sized from the docked height. In portrait, 607 * 0.35 * 0.4 = 84.98 gives
        // a cast icon of 135x84.
        float castTVHeight = playerHeight * minScale * CAST_TV_HEIGHT_PERCENT;
        float castTVWidth = castTVHeight * RATIO_16_10;
        float audioViewHeight = playerHeight * minScale * AUDIO_VIEW_HEIGHT_PERCENT;
        float audioViewWidth = audioViewHeight * RATIO_16_10;

        as.playTogether(
                ObjectAnimator.ofFloat(wVideo, "playerWidth", wVideo.getPlayerWidth(), playerWidth * minScale),
                ObjectAnimator.ofFloat(wVideo, "playerHeight", wVideo.getPlayerHeight(), playerHeight * minScale),
                ObjectAnimator.ofInt(wVideo, "marginTop", wVideo.getMarginTop(), (int) marginMaxTop),
                ObjectAnimator.ofInt(wVideo, "marginRight", wVideo.getMarginRight(), marginMaxRight),
                ObjectAnimator.ofFloat(wVideo, "z", wVideo.getZ(), marginMaxRight/2f),
                ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 0),
                ObjectAnimator.ofInt(wVideo, "CastTVWidth", wVideo.getCastTVWidth(), (int) castTVWidth),
                ObjectAnimator.ofInt(wVideo, "CastTVHeight", wVideo.getCastTVHeight(), (int) castTVHeight),
                ObjectAnimator.ofInt(wVideo, "audioViewWidth", wVideo.getAudioViewWidth(), (int) audioViewWidth),
                ObjectAnimator.ofInt(wVideo, "audioViewHeight", wVideo.getAudioViewHeight(), (int) audioViewHeight),
                ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), 0f)
        );
        // Only after the animation does the layout shrink to WRAP_CONTENT and curScale become
        // exactly minScale, which enables sliding and tap-to-expand.
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bCanHide = true;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                curScale = minScale;
            }
        });
        // The detail pane leaves the layout immediately, while its alpha still animates to 0.
        vDetail.setVisibility(View.GONE);
        as.setDuration(200).start();
        setClickable(false);
        if (callback != null) {
            callback.onVideoMin();
        }
    }

    /**
     * A negative layout width means the player is at full size, so playerWidth is reported
     * instead.
     */
    public int getPlayerWidth() {
        return wVideo.getPlayerWidth();
    }

    public int getPlayerHeight() {
        return wVideo.getPlayerHeight();
    }

    /**
     * Repeats the player sizing from onFinishInflate and the orientation values from onMeasure
     * using the stored screen size, then re-applies the current state.
     */
    public void update() {
        // 가로
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams params = player.getLayoutParams();
            params.width = screenWidth;
            params.height = (int) (params.width / VIDEO_RATIO);
            player.setLayoutParams(params);

            minScale = LANDSCAPE_SCALE;
            playerWidth = screenWidth;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenHeight - playerHeight * minScale - marginMaxBottom; // top 여백
        } else {
            ViewGroup.LayoutParams params = player.getLayoutParams();
            params.width = screenHeight;
            params.height = (int) (params.width / VIDEO_RATIO);
            player.setLayoutParams(params);

            minScale = PORTRAIT_SCALE;
            playerWidth = screenHeight;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenWidth - playerHeight * minScale - marginMaxBottom; // top 여백
        }

        // A drag in progress leaves curScale between the two ends, which is not FULL_SCALE, so it
        // resolves to goMin.
        if (getVisibility() == View.VISIBLE) {
            if (curScale == FULL_SCALE) {
                goMax(false);
            } else {
                goMin();
            }
        }
    }

    /**
     * Does nothing before inflation, when vDetail is still null.
     */
    public void updateDetailBackground() {
        if (vDetail != null) {
            if (Utils.darkMode) {
                vDetail.setBackgroundColor(Color.rgb(15, 15, 15));
            } else {
                vDetail.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
            }
        }
    }

    public float getCurScale() {
        return curScale;
    }

    /**
     * Fades the player out over 300 ms, then hides the whole layout and restores the player's
     * alpha so it is opaque when shown again. The shared Utils state is reset immediately rather
     * than at the end of the animation.
     */
    public void dismissView() {
        setSystemUiVisibility(Utils.normalUIId);
        ObjectAnimator anim = ObjectAnimator.ofFloat(vPlayer, "alpha", FULL_SCALE, 0f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                PlayerLayout.this.setVisibility(View.INVISIBLE);
                Utils.isOpenedPlayer = false;
                vPlayer.setAlpha(FULL_SCALE);
            }
        });
        anim.setDuration(300).start();
        Utils.bInEditDetail = false;
        Utils.selListMode = Utils.ListMode.Related;
        if (callback != null) {
            callback.onVideoDismiss();
        }
    }

    // 플레이어 뷰의 드래그, 탭 터치 이벤트 처리.
    private class PlayerTouchListener implements OnTouchListener {

        /**
         * Serves both as the distance that turns a touch into a slide and as the release velocity,
         * in px per 100 ms, that dismisses a docked player.
         */
        private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private VelocityTracker tracker;
        /**
         * preX and preY hold the previous event's raw position, so each MOVE delta covers one
         * event step.
         */
        private int preX, preY;
        private int downX, downY;
        private boolean bSlide;
        /**
         * The last vertical step is kept so confirmState can tell the direction of the fling.
         */
        private int dy;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Raw screen coordinates are used because the player itself moves under the finger,
            // which would shift view-relative ones.
            int rawY = (int) event.getRawY();
            int rawX = (int) event.getRawX();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    // This fires on every DOWN at full scale, including touches that later turn
                    // into drags.
                    if (curScale == FULL_SCALE && callback != null) {
                        callback.onVideoSingleTap();
                    }

                    // The tracker is obtained per gesture and recycled on UP or CANCEL.
                    tracker = VelocityTracker.obtain();
                    downX = rawX;
                    downY = rawY;
                    bSlide = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    tracker.addMovement(event);

                    int dx = (rawX - preX);
                    dy = (rawY - preY);

                    // Moving right shrinks the right margin: margin 15 with dx +20 gives -5, which
                    // pushes the player right.
                    int retX = (wVideo.getMarginRight() - dx);
                    int retY = (wVideo.getMarginTop() + dy);

                    int diffX = rawX - downX;
                    int diffY = rawY - downY;

                    // Distance is measured from the DOWN point, so nothing moves until the total
                    // travel passes the slop.
                    if (Math.abs(diffX) > touchSlop || Math.abs(diffY) > touchSlop) {
                        bSlide = true;
                        if (callback != null) {
                            callback.onVideoMove();
                        }
                        // 수평
                        if (Math.abs(diffX) > Math.abs(diffY) && bCanHide) {
                            wVideo.setMarginRight(retX);

                        } // 수직
                        else {
                            updateYouTubeLayout(retY);
                        }
                    } else {
                        bSlide = false;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // A tap without sliding on the minimized player expands it. Either way the
                    // tracker obtained on DOWN is released.
                    if (!bSlide && curScale == minScale) {
                        tracker.recycle();
                        goMax(false);
                    } else {
                        // Velocity is in pixels per 100 ms and only its vertical magnitude is
                        // used.
                        tracker.computeCurrentVelocity(100);
                        float velocityY = Math.abs(tracker.getYVelocity());
                        tracker.clear();
                        tracker.recycle();
                        if (bCanHide) {
                            // The docked player is removed after a fast vertical release, or once
                            // it has slid farther than its own width. In portrait that width is
                            // 1080 * 0.35 = 378px.
                            if (velocityY > touchSlop || Math.abs(wVideo.getMarginRight()) > playerWidth * minScale) {
                                dismissView();
                            }
                            else {
                                goMin();
                            }
                        } else {
                            // Reached after a vertical drag, which cleared bCanHide, so the player
                            // snaps to one end.
                            confirmState(velocityY, dy);
                        }
                    }
                    break;
                }
            }
            // Updated after the switch so the next MOVE measures from this event.
            preX = rawX;
            preY = rawY;

            // Both detectors see every event, and returning true keeps the rest of the gesture
            // coming to this listener.
            doubleTapGestureDetector.onTouchEvent(event);
            pinchGestureDetector.onTouchEvent(event);

            return true;
        }
    }

    /**
     * Double taps are reported only while full size.
     */
    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (curScale == FULL_SCALE && callback != null) {
                callback.onVideoDoubleTap();
            }
            return true;
        }
    }

    /**
     * Pinches are reported only while full size.
     */
    private class PinchGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (curScale == FULL_SCALE && callback != null) {
                callback.onVideoPinch();
            }
            return true;
        }
    }

    /**
     * Maps a dragged top margin onto a scale between minScale and full, and sets every animated
     * property to match. With marginMaxTop 1797.55 and marginTop 900, p is 0.499 and scale is 0.35
     * + 0.65 * 0.499 = 0.674, so the player is about 728px wide. The background alpha is 127 and
     * the right margin is 7.
     */
    private void updateYouTubeLayout(int marginTop) {

        // As in goMax, a docked layout must first be widened back to MATCH_PARENT.
        if (curScale == minScale) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        // Clearing bCanHide sends the release to confirmState.
        bCanHide = false;

        // The clamp keeps p in the range 0..1: 1 at the top and 0 at the docked position.
        if (marginTop > marginMaxTop) {
            marginTop = (int) marginMaxTop;
        }
        if (marginTop < 0) {
            marginTop = 0;
        }
        wVideo.setMarginTop(marginTop);

        float p = ((marginMaxTop - marginTop) / marginMaxTop);
        float scale = minScale + (FULL_SCALE - minScale) * p;

        // Stores the in-between scale, which stops the == checks against FULL_SCALE and minScale
        // from matching during the drag.
        curScale = scale;

        // When scale makes the width exactly playerWidth, the wrapper switches to MATCH_PARENT and
        // clears the margins.
        wVideo.setPlayerWidth(playerWidth * scale);
        wVideo.setPlayerHeight(playerHeight * scale);
        int castTVWidth = (int) (playerHeight * scale * CAST_TV_HEIGHT_PERCENT * RATIO_16_10);
        wVideo.setCastTVWidth(castTVWidth);
        int castTVHeight = (int) (playerHeight * scale * CAST_TV_HEIGHT_PERCENT);
        wVideo.setCastTVHeight(castTVHeight);
        int audioViewWidth = (int) (playerHeight * scale * AUDIO_VIEW_HEIGHT_PERCENT * RATIO_16_10);
        wVideo.setAudioViewWidth(audioViewWidth);
        int audioViewHeight = (int) (playerHeight * scale * AUDIO_VIEW_HEIGHT_PERCENT);
        wVideo.setAudioViewHeight(audioViewHeight);
        vDetail.setAlpha(p);
        getBackground().setAlpha((int) (0xFF * p));

        // The right margin grows from 0 at the top to marginMaxRight when docked, and the
        // elevation follows at half that value.
        int marginRight = (int) (marginMaxRight * (FULL_SCALE - p));
        wVideo.setMarginRight(marginRight);
        wVideo.setZ(marginRight/2f);
    }

    /**
     * Snaps after a vertical drag. From full it docks if the player shrank to 75% of playerWidth
     * or less (810px for 1080), or on a downward release faster than 15 px/100 ms; otherwise it
     * expands again. The other branch mirrors this with an upward release. After a drag curScale
     * is usually in between, so the second branch decides.
     */
    private void confirmState(float velocityY, int dy) {
        if (curScale == FULL_SCALE) {
            if (vPlayer.getWidth() <= playerWidth * 0.75f) {
                goMin();
            }
            else {
                if (velocityY > 15 && dy > 0) {
                    goMin();
                }
                else {
                    goMax(false);
                }
            }
        } else {
            if (vPlayer.getWidth() >= playerWidth * 0.75f) {
                goMax(false);
            }
            else {
                if (velocityY > 15 && dy < 0) {
                    goMax(false);
                }
                else {
                    goMin();
                }
            }
        }
    }

    /**
     * Holds vPlayer's LayoutParams and changes them in place; each player setter re-applies them
     * to vPlayer. ObjectAnimator finds these methods by property name, so "playerWidth" maps to
     * setPlayerWidth.
     */
    private class YouTubeWrapper {

        private final LinearLayout.LayoutParams lpPlayer;

        YouTubeWrapper() {
            // The cast requires vPlayer's params to be LinearLayout.LayoutParams, which carry the
            // margins used below.
            lpPlayer = (LinearLayout.LayoutParams) vPlayer.getLayoutParams();
        }

        int getPlayerWidth() {
            // Layout constants such as MATCH_PARENT are negative, so a negative width reports the
            // full-size width instead.
            return lpPlayer.width < 0 ? playerWidth : lpPlayer.width;
        }

        int getPlayerHeight() {
            return this.lpPlayer.height < 0 ? playerHeight : this.lpPlayer.height;
        }

        void setPlayerWidth(float width) {
            // An exact match with the full width switches to MATCH_PARENT and zeroes all four
            // margins.
            if (width == playerWidth) {
                this.lpPlayer.width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.lpPlayer.setMargins(0, 0, 0, 0);
            } else {
                this.lpPlayer.width = (int) width;
            }
            vPlayer.setLayoutParams(lpPlayer);
        }

        void setPlayerHeight(float playerHeight) {
            this.lpPlayer.height = (int) playerHeight;
            vPlayer.setLayoutParams(lpPlayer);
        }

        void setMarginTop(int marginTop) {
            this.lpPlayer.topMargin = marginTop;
            vPlayer.setLayoutParams(lpPlayer);
        }

        int getMarginTop() {
            return lpPlayer.topMargin;
        }

        void setMarginRight(int marginRight) {
            this.lpPlayer.rightMargin = marginRight;
            vPlayer.setLayoutParams(lpPlayer);
        }

        int getMarginRight() {
            return lpPlayer.rightMargin;
        }

        /**
         * Elevation is applied as translationZ.
         */
        void setZ(float z) {
            vPlayer.setTranslationZ(z);
        }

        float getZ() {
            return vPlayer.getTranslationZ();
        }

        /**
         * The icon setters change the shared params in place without calling setLayoutParams.
         */
        void setCastTVWidth(int castTVWidth) {
            ivCastTV.getLayoutParams().width = castTVWidth;
        }

        int getCastTVWidth() { return ivCastTV.getLayoutParams().width; }

        void setCastTVHeight(int castTVHeight) {
            ivCastTV.getLayoutParams().height = castTVHeight;
        }

        int getCastTVHeight() {
            return ivCastTV.getLayoutParams().height;
        }

        void setAudioViewWidth(int audioViewWidth) {
            ivAudio.getLayoutParams().width = audioViewWidth;
        }

        int getAudioViewWidth() { return ivAudio.getLayoutParams().width; }

        void setAudioViewHeight(int audioViewHeight) {
            ivAudio.getLayoutParams().height = audioViewHeight;
        }

        int getAudioViewHeight() { return ivAudio.getLayoutParams().height; }
    }
}
