package frontier.sonoswebs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Player.PlayerService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Around a play: pages with media on 127.0.0.1, the device's id, and the OS's part while the app runs. */
final class PlayRun {
    /** Requests the page server answered, as "GET /path". */
    static final List<String> served = new CopyOnWriteArrayList<>();
    private static final List<TextureView> surfaced = new CopyOnWriteArrayList<>();
    private static HttpServer pages;
    private static File dir;

    private PlayRun() {}

    /** The app on a device that has an id: the device sets it before the app starts. */
    public static class WithId extends App {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
            super.onCreate();
        }
    }

    /** ... whose trial began 4 days ago, at an earlier launch (kept in the app's settings). */
    public static class TrialBegan4DaysAgo extends WithId {
        @Override
        public void onCreate() {
            String date = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US)
                    .format(new Date(System.currentTimeMillis() - 4L * 24 * 3600 * 1000));
            getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).edit()
                    .putString(getString(R.string.key_limit_date), date).commit();
            super.onCreate();
        }
    }

    /** Serves a new folder on 127.0.0.1; returns its address. Also places an earlier yt-dlp download (empty: Debian's is used). */
    static String pages() throws IOException {
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yt-dlp");
        lib.getParentFile().mkdirs();
        lib.createNewFile();
        dir = Files.createTempDirectory("pages").toFile();
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pages.createContext("/", exchange -> {
            File f = new File(dir, exchange.getRequestURI().getPath().substring(1));
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        pages.start();
        return "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    }

    static void stop() {
        if (pages != null) pages.stop(0);
    }

    /** A page whose one media element is given, and its 20 s media made by ffmpeg with these output options. */
    static File page(String name, String element, String media, String... encode) throws Exception {
        return page(20, name, element, media, encode);
    }

    /** ... media of the given length. */
    static File page(int seconds, String name, String element, String media, String... encode) throws Exception {
        Files.write(new File(dir, name).toPath(), ("<html><head><title>Test Clip</title></head><body>"
                + element + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return clip(seconds, new File(dir, media), encode);
    }

    /** A test picture with a tone, made by ffmpeg with these output options. */
    static File clip(int seconds, File out, String... encode) throws Exception {
        String[] head = {"/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds};
        String[] cmd = new String[head.length + encode.length + 1];
        System.arraycopy(head, 0, cmd, 0, head.length);
        System.arraycopy(encode, 0, cmd, head.length, encode.length);
        cmd[cmd.length - 1] = out.getPath();
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed");
        return out;
    }

    /** Types the address in the Browser tab's search bar and waits until the page's media is detected (play button shown). */
    static View open(MainActivity main, String address) {
        main.findViewById(R.id.toolbar_query).performClick();
        EditText query = main.findViewById(R.id.search_edit);
        query.setText(address);
        query.onEditorAction(EditorInfo.IME_ACTION_GO);
        View play = main.findViewById(R.id.play_media_button);
        waitFor(main, "the play button", 30000, () -> play.getVisibility() == View.VISIBLE);
        return play;
    }

    /** The dialog shown last, once it is there. */
    static MaterialDialog dialog(MainActivity main) {
        waitFor(main, "a dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
    }

    /**
     * Loads the player service's classes once (slow only under Robolectric, where each class is
     * instrumented on first load), so that the service starts as fast as on a device.
     */
    static void warmPlayerService() {
        Robolectric.buildService(PlayerService.class).create().destroy();
        waitFor(null, "port " + Utils.Port + " free", 5000, () -> {
            try (Socket ignored = new Socket("127.0.0.1", Utils.Port)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    /** The OS's part: starts a service the app asked for, gives the video view its surface once laid out. */
    private static void os(MainActivity main) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && PlayerService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
            }
        }
        TextureView texture = main == null ? null : find(main.player, TextureView.class);
        if (texture != null && texture.getSurfaceTextureListener() != null && !surfaced.contains(texture)) {
            surfaced.add(texture);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        }
    }

    /** Runs the main looper with its clock kept to real time (delayed posts come due), doing the OS's part, until the condition holds. */
    static void waitFor(MainActivity main, String what, long timeoutMs, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            os(main);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) return;
            if (now - start > timeoutMs) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
