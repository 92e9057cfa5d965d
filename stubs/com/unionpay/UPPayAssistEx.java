package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

/**
 * Stand-in for the UnionPay SDK's UPPayAssistEx: it opens the stand-in pay screen, which pays
 * nothing and hands back "cancel" to the caller's onActivityResult (extra "pay_result").
 */
public class UPPayAssistEx {

    /**
     * Ignores spId, sysProvider and mode, and always returns 0.
     */
    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class).putExtra("tn", orderInfo), 10);
        return 0;
    }
}
