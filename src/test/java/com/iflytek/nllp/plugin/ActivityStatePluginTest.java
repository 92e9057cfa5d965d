/*
 * Calls ActivityStatePlugin through Page the way a web page would, and checks that a registered
 * listener gets one reply per pause and per resume until it is unregistered.
 */
package com.iflytek.nllp.plugin;


import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityStatePluginTest {

    @Test
    public void listenerGetsPauseAndResumeUntilUnregistered() throws Exception {
        ActivityController<MainWebActivity> controller = Robolectric.buildActivity(MainWebActivity.class).setup();
        Page page = new Page(controller.get());

        // exec returns the callback id; registering sends no reply of its own.
        String listen = page.exec("ActivityStatePlugin", "listenApplicationActivity", "{}");
        assertEquals(0, page.replies(listen).size());
        // One pause and one resume should give exactly two replies, in that order, each carrying
        // its action in a JSON data string.
        controller.pause().resume();
        Page.idle();

        List<JSONObject> events = page.replies(listen);
        assertEquals(2, events.size());
        assertEquals("onPaused", new JSONObject(events.get(0).getString("data")).getString("action"));
        assertEquals("onResumed", new JSONObject(events.get(1).getString("data")).getString("action"));
        assertEquals(1, events.get(1).getInt("status"));

        JSONObject unregistered = page.reply(page.exec("ActivityStatePlugin", "unRegisterListener", "{}"));
        assertEquals("success", new JSONObject(unregistered.getString("data")).getString("action"));
        // After unRegisterListener the same cycle must add nothing to the listener's replies.
        controller.pause().resume();
        Page.idle();
        assertEquals(2, page.replies(listen).size());
    }
}
