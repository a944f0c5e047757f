// Stand-in for RxErrorHandler's ResponseErrorListener: receives the errors of the app's requests.
package me.jessyan.rxerrorhandler.listener;

import android.content.Context;

public interface ResponseErrorListener {
    void handleResponseError(Context context, Throwable t);
}
