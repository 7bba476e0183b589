/*
 * Application object that gives React Native its single package and registers for push at startup.
 * onCreate publishes the instance in a static field, then asks XGPushManager to register. A
 * successful callback stores the token, which getXgToken hands to callers, and a failure is only
 * logged. The tests read the token through the static instance.
 */
package com.welneza;

import android.app.Application;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.welneza.rn.RnPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Static handle that onCreate sets. It is null until the application has been created, and
     * tests reach the push token through it.
     */
    public static MainApplication instance;
    private String xgToken;

    /**
     * getPackages builds a new list with a new RnPackage on each call, so each caller gets its own
     * package and modules.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new RnPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before push registration starts, so anything that runs once
        // registration begins already finds it.
        instance = this;
        //注册信鸽推送
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // The callback's data is cast to String. A non-String value would throw here, and
                // the token would stay unset.
                xgToken = (String) data;
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // A failed registration is only logged, so xgToken stays as it was, null if no
                // success came before.
                Log.w("XGPush", "注册失败: " + errCode + " " + msg);
            }
        });
    }

    /**
     * Returns null until onSuccess has stored a token.
     */
    public String getXgToken() {
        return xgToken;
    }
}
