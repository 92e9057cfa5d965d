package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

/**
 * Stand-in for the QQ wallet open SDK: QQ counts as installed only when the package manager
 * knows com.tencent.mobileqq, and a payment is never made: execApi answers at once through the
 * callback scheme, as QQ does, with retCode -1 (cancelled by the user).
 */
public class OpenApiFactory {

    public static IOpenApi getInstance(final Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean isMobileQQInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isMobileQQSupportApi(String api) {
                return isMobileQQInstalled();
            }

            @Override
            public boolean execApi(PayApi api) {
                // The QQ wallet SDK hands the request to mobile QQ to pay. This stub instead opens
                // the callback scheme at once with retCode -1, so no payment is made.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.callbackScheme + "://pay"))
                        .putExtra("serialNumber", api.serialNumber)
                        .putExtra("retCode", -1)
                        .putExtra("retMsg", "用户取消")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                if (!intent.hasExtra("serialNumber")) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.serialNumber = intent.getStringExtra("serialNumber");
                response.retCode = intent.getIntExtra("retCode", -1);
                response.retMsg = intent.getStringExtra("retMsg");
                listener.onOpenResponse(response);
                return true;
            }
        };
    }
}
