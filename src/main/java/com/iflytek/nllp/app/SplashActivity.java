/*
 * Shows the launch splash screen, then sends the user to MainWebActivity, first requiring
 * agreement to a privacy policy on a first run or after a version change. onCreate reads the
 * installed versionName and calls jumpNext, which compares it with the version saved in the
 * "firstFlag" preferences. If they match, it starts a zero-length fade whose end opens the main
 * page; otherwise it shows the policy dialog, whose agree button saves the flags, runs
 * initAppConfig and opens the main page. The static MainApplication.isFirstAppCreate flag makes
 * sure initAppConfig runs only once per process, on whichever of these two paths is taken first.
 */
package com.iflytek.nllp.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.drippaysdk.DripPayConfig;
import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.exception.DripPayException;
import com.iflytek.logger.LogConstant;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.Const.Constant;
import com.iflytek.nllp.util.ActivityUtils;
import com.iflytek.nllp.util.PermissionUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

public class SplashActivity extends Activity {

    /**
     * Installed version name, set in onCreate before jumpNext compares it with the stored one; it
     * is saved to preferences when the user agrees.
     */
    String versionName;
    /**
     * Runtime permissions checked by requestNotNecessaryPer; the main page opens once their
     * request returns, whatever the user answered.
     */
    private String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Request code that marks the result of requestNotNecessaryPer, so onRequestPermissionsResult
     * can tell it apart from the storage request.
     */
    private int REQUEST_PERMISSION_CODE = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launcher starts this activity while the app's task already holds other
        // activities, finishing here returns the user to the running task instead of restarting
        // the splash on top of it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        ActivityUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.activity_splash);



        // Build-time flavor choice of splash image: 0, 1 and 2 each pick a mipmap; any other value
        // keeps the image set in the layout.
        if ( BuildConfig.SPLASH_TYPE == 0) {
            ((ImageView) findViewById(R.id.splash)).setImageResource(R.mipmap.ic_splash);
        } else if ( BuildConfig.SPLASH_TYPE == 1) {
            ((ImageView) findViewById(R.id.splash)).setImageResource(R.mipmap.ic_splash_aid);
        } else if ( BuildConfig.SPLASH_TYPE == 2) {
            ((ImageView) findViewById(R.id.splash)).setImageResource(R.mipmap.ic_splash_teaching);
        }

        //获取版本号
        PackageManager packageManager =getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo =packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
         versionName = packageInfo.versionName;

