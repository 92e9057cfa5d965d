/*
 * Covers SplashActivity's first-run policy dialog and later starts. Agreement is stored in the
 * firstFlag preferences as isFirst and version; when they show this version was already agreed to,
 * the splash skips the dialog and opens MainWebActivity directly. Each test starts from a first
 * run unless it writes the preferences itself.
 */
package com.iflytek.nllp.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.iflytek.hydra.framework.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Mode 0 is MODE_PRIVATE; this is the file whose values the splash writes and reads.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("firstFlag", 0);
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call returns the next start,
     * or null when none is left.
     */
    private static String startedActivity(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsThePolicyAndAgreeingStoresItAndOpensTheMainPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        assertEquals("欢迎使用" + splash.getString(R.string.app_name),
                ((TextView) policy.getWindow().findViewById(R.id.tv_title)).getText().toString());

        TextView link = policy.getWindow().findViewById(R.id.tv_bottom_privacy);
        // The first clickable span in the bottom text is the one that opens the policy page.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        assertEquals(PrivacyPolicyActivity.class.getName(), startedActivity(splash));

        // Agreeing writes isFirst false and the current version, starts MainWebActivity and
        // finishes the splash.
        policy.getWindow().findViewById(R.id.tv_agree).performClick();

        assertFalse(prefs().getBoolean("isFirst", true));
        assertEquals("4.0.1020", prefs().getString("version", ""));
        assertEquals(MainWebActivity.class.getName(), startedActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void disagreeingAsksToConfirmAndConfirmReturnsToThePolicy() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();

        // Disagreeing hides the policy dialog and opens a separate confirm dialog.
        policy.getWindow().findViewById(R.id.tv_disagree).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(policy, confirm);
        assertFalse(policy.isShowing());
        assertTrue(confirm.isShowing());

        // btn_cancel ends the process, so only its sibling is clicked here
        confirm.findViewById(R.id.btn_confirm).performClick();
        // Confirming only closes the confirm dialog and brings the policy back; nothing is stored,
        // so isFirst keeps its default of true.
        assertFalse(confirm.isShowing());
        assertTrue(policy.isShowing());
        assertTrue(prefs().getBoolean("isFirst", true));
    }

    @Test
    public void aLaterStartOfTheSameVersionGoesStraightToTheMainPage() {
        // commit() writes synchronously, so the values are in place before the activity is built.
        prefs().edit().putBoolean("isFirst", false).putString("version", "4.0.1020").commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets any queued work run before the started activity is read.
        Page.idle();

        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainWebActivity.class.getName(), startedActivity(splash));
        assertFalse(MainApplication.isFirstAppCreate);
    }
}
