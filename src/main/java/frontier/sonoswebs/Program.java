/*
 * Static helpers for the main activity. The first group is a startup chain: a prompt to open a
 * background-kill settings screen, followed by a notification-permission prompt, each of which can
 * be suppressed by a flag in shared preferences. Remote config loading writes the notice, latest
 * version and rating mode into shared Utils fields. The rest are utilities for locale, brightness,
 * version comparison, playlist paging, media string serialization, FFmpeg binary setup and
 * temp-file pruning. Much of the state lives in static Utils fields that these methods read and
 * write, and every dialog is posted through runOnUiThread, so callers may run on worker threads.
 */
package frontier.sonoswebs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.arthenica.mobileffmpeg.FFmpeg;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.VersionCodeFetcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program {
    public static void setAppLanguage(MainActivity activity) {
        // Any englishUI value of zero or below forces English. A positive value applies
        // Utils.langCode through the Resources overload further down.
        if (Utils.englishUI <= 0)
            setAppLanguage(activity.getResources(), "en");
        else
            setAppLanguage(activity.getResources(), Utils.langCode);
    }

    public static void startPowerSaverIntent(MainActivity activity) {

        // Opens the private preferences file if no earlier code has loaded it, so the flag read
        // below cannot hit a null field. startNotificationCheckIntent repeats the same guard
        // because it can also be the first to need the field.
        if (Utils.sharedPref == null)
            Utils.sharedPref = activity.getApplicationContext().getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The flag is set either when the user chose not to see this prompt again or when an
        // earlier run found no settings screen. In both cases the chain moves straight on to the
        // notification check.
        if (Utils.sharedPref.getBoolean(activity.getString(R.string.key_skip_app_check), false)) {
            startNotificationCheckIntent(activity);
            return;
        }
        // One editor is created here and captured by the neutral-button callback and the no-intent
        // branch, which both write the skip flag through it.
        SharedPreferences.Editor editor = Utils.sharedPref.edit();

        // pick the first power manager screen that can be opened on this device
        Intent intent = null;
        // The order of POWERMANAGER_INTENTS sets the priority. The first entry the package manager
        // can resolve wins, and intent stays null when none resolve.
        for (Intent i : Utils.POWERMANAGER_INTENTS) {
            if (isCallable(activity, i)) {
                intent = i;
                break;
            }
        }

        // Dialog palette: white text on black in dark mode, black on white otherwise. Body text is
        // grey with each RGB channel at 155 in dark mode or 100 in light mode.
        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

        int message = R.string.sonoswebs_enable_protected_app;
        // Only for this one manufacturer, and only when an intent was found, the message is
        // tailored to the exact settings activity that resolved. Any other class name keeps the
        // default message.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) && intent != null) {
            ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                switch (componentName.getClassName()) {
                    case "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity":
                    case "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity":
                        message = R.string.sonoswebs_manage_maually;
                        break;
                    case "com.huawei.systemmanager.optimize.process.ProtectActivity":
                        message = R.string.sonoswebs_dont_close;
                        break;
                }
            }
        }

        // The intent and message are copied into effectively final locals because the lambdas
        // below capture them, and the loop variable is reassigned.
        if (intent != null) {
            Intent finalIntent = intent;
            int finalMessage = message;
            // The dialog is neither cancelable nor auto-dismissed, so each button handler
            // dismisses it itself. Both the neutral and negative buttons continue to the
            // notification check; only the neutral one also persists the skip flag, so Cancel
            // brings the prompt back on a later launch.
            activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                    .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                    .title(R.string.app_name)
                    .content(finalMessage)
                    .autoDismiss(false)
                    .cancelable(false)
                    .neutralText(R.string.sonoswebs_not_show_again)
                    .onNeutral((dialog, which) -> {
                        editor.putBoolean(activity.getString(R.string.key_skip_app_check), true);
                        editor.apply();
                        dialog.dismiss();
                        startNotificationCheckIntent(activity);
                    })
                    .negativeText(R.string.sonoswebs_cancel)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                        startNotificationCheckIntent(activity);
                    })
                    .positiveText(R.string.sonoswebs_device_settings)
                    .onPositive((dialog, which) -> activity.runOnUiThread(() -> {
                        try {
                            activity.startActivity(finalIntent);
                        } catch (SecurityException e) {
                            if (Build.MANUFACTURER != null)
                                switch (Build.MANUFACTURER.toLowerCase()) {
                                    case "xiaomi":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/xiaomi")));
                                        break;
                                    case "samsung":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/samsung")));
                                        break;
                                    case "google":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/google")));
                                        break;
                                    case "huawei":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/huawei")));
                                        break;
                                    case "htc":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/htc")));
                                        break;
                                    case "sony":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/sony")));
                                        break;
                                    case "oppo":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/oppo")));
                                        break;
                                    case "asus":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/asus")));
                                        break;
                                    case "wiko":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/wiko")));
                                        break;
                                    case "oneplus":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/oneplus")));
                                        break;
                                    case "meizu":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/meizu")));
                                        break;
                                    case "nokia":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/nokia")));
                                        break;
                                    case "lenovo":
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/lenovo")));
                                        break;
                                    default:
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/general")));
                                }
                            else
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com")));
                        }
                    }))
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .neutralColorRes(R.color.red)
                    .show());
        } else {
            // When no settings screen resolves on this device, the skip flag is stored so later
            // launches skip the lookup and go straight to the notification check.
            editor.putBoolean(activity.getString(R.string.key_skip_app_check), true);
            editor.apply();
            startNotificationCheckIntent(activity);
        }
    }

    private static void startNotificationCheckIntent(MainActivity activity) {
        if (Utils.sharedPref == null)
            Utils.sharedPref = activity.getApplicationContext().getSharedPreferences(
                    activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The user has already opted out of this prompt through its neutral button.
        if (Utils.sharedPref.getBoolean(activity.getString(R.string.key_skip_notification_check), false)) {
            return;
        }

        // No prompt is needed when notifications are already allowed for the app and its playback
        // channel.
        if (isNotificationEnabled(activity))
            return;

        SharedPreferences.Editor editor = Utils.sharedPref.edit();

        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                .title(R.string.app_name)
                .content(String.format(activity.getString(R.string.sonoswebs_enable_notification), activity.getString(R.string.sonoswebs_playback_service)))
                .autoDismiss(false)
                .cancelable(false)
                .neutralText(R.string.sonoswebs_not_show_again)
                .onNeutral((dialog, which) -> {
                    editor.putBoolean(activity.getString(R.string.key_skip_notification_check), true);
                    editor.apply();
                    dialog.dismiss();
                })
                .negativeText(R.string.sonoswebs_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveText(R.string.sonoswebs_device_notification)
                .onPositive((dialog, which) -> {
                    try {
                        Intent intent = new Intent();
                        // API 26 and newer expect the package in the standard extra. Older
                        // versions read app_package and app_uid with the same action string.
                        if (Build.VERSION.SDK_INT >= 26) {
                            // android 8.0引导
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        } else {
                            // below android 8.0
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package", activity.getPackageName());
                            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        }
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        // Any failure to launch the settings screen, such as no activity handling
                        // the action, falls back to a close-only dialog asking the user to enable
                        // notifications manually.
                        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.sonoswebs_manual_notification)
                                .negativeText(R.string.sonoswebs_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((innerDialog, innerWhich) -> innerDialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show());
                    }
                })
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .neutralColorRes(R.color.red)
                .show());
    }

    private static boolean isNotificationEnabled(MainActivity activity) {
        // The app-wide switch is checked first, because when it is off no channel state matters.
        boolean isOpened = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        // 获取是否开启了通知管理权限
        if (!isOpened) {
            return false;
        }

        // On API 26 and newer, a channel set to IMPORTANCE_NONE counts as disabled even when app
        // notifications are on. A missing channel or a null manager falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.sonoswebs.player";
            if (TextUtils.isEmpty(channelId)) {
                return false;
            }

            final NotificationManager notificationManager = (NotificationManager) activity.
                    getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null) {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
        }

        return true;
    }

    private static boolean isCallable(Context context, Intent intent) {
        // A null intent or context is reported as not callable rather than throwing.
        if (intent == null || context == null)
            return false;
        try {
            // MATCH_DEFAULT_ONLY limits results to activities that accept an implicit launch. Any
            // exception from the query is also treated as not callable.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works as a throttle on errorCount: only a call that finds the count at 3 or more fetches and
     * resets it. Starting from 0, calls one to three raise it to 3 and the fourth call fetches.
     * The class lock covers the check and reset, but the fetch itself runs on a new thread after
     * the lock is released.
     */
    public static synchronized void updateConfig(MainActivity activity) {
        if (Utils.errorCount >= 3) {
            Utils.errorCount = 0;
            new Thread(() -> {
                try {
                    // readConfig blocks on the network, which is why this runs on a worker thread.
                    // It may set Utils.currentNotice, which is checked next.
                    readConfig(activity);
                    new VersionCodeFetcher(activity).execute();

                    // readConfig only sets currentNotice to a non-empty message that differs from
                    // previousNotice. An empty value means there is nothing to show.
                    if (!Utils.currentNotice.equals("")) {
                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                                .titleColor(titleColor).backgroundColor(backgroundColor).contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(Utils.currentNotice)
                                .negativeText(R.string.sonoswebs_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show());
                    }
                } catch (JSONException e) {
                    // Malformed config JSON ends this update after printing the stack trace. The
                    // counter has already been reset, so the next fetch waits for three more
                    // calls.
                    e.printStackTrace();
                }
            }).start();
        } else
            Utils.errorCount++;
    }

    /**
     * executeForJSONObject is synchronous and blocks the calling thread. The mirror URL is tried
     * only when the first request fails, and when both fail no Utils field changes.
     */
    public static synchronized void readConfig(MainActivity activity) throws JSONException {
        ANResponse anResponse = AndroidNetworking.get("https://config.example/app_config.json")
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONObject();
        if (anResponse.isSuccess())
            readConfig((JSONObject) anResponse.getResult(), activity);
        else {
            //alternative URL
            anResponse = AndroidNetworking
                    .get("https://config-mirror.example/download?id=CONFIG_FILE_ID&authkey=YOUR_AUTH_KEY")
                    .setPriority(Priority.HIGH)
                    .build()
                    .executeForJSONObject();
            if (anResponse.isSuccess())
                readConfig((JSONObject) anResponse.getResult(), activity);
        }
    }

    /**
     * Keys missing from the response leave the matching Utils fields untouched. An empty appVer is
     * compared as 0.0.0, so any notice with a valid max_version applies to it.
     */
    private static synchronized void readConfig(JSONObject response, MainActivity activity) throws JSONException {
        if (response.has("latest_version")) Utils.latestVersion = response.getString("latest_version");
        String version = "0.0.0";
        if (!Utils.appVer.equals("")) version = Utils.appVer;
        if (response.has("notice")) {
            JSONObject notice = response.getJSONObject("notice");
            // The notice applies while the app version is at or below max_version. For example,
            // 1.2 against 1.2.0 compares as 0 and qualifies, while 1.3 against 1.2.9 gives 1 and
            // is skipped.
            if (notice.has("max_version") && compareVersion(version, notice.getString("max_version")) <= 0) {
                if (notice.has("message")) {
                    String message = notice.getString("message");
                    // The check against previousNotice ignores case. Persisting the notice relies
                    // on Utils.sharedPref having been opened already and happens only when an
                    // activity is passed.
                    if (!message.equals("") && !message.equalsIgnoreCase(Utils.previousNotice)) {
                        Utils.currentNotice = message;
                        if (activity != null) {
                            SharedPreferences.Editor editor = Utils.sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_notice), Utils.currentNotice);
                            editor.apply();
                        }
                    }
                }
            }
        }
        if (response.has("rate_method")) {
            String method = response.getString("rate_method");
            // Any value other than push or no, in any case, selects the standard rating method.
            if (method.equalsIgnoreCase("push"))
                Utils.rateMethod = Utils.RateMethod.Push;
            else if (method.equalsIgnoreCase("no"))
                Utils.rateMethod = Utils.RateMethod.No;
            else
                Utils.rateMethod = Utils.RateMethod.Standard;
        }
    }

    public static void cancelFFmpeg(MainActivity activity) {
        // The flag is checked and cleared on the UI thread, in the same order as other UI-thread
        // work. It is set to false even when nothing was running.
        activity.runOnUiThread(() -> {
            if (Utils.bRunningFFmpeg)
                FFmpeg.cancel();
            Utils.bRunningFFmpeg = false;
        });
    }

    public static JSONArray autocomplete(String kw) {

        // Queries a public search-suggestion service in its firefox client format and blocks the
        // calling thread. The code expects the suggestions array at index 1 of the top-level
        // array.
        ANResponse anResponse = AndroidNetworking.get("http://suggestqueries.google.com/complete/search")
                .addQueryParameter("client", "firefox")
                .addQueryParameter("q", kw)
                .setPriority(Priority.HIGH)
                .build()
                .executeForJSONArray();

        if (anResponse.isSuccess()) {
            JSONArray response = (JSONArray) anResponse.getResult();
            // A failed request, a response with fewer than two elements, or a non-array at index 1
            // all return null, so callers must handle null rather than an empty array.
            if (response.length() >= 2) try {
                return response.getJSONArray(1);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns -1, 0 or 1, comparing dot-separated parts as integers, so 1.10 is greater than 1.9.
     * A part that is not a number throws NumberFormatException, and a null argument throws
     * NullPointerException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] deviceVersionArray = version1.split("\\.");
        String[] serverVersionArray = version2.split("\\.");

        // compare numerically part by part; missing parts count as zero
        for (int idx = 0; idx < deviceVersionArray.length || idx < serverVersionArray.length; idx++) {
            // Both strings have this part, so the first unequal pair decides the result.
            if (idx < deviceVersionArray.length && idx < serverVersionArray.length) {
                int deviceValue = Integer.parseInt(deviceVersionArray[idx]);
                int serverValue = Integer.parseInt(serverVersionArray[idx]);
                if (deviceValue < serverValue)
                    return -1;
                if (deviceValue > serverValue)
                    return 1;
            } else if (idx < deviceVersionArray.length) {
                // An extra non-zero part on the first string makes it greater, so 1.2.1 against
                // 1.2 gives 1, while 1.2.0 against 1.2 stays equal.
                if (Integer.parseInt(deviceVersionArray[idx]) != 0)
                    return 1;
            } else if (Integer.parseInt(serverVersionArray[idx]) != 0) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Maps 0 to 255 onto the window brightness fraction, so 128 becomes about 0.502. Only this
     * window changes, not the system setting, and the new attributes are applied on the UI thread.
     */
    public static void setBrightness(MainActivity activity, final int value) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = value / 255.0f;
        activity.runOnUiThread(() -> activity.getWindow().setAttributes(layoutParams));
    }

    /**
     * A negative window value means the window follows the system brightness, so the system
     * setting is read instead. Otherwise the fraction is scaled back to 0 to 255 and truncated, so
     * 0.5 gives 127. If the setting cannot be read, 255 is returned.
     */
    public static int getBrightness(MainActivity activity) {
        float screenBrightness = activity.getWindow().getAttributes().screenBrightness;
        int result = 255;
        if (screenBrightness < 0) {
            try {
                result = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            result = (int) (255 * screenBrightness);
        }
        return result;
    }

    /**
     * The uri argument is used as a package name. A failed lookup is reported as not installed.
     */
    public static boolean isAppInstalled(Activity activity, String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * zh-Hans becomes zh_CN and zh-Hant becomes zh_TW. Any other code, such as en, is used as a
     * bare language. The JVM default locale changes as well, which affects locale-sensitive
     * formatting elsewhere in the process.
     */
    public static void setAppLanguage(Resources res, String languageCode) {
        Locale locale;

        if (languageCode.equalsIgnoreCase("zh-Hans"))
            locale = new Locale("zh", "CN");
        else if (languageCode.equalsIgnoreCase("zh-Hant"))
            locale = new Locale("zh", "TW");
        else
            locale = new Locale(languageCode);

        Locale.setDefault(locale);

        // The configuration is copied so the live one is not changed before updateConfiguration
        // applies it.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Pages a stored playlist in chunks of 50 and records the next offset in one of two Utils load
     * points, chosen by detail, with -1 meaning the end was reached. For 120 items, offset 0
     * returns 0 to 49 and stores 50, and offset 100 returns 100 to 119 and stores -1. The result
     * is a subList view backed by the stored list.
     */
    public static synchronized java.util.List<WebMedia> getPlaylistMedias(String key, int loadPoint, boolean detail) {
        List<WebMedia> subject = Storage.playlists.get(key);
        if (subject == null) return null;

        int maxIndex = subject.size();
        // An unknown key or an out-of-range offset returns null and leaves both load points
        // unchanged. With exactly 100 items, offset 50 stores 100 and the next call with 100
        // returns null.
        if (loadPoint < 0 || loadPoint >= maxIndex)
            return null;

        int newLoadPoint = loadPoint + 50;
        List<WebMedia> result;
        if (newLoadPoint <= maxIndex) {
            result = subject.subList(loadPoint, newLoadPoint);
            if (detail)
                Utils.detailMediasLoadPoint = newLoadPoint;
            else
                Utils.playlistMediasLoadPoint = newLoadPoint;
        } else {
            result = subject.subList(loadPoint, maxIndex);
            if (detail)
                Utils.detailMediasLoadPoint = -1;
            else
                Utils.playlistMediasLoadPoint = -1;
        }
        return result;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it, ignoring case.
     * Manufacturer Acme with model Acme X1 gives Acme X1, while model X1 gives Acme X1 by joining
     * the two.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (manufacturer != null && model != null) {
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        }

        if (model != null) {
            return model;
        }

        if (manufacturer != null) {
            return manufacturer;
        }

        return "";
    }

    /**
     * Returns capture group 1 of the first match, or null when nothing matches. The pattern is
     * compiled on every call and must contain at least one group, or group(1) throws.
     */
    public static String match(String regx, String content) {
        String result = null;
        Matcher matcher = Pattern.compile(regx).matcher(content);
        while (matcher.find()) {
            result = matcher.group(1);
            break;
        }
        return result;
    }

    /**
     * Produces the lowercase hex MD5 of the string's default-charset bytes. If MD5 is unavailable,
     * the input is returned unchanged.
     */
    public static String getMd5(String input) {
        String output = input;

        /* MessageDigest instance for MD5. */
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());

            /* Convert byte array into signum representation */
            BigInteger no = new BigInteger(1, messageDigest);

            /* Convert message digest into hex value */
            StringBuilder hashtext = new StringBuilder(no.toString(16));
            // BigInteger drops leading zero digits, so a digest beginning with byte 0x0f prints 31
            // characters and gets one zero prepended to reach 32.
            while (hashtext.length() < 32) {
                hashtext.insert(0, "0");
            }
            output = hashtext.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return output;
    }

    /**
     * Tests for each site name followed by a dot, ignoring case, in a fixed order where the first
     * hit wins. Any other URL maps to the MD5 of its lowercased form, a stable 32-character key.
     */
    public static String getHostname(String url) {
        url = url.toLowerCase();
        if (url.contains("youtube.")) {
            return "youtube";
        } else if (url.contains("dailymotion.")) {
            return "dailymotion";
        } else if (url.contains("vimeo.")) {
            return "vimeo";
        } else if (url.contains("facebook.")) {
            return "facebook";
        } else if (url.contains("pornhub.")) {
            return "pornhub";
        } else if (url.contains("xvideos.")) {
            return "xvideos";
        } else if (url.contains("xhamster.")) {
            return "xhamster";
        } else if (url.contains("xnxx.")) {
            return "xnxx";
        } else if (url.contains("youporn.")) {
            return "youporn";
        } else if (url.contains("redtube.")) {
            return "redtube";
        } else if (url.contains("youjizz.")) {
            return "youjizz";
        } else if (url.contains("youku.")) {
            return "youku";
        } else if (url.contains("afreecatv.")) {
            return "afreecatv";
        } else if (url.contains("metacafe.")) {
            return "metacafe";
        } else if (url.contains("rutube.")) {
            return "rutube";
        } else if (url.contains("nicovideo.")) {
            return "nicovideo";
        } else if (url.contains("trilulilu.")) {
            return "trilulilu";
        } else if (url.contains("bilibili.")) {
            return "bilibili";
        } else if (url.contains("veoh.")) {
            return "veoh";
        } else if (url.contains("soundcloud.")) {
            return "soundcloud";
        } else if (url.contains("mixcloud.")) {
            return "mixcloud";
        } else if (url.contains("audiomack.")) {
            return "audiomack";
        } else
            return getMd5(url);
    }

    /**
     * Linear search by WebMedia.equals over Utils.detailList. Returns the first matching index, or
     * -1 for null or an absent item.
     */
    public static int getIndexOfDetailList(WebMedia media) {
        if (media == null)
            return -1;
        int result = -1;
        for (int i = 0; i < Utils.detailList.size(); i++) {
            if (media.equals(Utils.detailList.get(i))) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Each item's joined() form is separated by U+00D8, which splitMedias splits on, so joined()
     * output must not contain that character. An empty list gives an empty string.
     */
    public static String joinMedias(List<WebMedia> medias) {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (WebMedia media : medias) {
            items.add(media.joined());
        }
        CharSequence[] cans = items.toArray(new CharSequence[0]);
        return android.text.TextUtils.join("\u00D8", cans);
    }

    /**
     * Records that fail unserializeMedia are dropped silently, so the list can be shorter than the
     * number of stored records.
     */
    static List<WebMedia> splitMedias(String input) {
        String[] items = android.text.TextUtils.split(input, "\u00D8");
        java.util.List<WebMedia> newList = new java.util.ArrayList<>();
        for (String jd : items) {
            WebMedia media = unserializeMedia(jd);
            if (media != null)
                newList.add(media);
        }
        return newList;
    }

    private static WebMedia unserializeMedia(String input) {
        // Fields are separated by U+00AE and exactly 11 are required. String.split discards
        // trailing empty strings, so a record whose final fields are empty yields fewer pieces and
        // is rejected.
        String[] items = input.split("\u00AE");
        if (items.length == 11)
            return new WebMedia(items);
        else
            return null;
    }

    /**
     * Prefers an existing executable copy in the app's files directory. Failing that, it copies
     * the bundled file from the native library directory and marks the copy executable. It returns
     * an empty string when neither source exists or the copy is not executable afterwards.
     */
    public static String getFFmpegPath(MainActivity activity) {
        File ffmpeg = new File(activity.getFilesDir(), "ffmpeg");
        if (ffmpeg.exists() && ffmpeg.canExecute()) {
            return ffmpeg.getAbsolutePath();
        } else {
            String libPath = activity.getApplicationInfo().nativeLibraryDir;
            File ffmpegSoFile = new File(libPath, "lib..ffmpeg..so");
            if (ffmpegSoFile.exists()) {
                //first copy ffmpeg executable to files directory
                copy(ffmpegSoFile, ffmpeg);
                ffmpeg.setExecutable(true);
                return (ffmpeg.exists() && ffmpeg.canExecute()) ? ffmpeg.getAbsolutePath() : "";
            } else
                return "";
        }
    }

    /**
     * Copies in 1 KB blocks, and try-with-resources closes both streams. IO errors are swallowed,
     * so callers must check the destination themselves, as getFFmpegPath does with exists and
     * canExecute.
     */
    private static void copy(File src, File dst) {
        try {
            try (InputStream in = new FileInputStream(src)) {
                try (OutputStream out = new FileOutputStream(dst)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Once the directory holds more than 22 entries, finds the entry with the oldest modification
     * time. It then deletes every entry sharing that entry's base name, so with 23 files and
     * abc.mp4 oldest, both abc.mp4 and abc.jpg go. Only one name group is removed per call, so the
     * count can stay above 22.
     */
    public static synchronized void updateTmpDir(File tmpDir) {
        if (tmpDir != null && tmpDir.exists()) {
            File[] contents = tmpDir.listFiles();
            if (contents != null && contents.length > 22) {
                File lastAccessedFile = null;
                long filedate = Long.MAX_VALUE;
                for (File item : contents) {
                    long date = item.lastModified();
                    if (date < filedate) {
                        filedate = date;
                        lastAccessedFile = item;
                    }
                }
                if (lastAccessedFile != null) {
                    String filterName = getFileName(lastAccessedFile);
                    for (File item : contents) {
                        if (filterName.equals(getFileName(item)))
                            item.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes only the direct children. A subdirectory that still has contents is left in place,
     * because File.delete fails on it.
     */
    public static synchronized void clearTmpDir(File file) {
        if (file != null && file.exists()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File item : contents) {
                    item.delete();
                }
            }
        }
    }

    /**
     * Strips only the last extension, so a.b.mp4 becomes a.b and a name without a dot is
     * unchanged. A name such as .hidden becomes empty, because the pattern matches the whole name.
     */
    private static synchronized String getFileName(File file) {
        return file.getName().replaceFirst("[.][^.]+$", "");
    }

    /**
     * Scales by the display density, so 16 dp at density 2.0 gives 32 px.
     */
    public static float convertDPToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static void clearLog() {
        try {
            // Runs logcat -c to clear the log buffer. The process is neither waited on nor read,
            // and a failure to start it is ignored.
            Process process = new ProcessBuilder()
                    .command("logcat", "-c")
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
        }
    }
}
