package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for OkGo's POST request (com.lzy.okgo): a JSON body sent asynchronously with OkGo's
 * OkHttp client. The callback runs on OkHttp's worker thread, not on the main thread: a 2xx
 * answer goes to onSuccess with the body text, anything else to onError.
 */
public class PostRequest<T> {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");

    private final String url;
    private RequestBody requestBody;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> upJson(String json) {
        requestBody = RequestBody.create(MEDIA_TYPE_JSON, json);
        return this;
    }

    public void execute(StringCallback callback) {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    callback.onError(call, response, new IOException("服务器响应码 " + response.code()));
                    return;
                }
                callback.onSuccess(response.body().string(), call, response);
            }
        });
    }
}
