// Stand-in for com.chaquo.python.android.AndroidPlatform (Chaquopy, not served by any registry).
// Chaquopy unpacks its Python files into the app's storage; the stand-in runs the host's python3
// (see com.chaquo.python.Python), so it needs nothing from the context.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
