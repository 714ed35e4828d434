/*
 * Holds the app's process-wide state as public static fields, read and written without locking,
 * plus stateless helpers for formatting, address checks and language choice. getUniDevId needs
 * sharedPref, curYearMonth and preYearMonth to be set first. It restores the trial start from the
 * preferences and then from two database nodes, and it keeps the earliest date whichever reply
 * arrives last. updateControllers flattens the speaker topology in allSingles, allGroups and
 * allControllers into the row list sonosIndices. The host and address lists near the end are used
 * only by existInUnsupportedURLs, existInBlacklistURLs and existInDesktopModeWebs.
 */
package frontier.sonoswebs;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.dropbox.core.DbxRequestConfig;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Sonos.SonosIndex;

import org.fourthline.cling.model.meta.Device;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Shared state of the app (settings restored by App, the Sonos topology, the player and billing)
 * and the small helpers the screens share.
 */
public class Utils {

    public enum ListMode { Related, Playlist, Queue }

    public enum PlayOrder { KeepOrder, RepeatOne, RepeatAll, Shuffle }

    public enum PlaybackMode { Local, Cast }

    public enum NetworkSpeed { Low, Mid, High }

    public enum BillingStore { Google, Amazon }

    public enum RateMethod { Push, No, Standard }

    public enum UserRegion { Europe, Asia, US }

    // Settings, restored by App.onCreate
    public static String appVer = "";
    /**
     * getUniDevId dereferences this without a null check, so it must be assigned before that call.
     */
    public static SharedPreferences sharedPref;
    public static OkHttpClient okHttpClient;
    public static UserRegion userRegion = UserRegion.US;
    public static String regionCode = "";
    // -1: not chosen yet, 0: system language, 1: English
    public static int englishUI = -1;
    public static String langCode = "en";
    // Language code -> text of the language-feedback button in that language
    public static final Map<String, String> langFeedbacks = new LinkedHashMap<>();
    public static boolean bShowMultiLang = false;
    // English text -> translation; both keep the order App fills them in, LangFragment pairs them by index
    public static Map<String, String> langTrans = new LinkedHashMap<>();
    public static Map<String, String> curLangTrans = new LinkedHashMap<>();
    /**
     * A TreeMap, so its keys come back in ascending order whatever order they were added in,
     * unlike the two LinkedHashMaps above.
     */
    public static Map<Integer, String> checkedTrans = new TreeMap<>();
    public static String previousNotice = "";
    public static String currentNotice = "";
    public static String latestVersion = "0";
    /**
     * getUniDevId uses curYearMonth and preYearMonth as child keys under the WebsLimitDate node,
     * so both must be set before it runs.
     */
    public static String curYearMonth;
    public static String preYearMonth;
    public static boolean activated = false;
    public static boolean activatedSonosTube = false;
    /**
     * Null when the platform reports no ANDROID_ID or an empty one. getUniDevId then skips the
     * database lookup, and only the preferences can restore limitDate.
     */
    public static String uniDevId;
    // Start of the free trial, null until the first trial play
    public static Date limitDate;
    public static boolean reviewed = false;
    public static String wifiSSID;
    public static List<String> savedIPs = new ArrayList<>();
    public static int savedPort = 1400;
    public static String curUUID;
    public static String preferredMediaType = "auto";
    /**
     * The values preferredMediaType can take, with its default "auto" listed first.
     */
    public static final List<String> allMediaTypes = Arrays.asList("auto", "hd", "sd", "ld");
    public static String homepageAddress = "";
    public static String webAddress = "";
    public static boolean privacyMode = false;
    public static boolean desktopMode = false;
    public static boolean shownLocationRequest = false;
    public static boolean shownMySonos = false;
    public static boolean replayTVShown = false;
    public static boolean resyncTVShown = false;
    public static boolean orderTVShown = false;
    public static boolean rotationTVShown = false;
    public static boolean advancedSyncTVShown = false;
    public static float videoDelay = 0;
    public static boolean enabledAdvancedSync = false;
    public static boolean enabledPIP = true;
    public static boolean pauseWhenCall = false;
    public static boolean disableAlarm = false;
    public static boolean darkMode = false;
    public static boolean enabledDevolume = false;
    public static double totalDevolume = 0.0;
    public static double devolumePerMin = 0.0;
    public static DbxRequestConfig dropboxRequestConfig;
    /**
     * Permission scopes for the Dropbox session: account info read, plus file content read and
     * write.
     */
    public static final Collection<String> dropboxSopes = Arrays.asList("account_info.read", "files.content.read", "files.content.write");
    public static String dropboxSerializedCredential;
    public static List<String> searchHistory = new ArrayList<>();
    public static List<WebMedia> playbackHistory = new ArrayList<>();
    public static Typeface boldPanton;
    public static Typeface semiBoldPanton;
    public static Typeface regularPanton;
    public static Typeface lightPanton;
    public static RateMethod rateMethod = RateMethod.Standard;
    public static int errorCount = 0;
    public static int canReview = 0;
    public static int canReviewMax = 0;
    public static final int[] infoScrollPosition = new int[2];
    public static final int[] playlistScrollPosition = new int[2];
    public static final int[] settingsScrollPosition = new int[2];
    public static boolean initialized = false;
    public static boolean toInfo = false;
    public static boolean bGooglePlayService = false;
    public static boolean isBackground = false;

