/*
 * Opens PrivacyPolicyActivity and checks that it loads the student policy page from assets, runs a
 * page script once loading finishes, and closes when the back control is clicked.
 */
package com.iflytek.nllp.app;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void showsThePolicyOfTheAppTypeFillsInTheLinkAndBackCloses() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.yszcWebview);
        ShadowWebView shadowWebView = shadowOf(webView);

        // the manifest's NLLP_TYPE is nllp_stu
        assertEquals("file:///android_asset/privacyPolicy/index_stu.html", shadowWebView.getLastLoadedUrl());
        // Finishing the page makes the activity load the changeUrl script call, which then becomes
        // the last loaded URL.
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        assertEquals("javascript:changeUrl();", shadowWebView.getLastLoadedUrl());

        // A click on llBack must finish the activity.
        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
