/*
 * Stand-in for okhttputils' form POST builder (not served): the parameters go out as an url-encoded form.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.FormBody;

public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private final FormBody.Builder form = new FormBody.Builder();

    public PostFormBuilder addParams(String key, String val) {
        form.add(key, val);
        return this;
    }

    @Override
    public RequestCall build() {
        return new RequestCall(request.post(form.build()).build());
    }
}
