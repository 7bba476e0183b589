/*
 * Requests a set of Android runtime permissions through RxPermissions and reports back to a
 * caller-supplied PermissionsBack. checkPermissions resets three shared counters and starts a
 * request, and each per-permission result adds to a granted, denied or denied-for-good counter.
 * When every permission is granted, openSuccess runs. When a denial arrives and the three counters
 * together reach the permission count, a dialog offers either the system settings or a fresh
 * request round. The counters, callback and context live on one shared instance, so a new call
 * overwrites the state of any round still in progress.
 */
package com.welneza.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class PermissionsManage {


    private static PermissionsManage mInstance;
    private PermissionsBack back;
    //用户拒绝的次数
    private int refuseCount;
    //用户选择拒绝且不再提示的次数
    private int failCount;
    //用户同意权限次数
    private int successCount;
    private Context context;

    //单例模式
    public static PermissionsManage getInstance() {
        // Created lazily on first call; the second null check inside the lock stops two threads
        // that both saw null from building two instances.
        if (mInstance == null) {
            synchronized (PermissionsManage.class) {
                if (mInstance == null) {
                    mInstance = new PermissionsManage();
                }
            }
        }
        return mInstance;
    }

    //申请权限
    public void checkPermissions(Context context, PermissionsBack back) {
        //每次申请前计数清零
        failCount = 0;
        // Counters must start at zero each round, since both the success check and statistics
        // compare running totals with the permission count.
        refuseCount = 0;
        successCount = 0;
        this.back = back;
        this.context = context;
        // context must be an Activity, otherwise this cast throws ClassCastException.
        RxPermissions	rxPermissions = new RxPermissions((Activity) context);
        checkAndSettingPermissions(rxPermissions);

    }

    private void checkAndSettingPermissions(final RxPermissions rxPermissions) {
        rxPermissions.requestEach(back.getPerms()).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(@NonNull Permission permission) throws Exception {
                if (permission.granted) {
                    //用户同意
                    successCount++;
                    // openSuccess fires only when granted results alone match the permission
                    // count, e.g. 3 granted out of 3 requested.
                    if (successCount == back.getPerms().length) {
                        //成功回调
                        back.openSuccess();
                    }
                } else if (permission.shouldShowRequestPermissionRationale) {
                    //用户拒绝，permission.shouldShowRequestPermissionRationale此属性为true
                    refuseCount++;
                    statistics();
                } else {
                    //拒绝且选择不再提醒
                    failCount++;
                    statistics();
                }
            }
        });
    }

    private void statistics() {
        int n = successCount + refuseCount + failCount;
        // Only called after a denial; for example, three permissions with one granted and two
        // denied with rationale give 1 + 2 + 0 = 3, so the dialog opens after the last denial.
        if (n == back.getPerms().length) {
            showDialog();
        }

    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示");
        builder.setMessage(back.getMessage());
        AlertDialog mDialog = builder.create();
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A refuseCount of zero means every denial was marked do-not-ask-again, so the
                // general settings screen opens instead of asking again; otherwise the whole round
                // restarts through checkPermissions, which also resets the counters.
                if (refuseCount == 0) {
                    //没有可再次申请的权限，跳转系统设置
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else {
                    if (context != null && back != null) {
                        checkPermissions(context, back);
                    }
                }
            }
        });
        mDialog.show();
    }

    public interface PermissionsBack {
        String[] getPerms();


        String getMessage();

        void openSuccess();
    }
}
