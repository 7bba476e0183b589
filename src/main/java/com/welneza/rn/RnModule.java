/*
 * Exposes native Android features to React Native JavaScript under the module name RnModule:
 * finishing the current activity, passing a stored push token to JS, turning on Bluetooth, asking
 * for coarse location, and an app update flow. The update flow runs from showUpdateDialog through
 * the Listener button handler into apkDownload. apkDownload configures the download library, keeps
 * one active download subscription in a field, and starts the APK install once the download
 * succeeds. DownLoadNotification turns each download status into the notification the library
 * shows.
 */
package com.welneza.rn;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.welneza.MainApplication;
import com.welneza.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;

import org.jetbrains.annotations.Nullable;

import zlc.season.rxdownload3.RxDownload;
import zlc.season.rxdownload3.core.Deleted;
import zlc.season.rxdownload3.core.DownloadConfig;
import zlc.season.rxdownload3.core.Downloading;
import zlc.season.rxdownload3.core.Failed;
import zlc.season.rxdownload3.core.RealMission;
import zlc.season.rxdownload3.core.Status;
import zlc.season.rxdownload3.core.Succeed;
import zlc.season.rxdownload3.core.Suspend;
import zlc.season.rxdownload3.core.Waiting;
import zlc.season.rxdownload3.extension.ApkInstallExtension;
import zlc.season.rxdownload3.extension.ApkOpenExtension;
import zlc.season.rxdownload3.notification.NotificationFactory;

public class RnModule extends ReactContextBaseJavaModule {
    /**
     * Kept so events can be emitted to JS through the device event emitter in sendDataToJS.
     */
    private ReactApplicationContext reactContext;
    BluetoothAdapter mAdapter;
    /**
     * Subscription of the current APK download; apkDownload disposes any live one before starting
     * another, and disposes it again on success or failure.
     */
    private Disposable subscribe;

    RnModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RnModule";
    }


    @ReactMethod
    public void finishActivity() {
        getCurrentActivity().finish();
    }

    //发送到js
    public void sendDataToJS(String userInfo) {
        // The string arrives in JS as a nativeDataKey event for listeners registered on the device
        // event emitter.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("nativeDataKey", userInfo);

    }


    @ReactMethod
    public void backDataToJs(Callback callback) {

        String token = MainApplication.instance.getXgToken();
        WritableMap nativeParams = Arguments.createMap();
        nativeParams.putString("token", token);
        // The callback gets one map holding the push token and a fixed version number of 12.
        nativeParams.putInt("version", 12);
        callback.invoke(nativeParams);
    }

    //初始化信鸽
    @ReactMethod
    public void initXG() {


        String token = MainApplication.instance.getXgToken();
        sendDataToJS(token);
    }

    @ReactMethod
    public void getJsBackData(ReadableMap info) {

    }


    @ReactMethod
    public void openBluetooth() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Enables only when an adapter exists and is fully off, so a device without Bluetooth, or
        // one whose Bluetooth is already on or turning on, is left alone.
        if (mAdapter != null && !mAdapter.isEnabled() && mAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            mAdapter.enable();
        }
    }

    @ReactMethod
    public void permissionsApply() {

        // Runtime permission requests exist from Android 6.0 (API 23); on earlier versions nothing
        // is asked. The request code 2 is what the activity's permission result callback receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //动态权限申请
            getCurrentActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
    }

    @ReactMethod
    public void bluePrint(String userInfo) {
    }

    //显示更新对话框
    @ReactMethod
    public void showUpdateDialog(ReadableMap updateInfo) {
        int updateState = updateInfo.getInt("updateState");
        String updateMsg = updateInfo.getString("updateMsg");
        String updateUrl = updateInfo.getString("updateUrl");
        //创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
        builder.setTitle("发现新版本");
        builder.setMessage(updateMsg);
        AlertDialog mDialog = builder.create();
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "去更新", new Listener(updateUrl));
        // updateState 2 adds a cancel button whose Listener has no URL and so does nothing on
        // click; any other value leaves only the update button.
        if (updateState == 2) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new Listener(null));
        }
        mDialog.show();
    }

    /**
     * Click handler for both update dialog buttons; it holds the APK URL, or null for the cancel
     * button.
     */
    private class Listener implements DialogInterface.OnClickListener {

        String apkUrl;

        Listener(String apkUrl) {
            this.apkUrl = apkUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //判断是否具有后缀名
            if (!TextUtils.isEmpty(apkUrl) && apkUrl.endsWith(".apk")) {
                apkDownload(apkUrl);
            }
        }
    }

    private void apkDownload(String apkUrl) {
        //判断是否有SD卡
        String downloadPath;
        // The download goes to the app-specific cache on external storage when that storage is
        // mounted, else to the internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheFile = getCurrentActivity().getExternalCacheDir();
            downloadPath = cacheFile.getAbsolutePath();//SD卡应用私有存储区目录
        } else {
            File cacheFile = getCurrentActivity().getCacheDir();
            downloadPath = cacheFile.getAbsolutePath();//手机自带内存存储应用私有存储区目录
        }


        // Reinitialized on every download: no database, runs as a service with notifications from
        // DownLoadNotification, starts automatically, and registers the install and open APK
        // extensions.
        DownloadConfig.Builder builder = DownloadConfig.Builder.Companion.create(MainApplication.instance)
                .enableDb(false)
                .enableService(true)
                .enableNotification(true)
                .setNotificationFactory(new DownLoadNotification())
                .enableAutoStart(true)
                .setDefaultPath(downloadPath)
                .addExtension(ApkInstallExtension.class)
                .addExtension(ApkOpenExtension.class);
        DownloadConfig.INSTANCE.init(builder);


        // Only one download is tracked; a still-running earlier subscription is disposed so its
        // statuses stop reaching this module.
        if (subscribe != null && !subscribe.isDisposed()) {
            subscribe.dispose();
        }
        // Statuses are delivered on the main thread, so the handler below runs there.
        subscribe = RxDownload.INSTANCE.create(apkUrl).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Status>() {
            @Override
            public void accept(Status status) throws Exception {
                // On Succeed the install extension is started for the downloaded file and the
                // status subscription ends; on Failed it only ends, so later statuses for this URL
                // are not observed.
                if (status instanceof Succeed) {
                    //apk安装
                    RxDownload.INSTANCE.extension(apkUrl, ApkInstallExtension.class).subscribe();
                    if (!subscribe.isDisposed()) {
                        subscribe.dispose();
                    }
                } else if (status instanceof Failed) {
                    subscribe.dispose();
                }
            }
        });
    }

    class DownLoadNotification implements NotificationFactory {

        private NotificationCompat.Builder builder;
        Notification downloadNotification;

        @Nullable
        @Override
        public Notification build(Context context, RealMission realMission, Status status) {
            // Android 8.0 and later need a channel before a notification can be posted; this
            // channel id is the same one the builder uses in createNotificationBuilder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = "aixiangdao";
                String channelName = "aixiangdao";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.enableLights(true);
                channel.setShowBadge(true);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
            // A new builder is made for every status, so text and progress from an earlier status
            // do not carry over.
            createNotificationBuilder(realMission, context);

            if (status instanceof Suspend) {
                //暂停
                return suspend();
            } else if (status instanceof Waiting) {
                //等待
                return waiting();
            } else if (status instanceof Downloading) {
                //下载中
                return downloading(status);
            } else if (status instanceof Succeed) {
                //下载完成
                return succeed();
            } else if (status instanceof Failed) {
                //下载失败
                return failed();
            } else if (status instanceof Deleted) {
                // For a deleted mission the notification with id realMission.hashCode() is
                // cancelled and null is returned.
                return deleted(context, realMission);
            }
            // Any other status gets an empty Notification, which is also kept in
            // downloadNotification.
            downloadNotification = new Notification();
            return downloadNotification;
        }

        private Notification deleted(Context context, RealMission realMission) {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(realMission.hashCode());
            return null;
        }

        private Notification failed() {
            builder.setContentText("下载失败");
            dismissProgress();
            return builder.build();
        }

        private Notification downloading(Status status) {
            builder.setContentText("下载中");
            // A set chunk flag gives an animated indeterminate bar; otherwise the sizes, cast from
            // long to int, fill a determinate bar, e.g. a total of 2048 with 512 downloaded shows
            // it a quarter full.
            if (status.getChunkFlag()) {
                //动画进度条
                builder.setProgress(0, 0, true);
            } else {
                //正常进度条
                builder.setProgress((int) status.getTotalSize(), (int) status.getDownloadSize(), false);
            }
            return builder.build();
        }

        private Notification waiting() {
            builder.setContentText("等待中");
            builder.setProgress(0, 0, true);
            return builder.build();
        }

        private Notification suspend() {
            builder.setContentText("已暂停");
            dismissProgress();
            return builder.build();
        }

        private Notification succeed() {
            builder.setContentText("下载完成");
            dismissProgress();
            return builder.build();
        }

        private void dismissProgress() {
            // A max and progress of 0 with indeterminate false removes the progress bar from the
            // notification.
            builder.setProgress(0, 0, false);
        }

        private void createNotificationBuilder(RealMission realMission, Context context) {
            builder = new NotificationCompat.Builder(context, "aixiangdao")
                    .setSmallIcon(R.mipmap.icon_mms_logo)
                    .setContentTitle("爱享到");
        }

    }

}