        jumpNext();
    }

    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] ids, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, ids, results);
        // An empty result array means the request was interrupted, so nothing is decided and the
        // flow waits.
        if (results.length == 0) {
            return;
        }
        if (requestCode == Constant.SPLASH_REQUEST_STORAGE_PERMISSION) {
            boolean isSuccess = true;
            // Stops at the first denied permission: if the system will no longer show a rationale
            // for it, a dialog about storage permission is shown and the method returns; otherwise
            // the confirm dialog is shown below.
            for (int i = 0; i < results.length; i++) {
                if (results[i] == PackageManager.PERMISSION_DENIED) {
                    isSuccess = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, ids[i])) {
                        ActivityUtils.requestStoragePermissionDialog(this);
                        return;
                    }
                    break;
                }
            }
            // Only when every storage permission was granted does the flow move on to the optional
            // permissions.
            if (isSuccess) {
                requestNotNecessaryPer();
            } else {
                ActivityUtils.confirmRequestStoragePermissionDialog(this);
            }
        } else if (requestCode == REQUEST_PERMISSION_CODE) {
            // The optional permissions never block startup: the main page opens after their dialog
            // closes, granted or not.
            jumpNextPage();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Requests storage access only if write permission is missing; when it is already granted it
     * skips straight to the optional permissions, and the answer is handled in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, Constant.PERMISSIONS_STORAGE, Constant.SPLASH_REQUEST_STORAGE_PERMISSION);
        } else {
            requestNotNecessaryPer();
        }
    }

    /**
     * Requests only when at least one entry of permissions is still missing, else opens the main
     * page at once.
     */
    public void requestNotNecessaryPer() {
        if (PermissionUtils.checkMorePermissions(this, permissions).size() > 0) {
            PermissionUtils.requestMorePermissions(this, permissions, REQUEST_PERMISSION_CODE);
        } else {
            jumpNextPage();
        }
    }

    private void requestRecordPermission() {
        int hasRecordPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (hasRecordPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, Constant.PERMISSIONS_AUDIO, Constant.SPLASH_REQUEST_RECORD_PERMISSION);
        }
    }

    /**
     * Asks for phone-state permission first; only when it is already granted does it go on to the
     * microphone check, which does not chain further.
     */
    private void requestStatePermission() {
        int requestStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (requestStatePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, Constant.PERMISSIONS_STATE, Constant.SPLASH_REQUEST_PHONE_STATE_PERMISSION);
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Finishing after the start removes the splash from the back stack, so Back from the main page
     * does not return here.
     */
    private void jumpNextPage() {
        startActivity(new Intent(this, MainWebActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void startAnim() {

        // With duration 0 the fade ends almost at once, so the listener's onAnimationEnd is what
        // actually triggers the jump; setFillAfter keeps the view fully opaque.
        AlphaAnimation anima = new AlphaAnimation(0f, 1f);
        anima.setDuration(0);//设置动画显示时间
        anima.setFillAfter(true);
        anima.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                jumpNextPage();

            }
        });
        final View currentView = findViewById(R.id.activity_splash);
        currentView.startAnimation(anima);
    }

    /**
     * dp->px
     *
     * @param context
     * @param dpValue
     * @return px
     */
    public int dp2px(Context context,float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 判断程序是否为第一次运行或版本已变更，若是，则显示隐私政策对话框，若不是，则直接启动主界面
     */
    private void jumpNext() {
        final SharedPreferences prefs = getSharedPreferences("firstFlag", MODE_PRIVATE);
        // Missing keys default to a first run and an empty version, so a fresh install always
        // falls into the dialog branch.
        boolean isFirstIn = prefs.getBoolean("isFirst", true);
        String currentVersion = prefs.getString("version","");
        final SharedPreferences.Editor editor = prefs.edit();

        // 非首次运行且版本未变则直接跳转到主界面，否则显示隐私政策对话框
        if (!isFirstIn && currentVersion.equals(versionName)) {
            // Set false after initialization, so reopening the splash in the same process does not
            // initialize the SDKs again.
            if (MainApplication.isFirstAppCreate){
                initAppConfig();
                MainApplication.isFirstAppCreate  = false;
            }
            startAnim();
        }else{
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            // Not cancelable, so Back cannot dismiss the policy without a choice.
            dialog.setCancelable(false);
            dialog.show();
            // The window content is replaced after show(), since the dialog sets up its own layout
            // when it is first shown.
            dialog.getWindow().setContentView(R.layout.activity_privacy_policy);
            AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
            View confirmView = getLayoutInflater().inflate(R.layout.layout_dialog_confirm, null);
            TextView tv_cancel = confirmView.findViewById(R.id.btn_cancel);
            TextView tv_confirm = confirmView.findViewById(R.id.btn_confirm);
            confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.setCanceledOnTouchOutside(false);
            // Gives the confirm view 20 dp of left and right padding inside the transparent dialog
            // window.
            confirmDialog.setView(confirmView, dp2px(this,20), 0, dp2px(this,20), 0);
            TextView tvTitle =  dialog.getWindow().findViewById(R.id.tv_title);
            tvTitle.setText("欢迎使用"+getString(R.string.app_name));
            try{
                // A manager build, marked by the NLLP_TYPE metadata, hides the microphone row; any
                // failure here, including absent metadata, just leaves the row visible.
                String nllpType = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("NLLP_TYPE");
                if ( "nllp_manager".equals(nllpType)){
                    View microphoneView =  dialog.getWindow().findViewById(R.id.ll_microphone);
                    microphoneView.setVisibility(View.GONE);
                }
            }catch(Exception e){
                e.printStackTrace();
            }  
            TextView textView = dialog.getWindow().findViewById(R.id.tv_bottom_privacy);
            ClickableSpan clickableSpan = new ClickableSpan() {
                //点击事件
                @Override
                public void onClick(View widget) {
                    Intent intent =new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }

                // 设置样式
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);//去掉下划线
                }
            };
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(textView.getText().toString());
            // Characters 7 to 16 of the bottom text (end index 17 is exclusive) become the link
            // that opens PrivacyPolicyActivity.
            spannableStringBuilder.setSpan(clickableSpan, 7, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());//重点：使点击有效果
            textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

            ForegroundColorSpan colorSpanBlue = new ForegroundColorSpan(Color.parseColor("#369fff"));
            spannableStringBuilder.setSpan(colorSpanBlue, 7, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Set again so the text also carries the blue color span added after the first
            // setText.
            textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

            // Declining hides the policy and asks for confirmation; the policy dialog can be shown
            // again from there.
            dialog.getWindow().findViewById(R.id.tv_disagree).setOnClickListener(v -> {
                    dialog.dismiss();
                    confirmDialog.show();
            });

            dialog.getWindow().findViewById(R.id.tv_agree).setOnClickListener(v -> {
                    // commit writes synchronously, so the flags are stored before the main page
                    // opens; the saved version is what lets the next launch of the same version
                    // skip the dialog.
                    editor.putBoolean("isFirst", false);
                    editor.putString("version",versionName);
                    editor.commit();
                    initAppConfig();
                    MainApplication.isFirstAppCreate = false;
                    dialog.dismiss();
                    jumpNextPage();
            });

            tv_cancel.setOnClickListener(v -> {
                    // Cancelling in the confirm dialog ends the process without saving any flag,
                    // so the policy appears again on the next launch.
                    System.exit(0);
            });

            tv_confirm.setOnClickListener(v -> {
                    confirmDialog.dismiss();
                    dialog.show();
            });
        }
    }

    /**
     * Logging is set up first because the payment initialization below reports its failure through
     * UnicLog.
     */
    private void initAppConfig() {
        initUniLog();
        AppReleaseService.getInstance().init(this);
        DripPayConfig.Builder builder = new DripPayConfig.Builder();
        builder.setDebugMode(BuildConfig.DEBUG);
        String dripPayAppId = "";
        String sign = "";
        String wxAppId = "";
        int wxPartnerId = 0;
        // If the package cannot be found, the payment values stay empty strings and a partner id
        // of 0.
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            dripPayAppId = applicationInfo.metaData.getString("DRIP_PAY_ID");
            sign = applicationInfo.metaData.getString("DRIP_PAY_SIGN");
            wxAppId = applicationInfo.metaData.getString("DIRPAY_WX_APP_ID");
            wxPartnerId = applicationInfo.metaData.getInt("DIRPAY_WX_PARTNER_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.setOsspAppid(dripPayAppId);
        builder.setSign(sign);
        builder.setWxAppId(wxAppId);
        // The integer partner id is passed as text, for example 0 becomes "0".
        builder.setWxPartnerId(wxPartnerId + "");
        DripPayConfig dripPayConfig = builder.build();
        try {
            DripPayOne.initialize(dripPayConfig);
        } catch (DripPayException e) {
            UnicLog.e("dripPay", "初始化异常", e);
        }
        // The crash reporter and the web-view core start from the application context, so they are
        // not tied to this short-lived activity; the web-view callbacks only log progress.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                UnicLog.i("initX5", "x5 core is init Finished");
            }
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                UnicLog.i("initX5", "x5 core is inited:" + isX5Core);
            }
        });
    }

    private void initUniLog() {
        // 日志初始化
        UnicLog.Builder builder = new UnicLog.Builder();
        // The log file path is LogConstant.ROOT followed by "log/log.txt"; crash logging is
        // enabled while the global switch is off.
        builder.setNativeEnableIfNotInit(true)
                .setDestPath(LogConstant.ROOT + "log/" + "log.txt")
                .setWriteType(3)
                .setCrashLogEnable(true)
                .setGlobalEnable(false);
        UnicLog.init(builder);
    }

}