    // Vendors' screens for keeping an app running in the background, first match wins
    public static final Intent[] POWERMANAGER_INTENTS = {
            vendorIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            vendorIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            vendorIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            vendorIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            vendorIntent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            vendorIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            vendorIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            vendorIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            vendorIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            vendorIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            vendorIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            vendorIntent("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            vendorIntent("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
    };

    // Sonos
    public static LinkedHashMap<String, SonosController> allControllers = new LinkedHashMap<>();
    /**
     * UUIDs of rooms that are in no group. The index of each one here becomes its singleIndex in
     * updateControllers, and its name is looked up in allControllers.
     */
    public static List<String> allSingles = new ArrayList<>();
    // Coordinator UUID -> member UUIDs, the coordinator included
    public static LinkedHashMap<String, List<String>> allGroups = new LinkedHashMap<>();
    /**
     * updateControllers replaces this with a new list and never edits it in place, so a reader
     * holding the old reference still has a complete list.
     */
    public static List<SonosIndex> sonosIndices = new ArrayList<>();
    public static final Map<String, Integer> volumes = new HashMap<>();
    public static final Map<String, Integer> basses = new HashMap<>();
    public static final Map<String, Integer> trebles = new HashMap<>();
    public static final Map<String, Boolean> mutes = new HashMap<>();
    public static final Map<String, Boolean> loudnesses = new HashMap<>();
    public static List<Map<String, String>> onAlarms = new ArrayList<>();
    /**
     * volatile, so a write made on one thread is seen by reads on other threads without a lock.
     */
    public static volatile boolean sonosing = false;
    public static Device<?, ?, ?> mainDevice;
    public static String ip;
    public static String ipAddressPrefix;
    // Port of the app's own HTTP server, which the speakers fetch the media from
    public static int Port = 8089;

    // Player
    public static PlaybackMode playbackMode = PlaybackMode.Local;
    public static ListMode selListMode = ListMode.Related;
    public static PlayOrder selPlayOrder = PlayOrder.KeepOrder;
    public static NetworkSpeed networkSpeed = NetworkSpeed.High;
    public static WebMedia curWebMedia;
    public static WebMedia preWebMedia;
    public static WebMedia nextWebMedia;
    public static WebMedia pendingWebMedia;
    public static List<WebMedia> detailList = new ArrayList<>();
    public static int detailMediasLoadPoint = 0;
    public static int playlistMediasLoadPoint = 0;
    public static String detailPlaylistName;
    public static boolean bInEdit = false;
    public static boolean bInEditDetail = false;
    public static boolean openedDescription = false;
    public static boolean isOpenedPlayer = false;
    public static int normalUIId;
    public static boolean isPauseIcon = false;
    public static boolean bShowAudio = false;
    public static boolean bRunningFFmpeg = false;
    public static String receivedMediaUrl;
    public static String videoUrl;
    public static String optionalVideoUrl;
    public static String audioUrl;
    public static String imageUrl;
    public static File audioFile;
    public static String curAudioHttpPath;
    public static String curImageHttpPath;
    public static String curAudioMeta;
    public static Notification playerNotification;
    public static boolean showNotificationPlayPause = true;
    public static boolean showNotificationPrev = false;
    public static boolean showNotificationNext = false;

    // Billing
    public static BillingStore billingStore = BillingStore.Google;
    public static long originalPrice = 0;
    public static long discountPrice = 0;
    public static String originalPriceLabel = "";
    public static String discountPriceLabel = "";
    public static String priceLabel = "";
    public static boolean discounted = false;

    public static final List<String> videoExtensions = Arrays.asList("mp4", "m4v", "webm", "mov", "mkv", "3gp", "flv", "avi", "ts", "m3u8", "mpd");
    public static final List<String> audioExtensions = Arrays.asList("mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "weba", "wma");

    // Hosts whose media is DRM protected (1) or which cannot be played through a plain stream (2)
    private static final List<String> drmHosts = Arrays.asList("netflix.com", "disneyplus.com", "hulu.com",
            "primevideo.com", "max.com", "peacocktv.com", "paramountplus.com", "tv.apple.com", "open.spotify.com");
    private static final List<String> incompatibleHosts = Arrays.asList("meet.google.com", "zoom.us", "discord.com");
    // Pages that never hold a media of their own (search results, start pages): no detection
    private static final List<String> blacklistURLs = Arrays.asList("google.com/search", "google.com/videohp",
            "bing.com/search", "duckduckgo.com/?", "youtube.com/results", "youtube.com/feed");
    // Sites whose mobile pages hide the media behind their app
    private static final List<String> desktopModeHosts = Arrays.asList("twitch.tv", "tiktok.com");

    /**
     * hh is the 12-hour clock and a is the AM/PM marker, whose text depends on the locale; that is
     * why restoreLimitDate tries more than one locale.
     */
    private static final String LIMIT_DATE_FORMAT = "dd-M-yyyy hh:mm:ss a";

    static {
        // The insertion order here is the iteration order of langFeedbacks. Apart from the special
        // cases in getLangCode, these keys are the only language codes that getLangCode returns.
        langFeedbacks.put("en", "Improve the translation");
        langFeedbacks.put("da", "Forbedr oversættelsen");
        langFeedbacks.put("de", "Übersetzung verbessern");
        langFeedbacks.put("es", "Mejorar la traducción");
        langFeedbacks.put("fr", "Améliorer la traduction");
        langFeedbacks.put("it", "Migliora la traduzione");
        langFeedbacks.put("ja", "翻訳を改善する");
        langFeedbacks.put("ko", "번역 개선하기");
        langFeedbacks.put("nb", "Forbedre oversettelsen");
        langFeedbacks.put("nl", "Vertaling verbeteren");
        langFeedbacks.put("pl", "Popraw tłumaczenie");
        langFeedbacks.put("pt", "Melhorar a tradução");
        langFeedbacks.put("sv", "Förbättra översättningen");
        langFeedbacks.put("zh-Hans", "改进翻译");
        langFeedbacks.put("zh-Hant", "改進翻譯");
    }

    /**
     * An explicit component with no action. Building it does not check that the package is
     * installed, so an entry for an absent app is still created.
     */
    private static Intent vendorIntent(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    /**
     * Sets uniDevId (null when the device has none) and restores the trial start limitDate: from
     * the preferences, and from the database node WebsLimitDate/<yearMonth>/<uniDevId> of this and
     * the previous month. The earliest date found wins, so the trial is never extended.
     */
    public static void getUniDevId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty id is mapped to null, so later code has a single "no id" value to test.
        uniDevId = (androidId == null || androidId.isEmpty()) ? null : androidId;

        // The stored date is applied first and synchronously. The database replies arrive later
        // and can only move limitDate earlier.
        restoreLimitDate(sharedPref.getString(context.getString(R.string.key_limit_date), null));

        // Without an id there is no database key to look up.
        if (uniDevId == null) return;
        // Two one-shot reads, one per month. Their replies may come in either order, which does no
        // harm because restoreLimitDate keeps the minimum.
        for (String yearMonth : new String[]{curYearMonth, preYearMonth}) {
            FirebaseDatabase.getInstance().getReference().child("WebsLimitDate").child(yearMonth).child(uniDevId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // A missing node yields null, which restoreLimitDate ignores.
                            restoreLimitDate(snapshot.getValue(String.class));
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        }
    }

    // The code writes the date with either the US or the default locale's AM/PM marker
    private static synchronized void restoreLimitDate(String value) {
        // Up to three values (the preference and two database replies) pass through this one
        // synchronized check-then-set of limitDate. Null or empty input changes nothing.
        if (value == null || value.isEmpty()) return;
        // The first locale that parses ends the method, whether or not its date is adopted. The
        // default locale is tried only when parsing with US throws, and if both fail limitDate
        // stays as it was.
        for (Locale locale : new Locale[]{Locale.US, Locale.getDefault()}) {
            try {
                Date date = new SimpleDateFormat(LIMIT_DATE_FORMAT, locale).parse(value);
                // Earliest wins: once limitDate is set, a later or equal date is dropped, so no
                // source can push the trial start forward.
                if (date != null && (limitDate == null || date.before(limitDate)))
                    limitDate = date;
                return;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The app's language code for a locale (a key of langFeedbacks, or "en"), null when the
     * language is not one the app offers.
     */
    public static String getLangCode(Locale locale) {
        // Lower-cased with a fixed locale, so the comparison does not depend on the device's case
        // rules.
        String language = locale.getLanguage().toLowerCase(Locale.US);
        switch (language) {
            // All three Norwegian codes share the one "nb" translation.
            case "no":
            case "nn":
            case "nb":
                return "nb";
            case "zh":
                // The script decides first: an explicit Hant script gives traditional. With no
                // script, the three listed regions give traditional and every other region gives
                // simplified. So zh with an empty script in TW returns zh-Hant, while zh with
                // script Hans in TW returns zh-Hans.
                String script = locale.getScript();
                String country = locale.getCountry().toUpperCase(Locale.US);
                if (script.equalsIgnoreCase("Hant") || (script.isEmpty() &&
                        (country.equals("TW") || country.equals("HK") || country.equals("MO"))))
                    return "zh-Hant";
                return "zh-Hans";
            case "en":
                return "en";
            default:
                // A language that has a langFeedbacks entry is returned unchanged; any other
                // language gives null.
                return langFeedbacks.containsKey(language) ? language : null;
        }
    }

    /**
     * Rebuilds sonosIndices from allSingles and allGroups: a header row and a row per ungrouped
     * room (singleIndex = its index in allSingles), then per group a group row (uuid = coordinator)
     * and a row per member (singleIndex -1, groupPosition = its index in the group's list). With
     * an activity, the speaker button shows the new state.
     */
    public static void updateControllers(MainActivity activity) {
        // The rows are built in a local list and published with one assignment at the end.
        List<SonosIndex> indices = new ArrayList<>();
        // The loops iterate copies of allSingles and of allGroups' entries, so they read one fixed
        // snapshot.
        List<String> singles = new ArrayList<>(allSingles);
        if (!singles.isEmpty())
            indices.add(new SonosIndex(SonosIndex.SonosRow.Single, -1, null, -1, null, null));
        for (int i = 0; i < singles.size(); i++) {
            String uuid = singles.get(i);
            // Example: with allSingles [A, B] and allGroups {C: [C, D]} the rows are header, A
            // (0), B (1), group C named "nameC + nameD", then C (position 0) and D (position 1).
            indices.add(new SonosIndex(SonosIndex.SonosRow.Controller, i, null, -1, uuid, getRoomName(uuid)));
        }
        for (Map.Entry<String, List<String>> group : new ArrayList<>(allGroups.entrySet())) {
            String groupUUID = group.getKey();
            List<String> members = new ArrayList<>(group.getValue());
            // Room names are joined with " + " in member order; a member with no known controller
            // shows as its UUID, via getRoomName.
            StringBuilder groupName = new StringBuilder();
            for (String member : members) {
                if (groupName.length() > 0) groupName.append(" + ");
                groupName.append(getRoomName(member));
            }
            indices.add(new SonosIndex(SonosIndex.SonosRow.Group, -1, groupUUID, -1, groupUUID, groupName.toString()));
            for (int j = 0; j < members.size(); j++)
                indices.add(new SonosIndex(SonosIndex.SonosRow.Controller, -1, groupUUID, j, members.get(j), getRoomName(members.get(j))));
        }
        sonosIndices = indices;

        // Without an activity, only sonosIndices changes.
        if (activity != null) activity.updateControllerButton();
    }

    private static String getRoomName(String uuid) {
        SonosController controller = allControllers.get(uuid);
        // Falls back to the UUID when no controller is known for it, or when the controller has no
        // name yet.
        return (controller != null && controller.name != null) ? controller.name : uuid;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on. With relTime always "h:mm:ss", as a Sonos REL_TIME
     * target.
     */
    public static String formatMilliseconds(long milliseconds, boolean relTime) {
        // Integer division drops the sub-second part, so 1999 ms shows as 0:01.
        return formatSeconds(milliseconds / 1000, relTime);
    }

    public static String formatSeconds(long seconds, boolean relTime) {
        // Negative input is clamped to 0, so the output never shows a minus sign.
        if (seconds < 0) seconds = 0;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        // Hours are neither padded nor capped: 3725 s gives 1:02:05 and 90000 s gives 25:00:00. 65
        // s gives 1:05, or 0:01:05 with relTime.
        if (relTime || hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Escapes a title twice: once as text of the DIDL-Lite item, once more because the whole
     * DIDL-Lite is sent escaped inside the SOAP request.
     */
    public static String convertTitle(String title) {
        // Null becomes an empty title rather than an exception.
        if (title == null) return "";
        // Example: "A & B" becomes "A &amp; B" after the first pass and "A &amp;amp; B" after the
        // second.
        return escapeXml(escapeXml(title));
    }

    private static String escapeXml(String text) {
        // The ampersand is replaced first; if it came later, this same pass would re-escape the &
        // of the entities it had just written.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // A view count for display: 999, 1.2K, 3.4M, 5B
    public static String convertCount(long count) {
        // Any count below 1000, negatives included, is printed unchanged.
        if (count < 1000) return String.valueOf(count);
        String[] units = {"K", "M", "B"};
        double value = count;
        int unit = -1;
        // 999.95 and up would print as "1000.0", so it moves to the next unit
        while (value >= 999.95 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        String number = String.format(Locale.US, "%.1f", value);
        // A trailing .0 is dropped, so 5000000000 gives 5.0 and then 5B.
        if (number.endsWith(".0")) number = number.substring(0, number.length() - 2);
        return number + units[unit];
    }

    // A "yyyyMMdd" date as the locale's medium date, "" when it cannot be read
    public static String convertTime(String yyyymmdd) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Non-lenient, so an impossible value such as month 13 throws and yields "" instead of
            // rolling over into the next year.
            input.setLenient(false);
            // Null or malformed input throws inside the try and also ends up as "".
            Date date = input.parse(yyyymmdd);
            if (date == null) return "";
            // The output follows the device's default locale, so the same input reads differently
            // in each language.
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    // An absolute http(s) address with a host
    public static boolean isValidURL(String url) {
        if (url == null) return false;
        try {
            // The address is trimmed first, so surrounding spaces do not reject an otherwise good
            // address. A string with no scheme makes the URL constructor throw, which returns
            // false.
            URL address = new URL(url.trim());
            String protocol = address.getProtocol();
            return (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
                    && !address.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    // 0: supported, 1: DRM protected, 2: incompatible
    public static int existInUnsupportedURLs(String host) {
        // DRM hosts are checked first, so a host found in both lists reports 1.
        if (matchesHost(host, drmHosts)) return 1;
        if (matchesHost(host, incompatibleHosts)) return 2;
        return 0;
    }

    public static boolean existInBlacklistURLs(String url) {
        if (url == null) return false;
        String address = url.toLowerCase(Locale.US).replaceFirst("^[a-z]+://", "").replaceFirst("^(www|m)\\.", "");
        for (String blacklisted : blacklistURLs)
            if (address.startsWith(blacklisted)) return true;
        return false;
    }

    public static boolean existInDesktopModeWebs(String host) {
        return matchesHost(host, desktopModeHosts);
    }

    // The host (port ignored) is one of the domains or a subdomain of one
    private static boolean matchesHost(String host, List<String> domains) {
        if (host == null) return false;
        // Case is folded and any :port is cut off before comparing.
        host = host.toLowerCase(Locale.US);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        for (String domain : domains)
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        return false;
    }

    // Whole days (24 h periods) from start to end
    public static long daysBetween(Calendar start, Calendar end) {
        // Truncates toward zero: 47 hours give 1, a 23-hour day across a clock change gives 0, and
        // an end before the start gives a negative count.
        return TimeUnit.MILLISECONDS.toDays(end.getTimeInMillis() - start.getTimeInMillis());
    }

    public static Calendar dateToCalendar(Date date) {
        // Uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    // An IP octet as a number, -1 when it is not one
    public static int toInt(String text) {
        try {
            // Surrounding spaces are allowed; null, empty or non-numeric text throws and gives -1.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
