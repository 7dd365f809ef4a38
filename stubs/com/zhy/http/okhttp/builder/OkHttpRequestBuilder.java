/*
 * Stand-in for okhttputils' request builder base (not served): url and headers, as the app calls them.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.Request;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected final Request.Builder request = new Request.Builder();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        request.url(url);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T headers(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet())
            request.header(header.getKey(), header.getValue());
        return (T) this;
    }

    public abstract RequestCall build();
}
