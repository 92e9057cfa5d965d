/*
 * Lazily creates one process-wide IWXAPI, registers it with the configured WeChat app id, and
 * returns that same instance on later calls, whatever context is passed.
 */
package com.iflytek.drippaysdk.apiholder;

import android.content.Context;

import com.iflytek.drippaysdk.DripPayOne;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 持有WXAPI的API
 */
public class WXAPI {

    /** 私有的IWXAPI */
    private static IWXAPI api;

    private WXAPI() {
    }

    /** 获取WXAPI的API */
    public static IWXAPI getInstance(Context context) {
        if (api == null) {
            // 双重检验
            synchronized (WXAPI.class) {
                if (api == null) {
                    // The app id goes to registerApp rather than to the factory, so registration
                    // runs once, when the instance is first built.
                    api = WXAPIFactory.createWXAPI(context, null);
                    // 设置微信的appId注册到开放平台
                    api.registerApp(DripPayOne.getConfig().getWxAppId());
                }
            }
        }
        return api;
    }
}
