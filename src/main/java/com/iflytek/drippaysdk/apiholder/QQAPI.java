/*
 * Lazily builds one process-wide IOpenApi with the configured QQ app id. Every later call returns
 * that same instance, whatever context is passed.
 */
package com.iflytek.drippaysdk.apiholder;

import android.content.Context;

import com.iflytek.drippaysdk.DripPayOne;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

/**
 * 持有QQ支付的API
 */
public class QQAPI {

    /** 私有的IOpenApi */
    private static IOpenApi api;

    private QQAPI() {
    }

    /** 获取QQ支付的API */
    public static IOpenApi getApi(Context context) {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (api == null) {
            // 双重检验
            synchronized (QQAPI.class) {
                if (api == null) {
                    api = OpenApiFactory.getInstance(context, DripPayOne.getConfig().getQqAppId());
                }
            }
        }
        return api;
    }
}
