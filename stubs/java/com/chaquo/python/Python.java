// Stand-in for com.chaquo.python.Python (Chaquopy, not served by any registry): hands on to the
// host's /usr/bin/python3. One python3 process runs stubs/python/chaquopy_bridge.py (system
// property chaquopy.bridge) and is started on first use; it holds the Python objects that
// PyObjects name, and has src/main/python (system property chaquopy.python.path) at the front of
// sys.path. Paths are taken from the working directory, the project root. What Python prints goes
// to android.util.Log as Chaquopy does: tag "python.stdout" (info), "python.stderr" (warning).
package com.chaquo.python;

import android.util.Log;

import com.chaquo.python.android.AndroidPlatform;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class Python {
    private static Python instance;
    private static Writer writer;
    private static boolean ended;
    private static int lastId;
    private static final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored, unlike Chaquopy, which uses it to set up the interpreter
     * at once; here python3 is launched only by the first send.
     */
    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        Map<String, Object> request = new HashMap<>();
        request.put("op", "import");
        request.put("name", name);
        return PyObject.of(send(request));
    }

    /** Sends one request and waits for its answer; a Python exception becomes a PyException. */
    static JSONObject send(Map<String, Object> request) {
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        synchronized (Python.class) {
            if (writer == null && !ended) launch();
            // Once python3 has ended, or could not be launched, every later call throws here;
            // Chaquopy's in-process interpreter has no such ended state.
            if (ended) throw new PyException("python3 has ended");
            request.put("id", ++lastId);
            waiting.put(lastId, answer);
            try {
                writer.write(new JSONObject(request) + "\n");
                writer.flush();
            } catch (IOException e) {
                waiting.remove(lastId);
                throw new PyException(e.toString());
            }
        }
        JSONObject result = answer.join();
        if (result.has("error")) throw new PyException(result.optString("error"));
        return result;
    }

    private static void launch() {
        String bridge = System.getProperty("chaquopy.bridge", "stubs/python/chaquopy_bridge.py");
        String path = System.getProperty("chaquopy.python.path", "src/main/python");
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3",
                new File(bridge).getAbsolutePath(), new File(path).getAbsolutePath())
                .redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PYTHONUTF8", "1");
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            ended = true;
            throw new PyException(e.toString());
        }
        writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject message = new JSONObject(line);
                    if (message.has("out")) Log.i("python.stdout", message.getString("out"));
                    else if (message.has("err")) Log.w("python.stderr", message.getString("err"));
                    else waiting.remove(message.getInt("id")).complete(message);
                }
            } catch (IOException | JSONException ignored) {
            }
            synchronized (Python.class) {
                ended = true;
            }
            Map<String, Object> error = new HashMap<>();
            error.put("error", "python3 has ended");
            for (CompletableFuture<JSONObject> answer : waiting.values())
                answer.complete(new JSONObject(error));
        }, "python3-bridge");
        reader.setDaemon(true);
        reader.start();
    }
}
