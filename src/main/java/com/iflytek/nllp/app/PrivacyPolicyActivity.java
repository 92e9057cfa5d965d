/*
 * Shows a privacy-policy page in a WebView: onCreate inflates the layout, makes the back control
 * finish the activity, and hands setup to initWebView. Which bundled asset page loads depends on
 * the NLLP_TYPE meta-data string in the app's manifest, with index.html used for any other value.
 * Each time a page finishes loading, the client injects a script that defines changeUrl and then
 * runs it. That script replaces the inner HTML of the element with id div_contain_url with a fixed
 * text.
 */
package com.iflytek.nllp.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yszc_content);
        findViewById(R.id.llBack).setOnClickListener(v -> finish());
        initWebView();
    }

    private void initWebView() {
        mWebView = findViewById(R.id.yszcWebview);
        // Third-party cookies and mixed-content mode are API 21 features, so older devices skip
        // both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        WebSettings ws = mWebView.getSettings();
        // 支持js脚本
        ws.setJavaScriptEnabled(true);

        // The client is set before any loadUrl below, so the injection also runs for the first
        // asset page.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The replace call binds only to the last string literal, which holds the AAA
                // marker, so the joined text ends with the site address in place of AAA.
                String content
                        = "1. 国家通用语言文字学习平台产品与/或服务：包括畅言国语（以下简称“本软件”）和"
                        + "国家通用语言文字学习平台网站AAA所提供的产品与/或服务。"
                        .replace("AAA", "http://platform.example/");

                // The content sits inside single quotes in the script, so it must contain no
                // single quote or line break for the script to parse.
                String call = "javascript:function changeUrl() {" +
                        "var divurl = document.getElementById('div_contain_url');" +
                        "divurl.innerHTML ='" + content + "';" + "}";
                // The first call only defines changeUrl and the second runs it; if the page has no
                // div_contain_url element, the assignment fails inside the page script.
                mWebView.loadUrl(call);
                mWebView.loadUrl("javascript:changeUrl();");
            }
        });

        //加载需要显示的网页
        try {
            ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(
                    this.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data, and the resulting exception is
            // caught below, leaving the WebView empty.
            String nllpType = applicationInfo.metaData.getString("NLLP_TYPE");
            if ("nllp_manager".equals(nllpType)) {
                mWebView.loadUrl("file:///android_asset/privacyPolicy/index_manager.html");
            } else if ("nllp_stu".equals(nllpType)) {
                mWebView.loadUrl("file:///android_asset/privacyPolicy/index_stu.html");
            } else if ("nllp_tea".equals(nllpType)) {
                mWebView.loadUrl("file:///android_asset/privacyPolicy/index_tch.html");
            } else {
                mWebView.loadUrl("file:///android_asset/privacyPolicy/index.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
