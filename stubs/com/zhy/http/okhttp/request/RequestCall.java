/*
 * Stand-in for okhttputils' RequestCall (not served): runs the request on okhttp3's dispatcher and hands the
 * outcome to the Callback on the main thread: validateReponse, then parseNetworkResponse and
 * onResponse, or onError when the call fails, the answer is refused or parsing throws. A null callback ignores it.
 */
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final Callback callback) {
        OkHttpUtils.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (callback == null)
                        return;
                    if (!callback.validateReponse(response, 0)) {
                        fail(callback, call, new IOException("request failed , reponse's code is : " + response.code()));
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response, 0);
                    OkHttpUtils.getMainHandler().post(() -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    fail(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void fail(Callback<?> callback, Call call, Exception e) {
        if (callback != null)
            OkHttpUtils.getMainHandler().post(() -> callback.onError(call, e, 0));
    }
}
