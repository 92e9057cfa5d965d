/*
 * Shows an alert that sends the user to this app's system details screen to grant a permission by
 * hand, or reports the refusal through the optional Callback.
 */
package com.iflytek.nllp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * @类名称: PermissionDialog
 * @类描述: 权限被拒绝且不再询问时, 引导用户到设置页面授权
 */
public class PermissionDialog {

    public interface Callback {
        void cancel();
    }

    private static final String DEFAULT_MESSAGE = "录音权限被拒绝，将无法使用录音评测功能，需要到设置页面手动授权";

    private final Context mContext;
    private Callback mCallback;

    public PermissionDialog(Context context) {
        mContext = context;
    }

    /**
     * Returns this so the call can be chained before show().
     */
    public PermissionDialog setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public void show() {
        show(DEFAULT_MESSAGE);
    }

    public void show(String message) {
        // Each call builds a new dialog that cannot be cancelled, so only its two buttons close
        // it.
        new AlertDialog.Builder(mContext)
                .setTitle("权限申请")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("去设置", (dialog, which) -> mContext.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mContext.getPackageName(), null))))
                .setNegativeButton("取消", (dialog, which) -> {
                    // The callback is optional; without one, the negative button just closes the
                    // dialog.
                    if (mCallback != null) {
                        mCallback.cancel();
                    }
                })
                .show();
    }
}
