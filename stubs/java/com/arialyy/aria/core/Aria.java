// Stand-in for com.arialyy.aria.core.Aria (Aria download library, not served by any registry).
// The app starts no Aria task, so the stand-in keeps the registered listeners and nothing more.
package com.arialyy.aria.core;

import com.arialyy.aria.core.download.DownloadReceiver;

public class Aria {
    public static DownloadReceiver download(Object obj) {
        return new DownloadReceiver(obj);
    }
}
