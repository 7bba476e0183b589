// Stand-in for React Native's ReactApplicationContext (its native JS bridge can't load on this JVM):
// calls to a JS module are handed to the JS side that the host sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
    private final BiConsumer<String, Object[]> jsSide;
    private Activity currentActivity;

    /** jsSide receives each JS module call as "Module.method" and its arguments. */
    public ReactApplicationContext(Context base, BiConsumer<String, Object[]> jsSide) {
        super(base);
        this.jsSide = jsSide;
    }

    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(Proxy.newProxyInstance(jsModule.getClassLoader(), new Class<?>[]{jsModule}, (proxy, method, args) -> {
            jsSide.accept(jsModule.getSimpleName() + "." + method.getName(), args);
            return null;
        }));
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
