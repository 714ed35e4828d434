package frontier.sonoswebs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * A web site on 127.0.0.1 for the media tests: /video.html holds a video (a.mp4, a 2 s clip that
 * /usr/bin/ffmpeg makes at test time), /odd.html an audio of a type no player knows, /text.html
 * no media. It records the paths asked for.
 */
final class MediaSite {
    final HttpServer server;
    final List<String> requests = new CopyOnWriteArrayList<>();
    final byte[] clip;

    MediaSite() throws Exception {
        File file = PlayRun.clip(2, File.createTempFile("clip", ".mp4"), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        clip = Files.readAllBytes(file.toPath());
        file.delete();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body;
            String type = "text/html";
            if (path.equals("/a.mp4")) {
                body = clip;
                type = "video/mp4";
            } else if (path.equals("/video.html")) {
                body = page("<video src=\"a.mp4\"></video>");
            } else if (path.equals("/odd.html")) {
                body = page("<audio src=\"b.xyz\"></audio>");
            } else {
                body = page("<p>No media here</p>");
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    private static byte[] page(String content) {
        return ("<html><head><title>Test clip</title></head><body>" + content + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /**
     * An earlier yt-dlp download in place (an empty file: the yt-dlp of this machine, Debian's,
     * is then used), as YouTubeExtractor.initLib finds it after a download that worked.
     */
    static void ytDlpDownloaded() throws Exception {
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "yt-dlp");
        lib.getParentFile().mkdirs();
        lib.createNewFile();
    }

    /** Lets time pass on the main looper (the app's 1 s polls) until the condition holds. */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
