package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's part for the list tests: taps, typing, dialog answers, and lists. */
final class ListsRun {
    private ListsRun() {}

    /** From the launcher to MainActivity with one stand-in room. */
    static MainActivity start() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        return AppRun.startToMain().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** The newest dialog still showing. */
    static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    static String dialogText() {
        MaterialDialog d = dialog();
        return d == null || d.getContentView() == null ? null : d.getContentView().getText().toString();
    }

    /** Answers the showing dialog, after checking what it says. */
    static void answer(Context c, int content, DialogAction which) {
        answer(c.getString(content), which);
    }

    static void answer(String content, DialogAction which) {
        assertEquals(content, dialogText());
        dialog().getActionButton(which).performClick();
        idle();
    }

    /** The first list action asks about Dropbox: "No" keeps the lists on the device. */
    static void declineDropbox(Context c) {
        answer(c, R.string.sonoswebs_dropbox_sync_confirm, DialogAction.NEGATIVE);
        answer(c, R.string.sonoswebs_dropbox_sync_again, DialogAction.NEGATIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A media row as the app stores it: id, page, title, duration, source .. thumbnail. */
    static WebMedia media(String id, String title) {
        return new WebMedia(new String[]{id, "http://127.0.0.1:1/" + id, title, "61", "Site", "Up",
                "About " + title, "sd", " ", " ", " "});
    }

    static List<WebMedia> medias(String prefix, int n) {
        List<WebMedia> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) list.add(media(prefix + i, prefix + " " + i));
        return list;
    }

    /** Playlists left on the device by an earlier session, in the app's file format. */
    static void storedPlaylists(Context c, LinkedHashMap<String, List<WebMedia>> lists) throws Exception {
        LinkedHashMap<String, String> file = new LinkedHashMap<>();
        for (String name : lists.keySet()) file.put(name, Program.joinMedias(lists.get(name)));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(c.getFilesDir(), "Playlists")))) {
            out.writeObject(file);
        }
    }

    /** The row at pos as the list's adapter binds it now (the frame that redraws it may not have run). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView rv, int pos) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h.itemView;
    }

    /** Scrolls down to the end, as a user's swipes do, letting each page load. */
    static void scrollToEnd(RecyclerView rv) {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // frames: layout, animations
            rv.scrollBy(0, 100000);
            settle();
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of view id in every row of the list, in order. */
    static List<String> titles(RecyclerView rv, int id) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView t = row(rv, i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * A page server on this machine with one short clip (made by ffmpeg), and the extractor's
     * library file in place (empty: the machine's yt-dlp is used). Returns the clip's address.
     */
    static String servedClip(Context c) throws Exception {
        File clip = PlayRun.clip(3, File.createTempFile("clip", ".mp4"), "-c:a", "aac", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        byte[] body = java.nio.file.Files.readAllBytes(clip.toPath());
        com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            ex.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        new File(c.getFilesDir(), "yt-dlp").createNewFile();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
    }

    /** Medias of the served clips: the page is the clip itself, so its id is the one yt-dlp gives. */
    static List<WebMedia> clips(String clip, String prefix, int n) {
        List<WebMedia> list = new ArrayList<>();
        String base = clip.substring(0, clip.lastIndexOf('/') + 1);
        for (int i = 1; i <= n; i++)
            list.add(new WebMedia(new String[]{prefix + i, base + prefix + i + ".mp4", prefix + i, "3", " ", " ",
                    "About " + prefix + i, "sd", " ", " ", " "}));
        return list;
    }

    /** How many media the speakers were given to play. */
    static long speakerPlays() {
        return standin.sonos.SonosStandIn.actions().stream().filter(a -> a.action.equals("SetAVTransportURI")).count();
    }

    /** Waits until the speakers were given their n-th media. */
    static void waitForPlay(long n) {
        AppRun.waitFor("play " + n, 40000, () -> speakerPlays() >= n);
        settle();
    }

    /** Opens the stored playlist at row index from the Playlist tab (first use answers Dropbox). */
    static RecyclerView openPlaylist(android.app.Activity main, int index, boolean first) {
        click(main.findViewById(R.id.navigation_playlist));
        if (first) declineDropbox(main);
        settle();
        click(row(main.findViewById(R.id.playlists), index).findViewById(R.id.sonoswebs_playlist_item_select));
        settle();
        return ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("Playlist_Fragment").getView().findViewById(R.id.sonoswebs_playlist_videos_list);
    }

    /** Waits for a background save or load of the lists. */
    static void settle() {
        for (int i = 0; i < 6; i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
