/*
 * Shows the app's settings screen, mirroring app-wide values held in static Utils fields into
 * switches, a seek bar, a number picker and a homepage text field. Each user change updates the
 * Utils field and persists it through Utils.sharedPref with apply(). A sleep timer runs on a
 * java.util.Timer whose task posts to a main-thread Handler once a minute; each tick counts
 * sleepTime down, can lower the volume of active SonosController instances, and stops playback
 * when the count runs out. Destructive actions go through confirmation dialogs. Dark-mode,
 * language and full-reset changes rebuild this fragment's view by detaching and re-attaching it.
 * The scroll position is kept in Utils.settingsScrollPosition across view rebuilds.
 */
package frontier.sonoswebs.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.DiscoveryActivity;
import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.MediaType.MediaTypeAdapter;
import frontier.sonoswebs.Model.TypefaceSpan;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends BaseFragment {
    /**
     * Created in onCreate rather than onCreateView, so the same adapter instance outlives the
     * detach/attach view rebuilds done by update() and the full reset.
     */
    private MediaTypeAdapter mediaTypeAdapter = null;
    private NestedScrollView scrollView = null;
    private NumberPicker npSleepTimber = null;
    private EditText etHomepage = null;
    private SeekBar sbVideoDelay = null;
    private TextView tvVideoDelayNumber = null;
    private Switch swDevolume = null;
    private Switch swAdvancedSync = null;
    private Switch swPauseCall = null;
    private Switch swDarkMode = null;
    private Switch swEnglishUI = null;
    private Switch swDisableAlarm = null;
    private Switch swEnablePIP = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment. The timer
     * task posts through it so that sleepTime and the number picker are changed on that thread
     * instead of the Timer's own thread.
     */
    private final Handler hUpdate = new Handler();
    /**
     * Non-null only while a sleep countdown is scheduled; stopUpdateSleepTime cancels it and
     * clears both this and the task.
     */
    private Timer tUpdate = null;
    private TimerTask ttUpdate = null;
    /**
     * Minutes left on the sleep timer; 0 means the timer is off. It is set from the picker index
     * and decremented once per minute by the timer task.
     */
    private int sleepTime = 0;

    private volatile boolean bDropboxPushRequested = false;
    private volatile boolean bDropboxPullRequested = false;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity comes from BaseFragment and must already be set when onCreate runs, because the
        // adapter is built from it here.
        mediaTypeAdapter = new MediaTypeAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Requests immersive, layout-stable system UI for the settings view.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        scrollView = view.findViewById(R.id.settings_scroll);

        TextView tvWeb = view.findViewById(R.id.options_web);
        TextView tvHomepageTitle = view.findViewById(R.id.homepage_title);
        Button btnCurrentPageAsHomepage  = view.findViewById(R.id.current_page_homepage_button);
        Button btnRestoreHomepage = view.findViewById(R.id.restore_homepage_button);
        Button btnRemoveBookmarks = view.findViewById(R.id.remove_bookmarks_button);
        Button btnDeleteCachesCookies = view.findViewById(R.id.delete_caches_cookies_button);

        TextView tvPlayer = view.findViewById(R.id.settings_player_option);
        TextView tvMediaType = view.findViewById(R.id.settings_media_type);
        TextView tvVideoDelay = view.findViewById(R.id.video_delay_title);
        sbVideoDelay = view.findViewById(R.id.video_delay_bar);
        tvVideoDelayNumber = view.findViewById(R.id.video_delay_number);
        TextView tvSleepTimer = view.findViewById(R.id.sleep_timer_title);
        swDevolume = view.findViewById(R.id.sleep_timer_decrease_volume);
        TextView tvDeveloper = view.findViewById(R.id.dropbox_sync_title);
        Button btnResetPlayer = view.findViewById(R.id.reset_player_button);
        Button btnPushData = view.findViewById(R.id.push_data_button);
        Button btnPullData = view.findViewById(R.id.pull_data_button);

        TextView tvSonos = view.findViewById(R.id.playback_history_title);
        Button btnClearPlaybackHistory = view.findViewById(R.id.clear_playback_history_button);
        Button btnClearSearchHistory = view.findViewById(R.id.clear_search_history_button);
        Button btnReset = view.findViewById(R.id.reset_sonoswebs_button);
        LinearLayout llPlaybackHistory = view.findViewById(R.id.playback_history_container);
        Button btnDiscoverMySonosSpeakers = view.findViewById(R.id.discover_my_sonos_button);
        Button btnRediscoverSonosSystem = view.findViewById(R.id.rediscover_sonos_system_button);

        RecyclerView rvTypes = view.findViewById(R.id.media_type_list);

        etHomepage = view.findViewById(R.id.homepage_address);
        npSleepTimber = view.findViewById(R.id.sleep_timer_time);

        // Section headings use the semi-bold Panton face and every other label, button and field
        // uses the regular one, both taken from Utils.
        tvWeb.setTypeface(Utils.semiBoldPanton);
        tvHomepageTitle.setTypeface(Utils.regularPanton);
        etHomepage.setTypeface(Utils.regularPanton);
        btnCurrentPageAsHomepage.setTypeface(Utils.regularPanton);
        btnRestoreHomepage.setTypeface(Utils.regularPanton);
        btnRemoveBookmarks.setTypeface(Utils.regularPanton);
        btnDeleteCachesCookies.setTypeface(Utils.regularPanton);
        tvPlayer.setTypeface(Utils.semiBoldPanton);
        tvMediaType.setTypeface(Utils.semiBoldPanton);
        tvVideoDelay.setTypeface(Utils.regularPanton);
        tvVideoDelayNumber.setTypeface(Utils.regularPanton);
        tvSleepTimer.setTypeface(Utils.regularPanton);
        swDevolume.setTypeface(Utils.regularPanton);
        tvDeveloper.setTypeface(Utils.regularPanton);
        btnResetPlayer.setTypeface(Utils.regularPanton);
        btnPushData.setTypeface(Utils.regularPanton);
        btnPullData.setTypeface(Utils.regularPanton);
        tvSonos.setTypeface(Utils.regularPanton);
        btnClearPlaybackHistory.setTypeface(Utils.regularPanton);
        btnClearSearchHistory.setTypeface(Utils.regularPanton);
        btnReset.setTypeface(Utils.regularPanton);
        btnDiscoverMySonosSpeakers.setTypeface(Utils.regularPanton);
        btnRediscoverSonosSystem.setTypeface(Utils.regularPanton);

        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        // The fragment's own toolbar replaces the activity's action bar, so the title set below
        // lands on this toolbar.
        activity.setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title is wrapped in a span covering its whole length, so it is drawn with the
            // bold Panton font rather than the toolbar's default face.
            SpannableString ss = new SpannableString(getString(R.string.sonoswebs_settings));
            ss.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(ss);
        }

        // The field keeps whatever text the layout gives it unless a homepage address has already
        // been loaded.
        if(Utils.homepageAddress != null) {
            etHomepage.setText(Utils.homepageAddress);
        }

        // Copies the address of the page currently shown into the homepage, updates the field, and
        // writes it to preferences at once instead of waiting for onDestroyView.
        btnCurrentPageAsHomepage.setOnClickListener((View v) -> {
            Utils.homepageAddress = Utils.webAddress;
            etHomepage.setText(Utils.homepageAddress);

            if(activity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_homepage_address), Utils.homepageAddress);
                editor.apply();

                activity.showToast(R.string.sonoswebs_done);
            }
        });

        // Resets the homepage to the fixed default address and persists it in the same way as the
        // button above.
        btnRestoreHomepage.setOnClickListener((View v) -> {
            Utils.homepageAddress = "https://www.google.com/videohp";
            etHomepage.setText(Utils.homepageAddress);

            if(activity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_homepage_address), Utils.homepageAddress);
                editor.apply();

                activity.showToast(R.string.sonoswebs_default_homepage_restored);
            }
        });

        Switch swPrivacyMode = view.findViewById(R.id.privacy_mode);
        swPrivacyMode.setTypeface(Utils.regularPanton);
        swPrivacyMode.setChecked(Utils.privacyMode);
        // setChecked runs before the listener is attached, so the initial state does not cause a
        // write. The same order is used for every switch below.
        swPrivacyMode.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.privacyMode = isChecked;

            if(activity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(activity.getString(R.string.key_privacy_mode), Utils.privacyMode);
                editor.apply();
                // After storing the flag, the activity applies the new privacy mode itself.
                activity.setPrivacyMode();
            }
        });

        Switch swDesktopMode = view.findViewById(R.id.desktop_mode);
        swDesktopMode.setTypeface(Utils.regularPanton);
        swDesktopMode.setChecked(Utils.desktopMode);
        swDesktopMode.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.desktopMode = isChecked;

            if(activity != null) {
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(activity.getString(R.string.key_desktop_mode), Utils.desktopMode);
                editor.apply();
                // Desktop mode only takes effect on a fresh load, so the web page is visited again
                // right after the mode is switched.
                activity.setDesktopMode(Utils.desktopMode);
                activity.visitWeb();
            }
        });

        btnRemoveBookmarks.setOnClickListener((View v) -> {
            if(activity != null) {
                // The in-memory list is emptied and the activity's bookmark option is set to Save
                // before Storage.saveBookmarks writes the now-empty list.
                Storage.bookmarkList.clear();
                activity.bookmarkOption = MainActivity.BookmarkOption.Save;
                Storage.saveBookmarks(activity, false);

                activity.showToast(R.string.sonoswebs_all_bookmarks_deleted);
            }
        });

        rvTypes.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        rvTypes.setLayoutManager(layoutManager);
        rvTypes.setAdapter(mediaTypeAdapter);
        // Change animations are turned off so that rebinding an item redraws it in place without
        // the default cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvTypes.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // Progress 20 corresponds to no delay; each step is 0.1 s
        sbVideoDelay.setProgress((int)(20 + Utils.videoDelay * 10));
        // Locale.US fixes the decimal separator as a point. For example, a delay of -0.5 gives
        // progress 15 and the label "-0.5s".
        tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
        sbVideoDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This inverts the mapping used above: progress 35 gives (35 - 20) / 10 = 1.5 s.
                // The callback also runs when setProgress changes the value, which is how the full
                // reset brings the delay back to 0.
                Utils.videoDelay = (progress - 20) / 10.0f;
                tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The delay is persisted and the player resynced only when the drag ends, not on
                // every step of the bar.
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putFloat(getString(R.string.key_video_delay), Utils.videoDelay);
                editor.apply();

                activity.runOnUiThread(() -> activity.playerUtility.resync());
            }
        });

        swAdvancedSync = view.findViewById(R.id.advanced_sync);
        swAdvancedSync.setTypeface(Utils.regularPanton);
        swAdvancedSync.setChecked(Utils.enabledAdvancedSync);
        // The stored flag is only read elsewhere; toggling it here has no immediate side effect.
        swAdvancedSync.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.enabledAdvancedSync = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_advanced_sync), Utils.enabledAdvancedSync);
            editor.apply();
        });

        swEnablePIP = view.findViewById(R.id.enable_pip);
        View vPIP = view.findViewById(R.id.enable_pip_view);
        swEnablePIP.setTypeface(Utils.regularPanton);
        // Picture-in-picture needs API 26 or higher and activity support. Where it is supported
        // but canEnterPiPMode() is false, the switch is shown but disabled and dimmed to half
        // opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isSupportPIP) {
            swEnablePIP.setVisibility(View.VISIBLE);
            vPIP.setVisibility(View.VISIBLE);

            if(activity.canEnterPiPMode()) {
                swEnablePIP.setEnabled(true);
                swEnablePIP.setAlpha(1.0f);
            } else {
                swEnablePIP.setEnabled(false);
                swEnablePIP.setAlpha(0.5f);
            }
        } else {
            swEnablePIP.setVisibility(View.GONE);
            vPIP.setVisibility(View.GONE);
        }

        // The listener is attached even when the switch is hidden, so the full reset's setChecked
        // can still update the stored value.
        swEnablePIP.setChecked(Utils.enabledPIP);
        swEnablePIP.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.enabledPIP = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_pip), Utils.enabledPIP);
            editor.apply();
        });

        swPauseCall = view.findViewById(R.id.pause_call);
        swPauseCall.setTypeface(Utils.regularPanton);
        swPauseCall.setChecked(Utils.pauseWhenCall);
        swPauseCall.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.pauseWhenCall = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_pause_call), Utils.pauseWhenCall);
            editor.apply();
        });

        swDisableAlarm = view.findViewById(R.id.disable_alarm);
        swDisableAlarm.setTypeface(Utils.regularPanton);
        swDisableAlarm.setChecked(Utils.disableAlarm);
        // Toggling alarms acts on the device only when a current UUID maps to a controller in
        // Utils.allControllers; otherwise the preference alone changes.
        swDisableAlarm.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.disableAlarm = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_disable_alarm), Utils.disableAlarm);
            editor.apply();

            if(Utils.curUUID != null) {
                SonosController player = Utils.allControllers.get(Utils.curUUID);
                if(player != null) {
                    // Disabling turns off each alarm in Utils.onAlarms only while the player
                    // screen is open. Re-enabling turns each one back on whenever the list is
                    // present.
                    if(Utils.disableAlarm) {
                        if(Utils.isOpenedPlayer) {
                            for(Map<String, String> map : Utils.onAlarms) {
                                player.updateAlarm(map, false);
                            }
                        }
                    } else {
                        if(Utils.onAlarms != null) {
                            for(Map<String, String> map : Utils.onAlarms) {
                                player.updateAlarm(map, true);
                            }
                        }
                    }
                }
            }
        });

        swDarkMode = view.findViewById(R.id.dark_mode);
        swDarkMode.setTypeface(Utils.regularPanton);
        swDarkMode.setChecked(Utils.darkMode);
        // The theme and navigation bar colour are switched on the UI thread. activity.update() and
        // updateBottomNavColor() are then needed because setTheme alone does not restyle views
        // that already exist.
        swDarkMode.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.darkMode = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
            editor.apply();

            activity.runOnUiThread(() -> {
                if (Utils.darkMode) {
                    activity.setTheme(R.style.theme_dark);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }

                activity.update();
                updateBottomNavColor();
            });
        });

        View vEnglishUI = view.findViewById(R.id.english_ui_view);
        swEnglishUI = view.findViewById(R.id.english_ui);
        swEnglishUI.setTypeface(Utils.regularPanton);
        // When the device language is already English, the English-UI option makes no difference,
        // so the switch and its row are hidden.
        if (Utils.langCode.equalsIgnoreCase("en")) {
            vEnglishUI.setVisibility(View.GONE);
            swEnglishUI.setVisibility(View.GONE);
        } else {
            vEnglishUI.setVisibility(View.VISIBLE);
            swEnglishUI.setVisibility(View.VISIBLE);
        }
        // englishUI 0 means English is forced; 1 means the device language in Utils.langCode is
        // used. For example, englishUI 1 leaves the switch unchecked and changeLang receives
        // langCode.
        swEnglishUI.setChecked(Utils.englishUI <= 0);
        swEnglishUI.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if(isChecked) {
                Utils.englishUI = 0;
                changeLang("en");
            } else {
                Utils.englishUI = 1;
                changeLang(Utils.langCode);
            }

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
            editor.apply();
        });

        ImageButton btnHelp = view.findViewById(R.id.dropbox_sync_help_button);
        btnHelp.setOnClickListener((View v) -> {
            // Dialog colours follow dark mode: black on white in light mode, white on black in
            // dark mode, with grey content of level 100 or 155. Every dialog below derives its
            // colours this way.
            int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
            int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
            int c = (!Utils.darkMode) ? 100 : 155;
            int contentColor = Color.rgb(c, c, c);
            // With autoDismiss and cancelable both false, the dialog closes only through its own
            // button handler, never by tapping outside it or pressing back.
            new MaterialDialog.Builder(activity)
                    .titleColor(titleColor)
                    .backgroundColor(backgroundColor)
                    .contentColor(contentColor)
                    .title(R.string.sonoswebs_help_document)
                    .content(R.string.sonoswebs_dropbox_sync_help)
                    .negativeText(R.string.sonoswebs_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .negativeColorRes(R.color.red)
                    .show();
        });

        // Pushing and pulling the app's data are handed over entirely to Storage, with the
        // activity as context.
        btnPushData.setOnClickListener(view1 -> Storage.pushSonosWebsData(activity));

        btnPullData.setOnClickListener(view1 -> Storage.pullSonosWebsData(activity));

        // Picker index 0 to 5 selects Off, 15, 30 or 45 minutes, one hour or two hours. Wrapping
        // is off, so scrolling cannot jump from two hours straight to Off.
        npSleepTimber.setMinValue(0);
        npSleepTimber.setMaxValue(5);
        String[] times = new String[6];
        times[0] = getString(R.string.sonoswebs_off);
        times[1] = "15 " + getString(R.string.sonoswebs_minutes);
        times[2] = "30 " + getString(R.string.sonoswebs_minutes);
        times[3] = "45 " + getString(R.string.sonoswebs_minutes);
        times[4] = getString(R.string.sonoswebs_one_hour);
        times[5] = getString(R.string.sonoswebs_two_hours);
        npSleepTimber.setDisplayedValues(times);
        npSleepTimber.setWrapSelectorWheel(false);
        npSleepTimber.setOnValueChangedListener((NumberPicker picker, int oldVal, int newVal) -> {
            // Any new selection first cancels a running countdown, so the timer always restarts
            // from the full length of the newly chosen value.
            stopUpdateSleepTime();

            switch (newVal) {
                case 1:
                    sleepTime = 15;
                    break;
                case 2:
                    sleepTime = 30;
                    break;
                case 3:
                    sleepTime = 45;
                    break;
                case 4:
                    sleepTime = 60;
                    break;
                case 5:
                    sleepTime = 120;
                    break;
                default:
                    sleepTime = 0;
                    break;
            }

            // Choosing Off (sleepTime 0) leaves the timer stopped and does nothing else.
            if(sleepTime > 0) {
                // The confirmation dialog appears only on the first step up from Off to 15
                // minutes. Its cancel button returns the picker to Off through resetSleepTime,
                // which also stops the timer started below.
                if(oldVal == 0 && newVal == 1) {
                    int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
                    int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
                    int c = (!Utils.darkMode) ? 100 : 155;
                    int contentColor = Color.rgb(c, c, c);

                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .titleColor(titleColor)
                            .backgroundColor(backgroundColor)
                            .contentColor(contentColor)
                            .title(R.string.app_name)
                            .content(R.string.sonoswebs_set_sleep)
                            .positiveText(R.string.sonoswebs_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> dialog.dismiss())
                            .negativeText(R.string.sonoswebs_cancel)
                            .onNegative((dialog, which) -> {
                                resetSleepTime();
                                dialog.dismiss();
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show());
                }

                // With volume decrease on, the current speaker's volume is spread evenly over the
                // chosen minutes. For example, volume 30 over 45 minutes gives about 0.667 per
                // minute, and the running total starts again from 0.
                Integer uuidVolume = Utils.volumes.get(Utils.curUUID);
                if((Utils.enabledDevolume) && (uuidVolume != null)) {
                    Utils.totalDevolume = 0.0;
                    Utils.devolumePerMin = Math.max(0.0, (uuidVolume / (double) sleepTime));
                }

                // This is reached for every non-zero choice, including while the confirmation
                // dialog is still open.
                startUpdateSleepTime();
            }
        });

        swDevolume.setChecked(Utils.enabledDevolume);
        swDevolume.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            Utils.enabledDevolume = isChecked;

            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_volume_decrease), Utils.enabledDevolume);
            editor.apply();

            Integer uuidVolume = Utils.volumes.get(Utils.curUUID);
            // The rate is recomputed only while a countdown is running. It uses the minutes still
            // left, not the originally chosen length.
            if((Utils.enabledDevolume) && (sleepTime > 0) && (uuidVolume != null)) {
                Utils.totalDevolume = 0.0;
                Utils.devolumePerMin = Math.max(0.0, (uuidVolume / (double) sleepTime));
            }
        });

        btnResetPlayer.setOnClickListener(view1 -> resetPlayer());

        btnReset.setOnClickListener(view1 -> resetSonosWebs());

        btnRediscoverSonosSystem.setOnClickListener(view1 -> rediscoverSonosSystem());

        btnDiscoverMySonosSpeakers.setOnClickListener(view1 -> discoverMySonos());

        llPlaybackHistory.setOnClickListener((View v) -> openPlaybackHistory());

        btnClearPlaybackHistory.setOnClickListener((View v) -> clearPlaybackHistory());

        btnClearSearchHistory.setOnClickListener((View v) -> clearSearchHistory());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The homepage field has no change listener, so an address typed by hand is committed to
        // Utils and preferences only when the view is destroyed here.
        super.onDestroyView();

        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();

        Utils.homepageAddress = etHomepage.getText().toString();

        if(activity != null) {
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putString(activity.getString(R.string.key_homepage_address), Utils.homepageAddress);
            editor.apply();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offsets are also captured here, because the state may be saved without the
        // view being destroyed first.
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posting defers the scroll until the restored view has been laid out, since scrolling
        // earlier would be clamped against content that has not been measured yet.
        scrollView.post(() -> scrollView.scrollTo(Utils.settingsScrollPosition[0], Utils.settingsScrollPosition[1]));
    }

    /**
     * Detaching and then attaching with commitNow destroys and recreates this fragment's view at
     * once. onCreateView then runs again and picks up the current theme, language and Utils
     * values.
     */
    public void update() {
        if(activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.detach(this).commitNow();
            transaction.attach(this).commitNow();
        }
    }

    /**
     * NumberPicker.setValue does not fire the value-changed listener, so returning the picker to
     * Off here does not start another round of the selection logic.
     */
    private void resetSleepTime() {
        stopUpdateSleepTime();
        sleepTime = 0;
        npSleepTimber.setValue(0);
    }

    private void stopUpdateSleepTime() {
        if(tUpdate != null) {
            tUpdate.cancel();
            tUpdate = null;
            ttUpdate = null;
        }
    }

    /**
     * updateSleepTime must run before schedule because it is what assigns ttUpdate. The first tick
     * comes one minute after the start and each later tick one minute after that.
     */
    private void startUpdateSleepTime() {
        tUpdate = new Timer();
        updateSleepTime();
        tUpdate.schedule(ttUpdate, 60000, 60000);
    }

    /**
     * Builds the task for one minute's tick. It runs on the Timer thread and forwards all work to
     * hUpdate so that the fields and widgets are touched only on the Handler's thread.
     */
    private void updateSleepTime() {
        ttUpdate = new TimerTask() {
            @Override
            public void run() {
                hUpdate.post(() -> {
                    // With 15 minutes chosen, ticks 1 to 14 take sleepTime from 15 down to 1, and
                    // tick 15 takes the branch that stops playback. The stop therefore comes 15
                    // minutes after the selection.
                    if(sleepTime > 1) {
                        --sleepTime;
                        // When the remaining time reaches a picker label, the picker moves to it.
                        // For example, two hours reach 60 after 60 ticks and show one hour.
                        // setValue does not notify, so the countdown is not restarted.
                        switch (sleepTime) {
                            case 60:
                                npSleepTimber.setValue(4);
                                break;
                            case 45:
                                npSleepTimber.setValue(3);
                                break;
                            case 30:
                                npSleepTimber.setValue(2);
                                break;
                            case 15:
                                npSleepTimber.setValue(1);
                                break;
                        }

                        Integer uuidVolume = Utils.volumes.get(Utils.curUUID);
                        if((Utils.enabledDevolume) && (Utils.curUUID != null) && (uuidVolume != null)) {

                            // The fractional per-minute step builds up across ticks and only its
                            // whole part is applied. With a rate of 0.667, tick 1 gives 0.667 and
                            // no change, tick 2 gives 1.333 so the volume drops by 1 and 0.333 is
                            // carried over, and tick 3 gives 1.0 so it drops by 1 again.
                            int curV = Math.min(uuidVolume, 100);
                            Utils.totalDevolume += Utils.devolumePerMin;
                            double intTotalDevolume = Math.floor(Utils.totalDevolume);
                            Utils.totalDevolume -= intTotalDevolume;

                            if(intTotalDevolume > 0) {
                                int finalVolume = curV - (int)intTotalDevolume;
                                // The same lowered volume, based on the current speaker, is sent
                                // to every active controller from a separate thread. The stored
                                // volume is updated only for controllers whose setVolume returns
                                // non-null.
                                new Thread(() -> {
                                    for (SonosController player : Utils.allControllers.values()) {
                                        if (player.active) {
                                            if (player.setVolume(finalVolume) != null) {
                                                Utils.volumes.put(player.uuid, finalVolume);
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                    } else if(sleepTime == 1) {
                        // The countdown is cleared first, then whichever playback path is active
                        // is stopped: the local player, or the cast utility when one exists.
                        resetSleepTime();

                        if(Utils.playbackMode == Utils.PlaybackMode.Local) {
                            activity.playerUtility.stop();
                        } else {
                            if(activity.castUtility != null) {
                                activity.castUtility.stop();
                            }
                        }

                        // The current Sonos speaker is also stopped, from a separate thread rather
                        // than the Handler's thread.
                        new Thread(() -> {
                            if(Utils.curUUID != null) {
                                SonosController player = Utils.allControllers.get(Utils.curUUID);
                                if(player != null) {
                                    player.stop();
                                }
                            }
                        }).start();
                    }
                });
            }
        };
    }

    private void resetPlayer() {
        int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int c = (!Utils.darkMode) ? 100 : 155;
        int contentColor = Color.rgb(c, c, c);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonoswebs_clear_player_cache) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    // Clears the tmp directory under the app's files directory through
                    // Program.clearTmpDir, only if that directory exists.
                    String filePath = activity.getFilesDir().toString();
                    File file = new File(filePath + "/tmp");
                    if(file.exists()) {
                        Program.clearTmpDir(file);
                    }

                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void openPlaybackHistory() {
        // Opens the history screen only when there are entries to show; otherwise a toast explains
        // that the history is empty.
        if(Utils.playbackHistory.isEmpty()) {
            activity.showToast(R.string.sonoswebs_no_playback_history);
        } else {
            PlaybackHistoryFragment fragment = PlaybackHistoryFragment.newInstance();
            activity.setFragment(fragment, "Playback_History_Fragment");
        }
    }

    private void clearSearchHistory() {
        int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int c = (!Utils.darkMode) ? 100 : 155;
        int contentColor = Color.rgb(c, c, c);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonoswebs_clear_search_history) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    // The activity clears its own search history, and the toast confirms it before
                    // the dialog closes.
                    activity.clearSearchHistory();
                    activity.showToast(R.string.sonoswebs_search_history_cleared);
                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void clearPlaybackHistory() {
        int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int c = (!Utils.darkMode) ? 100 : 155;
        int contentColor = Color.rgb(c, c, c);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonoswebs_clear_playback_history) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    try {
                        Utils.playbackHistory.clear();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    // The stored history is replaced with an empty string after the in-memory list
                    // is cleared, so both stay empty together.
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(getString(R.string.key_playback_history), "");
                    editor.apply();

                    activity.showToast(R.string.sonoswebs_playback_history_cleared);
                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void resetSonosWebs() {
        int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int c = (!Utils.darkMode) ? 100 : 155;
        int contentColor = Color.rgb(c, c, c);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonoswebs_reset_sonoswebs) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    // One editor collects every default below and commits them all with the single
                    // apply() further down.
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    Utils.preferredMediaType = "auto";
                    editor.putString(getString(R.string.key_preferred_media_type), Utils.preferredMediaType);
                    // The adapter reloads its data so that the list reflects the media type just
                    // reset to "auto".
                    mediaTypeAdapter.updateData();

                    Utils.videoDelay = (float) 0.0;
                    editor.putFloat(getString(R.string.key_video_delay), Utils.videoDelay);
                    // The progress goes back to 20, the no-delay position. If the value changes,
                    // onProgressChanged fires and sets the delay to 0 again.
                    sbVideoDelay.setProgress((int)(20 + Utils.videoDelay * 10));
                    tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));

                    Utils.enabledAdvancedSync = false;
                    editor.putBoolean(getString(R.string.key_enable_advanced_sync), Utils.enabledAdvancedSync);
                    // setChecked fires a switch's listener only when its state actually changes.
                    // Such listeners then repeat their own preference write and side effects, for
                    // example re-enabling alarms or re-theming for dark mode.
                    swAdvancedSync.setChecked(Utils.enabledAdvancedSync);

                    Utils.enabledPIP = true;
                    editor.putBoolean(getString(R.string.key_enable_pip), Utils.enabledPIP);
                    swEnablePIP.setChecked(Utils.enabledPIP);

                    Utils.pauseWhenCall = false;
                    editor.putBoolean(getString(R.string.key_pause_call), Utils.pauseWhenCall);
                    swPauseCall.setChecked(Utils.pauseWhenCall);

                    Utils.disableAlarm = false;
                    editor.putBoolean(getString(R.string.key_disable_alarm), Utils.disableAlarm);
                    swDisableAlarm.setChecked(Utils.disableAlarm);

                    Utils.enabledDevolume = false;
                    editor.putBoolean(getString(R.string.key_enable_volume_decrease), Utils.enabledDevolume);
                    swDevolume.setChecked(Utils.enabledDevolume);

                    Utils.darkMode = false;
                    editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
                    swDarkMode.setChecked(Utils.darkMode);

                    // The default language depends on the device: English when langCode is "en",
                    // otherwise the device language with englishUI set to 1.
                    if (Utils.langCode.equalsIgnoreCase("en")) {
                        Utils.englishUI = 0;
                        changeLang("en");
                        swEnglishUI.setChecked(true);
                    } else {
                        Utils.englishUI = 1;
                        changeLang(Utils.langCode);
                        swEnglishUI.setChecked(false);
                    }
                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);

                    editor.apply();

                    // After the settings are reset, the Dropbox authorization is revoked, the
                    // light theme is forced, the sleep timer is stopped, and the view is rebuilt
                    // in the same way as update().
                    Storage.revokeDropboxAuthorization(activity);

                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));

                    resetSleepTime();

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.detach(this).commitNow();
                    transaction.attach(this).commitNow();
                    // The bottom navigation is recoloured after the rebuild, because it belongs to
                    // the activity and is not part of this fragment's view.
                    updateBottomNavColor();

                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void rediscoverSonosSystem() {
        int titleColor = (!Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int backgroundColor = (!Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int c = (!Utils.darkMode) ? 100 : 155;
        int contentColor = Color.rgb(c, c, c);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.sonoswebs_rediscover_sonos_system) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.sonoswebs_OK)
                .onPositive((dialog, which) -> {
                    // The dialog is closed first. The current speaker is then paused on a separate
                    // thread, and the saved addresses are cleared from memory and preferences
                    // before discovery is launched.
                    dialog.dismiss();

                    new Thread(() -> {
                        if(Utils.curUUID != null) {
                            SonosController player = Utils.allControllers.get(Utils.curUUID);
                            if(player != null) {
                                player.pause();
                            }
                        }
                    }).start();

                    try {
                        Utils.savedIPs.clear();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.remove(getString(R.string.key_saved_ips));
                    editor.remove(getString(R.string.key_saved_port));
                    editor.apply();

                    // With the main device set to null, DiscoveryActivity has no previous speaker
                    // to return to and searches the network from scratch.
                    Utils.mainDevice = null;
                    Intent intent = new Intent(activity, DiscoveryActivity.class);
                    startActivity(intent);
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void discoverMySonos() {
        // The rediscovery screen is shown as a dialog fragment over this screen rather than
        // replacing it.
        RediscoveryFragment fragment = RediscoveryFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "Rediscover_Sonos_Fragment");
    }

    private void changeLang(String lang) {
        // After the resource language is changed, the activity, its bottom menu and its player UI
        // are refreshed so that already-built views reload their strings.
        activity.runOnUiThread(() -> {
            Program.setAppLanguage(getResources(), lang);

            activity.update();
            activity.refreshNaviBottomMenu();
            activity.refreshPlayerUI();
        });
    }

    private void updateBottomNavColor() {
        // Both themes use a two-state colour list. The negated attribute matches items that are
        // not checked and get a grey, while checked items are the same red in both themes. The
        // background is dark grey (22) or light grey (240).
        if(Utils.darkMode) {
            activity.vBottomNav.setBackgroundColor(Color.rgb(22, 22, 22));
            int[][] states = new int[][] {
                    new int[] {-android.R.attr.state_checked},
                    new int[] { android.R.attr.state_checked}
            };
            int[] textColors = new int[] { Color.rgb(122, 122, 122), Color.rgb(230, 33, 23) };
            ColorStateList colorStateList = new ColorStateList(states, textColors);
            activity.vBottomNav.setItemTextColor(colorStateList);
            activity.vBottomNav.setItemIconTintList(colorStateList);
        } else {
            activity.vBottomNav.setBackgroundColor(Color.rgb(240, 240, 240));
            int[][] states = new int[][] {
                    new int[] {-android.R.attr.state_checked},
                    new int[] {android.R.attr.state_checked}
            };
            int[] textColors = new int[] { Color.rgb(82, 82, 82), Color.rgb(230, 33, 23) };
            ColorStateList colorStateList = new ColorStateList(states, textColors);
            activity.vBottomNav.setItemTextColor(colorStateList);
            activity.vBottomNav.setItemIconTintList(colorStateList);
        }

        // The player detail background and the helper list are also refreshed, so they match the
        // new theme colours.
        activity.lPlayer.updateDetailBackground();
        activity.helperUtility.updateDetailList();
    }
}
