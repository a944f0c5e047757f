package com.lzy.okgo.callback;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for OkGo's string callback (com.lzy.okgo): the answer's body as text, or the failure.
 */
public abstract class StringCallback {

    public abstract void onSuccess(String s, Call call, Response response);

    public void onError(Call call, Response response, Exception e) {
        Log.e("OkGo", "request failed: " + call.request().url(), e);
    }
}
