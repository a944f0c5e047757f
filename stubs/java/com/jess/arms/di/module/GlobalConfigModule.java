// Stand-in for MVPArms' GlobalConfigModule: the options a ConfigModule sets (base URL, error listener).
package com.jess.arms.di.module;

import me.jessyan.rxerrorhandler.listener.ResponseErrorListener;

/**
 * Holds only the base URL and the error listener; MVPArms' GlobalConfigModule carries many more
 * options, such as HTTP and cache settings.
 */
public class GlobalConfigModule {
    private final String mBaseUrl;
    private final ResponseErrorListener mErrorListener;

    private GlobalConfigModule(Builder builder) {
        this.mBaseUrl = builder.baseUrl;
        this.mErrorListener = builder.responseErrorListener;
    }

    public String provideBaseUrl() {
        return mBaseUrl;
    }

    public ResponseErrorListener provideResponseErrorListener() {
        return mErrorListener;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String baseUrl;
        private ResponseErrorListener responseErrorListener;

        public Builder baseurl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder responseErrorListener(ResponseErrorListener listener) {
            this.responseErrorListener = listener;
            return this;
        }

        public GlobalConfigModule build() {
            return new GlobalConfigModule(this);
        }
    }
}
