package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the chinaums unified pay SDK: there is no pay app here, so every request is
 * answered later on the main thread as cancelled (code 1000) and nothing is paid.
 */
public class UnifyPayPlugin {

    private static UnifyPayPlugin instance;
    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    /**
     * Reads nothing from the request, whereas the real SDK opens a pay app for it.
     */
    public void sendPayRequest(UnifyPayRequest request) {
        final UnifyPayListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onResult("1000", "用户取消支付");
            }
        });
    }
}
