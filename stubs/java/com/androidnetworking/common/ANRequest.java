// Stand-in for com.androidnetworking.common.ANRequest (Fast Android Networking, not served by any
// registry): a request run on OkHttp, with the client given to setOkHttpClient or a default one.
// As in the library, a code of 400 or more or a body that does not parse is a failure, while
// executeForOkHttpResponse succeeds whenever the server answers.
package com.androidnetworking.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private static OkHttpClient defaultClient;

    private final Builder builder;

    private ANRequest(Builder builder) {
        this.builder = builder;
    }

    public ANResponse<String> executeForString() {
        return execute(0);
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return execute(1);
    }

    public ANResponse<JSONArray> executeForJSONArray() {
        return execute(2);
    }

    /** The response is closed like the others: its request, code and headers stay readable. */
    public ANResponse<Response> executeForOkHttpResponse() {
        return execute(3);
    }

    @SuppressWarnings("unchecked")
    private <T> ANResponse<T> execute(int type) {
        Response response = null;
        try {
            HttpUrl.Builder url = HttpUrl.get(builder.url).newBuilder();
            for (String[] parameter : builder.queryParameters)
                url.addQueryParameter(parameter[0], parameter[1]);
            // The body has no media type of its own, so a Content-Type header given is the one sent.
            RequestBody body = builder.method.equals("POST")
                    ? RequestBody.create(builder.body != null ? builder.body : new byte[0], null) : null;
            Request request = builder.request.url(url.build()).method(builder.method, body).build();
            response = getClient(builder.client).newCall(request).execute();
            if (type == 3) return new ANResponse<>((T) response, true, response);
            if (response.code() >= 400) return new ANResponse<>(null, false, response);
            String text = response.body().string();
            Object result = type == 0 ? text : type == 1 ? new JSONObject(text) : new JSONArray(text);
            return new ANResponse<>((T) result, true, response);
        } catch (Exception e) {
            return new ANResponse<>(null, false, response);
        } finally {
            if (response != null) response.close();
        }
    }

    private static synchronized OkHttpClient getClient(OkHttpClient client) {
        if (client != null) return client;
        if (defaultClient == null) defaultClient = new OkHttpClient();
        return defaultClient;
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final List<String[]> queryParameters = new ArrayList<>();
        private final Request.Builder request = new Request.Builder();
        private byte[] body;
        private OkHttpClient client;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder addHeaders(String key, String value) {
            request.addHeader(key, value);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            queryParameters.add(new String[]{key, value});
            return this;
        }

        public Builder addByteBody(byte[] bytes) {
            body = bytes;
            return this;
        }

        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient okHttpClient) {
            client = okHttpClient;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
