// Stand-in for com.chaquo.python.android.PyApplication (Chaquopy, not served by any registry): an
// Application that starts Python in onCreate. Under Robolectric one JVM creates the Application
// once per test while Python's state is static, so it starts Python only once.
package com.chaquo.python.android;

import android.app.Application;

import com.chaquo.python.Python;

public class PyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
    }
}
