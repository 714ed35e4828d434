// Stand-in for com.arthenica.mobileffmpeg.FFmpeg (mobile-ffmpeg, not served by any registry): runs
// the host's ffmpeg with the same arguments and waits for it. As for native output on Android,
// its console output goes nowhere.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static Process process;
    private static boolean cancelled;

    /** Returns ffmpeg's exit code, or Config.RETURN_CODE_CANCEL when cancel() stopped it. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        Process running;
        try {
            synchronized (FFmpeg.class) {
                cancelled = false;
                process = running = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            }
            int code = running.waitFor();
            synchronized (FFmpeg.class) {
                process = null;
                return cancelled ? Config.RETURN_CODE_CANCEL : code;
            }
        } catch (IOException | InterruptedException e) {
            return 1;
        }
    }

    public static synchronized void cancel() {
        if (process != null) {
            cancelled = true;
            process.destroy();
        }
    }
}
