// Stand-in for com.arialyy.aria.core.download.DownloadReceiver (Aria, not served by any registry):
// the download side of Aria for one object (an activity). Aria's annotation processor generates
// "<class>$$DownloadListenerProxy" for a class with download callbacks; register() finds it by
// that name and keeps it. No task is ever started here, so none is stopped or removed.
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;

import java.util.Map;
import java.util.WeakHashMap;

public class DownloadReceiver {
    private static final Map<Object, AptNormalTaskListener<?>> listeners = new WeakHashMap<>();

    private final Object obj;

    public DownloadReceiver(Object obj) {
        this.obj = obj;
    }

    public void register() {
        try {
            AptNormalTaskListener<?> listener = (AptNormalTaskListener<?>) Class
                    .forName(obj.getClass().getName() + "$$DownloadListenerProxy")
                    .getDeclaredConstructor().newInstance();
            listener.setListener(obj);
            synchronized (listeners) {
                listeners.put(obj, listener);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No download listener proxy for " + obj.getClass(), e);
        }
    }

    public void stopAllTask() {
    }

    public void removeAllTask(boolean removeFile) {
    }
}
