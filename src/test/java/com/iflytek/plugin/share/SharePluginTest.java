/*
 * Drives SharePlugin's shareContent and thirdpartyLogin actions through a Page built on a
 * Robolectric MainWebActivity, and checks the code and data of each reply. setUp builds a fresh
 * page for every test. The call helper executes an action and returns its single reply, so each
 * case checks one answer.
 */
package com.iflytek.plugin.share;


import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {

    private Page page;

    @Before
    public void setUp() {
        page = new Page(Robolectric.buildActivity(MainWebActivity.class).setup().get());
    }

    /**
     * exec returns the call's callback id, and reply turns that id into the JSON reply holding
     * code and data.
     */
    private JSONObject call(String action, String parameters) throws Exception {
        return page.reply(page.exec("SharePlugin", action, parameters));
    }

    @Test
    public void shareContentFailsAsTheStandInIsNotAuthorised() throws Exception {
        JSONObject shared = call("shareContent", "{\"platform\":4,\"shareParams\":{\"shareTitle\":\"t\","
                + "\"shareType\":\"webpage\",\"shareUrl\":\"https://example.org/a\",\"imagePath\":\"https://example.org/a.png\"}}");
        // Platform 4 with a complete webpage payload gets past parameter checks and fails at the
        // share step with 70022; platform 9 with empty shareParams is answered 50005 instead.
        assertEquals(70022, shared.getInt("code"));
        assertEquals("分享到Wechat失败", shared.getString("data"));

        assertEquals(50005, call("shareContent", "{\"platform\":9,\"shareParams\":{}}").getInt("code"));
    }

    @Test
    public void thirdpartyLoginFailsAsTheStandInIsNotAuthorised() throws Exception {
        JSONObject login = call("thirdpartyLogin", "{\"platform\":0}");
        assertEquals(70049, login.getInt("code"));
        assertEquals("QQ登录失败", login.getString("data"));

        // Platform 5 gets 50008, and leaving platform out entirely yields a parameter error whose
        // data names it.
        assertEquals(50008, call("thirdpartyLogin", "{\"platform\":5}").getInt("code"));
        assertEquals("参数错误: platform", call("thirdpartyLogin", "{}").getString("data"));
    }
}
