/*
 * Sends requests through ExampleRoutePlugin to a MockWebServer and checks both the JSON body that
 * is posted and the reply the page receives. setUp points the plugin's static url at the server's
 * /route path before the page is opened. In a request, "m" is the method, "p" is a JSON string of
 * parameters and "t" is a timeout; the error test covers four failure cases: a missing method, an
 * HTTP error status, a body that is not JSON, and a response that comes too late.
 */
package com.iflytek.plugin.route;

import android.app.Activity;
import android.content.Intent;

import com.iflytek.hydra.framework.Page;
import com.iflytek.hydra.framework.TestContainerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AbsRoutePluginTest {

    private final MockWebServer server = new MockWebServer();
    private Page page;

    @Before
    public void setUp() throws Exception {
        ExampleRoutePlugin.url = server.url("/route").toString();
        page = new Page(open());
    }

    private Activity open() {
        return Robolectric.buildActivity(TestContainerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TestContainerActivity.class).putExtra("plugins", new String[]{ExampleRoutePlugin.class.getName()}))
                .setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JSONObject request(String parameters) throws Exception {
        // Waits for exactly one reply to the call.
        return page.await(page.exec("ExampleRoutePlugin", "request", parameters), 1).get(0);
    }

    @Test
    public void requestPostsTheMethodAndParametersAndAnswersTheResult() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"000000\",\"message\":\"ok\",\"result\":{\"n\":1}}"));

        // The nested escaping makes p a string that itself contains JSON; the plugin posts it as a
        // parsed object under requestParams.
        JSONObject reply = request("{\"m\":\"user.get\",\"p\":\"{\\\"id\\\":7}\"}");

        RecordedRequest recorded = server.takeRequest(3, TimeUnit.SECONDS);
        JSONObject sent = new JSONObject(recorded.getBody().readUtf8());
        assertEquals("app-1", sent.getString("appId"));
        assertEquals("user.get", sent.getString("method"));
        assertEquals(7, sent.getJSONObject("requestParams").getInt("id"));
        assertEquals("4.0.1020.1020", sent.getString("appVersion"));
        // Every request carries a serial number of 32 lowercase hex digits.
        assertTrue(sent.getString("requestSn").matches("[0-9a-f]{32}"));
        assertEquals(10000, reply.getInt("code"));
        // On success, data is the server's body passed back unchanged as a string.
        assertEquals("{\"code\":\"000000\",\"message\":\"ok\",\"result\":{\"n\":1}}", reply.getString("data"));
    }

    @Test
    public void requestWithoutParametersPostsEmptyOnes() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"000000\",\"message\":\"ok\"}"));

        JSONObject reply = request("{\"m\":\"user.list\"}");

        assertEquals(10000, reply.getInt("code"));
        RecordedRequest recorded = server.takeRequest(3, TimeUnit.SECONDS);
        // Leaving p out makes requestParams an empty object rather than omitting the field.
        assertEquals(0, new JSONObject(recorded.getBody().readUtf8()).getJSONObject("requestParams").length());
    }

    @Test
    public void errorsAnswerByKind() throws Exception {
        // This case is answered without any server response: the missing m is reported by its key.
        assertEquals("m", page.reply(page.exec("ExampleRoutePlugin", "request", "{\"p\":\"{}\"}")).getString("data"));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        // An error status is reported with the HTTP client's error text, which includes the status
        // code and the body.
        assertEquals("未知错误: com.iflytek.mobilex.volley.VolleyError: HTTP 500 down",
                request("{\"m\":\"a\",\"p\":\"{}\"}").getString("data"));

        server.enqueue(new MockResponse().setBody("not json"));
        assertEquals(20005, request("{\"m\":\"a\",\"p\":\"{}\"}").getInt("code"));

        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        // The response headers are held back for 2 seconds, longer than the t of 200, so this
        // reply reports the timeout code.
        assertEquals(40001, request("{\"m\":\"a\",\"t\":200,\"p\":\"{}\"}").getInt("code"));
    }
}
