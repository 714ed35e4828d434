// Stand-in for com.androidnetworking.common.ANResponse (Fast Android Networking, not served by any
// registry): the outcome of a synchronous request.
package com.androidnetworking.common;

import okhttp3.Response;

public class ANResponse<T> {
    private final T result;
    private final boolean success;
    private final Response okHttpResponse;

    ANResponse(T result, boolean success, Response okHttpResponse) {
        this.result = result;
        this.success = success;
        this.okHttpResponse = okHttpResponse;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getResult() {
        return result;
    }

    public Response getOkHttpResponse() {
        return okHttpResponse;
    }
}
