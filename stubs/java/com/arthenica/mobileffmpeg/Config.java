// Stand-in for com.arthenica.mobileffmpeg.Config (mobile-ffmpeg, not served by any registry).
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    /**
     * mobile-ffmpeg then stops sending ffmpeg's log to logcat and leaves it on the native console,
     * which the stand-in's ffmpeg always uses (see FFmpeg).
     */
    public static void disableRedirection() {
    }
}
