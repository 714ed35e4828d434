/*
 * Sets up the application when its process starts, loading version info, network clients, region,
 * language and saved settings into the static fields of Utils so that later screens can read them.
 * It must run before any other component touches Utils, because every later read depends on the
 * shared preferences and values filled in here. Language setup picks a supported non-English
 * language from the system locales, can build an English-to-translation map with getLangTrans, and
 * stores a remembered interface choice. On shutdown, onTerminate stops the controller for the
 * current device on a background thread.
 */
package frontier.sonoswebs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.androidnetworking.AndroidNetworking;
import com.chaquo.python.android.PyApplication;
import com.dropbox.core.DbxRequestConfig;

import frontier.sonoswebs.Sonos.SonosController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class App extends PyApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // appVer must be set first: the review flag key, the Dropbox request config and the
            // translation placeholders below all use it. If the package lookup fails, appVer keeps
            // whatever value it had before.
            Utils.appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Every later read and write in this method goes through this preferences object, so it
        // has to be assigned before any of them.
        Utils.sharedPref = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Connect, read and write timeouts are each two seconds, so a request to an unreachable
        // address fails quickly rather than hanging.
        Utils.okHttpClient = new OkHttpClient().newBuilder().connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS).build();
        AndroidNetworking.initialize(this);

        // Guess the user's region from the raw UTC offset of the default time zone
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        // getRawOffset is in milliseconds and ignores daylight saving, so the bands are UTC-1h to
        // UTC+4h for Europe and UTC+5h to UTC+14h for Asia. For example, +19800000 (UTC+5:30) is
        // Asia. Anything else, including UTC+4:30 and every negative offset below -1h, falls to
        // US.
        if (timeZoneOffset >= -3600000 && timeZoneOffset <= 14400000)
            Utils.userRegion = Utils.UserRegion.Europe;
        else if (timeZoneOffset >= 18000000 && timeZoneOffset <= 50400000)
            Utils.userRegion = Utils.UserRegion.Asia;
        else Utils.userRegion = Utils.UserRegion.US;

        Utils.regionCode = Locale.getDefault().getCountry().toLowerCase();
        // -1 means no choice has been stored yet. The language block below replaces it with 0 or 1
        // and persists that value.
        Utils.englishUI = Utils.sharedPref.getInt(getString(R.string.key_english_ui), -1);

        boolean supportEnglish = false;
        String defaultLangCode = Utils.getLangCode(Locale.getDefault());
        LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());

        // Scans the system locale list in order. English only sets supportEnglish. The first
        // non-English code found in langFeedbacks is adopted, but only while langCode still equals
        // "en", so later matches do not override it. A null code is skipped.
        for (int i = 0; i < locales.size(); i++) {
            String langCode = Utils.getLangCode(locales.get(i));
            if (langCode != null) {
                if (langCode.equalsIgnoreCase("en")) supportEnglish = true;
                else if (Utils.langCode.equalsIgnoreCase("en") && Utils.langFeedbacks.containsKey(langCode))
                    Utils.langCode = langCode;
            }
        }

        // The default locale's language wins over the one chosen from the list, as long as it is
        // supported and not English.
        if (defaultLangCode != null && Utils.langFeedbacks.containsKey(defaultLangCode) &&
                !defaultLangCode.equalsIgnoreCase("en") && !defaultLangCode.equalsIgnoreCase(Utils.langCode))
            Utils.langCode = defaultLangCode;

        if (!Utils.langCode.equalsIgnoreCase("en")) {
            // The translation map is built only when the chosen language is non-English and
            // English is also among the system locales.
            if (supportEnglish) {
                Utils.bShowMultiLang = true;
                getLangTrans();
                // A stored choice is left untouched; only an unset value is filled in. It becomes
                // 1 when the default language is non-English and 0 otherwise. It is then saved, so
                // this branch runs once per install.
                if (Utils.englishUI == -1) {
                    if (defaultLangCode != null && !defaultLangCode.equalsIgnoreCase("en"))
                        Utils.englishUI = 1;
                    else Utils.englishUI = 0;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                    editor.apply();
                }
            } else if (Utils.englishUI == -1) {
                Utils.englishUI = 1;
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
                editor.apply();
            }
        }

        Utils.previousNotice = Utils.sharedPref.getString(getString(R.string.key_notice), "");

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int preYear = year;
        int preMonth;
        // Computes the previous calendar month, rolling January back to December of the year
        // before. The month is not zero-padded, so month 3 appends just "3" to the year.
        if (month == 1) {
            preYear = year - 1;
            preMonth = 12;
        } else preMonth = month - 1;
        Utils.curYearMonth = String.format(Locale.US, "%d%d", year, month);
        Utils.preYearMonth = String.format(Locale.US, "%d%d", preYear, preMonth);

        Utils.activated = Utils.sharedPref.getBoolean(getString(R.string.key_activated), false);
        Utils.activatedSonosTube = Utils.sharedPref.getBoolean(getString(R.string.key_activated_sonostube), false);
        Utils.getUniDevId(this);
        // The review flag key has the app version appended, so each new version starts out
        // unreviewed.
        Utils.reviewed = Utils.sharedPref.getBoolean(getString(R.string.key_review) + Utils.appVer, false);
        Utils.wifiSSID = Utils.sharedPref.getString(getString(R.string.key_wifi_ssid), null);
        Set<String> savedIPs = Utils.sharedPref.getStringSet(getString(R.string.key_saved_ips), null);
        // A missing set gives an empty list. Otherwise the stored set is copied into a new list,
        // so later list edits do not change the set returned by preferences.
        if (savedIPs == null) Utils.savedIPs = new ArrayList<>();
        else Utils.savedIPs = new ArrayList<>(savedIPs);
        // 1400 is the port used until one is saved.
        Utils.savedPort = Utils.sharedPref.getInt(getString(R.string.key_saved_port), 1400);
        Utils.curUUID = Utils.sharedPref.getString(getString(R.string.key_cur_uuid), null);
        Utils.preferredMediaType = Utils.sharedPref.getString(getString(R.string.key_preferred_media_type), "auto");
        Utils.homepageAddress = Utils.sharedPref.getString(getString(R.string.key_homepage_address), "");
        // An absent or empty stored address is replaced by the built-in default and written back.
        // After that the stored value is non-empty on later starts.
        if (Utils.homepageAddress.equals("")) {
            Utils.homepageAddress = "https://www.google.com/videohp";
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putString(getString(R.string.key_homepage_address), Utils.homepageAddress);
            editor.apply();
        }
        Utils.privacyMode = Utils.sharedPref.getBoolean(getString(R.string.key_privacy_mode), false);
        Utils.desktopMode = Utils.sharedPref.getBoolean(getString(R.string.key_desktop_mode), false);
        Utils.shownLocationRequest = Utils.sharedPref.getBoolean(getString(R.string.key_shown_location_request), false);
        Utils.shownMySonos = Utils.sharedPref.getBoolean(getString(R.string.key_shown_my_sonos), false);
        Utils.replayTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_replay_tip), false);
        Utils.resyncTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_resync_tip), false);
        Utils.orderTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_order_tip), false);
        Utils.rotationTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_rotation_tip), false);
        Utils.advancedSyncTVShown = Utils.sharedPref.getBoolean(getString(R.string.key_advanced_sync_tip), false);
        Utils.videoDelay = Utils.sharedPref.getFloat(getString(R.string.key_video_delay), 0);
        Utils.enabledAdvancedSync = Utils.sharedPref.getBoolean(getString(R.string.key_enable_advanced_sync), false);
        Utils.enabledPIP = Utils.sharedPref.getBoolean(getString(R.string.key_enable_pip), true);
        Utils.pauseWhenCall = Utils.sharedPref.getBoolean(getString(R.string.key_pause_call), false);
        Utils.disableAlarm = Utils.sharedPref.getBoolean(getString(R.string.key_disable_alarm), false);
        Utils.darkMode = Utils.sharedPref.getBoolean(getString(R.string.key_dark_mode), false);
        Utils.dropboxRequestConfig = new DbxRequestConfig("SonosWebsAndroid/" + Utils.appVer);
        Utils.enabledDevolume = Utils.sharedPref.getBoolean(getString(R.string.key_enable_volume_decrease), false);
        String searchHistory = Utils.sharedPref.getString(getString(R.string.key_search_history), "");
        if (!searchHistory.equals(""))
            Utils.searchHistory = new ArrayList<>(Arrays.asList(searchHistory.split("\u00ae")));
        String hisMedia = Utils.sharedPref.getString(getString(R.string.key_playback_history), "");
        if (!hisMedia.equals(""))
            Utils.playbackHistory = Program.splitMedias(hisMedia);
        else Utils.playbackHistory = new ArrayList<>();

        Utils.boldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Bold.otf");
        Utils.semiBoldPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-SemiBold.otf");
        Utils.regularPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Regular.otf");
        Utils.lightPanton = Typeface.createFromAsset(getAssets(), "fonts/Panton-Light.otf");
    }

    @Override
    public void onTerminate() {
        // stop() runs on a new thread that is not joined, so super.onTerminate() returns without
        // waiting for it to finish.
        new Thread(() -> {
            if (Utils.curUUID != null) {
                SonosController sonosController = Utils.allControllers.get(Utils.curUUID);
                if (sonosController != null) sonosController.stop();
            }
        }).start();

        super.onTerminate();
    }

    // Maps each English "sonoswebs_" string to its translation, with format placeholders filled in
    private void getLangTrans() {
        // Both locale-specific Resources objects share the app's assets and display metrics and
        // differ only in the locale of their Configuration.
        Resources defaultRes = getResources();
        Field[] fields = R.string.class.getDeclaredFields();
        List<String> originalTrans = new ArrayList<>();
        Locale locale;
        // "zh-Hans" and "zh-Hant" are mapped to the China and Taiwan region locales. Any other
        // code is used directly as the language.
        if (Utils.langCode.equalsIgnoreCase("zh-Hans")) locale = new Locale("zh", "CN");
        else if (Utils.langCode.equalsIgnoreCase("zh-Hant")) locale = new Locale("zh", "TW");
        else locale = new Locale(Utils.langCode);

        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = new Resources(defaultRes.getAssets(), defaultRes.getDisplayMetrics(), config);

        // Only static, non-private int fields whose name starts with "sonoswebs_" are read. getInt
        // ignores its argument for static fields.
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers()) &&
                    field.getType().equals(int.class) && field.getName().startsWith("sonoswebs_")) {
                try {
                    originalTrans.add(resources.getString(field.getInt(field)));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        List<String> transEN = new ArrayList<>();
        Locale locale2 = new Locale("en");
        config = new Configuration();
        config.locale = locale2;
        Resources resources2 = new Resources(defaultRes.getAssets(), defaultRes.getDisplayMetrics(), config);

        // Goes through the same fields array in the same order as the first loop, so index i in
        // transEN and originalTrans refer to the same string resource.
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers()) &&
                    field.getType().equals(int.class) && field.getName().startsWith("sonoswebs_")) {
                try {
                    transEN.add(resources2.getString(field.getInt(field)));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // If the two lists differ in length, for example because one lookup threw, the pairing by
        // index would be wrong, so no entries are added at all.
        if (transEN.size() == originalTrans.size()) {
            for (int i = 0; i < transEN.size(); i++) {
                String key = transEN.get(i);
                String value = originalTrans.get(i);
                // The replacements run in order and apply to both key and value. "SonosWebs %s"
                // gets the app version and a quoted "%s" becomes "Media". Any remaining %s or %d
                // becomes "52", so the keys match the English text as it appears once filled in.
                if (key.contains("SonosWebs %s")) {
                    key = key.replace("SonosWebs %s", String.format("SonosWebs %s", Utils.appVer));
                    value = value.replace("SonosWebs %s", String.format("SonosWebs %s", Utils.appVer));
                }
                if (key.contains("\"%s\"")) {
                    key = key.replace("\"%s\"", "\"Media\"");
                    value = value.replace("\"%s\"", "\"Media\"");
                }
                if (key.contains("%s")) {
                    key = key.replace("%s", "52");
                    value = value.replace("%s", "52");
                }
                if (key.contains("%d")) {
                    key = key.replace("%d", "52");
                    value = value.replace("%d", "52");
                }
                // Keys are the filled-in English strings. If two resources produce the same
                // English text, the later one overwrites the earlier.
                Utils.langTrans.put(key, value);
            }
        }
    }
}
