// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking, not served by any
// registry): builds requests that run on OkHttp (see common.ANRequest).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    /** The real library sets up its executors and cache here; requests here run synchronously. */
    public static void initialize(Context context) {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }

    public static ANRequest.Builder head(String url) {
        return new ANRequest.Builder("HEAD", url);
    }
}
