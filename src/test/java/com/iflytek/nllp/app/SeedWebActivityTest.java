/*
 * Checks that SeedWebActivity shows a LoadingDialog while its page loads, hides it when the page
 * finishes, and retries failed loads three times before falling back to the error page.
 */
package com.iflytek.nllp.app;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.ui.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeedWebActivityTest {

    @Test
    public void showsItsLoadingDialogUntilThePageFinishesAndRetriesThreeTimes() {
        SeedWebActivity activity = Robolectric.buildActivity(SeedWebActivity.class).setup().get();
        WebView webView = new Page(activity).webView;
        ShadowWebView shadowWebView = shadowOf(webView);
        WebViewClient client = shadowWebView.getWebViewClient();
        // Read straight after setup, so the latest dialog is the one the activity opened on start.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertEquals("http://platform.example/appvue", shadowWebView.getLastLoadedUrl());

        client.onPageFinished(webView, "http://platform.example/appvue");
        assertFalse(loading.isShowing());

        // Counting from here keeps reloads made before this point out of the total.
        int reloads = shadowWebView.getReloadInvocations();
        // Four errors: the first three each give a reload and the fourth loads the error page, so
        // the count rises by exactly 3.
        for (int i = 0; i < 4; i++) {
            client.onReceivedError(webView, -2, "net error", "http://platform.example/appvue");
        }
        assertEquals(reloads + 3, shadowWebView.getReloadInvocations());
        assertEquals("file:///android_asset/errorPage/error.html", shadowWebView.getLastLoadedUrl());
    }
}
