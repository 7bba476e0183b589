/*
 * Runs a React Native method with no JS engine and reports its effects. call builds a context
 * whose emitted events and callbacks become text lines. It invokes every matching @ReactMethod on
 * every module and idles the main looper before returning those lines. run then prints the latest
 * dialog and presses a button if asked. It waits for an install or a failure notice, then prints
 * permission requests, notifications, started activities and state.
 */
package com.welneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the React Native host's part and no more: takes the packages from MainApplication's ReactNativeHost, creates
 * their modules on a context resumed on an activity, calls one @ReactMethod with JSON arguments, presses a dialog
 * button when asked, and prints what JS and the user see.
 * mvn test -Dtest=RnHostExample -Dmethod=showUpdateDialog -Dargs='[{"updateState":2,"updateMsg":"m","updateUrl":"u"}]' -Dpress=negative
 */
@RunWith(RobolectricTestRunner.class)
public class RnHostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // the device's Bluetooth starts off
        // args defaults to an empty JSON array.
        List<String> js = call(activity, System.getProperty("method"), System.getProperty("args", "[]"));
        // Null when the method showed no dialog, which skips the dialog part.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + text(dialog, android.support.v7.appcompat.R.id.alertTitle) + " / "
                    + text(dialog, android.R.id.message) + " / " + buttons(dialog));
            String press = System.getProperty("press");
            if (press != null) {
                // Any press value other than "positive" presses the negative button.
                press(dialog, press.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                // Waits up to 10 seconds for an activity start or the download-failure
                // notification, whichever comes first.
                idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                        || notifications(activity).contains("爱享到: 下载失败"), 10_000);
            }
        }
        js.forEach(line -> System.out.println("JS: " + line));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permissions requested: " + Arrays.toString(request.requestedPermissions) + " code " + request.requestCode);
        }
        notifications(activity).forEach(n -> System.out.println("notification: " + n));
        // Drains the started activities as it prints them.
        for (Intent intent : started(activity)) {
            System.out.println("started: action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType());
        }
        System.out.println("bluetooth enabled: " + BluetoothAdapter.getDefaultAdapter().isEnabled() + ", activity finishing: " + activity.isFinishing());
    }

    /** Calls the @ReactMethod of that name on each module of MainApplication's packages; returns what reached JS. */
    public static List<String> call(Activity activity, String method, String jsonArgs) throws Exception {
        // A copy-on-write list, so lines added from another thread are kept while the list is
        // read.
        List<String> js = new CopyOnWriteArrayList<>();
        MainApplication app = (MainApplication) activity.getApplication();
        // The lambda records each event it is handed as one line: its name, then its arguments.
        ReactApplicationContext context = new ReactApplicationContext(app, (name, args) -> js.add(name + " " + Arrays.toString(args)));
        context.onHostResume(activity);
        JSONArray args = new JSONArray(jsonArgs);
        for (ReactPackage reactPackage : app.getReactNativeHost().getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // All modules and all overloads with this name and @ReactMethod are invoked, each
                // with the same JSON array.
                for (Method m : module.getClass().getMethods()) {
                    if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) {
                        continue;
                    }
                    // Parameter i takes JSON element i. A Callback parameter reads no JSON but
                    // keeps its index, so for a (ReadableMap, Callback) method the array needs its
                    // map at index 0.
                    Object[] values = new Object[m.getParameterCount()];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = m.getParameterTypes()[i];
                        // A Callback records each call as "callback [args]". Every other type
                        // takes the raw JSON value, so a type mismatch fails inside invoke.
                        values[i] = type == Callback.class ? (Callback) result -> js.add("callback " + Arrays.toString(result))
                                : type == ReadableMap.class ? map(args.getJSONObject(i)) : args.get(i);
                    }
                    m.invoke(module, values);
                }
            }
        }
        // Lets the main-thread work that the invoked methods posted run before the lines are
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return js;
    }

    /**
     * Only Integer values become ints. Any other value goes through getString, so 2 stays an int
     * while 2.5 becomes "2.5" and a nested object becomes its JSON text.
     */
    private static ReadableMap map(JSONObject object) throws Exception {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (object.get(key) instanceof Integer) {
                map.putInt(key, object.getInt(key));
            } else {
                map.putString(key, object.getString(key));
            }
        }
        return map;
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click runs the work the button's listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(AlertDialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    public static List<String> buttons(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        // Positive before negative, which is the order tests compare against. Hidden buttons are
        // skipped, so a dialog with only a positive button gives one entry.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which).isShown()) {
                texts.add(String.valueOf(dialog.getButton(which).getText()));
            }
        }
        return texts;
    }

    /** Runs the main looper until done says so, or the time is up. */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // done is checked before the first sleep. When time runs out, this returns without
        // failing, and the caller's own assertion decides.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each posted notification as "title: text". */
    public static List<String> notifications(Context context) {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Reads title and text from the notification's extras, and a missing one prints as
            // null.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    public static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent, so a second call returns only later starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }
}
