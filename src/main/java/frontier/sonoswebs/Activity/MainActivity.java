/*
 * Hosts a screen made of a four-page pager (info, browser, playlist and settings fragments) driven
 * by a bottom navigation bar, plus a player layout whose controls send volume and mute changes to
 * every active SonosController on background threads and record the results in the shared Utils
 * maps. onCreate binds all views, builds the utility helpers that receive this activity, wires the
 * listeners, and then starts device discovery or a delayed topology check. Media that needs
 * conversion arrives through the Aria download callbacks, where FFmpeg extracts an MP3 before
 * PlayerUtility plays it. Picture-in-picture actions are rebuilt whenever the previous or next
 * buttons change, and their broadcasts reach a receiver that exists only while that mode is
 * active. Shared playback state, such as the current media, play order and neighbour items, lives
 * in static Utils fields that this class and the helpers both read and write.
 */
package frontier.sonoswebs.Activity;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import at.grabner.circleprogress.CircleProgressView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import es.dmoral.toasty.Toasty;

import frontier.sonoswebs.Activity.MainActivityUtility.BillingUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.CastUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.HelperUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.PlayerUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.RunnableUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.VideoUtility;
import frontier.sonoswebs.Activity.MainActivityUtility.WebUtility;
import frontier.sonoswebs.Fragment.BrowserFragment;
import frontier.sonoswebs.Fragment.InfoFragment;
import frontier.sonoswebs.Fragment.PlaylistFragment;
import frontier.sonoswebs.Fragment.SettingsFragment;
import frontier.sonoswebs.Fragment.SonosRoomFragment;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.BottomNavigationBehavior;
import frontier.sonoswebs.Model.NestedWebView;
import frontier.sonoswebs.Model.NonSwipeViewPager;
import frontier.sonoswebs.Model.PlayerLayout;
import frontier.sonoswebs.Model.ShuffleArray;
import frontier.sonoswebs.Model.ViewPagerAdapter;
import frontier.sonoswebs.Player.VideoPlayer;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.SearchView.MaterialSearchView;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Sonos.SonosRegistryListener;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity
{
    /**
     * Records which bookmark action is in progress; selecting the playlist tab resets it to None.
     */
    public enum BookmarkOption
    {
        None,
        Create,
        Delete,
        Save,
        Open
    }

    // Web View
    public NestedWebView detailWebView;
    public SwipeRefreshLayout detailSwipe;
    public RelativeLayout rlDetailWeb;
    public ImageButton ibDetailPrevPage;
    public ImageButton ibDetailNextPage;
    public ImageButton ibDetailRelatedVideoWeb;
    public GifImageView givDetailSearchVideo = null;
    public ImageButton ibDetailPlayMedia = null;
    public ImageButton ibDetailAddToList = null;

    // Media Player
    public RecyclerView rvDetail;
    public PlayerLayout lPlayer;
    public View vController;
    public VideoPlayer player;
    public ProgressBar pbDetail;
    public ProgressBar pbPlayer;
    public ImageView ivCast;
    public ImageView ivCastTV;
    public ImageView ivAudio;
    public ImageView ivBlackScreen;
    public CircleProgressView cpvDecode;
    public ImageView ivHint;
    public SeekBar sbProgress;

    // Utility
    public RunnableUtility runnableUtility = null;
    public BillingUtility billingUtility = null;
    public VideoUtility videoUtility = null;
    public PlayerUtility playerUtility = null;
    /**
     * Stays null when Google Play services is unavailable, because onCreate builds it only when
     * that check passes, so every use in this class checks for null first.
     */
    public CastUtility castUtility = null;
    public HelperUtility helperUtility = null;
    public WebUtility webUtility = null;
    public SonosRegistryListener sonosRegistryListener = null;

    // Fragments
    public InfoFragment infoFragment = null;
    /**
     * Kept private. Besides setupWebContainer, onActivityResult and clearSearchHistory also create
     * it when it is still null; the forwarding methods near the end check for null before using
     * it.
     */
    private BrowserFragment browserFragment = null;
    public PlaylistFragment playlistFragment = null;
    public SettingsFragment settingsFragment = null;

    // Picture in Picture Mode
    public boolean isSupportPIP = false;
    /**
     * Created in onCreate only when isSupportPIP is true on API level O or later, and null
     * otherwise. updatePictureInPictureActions and minimizePIP skip applying parameters while it
     * is null.
     */
    private PictureInPictureParams.Builder mPictureInPictureParamsBuilder = null;
    /**
     * Created and registered when picture-in-picture starts, then unregistered and set back to
     * null when it ends, so it is non-null only during that mode.
     */
    private BroadcastReceiver mReceiver = null;

    /**
     * The broadcast action of the picture-in-picture buttons, which their receiver matches.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    /**
     * Key for the extra that carries one of the CONTROL_TYPE values. A missing extra reads as 0,
     * which matches no case in the receiver and is ignored.
     */
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * Each picture-in-picture action gets a distinct request code. PendingIntent matching ignores
     * extras, so intents that differ only in their control type would otherwise collapse into a
     * single PendingIntent, and the last one would overwrite the others.
     */
    private static final int REQUEST_PREV = 1;
    private static final int REQUEST_PLAY = 2;
    private static final int REQUEST_PAUSE = 3;
    private static final int REQUEST_NEXT = 4;
    /**
     * Control types written into the broadcast extra. The receiver treats PLAY and PAUSE alike, as
     * a toggle.
     */
    private static final int CONTROL_TYPE_PREV = 1;
    private static final int CONTROL_TYPE_PLAY = 2;
    private static final int CONTROL_TYPE_PAUSE = 3;
    private static final int CONTROL_TYPE_NEXT = 4;

    // Permissions
    private volatile boolean bStoragePermissionPending = false;

    //Container
    private FrameLayout flContainer = null;
    /**
     * Pager holding the four pages. onCreate installs a touch listener that consumes every touch,
     * so pages change only through setCurrentItem.
     */
    private NonSwipeViewPager vpContainer = null;

    //Web Fragments
    private static final int nInfoItem = 0;
    /**
     * Page indices into the pager. They must match both the order in which setupWebContainer adds
     * fragments and the order of items in the bottom navigation menu, because the same index
     * selects both the page and the menu item.
     */
    private static final int nBrowserItem = 1;
    private static final int nPlaylistItem = 2;
    private static final int nSettingsItem = 3;
    public ViewPagerAdapter vpAdapter = null;

    //Navigation
    public BottomNavigationView vBottomNav;
    /**
     * The menu item last shown as checked. It is unchecked whenever another page is selected, so
     * only one item stays checked.
     */
    private MenuItem prevMenuItem = null;
    public BookmarkOption bookmarkOption = BookmarkOption.None;

    // Volume and Brightness
    public RangeSeekBar rsbVolume;
    public ImageButton ibVolume;
    public ImageButton ibBackward;
    public ImageButton ibForward;
    /**
     * Brightness level passed to Program.setBrightness. The slider keeps it at 3 or more, start-up
     * raises it to at least 52, and the button toggles it between 3 and 255.
     */
    public int brightness;

    // Playing Container
    public ImageButton ibPrev;
    public ImageButton ibNext;
    public ImageButton ibPlay;
    public ImageButton ibOrder;

    // Position and Duration
    public TextView tvPosition;
    public TextView tvDuration;

    // Full Screen and Replay
    public ImageButton ibFullscreen;
    public ImageButton ibReplay;
    public ImageButton ibResync;

    // Title
    public TextView tvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate and setContentView so that the inflated views
        // pick it up. The navigation bar colour takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, which is why that flag is added first.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Utils.darkMode)
        {
            setTheme(R.style.theme_dark);
            window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
        }
        else
        {
            setTheme(R.style.theme_light);
            window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        vBottomNav = findViewById(R.id.navigation);
        flContainer = findViewById(R.id.dialog_container);
        vpContainer = findViewById(R.id.viewpager_container);
        player = findViewById(R.id.player);
        lPlayer = findViewById(R.id.player_layout);
        vController = findViewById(R.id.controller_view);
        ibVolume = findViewById(R.id.volume_control_button);
        rsbVolume = findViewById(R.id.volume_control_bar);
        ibPrev = findViewById(R.id.pre_button);
        ibPlay = findViewById(R.id.play_button);
        ibNext = findViewById(R.id.next_button);
        ibBackward = findViewById(R.id.backward_button);
        ibForward = findViewById(R.id.forward_button);
        tvPosition = findViewById(R.id.position_text);
        sbProgress = findViewById(R.id.progress_bar);
        tvDuration = findViewById(R.id.duration_text);
        ibReplay = findViewById(R.id.replay_button);
        ibResync = findViewById(R.id.resync_button);
        pbPlayer = findViewById(R.id.player_load);
        pbDetail = findViewById(R.id.detail_load);
        ibOrder = findViewById(R.id.order_button);
        ibFullscreen = findViewById(R.id.fullscreen_button);
        ivHint = findViewById(R.id.hint_view);
        ivCast = findViewById(R.id.cast_view);
        ivCastTV = findViewById(R.id.cast_tv);
        ivBlackScreen = findViewById(R.id.black_screen);
        ivAudio = findViewById(R.id.audio_view);
        tvTitle = findViewById(R.id.title_text);
        rvDetail = findViewById(R.id.detail_list);
        cpvDecode = findViewById(R.id.decode_progress);
        rlDetailWeb = findViewById(R.id.detail_web);
        detailWebView = findViewById(R.id.detail_web_view);
        detailSwipe = findViewById(R.id.detail_swipe);
        ibDetailPrevPage = findViewById(R.id.detail_prev_page);
        ibDetailNextPage = findViewById(R.id.detail_next_page);
        ibDetailRelatedVideoWeb = findViewById(R.id.detail_related_video_web);
        givDetailSearchVideo = findViewById(R.id.detail_search_video);
        ibDetailPlayMedia = findViewById(R.id.detail_play_media_button);
        ibDetailAddToList = findViewById(R.id.detail_add_list_button);
        ImageButton ibClose = findViewById(R.id.close_button);
        RangeSeekBar rsbBrightness = findViewById(R.id.brightness_control_bar);
        ImageButton ibBrightness = findViewById(R.id.brightness_control_button);

        // Checked once and stored globally. castUtility is built below only when this is true, so
        // these two steps must stay in this order.
        Utils.bGooglePlayService = isGooglePlayServicesAvailable();
        // Registers this activity with Aria, so that download events reach taskStart, running,
        // taskComplete and taskFail through MainActivity$$DownloadListenerProxy.
        Aria.download(this).register();

        // Picture-in-picture needs both API level O and the device feature. The repeated SDK check
        // keeps the O-only builder call inside an explicit version guard.
        isSupportPIP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP)
            mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();

        // Each helper is built with this activity and reached later through these public fields.
        // They must exist before the listeners below run, because those listeners call
        // videoUtility, playerUtility and helperUtility.
        runnableUtility = new RunnableUtility(MainActivity.this);
        billingUtility = new BillingUtility(MainActivity.this);
        videoUtility = new VideoUtility(MainActivity.this);
        playerUtility = new PlayerUtility(MainActivity.this);
        helperUtility = new HelperUtility(MainActivity.this);
        webUtility = new WebUtility(MainActivity.this);
        if (Utils.bGooglePlayService)
            castUtility = new CastUtility(MainActivity.this);
        sonosRegistryListener = new SonosRegistryListener(MainActivity.this);

        //Update Locale Language
        Program.setAppLanguage(MainActivity.this);

        //Add Text to Menu Selection
        refreshNaviBottomMenu();

        //Screen Orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        //Listen Call
        playerUtility.startListenCall();

        //Reset Image
        ivCast.setVisibility(View.GONE);
        // Cast and audio overlays start hidden, while the black-screen image is shown.
        Glide.with(this).load(R.mipmap.cast_thumbnail).into(ivCast);
        ivCastTV.setVisibility(View.GONE);
        ivBlackScreen.setVisibility(View.VISIBLE);
        Glide.with(this).load(R.mipmap.black_screen).into(ivBlackScreen);
        ivAudio.setVisibility(View.GONE);
        ivAudio.setImageResource(R.mipmap.audio);

        // The adapter must exist before setupWebContainer fills it and before
        // applyWebBottomNavFont runs.
        vpAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        applyWebBottomNavFont();
        // Attaches BottomNavigationBehavior through the bar's layout params. The cast assumes that
        // the bar's parent is a CoordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) vBottomNav.getLayoutParams();
        layoutParams.setBehavior(new BottomNavigationBehavior<BottomNavigationView>());

        // setupWebContainer adds the fragments and opens the browser page, and selectWeb then
        // makes the pager and navigation bar visible.
        setupWebContainer();
        selectWeb();

        // A tab tap only moves the pager; the page-change listener below updates the checked item
        // and the options menus. The browser and playlist tabs also reload bookmarks or playlists
        // from Storage when Storage.checkDropboxSync returns true. Returning true marks the tapped
        // item as selected.
        vBottomNav.setOnNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId())
            {
                case R.id.navigation_info:
                {
                    vpContainer.setCurrentItem(nInfoItem);
                    break;
                }
                case R.id.navigation_browser:
                {
                    vpContainer.setCurrentItem(nBrowserItem);
                    if (Storage.checkDropboxSync(MainActivity.this))
                        Storage.loadBookmarks(MainActivity.this, false);
                    break;
                }
                case R.id.navigation_playlist:
                {
                    vpContainer.setCurrentItem(nPlaylistItem);
                    bookmarkOption = BookmarkOption.None;
                    if (Storage.checkDropboxSync(MainActivity.this))
                        Storage.loadPlaylists(MainActivity.this, false);
                    break;
                }
                case R.id.navigation_settings:
                {
                    vpContainer.setCurrentItem(nSettingsItem);
                    break;
                }
            }
            return true;
        });

        vpContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Runs for page changes made in code as well as by taps. It keeps exactly one
                // navigation item checked and hands the options menu to the fragment on the
                // selected page.
                if (prevMenuItem != null)
                    prevMenuItem.setChecked(false);

                vBottomNav.getMenu().getItem(position).setChecked(true);
                prevMenuItem = vBottomNav.getMenu().getItem(position);
                invalidateWebMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Consumes every touch on the pager, so a swipe never changes the page.
        vpContainer.setOnTouchListener((v, event) -> true);

        // Initialize first controller
        if (Utils.curUUID != null && !Utils.allControllers.isEmpty())
        {
            // Restores the slider and icon from the cached state of the current controller. A
            // missing cached volume counts as 0.
            Integer nVolume = Utils.volumes.get(Utils.curUUID);
            if (nVolume == null)
                nVolume = 0;
            rsbVolume.setProgress(nVolume);
            Boolean bMute = Utils.mutes.get(Utils.curUUID);
            if (bMute != null && bMute)
                ibVolume.setImageResource(R.mipmap.volume_mute);
            else
            {
                // These icon thresholds are used throughout the class: 0 is silent, 1 to 21 is
                // low, 22 to 51 is medium, and 52 or more is high. For example, 21 shows low and
                // 22 shows medium. A cached mute flag overrides the level icon.
                if (nVolume == 0)
                    ibVolume.setImageResource(R.mipmap.volume_no);
                else if (nVolume < 22)
                    ibVolume.setImageResource(R.mipmap.volume_low);
                else if (nVolume < 52)
                    ibVolume.setImageResource(R.mipmap.volume_medium);
                else
                    ibVolume.setImageResource(R.mipmap.volume_high);
            }
        }

        // Reacts only to user drags. Programmatic setProgress calls, such as those made by the
        // volume keys, report isFromUser false and are ignored, which prevents sending the same
        // volume twice.
        rsbVolume.setOnRangeChangedListener(new OnRangeChangedListener()
        {
            @Override
            public void onRangeChanged(RangeSeekBar view, float minValue, float maxValue, boolean isFromUser)
            {
                if (isFromUser)
                {
                    if (Utils.curUUID != null && !Utils.allControllers.isEmpty())
                    {
                        // The slider's left value is used as the volume, truncated to an int, so
                        // 37.8 becomes 37.
                        int newVolume = (int) minValue;
                        // The controller calls go over the network, so they run off the UI thread.
                        // Every active controller gets the same level, and a controller's cache
                        // entry changes only when setVolume returns non-null, so a failed call
                        // keeps that controller's old value.
                        new Thread(() -> {
                            for (SonosController c : Utils.allControllers.values())
                            {
                                if (c.active)
                                {
                                    String rst = c.setVolume(newVolume);
                                    if (rst != null)
                                        Utils.volumes.put(c.uuid, newVolume);
                                }
                            }
                        }).start();
                        // The icon follows the requested level immediately, not the controllers'
                        // replies.
                        Boolean bMute = Utils.mutes.get(Utils.curUUID);
                        if (bMute != null && bMute)
                            ibVolume.setImageResource(R.mipmap.volume_mute);
                        else
                        {
                            if (newVolume == 0)
                                ibVolume.setImageResource(R.mipmap.volume_no);
                            else if (newVolume < 22)
                                ibVolume.setImageResource(R.mipmap.volume_low);
                            else if (newVolume < 52)
                                ibVolume.setImageResource(R.mipmap.volume_medium);
                            else
                                ibVolume.setImageResource(R.mipmap.volume_high);
                        }
                    }
                    videoUtility.hideAfterTimeout();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) { }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) { }
        });

        // Toggles mute for all active controllers, based on the current controller's cached mute
        // flag. With no cached flag, nothing is sent and the icon stays as it is. Unmuting redraws
        // the level icon from the cached volume. The cache flips only for controllers whose
        // setMute returns non-null.
        ibVolume.setOnClickListener((e) ->
        {
            if (Utils.curUUID != null && !Utils.allControllers.isEmpty())
            {
                Boolean bNewMute = Utils.mutes.get(Utils.curUUID);
                if (bNewMute != null)
                {
                    if (!bNewMute)
                        ibVolume.setImageResource(R.mipmap.volume_mute);
                    else
                    {
                        Integer nVolume = Utils.volumes.get(Utils.curUUID);
                        if (nVolume != null)
                        {
                            if (nVolume == 0)
                                ibVolume.setImageResource(R.mipmap.volume_no);
                            else if (nVolume < 22)
                                ibVolume.setImageResource(R.mipmap.volume_low);
                            else if (nVolume < 52)
                                ibVolume.setImageResource(R.mipmap.volume_medium);
                            else
                                ibVolume.setImageResource(R.mipmap.volume_high);
                        }
                    }
                    // Unboxed into a primitive before the background lambda captures it.
                    boolean finalNewMute = bNewMute;
                    new Thread(() -> {
                        for (SonosController c : Utils.allControllers.values())
                        {
                            if (c.active)
                            {
                                String rst = c.setMute(!finalNewMute);
                                if (rst != null)
                                    Utils.mutes.put(c.uuid, !finalNewMute);
                            }
                        }
                    }).start();
                }
            }
            videoUtility.hideAfterTimeout();
        });

        // Screen Brightness
        brightness = Program.getBrightness(MainActivity.this);
        if (brightness < 52)
        {
            brightness = 52;
            rsbBrightness.setProgress(52);
        }
        else
            rsbBrightness.setProgress(brightness);
        if (brightness > 152)
            ibBrightness.setImageResource(R.mipmap.brightness_high);
        else
            ibBrightness.setImageResource(R.mipmap.brightness_low);

        rsbBrightness.setOnRangeChangedListener(new OnRangeChangedListener()
        {
            @Override
            public void onRangeChanged(RangeSeekBar view, float minValue, float maxValue, boolean isFromUser)
            {
                if (isFromUser)
                {
                    // Drags at or below 3 clamp to 3. For example, 1.5 gives 3 and 80.6 gives 80.
                    // Each accepted value is persisted through Program.setBrightness right away.
                    if (minValue <= 3f)
                        brightness = 3;
                    else
                        brightness = (int) minValue;
                    if (brightness > 152)
                        ibBrightness.setImageResource(R.mipmap.brightness_high);
                    else
                        ibBrightness.setImageResource(R.mipmap.brightness_low);
                    Program.setBrightness(MainActivity.this, brightness);
                    videoUtility.hideAfterTimeout();
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) { }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) { }
        });

        // Jumps to 255 from any lower level and drops back to 3 from 255, then moves the slider to
        // match. That setProgress is not a user change, so the slider listener does not apply it a
        // second time.
        ibBrightness.setOnClickListener((v) ->
        {
            if (brightness < 255)
            {
                brightness = 255;
                Program.setBrightness(MainActivity.this, 255);
                ibBrightness.setImageResource(R.mipmap.brightness_high);
            }
            else
            {
                brightness = 3;
                Program.setBrightness(MainActivity.this, 3);
                ibBrightness.setImageResource(R.mipmap.brightness_low);
            }
            rsbBrightness.setProgress(brightness);
            videoUtility.hideAfterTimeout();
        });

        //Close PlayerLayout
        ibClose.setOnClickListener((v) -> helperUtility.closePlayer());

        //Play Order
        ibOrder.setOnClickListener((v) ->
        {
            // In Related mode (no playlist or queue), only KeepOrder and RepeatOne alternate, and there is no
            // previous item.
            if (Utils.selListMode == Utils.ListMode.Related)
            {
                // Related mode never has a previous item. Any order other than KeepOrder,
                // including a RepeatAll or Shuffle left over from list mode, falls back to
                // KeepOrder here.
                Utils.preWebMedia = null;
                if (Utils.selPlayOrder == Utils.PlayOrder.KeepOrder)
                {
                    Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                    ibOrder.setImageResource(R.mipmap.repeat_one);
                }
                else//PlayOrder.RepeatOne
                {
                    Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                    ibOrder.setImageResource(R.mipmap.keep_order);
                }
            }
            else
            {
                // In list modes the button cycles KeepOrder, RepeatOne, RepeatAll, Shuffle and
                // back to KeepOrder. Each step recomputes the neighbours that the previous and
                // next buttons play. An empty list leaves the order unchanged, but the buttons are
                // still refreshed below.
                int nSize = Utils.detailList.size();
                if (nSize > 0)
                {
                    // indexOf returns -1 when the current media is not in the list. With
                    // keep-order neighbours that gives no previous item and index 0 as the next
                    // item.
                    int nCurrent = Utils.detailList.indexOf(Utils.curWebMedia);
                    switch (Utils.selPlayOrder)
                    {
                        // Switching to RepeatOne still stores keep-order neighbours, with nothing
                        // past either end. For five items at index 0, previous is null and next is
                        // index 1; at index 4, next is null.
                        case KeepOrder:
                        {
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatOne;
                            ibOrder.setImageResource(R.mipmap.repeat_one);
                            if (nCurrent > 0)
                            {
                                // Each chosen neighbour also has its position field overwritten
                                // with its list index.
                                Utils.preWebMedia = Utils.detailList.get(nCurrent - 1);
                                Utils.preWebMedia.position = nCurrent - 1;
                            }
                            else
                                Utils.preWebMedia = null;
                            if (nCurrent < nSize - 1)
                            {
                                Utils.nextWebMedia = Utils.detailList.get(nCurrent + 1);
                                Utils.nextWebMedia.position = nCurrent + 1;
                            }
                            else
                                Utils.nextWebMedia = null;
                            break;
                        }
                        // Leaving Shuffle restores the same neighbours as KeepOrder, with no
                        // wrap-around.
                        case Shuffle:
                        {
                            Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
                            ibOrder.setImageResource(R.mipmap.keep_order);
                            if (nCurrent > 0)
                            {
                                Utils.preWebMedia = Utils.detailList.get(nCurrent - 1);
                                Utils.preWebMedia.position = nCurrent - 1;
                            }
                            else
                                Utils.preWebMedia = null;
                            if (nCurrent < nSize - 1)
                            {
                                Utils.nextWebMedia = Utils.detailList.get(nCurrent + 1);
                                Utils.nextWebMedia.position = nCurrent + 1;
                            }
                            else
                                Utils.nextWebMedia = null;
                            break;
                        }
                        // RepeatAll wraps at both ends. For five items, index 0 gets index 4 as
                        // previous, and index 4 gets index 0 as next.
                        case RepeatOne:
                        {
                            Utils.selPlayOrder = Utils.PlayOrder.RepeatAll;
                            ibOrder.setImageResource(R.mipmap.repeat_all);
                            if (nCurrent > 0)
                            {
                                Utils.preWebMedia = Utils.detailList.get(nCurrent - 1);
                                Utils.preWebMedia.position = nCurrent - 1;
                            }
                            else
                            {
                                Utils.preWebMedia = Utils.detailList.get(nSize - 1);
                                Utils.preWebMedia.position = nSize - 1;
                            }
                            if (nCurrent < nSize - 1)
                            {
                                Utils.nextWebMedia = Utils.detailList.get(nCurrent + 1);
                                Utils.nextWebMedia.position = nCurrent + 1;
                            }
                            else
                            {
                                Utils.nextWebMedia = Utils.detailList.get(0);
                                Utils.nextWebMedia.position = 0;
                            }
                            break;
                        }
                        // Entering Shuffle rebuilds the shuffle order for the list size and reads
                        // the neighbours around the current index from it. When ShuffleArray
                        // returns -1 for either neighbour, the current item itself is used in that
                        // slot.
                        case RepeatAll:
                        {
                            Utils.selPlayOrder = Utils.PlayOrder.Shuffle;
                            ibOrder.setImageResource(R.mipmap.shuffle);
                            ShuffleArray.updateArray(nSize);
                            int nPrev = ShuffleArray.getPrev(nCurrent);
                            int nNext = ShuffleArray.getNext(nCurrent);
                            if (nPrev == -1)
                                nPrev = nCurrent;
                            if (nNext == -1)
                                nNext = nCurrent;
                            Utils.preWebMedia = Utils.detailList.get(nPrev);
                            Utils.preWebMedia.position = nPrev;
                            Utils.nextWebMedia = Utils.detailList.get(nNext);
                            Utils.nextWebMedia.position = nNext;
                            break;
                        }
                    }
                }
            }
            // Each button shows only when its neighbour exists. Both calls also rebuild the
            // picture-in-picture actions and update the notification.
            showPreButton(Utils.preWebMedia != null);
            showNextButton(Utils.nextWebMedia != null);
        });

        //FullScreen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // The title shows only in landscape, and the fullscreen icon reflects the current
            // orientation. onConfigurationChanged repeats the same choice after each rotation.
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        }
        else
        {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }
        ibFullscreen.setOnClickListener((v) ->
        {
            // Fullscreen is toggled by requesting the opposite orientation. The USER variants
            // still allow either side of that orientation, following the sensor and user settings.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        });

        //Search Topology
        if (Utils.allControllers.isEmpty())
            sonosRegistryListener.discoverSonos();
        else
        {
            // Discovery runs only when no controllers are known yet. Otherwise any pending
            // topology check is removed before a new delayed one is posted, so the new check
            // replaces the old one.
            runnableUtility.removeCheckSonosTopology();
            runnableUtility.postDelayedCheckSonosTopology();
        }

        // Playback progress fields start fresh for each new instance of the activity.
        autoTimeSlider = true;
        playerPosition = 0;
        playerDuration = 0;
        lastBufferTime = 0;
        videoPrepared = false;
        audioPrepared = false;

        //Power Saver
        Program.startPowerSaverIntent(MainActivity.this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The cast helper gets the first chance at each key event, and only events it does not
        // consume go to the default dispatch. Without a cast helper, every event goes straight to
        // the default dispatch.
        return (castUtility != null && castUtility.dispatchVolume(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Skipped until Utils.initialized has been set.
        if (Utils.initialized)
            helperUtility.startSharedWebMedia();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        detailWebView.onResume();
        // isBackground is cleared here and set again in onPause, so it tracks whether this
        // activity is resumed.
        Utils.isBackground = false;
        if (castUtility != null)
            castUtility.resumeCast();
        helperUtility.scrollDetailList();
        Storage.updateSonosWebsData(MainActivity.this);
    }

    @Override
    protected void onPause()
    {
        // The web view is paused before super.onPause, mirroring onResume, where it resumes after
        // super.onResume.
        detailWebView.onPause();
        super.onPause();

        Utils.isBackground = true;
        if (castUtility != null)
            castUtility.pauseCast();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Back handling, in priority order: a fullscreen player shrinks first. On the browser
        // page, back then closes search, steps back in web history, enters picture-in-picture when
        // allowed, or moves the task to the background without finishing the activity.
        if (isPlayerFullscreen())
            lPlayer.goMin();
        else if (vpContainer.getCurrentItem() == nBrowserItem)
        {
            if (browserFragment.isSearchViewOpen())
                browserFragment.closeSearch();
            else if (browserFragment.canGoBack())
                browserFragment.goBack();
            else if (Utils.enabledPIP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP && lPlayer.getVisibility() == View.VISIBLE && canEnterPiPMode())
                minimizePIP();
            else
                moveTaskToBack(true);
        }
        else
        {
            // On other pages, a visible dialog fragment is dismissed and its owning tab is
            // reselected. When no such dialog is open, back switches to the browser tab.
            FragmentManager fragmentManager = getSupportFragmentManager();
            DialogFragment fragmentBookmark = (DialogFragment) fragmentManager.findFragmentByTag("Bookmark_Fragment");
            DialogFragment fragmentPlaylist = (DialogFragment) fragmentManager.findFragmentByTag("Playlist_Fragment");
            DialogFragment fragmentHistory = (DialogFragment) fragmentManager.findFragmentByTag("Playback_History_Fragment");
            DialogFragment fragmentLanguage = (DialogFragment) fragmentManager.findFragmentByTag("Lang_Fragment");
            if (fragmentBookmark != null && fragmentBookmark.isVisible())
            {
                selectBrowser();
                fragmentBookmark.dismissAllowingStateLoss();
            }
            else if (fragmentPlaylist != null && fragmentPlaylist.isVisible())
            {
                selectPlaylist();
                fragmentPlaylist.dismissAllowingStateLoss();
            }
            else if (fragmentHistory != null && fragmentHistory.isVisible())
            {
                selectSettings();
                fragmentHistory.dismissAllowingStateLoss();
            }
            else if (fragmentLanguage != null && fragmentLanguage.isVisible())
            {
                selectInfo();
                fragmentLanguage.dismissAllowingStateLoss();
            }
            else
            {
                // Same steps as selectBrowser, except that the dialog container and navigation bar
                // visibility are left unchanged.
                MenuItem menuItem  = vBottomNav.getMenu().getItem(nBrowserItem);
                menuItem.setChecked(true);
                vpContainer.setCurrentItem(nBrowserItem);
                if (prevMenuItem != null)
                    prevMenuItem.setChecked(false);
                prevMenuItem = menuItem;
                invalidateWebMenus(nBrowserItem);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            tvTitle.setVisibility(View.VISIBLE);
            ibFullscreen.setImageResource(R.mipmap.normal_screen);
        }
        else
        {
            tvTitle.setVisibility(View.INVISIBLE);
            ibFullscreen.setImageResource(R.mipmap.fullscreen);
        }

        // After a rotation, the player layout is told to update.
        lPlayer.update();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the web view, the topology check, discovery, call listening and cast, then
        // resets the playback mode to Local.
        detailWebView.onDestroy();
        runnableUtility.removeCheckSonosTopology();
        sonosRegistryListener.stopDiscovery();
        playerUtility.stopListenCall();
        if (castUtility != null)
            castUtility.destroyCast();
        Utils.playbackMode = Utils.PlaybackMode.Local;
        helperUtility.unregisterBroadcastReceiver();

        // Stopping the current controller is a network call, so it runs on a background thread.
        // Only after it returns does the UI thread finish the activity and end the process with
        // System.exit(0).
        new Thread(() ->
        {
            if (Utils.curUUID != null)
            {
                SonosController c = Utils.allControllers.get(Utils.curUUID);
                if (c != null)
                    c.stop();
            }
            runOnUiThread(() ->
            {
                finish();
                System.exit(0);
            });
        }).start();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to the detail web view first. Voice results matched below then skip
        // super.onActivityResult.
        detailWebView.onActivityResult(requestCode, resultCode, data);

        // Results for the search view's voice request are read as speech-recognition results. The
        // first match, which the recognizer ranks highest, opens browser search with that text.
        // Empty text is ignored.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK)
        {
            List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && result.size() > 0)
            {
                String query = result.get(0);
                if (!TextUtils.isEmpty(query))
                {
                    // The fragment is created here if it is still null, so the search can always
                    // be opened.
                    if (browserFragment == null)
                        browserFragment = BrowserFragment.newInstance();
                    browserFragment.openSearch();
                    browserFragment.setQuery(query, false);
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys get default handling while the player layout is hidden. While it is shown, both
        // volume keys are consumed.
        if (lPlayer.getVisibility() != View.VISIBLE)
            return super.onKeyDown(keyCode, event);

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            {
                // Returns true even with no controller known, so the device's own volume never
                // changes while the player is shown. A hint icon appears for one second, and the
                // controls reappear if the player is at full scale.
                if (Utils.curUUID != null && !Utils.allControllers.isEmpty() && lPlayer.getVisibility() == View.VISIBLE)
                {
                    ivHint.setImageResource(R.mipmap.volume_up);
                    ivHint.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);
                    if (lPlayer.getCurScale() == PlayerLayout.FULL_SCALE)
                        videoUtility.showController();
                    // A missing cached volume becomes 0 without the +2 step. Otherwise the volume
                    // rises by 2 and is capped at 100, so 99 gives 100 and 50 gives 52.
                    Integer nVolume = Utils.volumes.get(Utils.curUUID);
                    if (nVolume == null)
                        nVolume = 0;
                    else
                        nVolume += 2;
                    if (nVolume > 100)
                        nVolume = 100;
                    int newVolume = nVolume;
                    new Thread(() -> {
                        for (SonosController c : Utils.allControllers.values())
                        {
                            if (c.active)
                            {
                                String rst = c.setVolume(newVolume);
                                if (rst != null)
                                    Utils.volumes.put(c.uuid, newVolume);
                            }
                        }
                    }).start();

                    Boolean bMute = Utils.mutes.get(Utils.curUUID);
                    // This setProgress call is programmatic, so the slider listener ignores it and
                    // does not send the volume twice.
                    rsbVolume.setProgress(newVolume);
                    if (bMute != null && bMute)
                        ibVolume.setImageResource(R.mipmap.volume_mute);
                    else
                    {
                        if (newVolume == 0)
                            ibVolume.setImageResource(R.mipmap.volume_no);
                        else if (newVolume < 22)
                            ibVolume.setImageResource(R.mipmap.volume_low);
                        else if (newVolume < 52)
                            ibVolume.setImageResource(R.mipmap.volume_medium);
                        else
                            ibVolume.setImageResource(R.mipmap.volume_high);
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                if (Utils.curUUID != null && !Utils.allControllers.isEmpty() && lPlayer.getVisibility() == View.VISIBLE)
                {
                    ivHint.setImageResource(R.mipmap.volume_down);
                    ivHint.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> ivHint.setVisibility(View.INVISIBLE), 1000);
                    if (lPlayer.getCurScale() == PlayerLayout.FULL_SCALE)
                        videoUtility.showController();
                    Integer nVolume = Utils.volumes.get(Utils.curUUID);
                    // Unlike volume up, a missing value is treated as 0 and then lowered, so it
                    // stays at 0. A cached 1 gives 0 and 30 gives 28.
                    if (nVolume == null)
                        nVolume = 0;
                    nVolume -= 2;
                    if (nVolume < 0)
                        nVolume = 0;
                    int newVolume = nVolume;
                    new Thread(() -> {
                        for (SonosController c : Utils.allControllers.values())
                        {
                            if (c.active)
                            {
                                String rst = c.setVolume(newVolume);
                                if (rst != null)
                                    Utils.volumes.put(c.uuid, newVolume);
                            }
                        }
                    }).start();
                    Boolean bMute = Utils.mutes.get(Utils.curUUID);
                    rsbVolume.setProgress(newVolume);
                    if (bMute != null && bMute)
                        ibVolume.setImageResource(R.mipmap.volume_mute);
                    else
                    {
                        if (newVolume == 0)
                            ibVolume.setImageResource(R.mipmap.volume_no);
                        else if (newVolume < 22)
                            ibVolume.setImageResource(R.mipmap.volume_low);
                        else if (newVolume < 52)
                            ibVolume.setImageResource(R.mipmap.volume_medium);
                        else
                            ibVolume.setImageResource(R.mipmap.volume_high);
                    }
                }
                return true;
            }
            default:
            {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    void taskCancel(DownloadTask downloadTask)
    {

    }

    /**
     * Converts the finished download into an audio-only MP3 at Utils.audioFile and then plays it.
     * Nothing is done when either the target file or the current media is null.
     */
    void taskComplete(DownloadTask downloadTask)
    {
        if (Utils.audioFile == null || Utils.curWebMedia == null) return;

        // Hides the percentage circle and shows the spinner while FFmpeg runs. Passing true for
        // enabled leaves play/pause out of the picture-in-picture actions during conversion.
        runOnUiThread(() -> {
            cpvDecode.setVisibility(View.INVISIBLE);
            cpvDecode.setValue(0);
            pbPlayer.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP)
                updatePictureInPictureActions(true, false);
        });

        new Thread(() -> {
            // FFmpeg arguments: drop video with -vn, write MP3 at 96 kbit/s, and map only the
            // audio streams into the output file.
            String[] cmd = {
                    "-i",
                    downloadTask.getFilePath(),
                    "-vn", "-f", "mp3", "-b:a", "96k",
                    "-map", "a", Utils.audioFile.getAbsolutePath()
            };
            // bRunningFFmpeg is true only for the duration of the blocking execute call.
            Utils.bRunningFFmpeg = true;
            int rst = FFmpeg.execute(cmd);
            Utils.bRunningFFmpeg = false;

            // The downloaded source file is deleted whatever the return code.
            File file = new File(downloadTask.getFilePath());
            file.delete();
            // On success, the MP3 plays for the media that is current at that moment. A cancelled
            // run does nothing. Any other code skips the item with error code 4.
            switch (rst)
            {
                case Config.RETURN_CODE_SUCCESS:
                    playerUtility.startMp3(Utils.curWebMedia);
                    break;
                case Config.RETURN_CODE_CANCEL:
                    break;
                default:
                    playerUtility.skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 4]");
                    break;
            }
        }).start();
    }

    void taskFail(DownloadTask downloadTask)
    {
        // Any download failure skips the item with error code 3. The proxy passes only the task,
        // so the exception never reaches this method.
        playerUtility.skipError(getString(R.string.sonoswebs_error_audio) + " [Error Code 3]");
    }

    void taskResume(DownloadTask downloadTask)
    {

    }

    void taskStart(DownloadTask downloadTask)
    {
        // Swaps the spinner for the percentage circle, reset to 0, which running then advances.
        runOnUiThread(() -> {
            pbPlayer.setVisibility(View.GONE);
            cpvDecode.setValue(0);
            cpvDecode.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP)
                updatePictureInPictureActions(true, false);
        });
    }

    void taskStop(DownloadTask downloadTask)
    {

    }

    protected void running(DownloadTask downloadTask)
    {
        // Posts the task's current percent to the circle that taskStart made visible.
        runOnUiThread(() -> {
            int p = downloadTask.getPercent();
            cpvDecode.setValue(p);
        });
    }

    @Override
    public void onUserLeaveHint()
    {
        // Runs when the user leaves the activity, for example by pressing Home. It uses the same
        // conditions as the browser back path to decide whether to enter picture-in-picture.
        if (Utils.enabledPIP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP && lPlayer.getVisibility() == View.VISIBLE && canEnterPiPMode())
            minimizePIP();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
    {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The receiver maps each broadcast control type to a PlayerUtility call. Play and pause
        // both call toggle, so the outcome depends on the player's state rather than on which icon
        // was tapped.
        if (isInPictureInPictureMode)
        {
            mReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent != null && ACTION_MEDIA_CONTROL.equals(intent.getAction()))
                    {
                        int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                        switch (controlType)
                        {
                            case CONTROL_TYPE_PLAY:
                            case CONTROL_TYPE_PAUSE:
                            {
                                playerUtility.toggle();
                                break;
                            }
                            case CONTROL_TYPE_PREV:
                            {
                                playerUtility.playPrev();
                                break;
                            }
                            case CONTROL_TYPE_NEXT:
                            {
                                playerUtility.playNext();
                                break;
                            }
                        }
                    }
                }
            };
            // Listens for the action that the picture-in-picture PendingIntents broadcast.
            registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
        }
        else
        {
            if (mReceiver != null)
            {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The exception is ignored, and the field is cleared in either case.
                try {
                    unregisterReceiver(mReceiver);
                }
                catch (IllegalArgumentException ignored) { }
                finally {
                    mReceiver = null;
                }
            }
        }
    }

    public void share(View view)
    {
        // Shares the current media's web address as plain text, with a localized subject built
        // from its title. Does nothing when there is no current media.
        if(Utils.curWebMedia != null)
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            final String webUrl = Utils.curWebMedia.webUrl;
            share.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.sonoswebs_media_shared), Utils.curWebMedia.title));
            share.putExtra(Intent.EXTRA_TEXT, webUrl);
            startActivity(Intent.createChooser(share, "Share via"));
        }
    }

    public void openMediaWeb(View view)
    {
        if(Utils.curWebMedia != null)
        {
            // Opens the current media's web address with ACTION_VIEW in whatever app handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.curWebMedia.webUrl));
            startActivity(intent);
        }
    }

    public void showSonosGroup(View view)
    {
        // With no controllers known, shows a dialog that only its close button can dismiss,
        // because both autoDismiss and cancelable are off. Otherwise it opens SonosRoomFragment
        // under the tag that updateSonosRoomUI and updateGroupTitle look up.
        if (Utils.allControllers.isEmpty())
        {
            // The content colour defaults to a mid grey and turns lighter in dark mode. Text and
            // background colours invert between the two themes.
            int textColor, backgroundColor, contentColor = Color.rgb(100, 100, 100);
            if (Utils.darkMode)
            {
                textColor = Color.WHITE;
                backgroundColor = Color.BLACK;
                contentColor = Color.rgb(155, 155, 155);
            }
            else
            {
                textColor = Color.BLACK;
                backgroundColor = Color.WHITE;
            }
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .titleColor(textColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(R.string.app_name)
                    .content(R.string.sonoswebs_no_sonos)
                    .negativeText(R.string.sonoswebs_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        }
        else
        {
            DialogFragment dialog = SonosRoomFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "Sonos_Room_Fragment");
        }
    }

    public void deleteCachesCookies(View view)
    {
        // Asks both the browser fragment and webUtility to delete caches and cookies, then
        // confirms with a toast.
        browserFragment.deleteCachesCookies();
        webUtility.deleteCachesCookies();
        showToast(R.string.sonoswebs_cache_cookies_deleted);
    }

    public void updateDescription(View view)
    {
        // Flips the shared description toggle and rebuilds the detail list so the change shows.
        Utils.openedDescription = !Utils.openedDescription;
        helperUtility.updateDetailList();
    }

    public void setPrivacyMode()
    {
        // Privacy and desktop settings go to both the browser fragment and webUtility, so that the
        // two web surfaces agree.
        browserFragment.setPrivacyMode();
        webUtility.setPrivacyMode();
    }

    public void setDesktopMode(boolean desktopMode)
    {
        browserFragment.setDesktopMode(desktopMode);
        webUtility.setDesktopMode(desktopMode);
    }

    public Bitmap getWebIcon()
    {
        return browserFragment.getIcon();
    }

    public void visitWeb()
    {
        browserFragment.visitWeb(MainActivity.this);
    }

    public void updateBookmark()
    {
        browserFragment.updateBookmark();
    }

    public void checkSonosTopology(boolean check)
    {
        // Can be called from any thread, because the work is posted to the UI thread. A pending
        // check is always removed, and a new delayed check is posted only when check is true.
        runOnUiThread(() -> {
            runnableUtility.removeCheckSonosTopology();
            if (check)
                runnableUtility.postDelayedCheckSonosTopology();
        });
    }

    public boolean isPlayerFullscreen()
    {
        // True only when the player is shown and at full scale. onBackPressed uses it to shrink
        // the player before any other back handling.
        return lPlayer.getVisibility() == View.VISIBLE && lPlayer.getCurScale() == PlayerLayout.FULL_SCALE;
    }

    public void updateSonosRoomUI()
    {
        // Refreshes the room dialog only when a fragment with its tag is currently added.
        SonosRoomFragment sonosRoomFragment = (SonosRoomFragment) getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment");
        if (sonosRoomFragment != null)
            sonosRoomFragment.updateUI();
    }

    public void clearSearchHistory()
    {
        // Creates the browser fragment if it is still null, then clears its history.
        if (browserFragment == null)
            browserFragment = BrowserFragment.newInstance();
        browserFragment.clearHistory();
    }

    public void clearAddDetailList(List<WebMedia> webMedias)
    {
        // Replaces the shared detail list on the UI thread. A null argument leaves the list empty.
        // An ArrayIndexOutOfBoundsException from clear is ignored before the new items are added.
        runOnUiThread(() -> {
            try {
                Utils.detailList.clear();
            } catch (ArrayIndexOutOfBoundsException ignored) {}

            if (webMedias != null)
                Utils.detailList.addAll(webMedias);
            helperUtility.clearUpdateDetailList();
        });
    }

    public void showPreButton(boolean show)
    {
        // Visibility is set before the picture-in-picture actions are rebuilt, because
        // updatePictureInPictureActions reads ibPrev's visibility to decide whether to include a
        // previous action. INVISIBLE keeps the button's layout space.
        runOnUiThread(() -> {
            if (show)
                ibPrev.setVisibility(View.VISIBLE);
            else
                ibPrev.setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP)
            {
                // enabled is true while the spinner animates or the decode circle is visible,
                // which leaves play/pause out of the actions. playing selects the pause icon when
                // the local player or the cast session reports playback.
                boolean bEnabled  = pbPlayer.isAnimating() || cpvDecode.getVisibility() == View.VISIBLE;
                boolean bPlaying = (Utils.playbackMode == Utils.PlaybackMode.Local && playerUtility.isPlaying()) || (Utils.playbackMode == Utils.PlaybackMode.Cast && castUtility != null && castUtility.isPlaying());
                updatePictureInPictureActions(bEnabled, bPlaying);
            }

            helperUtility.updatePlayerNotificationPrev(show);
        });
    }

    public void showNextButton(boolean show)
    {
        // Mirrors showPreButton. ibNext's visibility must be set before the actions are rebuilt,
        // because the next action depends on it.
        runOnUiThread(() -> {
            if (show)
                ibNext.setVisibility(View.VISIBLE);
            else
                ibNext.setVisibility(View.INVISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isSupportPIP)
            {
                boolean bEnabled  = pbPlayer.isAnimating() || cpvDecode.getVisibility() == View.VISIBLE;
                boolean bPlaying = (Utils.playbackMode == Utils.PlaybackMode.Local && playerUtility.isPlaying()) || (Utils.playbackMode == Utils.PlaybackMode.Cast && castUtility != null && castUtility.isPlaying());
                updatePictureInPictureActions(bEnabled, bPlaying);
            }

            helperUtility.updatePlayerNotificationNext(show);
        });
    }

    public void updateControllerButton()
    {
        // This and the three forwarders after it do nothing until the browser fragment exists.
        if (browserFragment != null)
            browserFragment.updateControllerButton();
    }

    public void setSearchVideoImgVisibility(int show)
    {
        if (browserFragment != null)
            browserFragment.setSearchVideoImgVisibility(show);
    }

    public void setPlayMediaBtnVisibility(int show)
    {
        if (browserFragment != null)
            browserFragment.setPlayMediaBtnVisibility(show);
    }

    public void setAddToListBtnVisibility(int show)
    {
        if (browserFragment != null)
            browserFragment.setAddToListBtnVisibility(show);
    }

    public void updateGroupTitle()
    {
        SonosRoomFragment sonosRoomFragment = (SonosRoomFragment) getSupportFragmentManager().findFragmentByTag("Sonos_Room_Fragment");
        if (sonosRoomFragment != null)
            sonosRoomFragment.updateGroupTitle();
    }

    public void refreshNaviBottomMenu()
    {
        // Titles are re-read from resources on the UI thread, so they follow the language that
        // Program.setAppLanguage applies in onCreate.
        runOnUiThread(() -> {
            Menu menu = vBottomNav.getMenu();
            menu.findItem(R.id.navigation_info).setTitle(R.string.sonoswebs_info);
            menu.findItem(R.id.navigation_browser).setTitle(R.string.sonoswebs_browser);
            menu.findItem(R.id.navigation_playlist).setTitle(R.string.sonoswebs_playlist);
            menu.findItem(R.id.navigation_settings).setTitle(R.string.sonoswebs_settings);
        });
    }

    public void refreshPlayerUI()
    {
        // Forces the player to redraw and re-measure, then rebuilds the detail list.
        runOnUiThread(() -> {
            lPlayer.invalidate();
            lPlayer.requestLayout();
            helperUtility.updateDetailList();
        });
    }

    public void updatePlaylists()
    {
        if (playlistFragment != null)
            runOnUiThread(() -> playlistFragment.updatePlaylists());
    }

    public void setFragment(DialogFragment dialog, String tagName)
    {
        // Shows the dialog in the dialog container, replacing any previous one.
        // commitAllowingStateLoss lets this run after the state has been saved without throwing.
        // The navigation bar is hidden even when dialog is null; the select methods show it again.
        if (dialog != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.dialog_container, dialog, tagName);
            fragmentTransaction.commitAllowingStateLoss();

            flContainer.setVisibility(View.VISIBLE);
        }
        vBottomNav.setVisibility(View.GONE);
    }

    public void selectWeb()
    {
        // Only shows the pager and the navigation bar. Unlike the select methods, it neither
        // changes the page nor hides the dialog container.
        vpContainer.setVisibility(View.VISIBLE);
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void selectInfo()
    {
        // Each select method checks its tab, moves the pager, unchecks the previous item and hands
        // the options menu to that page. It then hides the dialog container and shows the
        // navigation bar, which closes any dialog opened through setFragment.
        MenuItem menuItem  = vBottomNav.getMenu().getItem(nInfoItem);
        menuItem.setChecked(true);
        vpContainer.setCurrentItem(nInfoItem);
        if (prevMenuItem != null)
            prevMenuItem.setChecked(false);
        prevMenuItem = menuItem;
        invalidateWebMenus(nInfoItem);

        flContainer.setVisibility(View.GONE);
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void selectBrowser()
    {
        MenuItem menuItem  = vBottomNav.getMenu().getItem(nBrowserItem);
        menuItem.setChecked(true);
        vpContainer.setCurrentItem(nBrowserItem);
        if (prevMenuItem != null)
            prevMenuItem.setChecked(false);
        prevMenuItem = menuItem;
        invalidateWebMenus(nBrowserItem);

        flContainer.setVisibility(View.GONE);
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void selectPlaylist()
    {
        MenuItem menuItem  = vBottomNav.getMenu().getItem(nPlaylistItem);
        menuItem.setChecked(true);
        vpContainer.setCurrentItem(nPlaylistItem);
        if (prevMenuItem != null)
            prevMenuItem.setChecked(false);
        prevMenuItem = menuItem;
        invalidateWebMenus(nPlaylistItem);

        flContainer.setVisibility(View.GONE);
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void selectSettings()
    {
        MenuItem menuItem  = vBottomNav.getMenu().getItem(nSettingsItem);
        menuItem.setChecked(true);
        vpContainer.setCurrentItem(nSettingsItem);
        if (prevMenuItem != null)
            prevMenuItem.setChecked(false);
        prevMenuItem = menuItem;
        invalidateWebMenus(nSettingsItem);

        flContainer.setVisibility(View.GONE);
        vBottomNav.setVisibility(View.VISIBLE);
    }

    public void update()
    {
        // Asks each fragment that has been created to refresh; fragments that are still null are
        // skipped.
        if (infoFragment != null)
            infoFragment.update();

        if (browserFragment != null)
            browserFragment.update();

        if (playlistFragment != null)
            playlistFragment.update();

        if (settingsFragment != null)
            settingsFragment.update();
    }

    public void sendErrorToUs(String error)
    {
        // Builds a feedback email. The body holds the error text, three line breaks, a block of
        // app and device details between dashed rules, and finally whether the lifetime service is
        // unlocked. An ActivityNotFoundException from starting the chooser shows a toast instead.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-support.example"});

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.sonoswebs_x_feedback), Utils.appVer));
        StringBuilder message = new StringBuilder();
        message.append("----------------------\n");
        message.append(getString(R.string.sonoswebs_app_name_)).append(": SonosWebs\n");
        if (Utils.appVer != null)
            message.append(getString(R.string.sonoswebs_app_version)).append(": ").append(Utils.appVer).append("\n");
        // The device line is skipped when the name is empty, and the version and device ID lines
        // are skipped when those values are null. The region code is upper-cased.
        String deviceName = Program.getDeviceName();
        if (!deviceName.equals(""))
            message.append(getString(R.string.sonoswebs_device)).append(": ").append(deviceName).append("\n");
        message.append(getString(R.string.sonoswebs_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");
        message.append(getString(R.string.sonoswebs_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
        if (Utils.uniDevId != null)
            message.append(String.format("Device ID: %s\n", Utils.uniDevId));
        message.append("----------------------\n");
        // Error text first, followed by the device information block
        StringBuilder body = new StringBuilder(error).append("\n").append("\n").append("\n");
        body.append(message).append("\n");
        body.append(getString(R.string.sonoswebs_lifetime_service)).append(": ");
        if (Utils.activated)
            body.append(getString(R.string.sonoswebs_unlocked)).append("\n").append("\n");
        else
            body.append(getString(R.string.sonoswebs_locked)).append("\n").append("\n");
        emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
        try
        {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.sonoswebs_send_email)));
        }
        catch (ActivityNotFoundException ex)
        {
            showToast(R.string.sonoswebs_no_email_client);
        }
    }

    public void showToast(int id)
    {
        // Both overloads post a red toast to the UI thread, so they can be called from background
        // threads. This overload takes a string resource id.
        runOnUiThread(() -> Toasty.custom(MainActivity.this, id, null, R.color.red, 5, false, true).show());
    }

    public void showToast(String error)
    {
        runOnUiThread(() -> Toasty.custom(MainActivity.this, error, null, getResources().getColor(R.color.red),
                getResources().getColor(R.color.white), 5, false, true).show());
    }

    public void updatePictureInPictureActions(boolean enabled, boolean playing)
    {
        // Rebuilds the picture-in-picture actions in the order previous, play/pause, next.
        // Previous and next appear only when their buttons are visible, and play/pause only when
        // enabled is false, showing pause while playing. For example, while decoding with both
        // neighbours present, only two actions result.
        ArrayList<RemoteAction> actions = new ArrayList<>();
        if (ibPrev.getVisibility() == View.VISIBLE)
        {
            PendingIntent prevIntent;
            // From API level S the broadcast PendingIntent is created with FLAG_IMMUTABLE; earlier
            // levels use FLAG_ONE_SHOT instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                prevIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PREV,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PREV), PendingIntent.FLAG_IMMUTABLE);
            else
                prevIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PREV,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PREV), PendingIntent.FLAG_ONE_SHOT);
            Icon prevIcon = Icon.createWithResource(MainActivity.this, R.drawable.exo_icon_previous);
            // The title and description are empty strings, so the icon alone identifies each
            // action.
            actions.add(new RemoteAction(prevIcon, "", "", prevIntent));
        }
        if (!enabled)
        {
            PendingIntent playOrPauseIntent;
            Icon playOrPauseIcon;
            if (playing)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    playOrPauseIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PAUSE,
                            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PAUSE), PendingIntent.FLAG_IMMUTABLE);
                else
                    playOrPauseIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PAUSE,
                            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PAUSE), PendingIntent.FLAG_ONE_SHOT);
                playOrPauseIcon = Icon.createWithResource(MainActivity.this, R.drawable.exo_icon_pause);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    playOrPauseIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PLAY,
                            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PLAY), PendingIntent.FLAG_IMMUTABLE);
                else
                    playOrPauseIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_PLAY,
                            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_PLAY), PendingIntent.FLAG_ONE_SHOT);
                playOrPauseIcon = Icon.createWithResource(MainActivity.this, R.drawable.exo_icon_play);
            }
            actions.add(new RemoteAction(playOrPauseIcon, "", "", playOrPauseIntent));
        }
        if (ibNext.getVisibility() == View.VISIBLE)
        {
            PendingIntent nextIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                nextIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_NEXT,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_NEXT), PendingIntent.FLAG_IMMUTABLE);
            else
                nextIntent = PendingIntent.getBroadcast(MainActivity.this, REQUEST_NEXT,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, CONTROL_TYPE_NEXT), PendingIntent.FLAG_ONE_SHOT);
            Icon nextIcon = Icon.createWithResource(MainActivity.this, R.drawable.exo_icon_next);
            actions.add(new RemoteAction(nextIcon, "", "", nextIntent));
        }

        // The actions are applied only when the builder exists. An IllegalStateException from
        // setPictureInPictureParams is ignored.
        if (mPictureInPictureParamsBuilder != null)
        {
            mPictureInPictureParamsBuilder.setActions(actions);
            try {
                setPictureInPictureParams(mPictureInPictureParamsBuilder.build());
            } catch (IllegalStateException ignored) { }
        }
    }

    public boolean canEnterPiPMode()
    {
        // Reads the picture-in-picture app-op for this app, which the user can switch off per app
        // in system settings. Any mode other than MODE_ALLOWED counts as not allowed.
        // checkOpNoThrow reports a mode instead of throwing.
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private void minimizePIP()
    {
        // lPlayer.goMax(true) runs before the player's size is read for the aspect ratio; for
        // example, 1280 by 720 gives 16:9. Any exception from entering the mode, such as one for
        // an aspect ratio outside the range the platform accepts, is ignored.
        lPlayer.goMax(true);
        Rational rational = new Rational(lPlayer.getPlayerWidth(), lPlayer.getPlayerHeight());
        if (mPictureInPictureParamsBuilder != null)
        {
            mPictureInPictureParamsBuilder.setAspectRatio(rational).build();
            try
            {
                enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
            }
            catch (Exception ignored) {}
        }
    }

    //Google Play Service
    private boolean isGooglePlayServicesAvailable()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Only ConnectionResult.SUCCESS counts as available. Any other status, such as an outdated
        // or disabled services app, counts as unavailable.
        return result == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    private void setupWebContainer()
    {
        // Fragments are created only while still null, then added in page-index order: info 0,
        // browser 1, playlist 2, settings 3. An offscreen limit of 3 keeps all four pages alive
        // from any position. The pager then opens on the browser page, with its menu item checked.
        if (infoFragment == null)
            infoFragment = InfoFragment.newInstance();

        if (browserFragment == null)
            browserFragment = BrowserFragment.newInstance();

        if (playlistFragment == null)
            playlistFragment = PlaylistFragment.newInstance();

        if (settingsFragment == null)
            settingsFragment = SettingsFragment.newInstance();

        vpAdapter.addFragment(infoFragment);
        vpAdapter.addFragment(browserFragment);
        vpAdapter.addFragment(playlistFragment);
        vpAdapter.addFragment(settingsFragment);

        vpContainer.setAdapter(vpAdapter);
        vpContainer.setOffscreenPageLimit(3);

        MenuItem menuItem  = vBottomNav.getMenu().getItem(nBrowserItem);
        menuItem.setChecked(true);
        vpContainer.setCurrentItem(nBrowserItem, true);
        if (prevMenuItem != null)
            prevMenuItem.setChecked(false);
        prevMenuItem = menuItem;
        invalidateWebMenus(nBrowserItem);
    }

    private void invalidateWebMenus(int position)
    {
        // Only the fragment at position contributes options, and invalidateOptionsMenu rebuilds
        // the menu from that choice.
        for (int i = 0; i < vpAdapter.getCount(); i++)
            vpAdapter.getItem(i).setHasOptionsMenu(i == position);
        invalidateOptionsMenu();
    }

    private void applyWebBottomNavFont()
    {
        // Walks the navigation bar's children to find its menu view, then sets the fonts on each
        // item's labels: regular for the small label and semi-bold for the large one. Items
        // without those label views are left unchanged.
        for (int i = 0; i < vBottomNav.getChildCount(); i++)
        {
            View subView = vBottomNav.getChildAt(i);
            if (subView instanceof BottomNavigationMenuView)
            {
                BottomNavigationMenuView bottomNavMenuView = (BottomNavigationMenuView) subView;
                for (int j = 0; j < bottomNavMenuView.getChildCount(); j++)
                {
                    View itemView = bottomNavMenuView.getChildAt(j);
                    View smallLabelView = itemView.findViewById(R.id.smallLabel);
                    if (smallLabelView instanceof TextView)
                        ((TextView) smallLabelView).setTypeface(Utils.regularPanton);
                    View largeLabelView= itemView.findViewById(R.id.largeLabel);
                    if (largeLabelView instanceof TextView)
                        ((TextView) largeLabelView).setTypeface(Utils.semiBoldPanton);
                }
            }
        }
    }

    //Music/Video Player
    public long playerPosition;
    /**
     * Playback progress state: this field and its neighbours are reset in onCreate, with the times
     * at 0, the prepared flags false and autoTimeSlider true.
     */
    public long playerDuration;
    public boolean autoTimeSlider;
    public boolean videoPrepared;
    public boolean audioPrepared;
    public int lastBufferTime;
}
