/*
 * Application entry point that sets up process-wide services: file logging, the release service,
 * the payment SDK (configured from manifest meta-data), crash reporting and the X5 web core.
 * onCreate only raises a static flag; the setup runs through initAppConfig, which starts the
 * logger first so later steps can report their failures.
 */
package com.iflytek.nllp.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.drippaysdk.DripPayConfig;
import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.exception.DripPayException;
import com.iflytek.logger.LogConstant;
import com.iflytek.logger.UnicLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

/**
 * @类名称: MainApplication
 * @类描述: 程序入口类
 */
public class MainApplication extends Application {

    /**
     * Static, so it is false again each time a new process loads the class; onCreate sets it to
     * true.
     */
    public static boolean isFirstAppCreate = false;

    /**
     * Builds the logger configuration and writes to log/log.txt under LogConstant.ROOT. Global
     * output follows BuildConfig.LOG_DEBUG, which is false in the build config shown.
     */
    private void initUniLog() {
        UnicLog.Builder logBuilder = new UnicLog.Builder();
        logBuilder.setNativeEnableIfNotInit(true)
                .setDestPath(LogConstant.ROOT + "log/log.txt")
                .setWriteType(3)
                .setCrashLogEnable(true)
                .setGlobalEnable(BuildConfig.LOG_DEBUG);
        UnicLog.init(logBuilder);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isFirstAppCreate = true;
    }

    private void initAppConfig() {
        // Runs first so the payment initialization failure below can be logged through UnicLog.
        initUniLog();

        AppReleaseService.getInstance().init(this);

        DripPayConfig.Builder dripPayBuilder = new DripPayConfig.Builder();
        dripPayBuilder.setDebugMode(BuildConfig.DEBUG);
        // Defaults let the builder still get values if the package lookup throws.
        String ospId = "";
        String sign = "";
        String dirpayAppId = "";
        int dirpayPartnerId = 0;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            ospId = info.metaData.getString("drip_pay_id");
            sign = info.metaData.getString("drip_pay_sign");
            dirpayAppId = info.metaData.getString("dirpay_wx_app_id");
            // Bundle.getInt returns 0 for a missing key, and getString returns null.
            dirpayPartnerId = info.metaData.getInt("dirpay_wx_partner_id");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dripPayBuilder.setOsspAppid(ospId);
        dripPayBuilder.setSign(sign);
        dripPayBuilder.setWxAppId(dirpayAppId);
        // Converted to text by concatenation; for example, 0 becomes "0".
        dripPayBuilder.setWxPartnerId(dirpayPartnerId + "");

        DripPayConfig dripPayConfig = dripPayBuilder.build();

        // A failed initialization is logged and not rethrown, so application startup carries on.
        try {
            DripPayOne.initialize(dripPayConfig);
        } catch (DripPayException e) {
            UnicLog.e("dripPay", "初始化异常", e);
        }

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // X5 initialization runs asynchronously; both callbacks only log the outcome, and isX5Core
        // tells whether the X5 core or the fallback was used.
        QbSdk.initX5Environment(getApplicationContext(),  new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                UnicLog.i("initX5", "x5 core is init Finished");
            }
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功
                UnicLog.i("initX5", "x5 core is inited:" + isX5Core);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
