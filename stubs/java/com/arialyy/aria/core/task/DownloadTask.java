// Stand-in for com.arialyy.aria.core.task.DownloadTask (Aria, not served by any registry): a
// download's target file and progress, as the listener callbacks read them.
package com.arialyy.aria.core.task;

public class DownloadTask {
    private final String filePath;
    private final int percent;

    public DownloadTask(String filePath, int percent) {
        this.filePath = filePath;
        this.percent = percent;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPercent() {
        return percent;
    }
}
