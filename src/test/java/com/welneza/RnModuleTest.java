/*
 * Robolectric tests of RnModule's React methods through RnHostExample. Each test calls a method
 * with JSON arguments, then checks what reached JS, the dialogs, buttons, notifications,
 * permission requests and started activities. The update tests press dialog buttons, serve the APK
 * from a LoopbackServer and wait on the main looper for the install intent or the failure
 * notification.
 */
package com.welneza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RnModuleTest {
    /**
     * JUnit makes a new instance per test, so each test has its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * 4096 bytes, with the PK header set in setUp and the rest zero.
     */
    private final byte[] apk = new byte[4096];

    @Before
    public void setUp() {
        // Each test has its own data dir, so FileProvider's cached roots from an earlier test must
        // go.
        RobolectricGaps.clearFileProviderRoots();
        apk[0] = 'P';
        apk[1] = 'K';
    }

    /**
     * Sends one map with the given state and URL, and returns the dialog that call left as the
     * latest.
     */
    private AlertDialog dialog(int updateState, String updateUrl) throws Exception {
        RnHostExample.call(activity, "showUpdateDialog",
                "[{\"updateState\":" + updateState + ",\"updateMsg\":\"修复若干问题\",\"updateUrl\":\"" + updateUrl + "\"}]");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backDataToJsGivesPushTokenAndVersion() throws Exception {
        // Read from the running application, and the test requires the token to be non-empty.
        String token = MainApplication.instance.getXgToken();
        assertTrue(token.length() > 0);
        // Exactly one callback, whose map prints token and version.
        assertEquals(Collections.singletonList("callback [{token=" + token + ", version=12}]"),
                RnHostExample.call(activity, "backDataToJs", "[]"));
    }

    @Test
    public void initXGEmitsPushTokenToJs() throws Exception {
        // The token is emitted as a device event under nativeDataKey rather than returned through
        // a callback.
        assertEquals(Collections.singletonList("RCTDeviceEventEmitter.emit [nativeDataKey, " + MainApplication.instance.getXgToken() + "]"),
                RnHostExample.call(activity, "initXG", "[]"));
    }

    @Test
    public void openBluetoothEnablesAdapterThatIsOff() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the enabled check below shows the method turned it on.
        shadowOf(adapter).setEnabled(false);
        RnHostExample.call(activity, "openBluetooth", "[]");
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void permissionsApplyRequestsCoarseLocation() throws Exception {
        RnHostExample.call(activity, "permissionsApply", "[]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Request code 2 is what the method passes with the permission request.
        assertEquals(2, request.requestCode);
    }

    @Test
    public void finishActivityFinishesCurrentActivity() throws Exception {
        RnHostExample.call(activity, "finishActivity", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogOffersCancelOnlyForUpdateState2() throws Exception {
        // State 2 shows two buttons in the order positive then negative, and state 1 shows only
        // the positive one.
        AlertDialog optional = dialog(2, "http://127.0.0.1/app.apk");
        assertEquals("发现新版本", RnHostExample.text(optional, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("修复若干问题", RnHostExample.text(optional, android.R.id.message));
        assertEquals(Arrays.asList("去更新", "取消"), RnHostExample.buttons(optional));
        assertEquals(Collections.singletonList("去更新"), RnHostExample.buttons(dialog(1, "http://127.0.0.1/app.apk")));
    }

    @Test
    public void updateDownloadsApkAndStartsInstaller() throws Exception {
        try (LoopbackServer server = new LoopbackServer(Map.of("/app.apk", apk))) {
            // Pressing positive starts the download in the background. idleUntil then pumps the
            // looper until an activity starts or 20 seconds pass.
            RnHostExample.press(dialog(1, server.url("/app.apk")), DialogInterface.BUTTON_POSITIVE);
            RnHostExample.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20_000);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK lands in cacheDir as app.apk and is shared through the fileprovider's cache
            // root.
            assertEquals("content://com.welneza.fileprovider/cache/app.apk", String.valueOf(install.getData()));
            assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "app.apk").toPath()));
            // The only notification is the download-complete one.
            assertEquals(Collections.singletonList("爱享到: 下载完成"), RnHostExample.notifications(activity));
        }
    }

    @Test
    public void updateDoesNothingForCancelOrOtherUrls() throws Exception {
        // Neither cancelling nor confirming a link to an .html page posts a notification or starts
        // anything.
        RnHostExample.press(dialog(2, "http://127.0.0.1/app.apk"), DialogInterface.BUTTON_NEGATIVE);
        RnHostExample.press(dialog(1, "http://127.0.0.1/update.html"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(RnHostExample.notifications(activity).isEmpty());
        assertTrue(RnHostExample.started(activity).isEmpty());
    }

    @Test
    public void failedDownloadIsNotifiedAndInstallsNothing() throws Exception {
        // An empty map makes the server answer 404 for every path.
        try (LoopbackServer server = new LoopbackServer(Map.of())) {
            RnHostExample.press(dialog(1, server.url("/app.apk")), DialogInterface.BUTTON_POSITIVE);
            List<String> failed = Collections.singletonList("爱享到: 下载失败");
            // Waits until the failure notification is the only one, then checks that no installer
            // was started.
            RnHostExample.idleUntil(() -> RnHostExample.notifications(activity).equals(failed), 20_000);
            assertEquals(failed, RnHostExample.notifications(activity));
            assertTrue(RnHostExample.started(activity).isEmpty());
        }
    }
}
