/*
 * A foreground Android service with three jobs, set up in onCreate and torn down in reverse order
 * in onDestroy. It builds a silent placeholder notification and goes foreground with it, runs an
 * HTTP server on Utils.Port that hands out the current media's thumbnail and audio, and drives an
 * ExoPlayer PlayerNotificationManager for the shared player. That manager calls back into this
 * class as its description adapter, for title, text and large icon taken from the shared
 * Utils.curWebMedia, and as its action receiver, for the custom buttons, whose presses are
 * forwarded as local broadcasts. Both notifications use id 225 and channel com.sonoswebs.player.
 */
package frontier.sonoswebs.Player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static frontier.sonoswebs.Utils.Port;
import static frontier.sonoswebs.Utils.audioFile;
import static frontier.sonoswebs.Utils.audioUrl;
import static frontier.sonoswebs.Utils.curWebMedia;
import static frontier.sonoswebs.Utils.imageUrl;
import static frontier.sonoswebs.Utils.isPauseIcon;
import static frontier.sonoswebs.Utils.playerNotification;
import static frontier.sonoswebs.Utils.showNotificationNext;
import static frontier.sonoswebs.Utils.showNotificationPlayPause;
import static frontier.sonoswebs.Utils.showNotificationPrev;

public class PlayerService extends Service implements PlayerNotificationManager.NotificationListener, PlayerNotificationManager.MediaDescriptionAdapter, PlayerNotificationManager.CustomActionReceiver
{
    private NotificationManager notificationManager = null;
    /**
     * Placeholder notification used for startForeground; built in createNotification, so that call
     * must run before startAsForeground.
     */
    private Notification nfc = null;
    private PendingIntent contentIntent = null;
    private AsyncHttpServer httpServer = null;
    private PlayerNotificationManager playerNotificationManager = null;
    /**
     * Thumbnail cache as (mediaId, bitmap); written from a background thread in
     * getCurrentLargeIcon and read on the next call for the same mediaId.
     */
    private Pair<String, Bitmap> mediaThumbnail = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: the channel and placeholder must exist before startForeground, and the
        // player manager posts on the same channel.
        createNotification();
        startHttpServer();
        createPlayerNotificationManager();
        startAsForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reverse of onCreate; stopForeground(true) also removes the foreground notification
        // before the manager is detached.
        stopAsForeground();
        destroyPlayerNotificationManager();
        stopHttpServer();
        destroyNotification();
    }

    @Override
    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
        // Publishes the player notification through the shared Utils field so other code can reach
        // it; cleared again when the manager cancels it.
        playerNotification = notification;
    }

    @Override
    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
        playerNotification = null;
    }

    @Override
    public String getCurrentContentTitle(Player player) {
        // With no current media the notification falls back to the service name, so the title is
        // never null.
        if (curWebMedia != null)
            return curWebMedia.title;

        return getApplicationContext().getString(R.string.sonoswebs_playback_service);
    }

    @Nullable
    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        return contentIntent;
    }

    @Nullable
    @Override
    public String getCurrentContentText(Player player) {
        // The media's source is shown as the second line; without media a fixed service note is
        // used instead.
        if (curWebMedia != null)
            return curWebMedia.source;

        return getApplicationContext().getString(R.string.sonoswebs_service_note);
    }

    @Override
    public String getCurrentSubText(Player player) {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
        Bitmap image = null;

        if (curWebMedia != null)
        {
            // Reuse the cached thumbnail while the same media is playing
            if (mediaThumbnail != null && mediaThumbnail.first.equals(curWebMedia.mediaId)) {
                image = mediaThumbnail.second;
            }
            else
            {
                // Glide's blocking get may not run on the main thread, so the thumbnail loads on
                // its own thread and reaches the notification through the callback. Any load
                // failure leaves the cache unchanged, so the next call retries; the notification
                // shows no large icon meanwhile.
                final String mediaId = curWebMedia.mediaId;
                final String thumbnail = curWebMedia.thumbnail;
                new Thread(() -> {
                    try {
                        Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(thumbnail).submit().get();
                        mediaThumbnail = new Pair<>(mediaId, bitmap);
                        callback.onBitmap(bitmap);
                    }
                    catch (Throwable t) { }
                }).start();
            }
        }

        // Null on a cache miss; the bitmap reaches the notification later through
        // callback.onBitmap.
        return image;
    }

    @Override
    public Map<String, NotificationCompat.Action> createCustomActions(Context context, int instanceId) {
        // Keys here are the names that getCustomActions may return; a name missing from this map
        // would have no button behind it.
        Map<String, NotificationCompat.Action> actionMap = new HashMap<>();

        actionMap.put("Play", getAction(context, instanceId, "Play", R.drawable.exo_icon_play));
        actionMap.put("Pause", getAction(context, instanceId, "Pause", R.drawable.exo_icon_pause));
        actionMap.put("Prev", getAction(context, instanceId, "Prev", R.drawable.exo_icon_previous));
        actionMap.put("Next", getAction(context, instanceId, "Next", R.drawable.exo_icon_next));
        actionMap.put("Close", getAction(context, instanceId, "Close", R.drawable.exo_icon_close));

        return actionMap;
    }

    @Override
    public List<String> getCustomActions(Player player) {
        // Order of adds is the button order, left to right; for example with all flags on and
        // isPauseIcon true the list is Prev, Pause, Next, Close.
        List<String> actions = new ArrayList<>();

        if (showNotificationPrev)
            actions.add("Prev");
        if (showNotificationPlayPause) {
            if (isPauseIcon)
                actions.add("Pause");
            else
                actions.add("Play");
        }
        if (showNotificationNext)
            actions.add("Next");

        // Close is added unconditionally, so the notification always offers at least one action.
        actions.add("Close");

        return actions;
    }

    @Override
    public void onCustomAction(Player player, String action, Intent intent) {
        // Re-broadcasts the pressed button's name in-process under the NOTIFICATION_ACTION action
        // with the name in the NOTIFICATION_MESSAGE extra; whoever registered for it decides what
        // the press does.
        Intent broadcastIntent = new Intent("NOTIFICATION_ACTION");
        broadcastIntent.putExtra("NOTIFICATION_MESSAGE", action);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service it is not recreated until started
        // again.
        return START_NOT_STICKY;
    }

    private void createNotification() {
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; older versions use the builder's
        // priority and sound settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW with no sound, lights or vibration keeps the notifications silent
            // and out of the way (IMPORTANCE_NONE would block them, the player's too).
            NotificationChannel notificationChannel = new NotificationChannel("com.sonoswebs.player", getApplicationContext().getString(R.string.sonoswebs_playback_service), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 225 and refreshes its
        // extras; FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        contentIntent = PendingIntent.getActivity(getApplicationContext(), 225, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Minimal, ongoing and hidden from the lock screen; it only has to satisfy the foreground
        // requirement until the player notification, posted under the same id 225, takes its
        // place.
        nfc = new NotificationCompat.Builder(getApplicationContext(), "com.sonoswebs.player")
                .setContentTitle(getApplicationContext().getString(R.string.sonoswebs_playback_service))
                .setContentText(getApplicationContext().getString(R.string.sonoswebs_service_note))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVibrate(new long[] {0L})
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(null)
                .setColorized(false)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentIntent(contentIntent)
                .build();
    }

    private void destroyNotification() {
        // Cancels id 225, which removes whichever of the two notifications is showing under it.
        if (notificationManager != null)
            notificationManager.cancel(225);
    }

    private void startHttpServer() {
        httpServer = new AsyncHttpServer();

        // Serves the current media's thumbnail and audio to the speakers
        httpServer.get("/(.*)", (request, response) -> {
            if (curWebMedia != null)
            {
                // Checked before the audio case because "/abc.jpeg" also contains "/abc."; with
                // mediaId abc, "/abc.jpeg" gets the thumbnail, "/x/abc.mp3" the audio, and "/abc"
                // a 404.
                if (request.getPath().endsWith("/" + curWebMedia.mediaId + ".jpeg")) {
                    if (imageUrl != null)
                        response.redirect(imageUrl);
                    else
                        response.code(404).end();
                }
                else if (request.getPath().contains("/" + curWebMedia.mediaId + "."))
                {
                    // A remote audio URL wins over a local file; the speaker is redirected and
                    // fetches it directly.
                    if (audioUrl != null)
                        response.redirect(audioUrl);
                    else if (audioFile != null)
                        response.sendFile(audioFile);
                    else
                        response.code(404).end();
                }
                else
                    response.code(404).end();
            }
            else
                response.code(404).end();
        });

        httpServer.listen(Port);
    }

    private void stopHttpServer() {
        if (httpServer != null)
            httpServer.stop();
        // Cleared even if stop is skipped, so a later stop call is a no-op.
        httpServer = null;
    }

    private void createPlayerNotificationManager() {
        // Shares id 225 and the channel with the placeholder, so its notification replaces the
        // placeholder rather than adding a second one.
        playerNotificationManager = new PlayerNotificationManager.Builder(getApplicationContext(), 225, "com.sonoswebs.player")
                .setMediaDescriptionAdapter(this)
                .setNotificationListener(this)
                .setCustomActionReceiver(this)
                .build();

        playerNotificationManager.setSmallIcon(R.mipmap.ic_launcher);
        // Binds to the player returned by VideoPlayer.getPlayer(); the notification follows that
        // player's state from here on.
        playerNotificationManager.setPlayer(VideoPlayer.getPlayer());

        // Every built-in control is turned off so only the custom actions from getCustomActions
        // appear.
        playerNotificationManager.setUseFastForwardAction(false);
        playerNotificationManager.setUseFastForwardActionInCompactView(false);
        playerNotificationManager.setUseRewindAction(false);
        playerNotificationManager.setUseRewindActionInCompactView(false);
        playerNotificationManager.setUsePreviousAction(false);
        playerNotificationManager.setUsePreviousActionInCompactView(false);
        playerNotificationManager.setUseNextAction(false);
        playerNotificationManager.setUseNextActionInCompactView(false);
        playerNotificationManager.setUsePlayPauseActions(false);
        playerNotificationManager.setUseStopAction(false);

        playerNotificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        playerNotificationManager.setPriority(NotificationCompat.PRIORITY_MIN);

        playerNotificationManager.setColorized(true);
        playerNotificationManager.setColor(getResources().getColor(R.color.red_light));

        playerNotificationManager.setUseChronometer(true);

        playerNotificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
    }

    private void destroyPlayerNotificationManager() {
        if (playerNotificationManager != null)
            playerNotificationManager.setPlayer(null);

        playerNotificationManager = null;
    }

    private void startAsForeground() {
        if (nfc != null)
            startForeground(225, nfc);
    }

    private void stopAsForeground() {
        stopForeground(true);
    }

    private NotificationCompat.Action getAction(Context context, int instanceId, String action, int icon) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps the button broadcast inside the app.
        intent.setPackage(context.getPackageName());
        // The request code is the manager's instanceId; FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent with the same action and code, so each rebuild gets a fresh one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, instanceId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Action(icon, action, pendingIntent);
    }
}
