/*
 * Runs DirPayPlugin's install checks, IP lookup and startPayment for each channel under
 * Robolectric, with the payment SDK set up in setUp using test IDs. Each payment first answers
 * method_invoke and then, once the other side is simulated, one final reply; fake apps are
 * installed through the shadow package manager and result screens are built from the intents the
 * SDK starts. Work posted to the SDK's BackTaskRunner looper is run by hand, which is why await
 * idles it as well as the main looper.
 */
package com.iflytek.nllp.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.iflytek.drippaysdk.DripPayConfig;
import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.activity.QQPayResultActivity;
import com.iflytek.drippaysdk.activity.UNPayResultActivity;
import com.iflytek.drippaysdk.utils.BackTaskRunner;
import com.iflytek.hydra.framework.Page;
import com.iflytek.nllp.app.MainWebActivity;
import com.iflytek.nllp.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.iflytek.hydra.framework.Page.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirPayPluginTest {

    // WeChat's signing certificate, which the WeChat SDK checks before it counts WeChat as installed
    private static final String WX_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private Application app;
    private MainWebActivity activity;
    private Page page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The callback scheme set here is the one the qpay test expects on its callback intent.
        DripPayConfig.Builder builder = new DripPayConfig.Builder();
        builder.setWxAppId("wx_test");
        builder.setWxPartnerId("1230000109");
        builder.setQqAppId("qq_test");
        builder.setQqBargainerId("1230000110");
        builder.setQqCallbackScheme("qwalletnllp");
        DripPayOne.initialize(builder.build());
        activity = Robolectric.buildActivity(MainWebActivity.class).setup().get();
        page = new Page(activity);
        // Lets work queued during activity start finish before any test calls the plugin.
        idle();
    }

    /**
     * Only the IP lookup test sets the proxy properties; clearing unset properties does nothing.
     */
    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Polls up to 300 rounds of 10 ms, idling both the SDK's BackTaskRunner looper and the main
     * looper each round, and returns whatever replies exist, so fewer than count come back on a
     * timeout.
     */
    private List<JSONObject> await(String callbackId, int count) throws Exception {
        for (int i = 0; i < 300 && page.replies(callbackId).size() < count; i++) {
            Thread.sleep(10);
            shadowOf(BackTaskRunner.getHandler().getLooper()).idle();
            idle();
        }
        return page.replies(callbackId);
    }

    /**
     * Builds parameters whose charge field is itself a JSON string: for channel alipay and result
     * {} the inner text is {"channel":"alipay","nonce_str":"n-alipay","channel_result":{}};
     * channelResult is spliced in unquoted, so it must be valid JSON.
     */
    private static String charge(String channel, String channelResult) throws Exception {
        return new JSONObject().put("charge", "{\"channel\":\"" + channel + "\",\"nonce_str\":\"n-" + channel
                + "\",\"channel_result\":" + channelResult + "}").toString();
    }

    /**
     * Registers a fake installed package with the shadow package manager; a null signature leaves
     * signatures null, and metaData goes on its ApplicationInfo.
     */
    private void install(String packageName, Signature signature, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signature == null ? null : new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the payment and checks the page gets method_invoke first; returns the callback id */
    private String startPayment(String channel, String channelResult) throws Exception {
        String id = page.exec("DirPayPlugin", "startPayment", charge(channel, channelResult));
        // The first reply is read without waiting, so method_invoke must be sent before exec
        // returns.
        JSONObject first = page.replies(id).get(0);
        assertEquals(1, first.getInt("status"));
        assertEquals("method_invoke", new JSONObject(first.getString("data")).getString("callbackType"));
        return id;
    }

    /**
     * A cancelled payment answers code 10000 with callbackType cancel and echoes the charge, whose
     * channel is checked.
     */
    private static void assertCancelled(JSONObject reply, String channel) throws Exception {
        assertEquals(10000, reply.getInt("code"));
        JSONObject data = new JSONObject(reply.getString("data"));
        assertEquals("cancel", data.getString("callbackType"));
        assertEquals(channel, new JSONObject(data.getString("charge")).getString("channel"));
    }

    @Test
    public void checkAliPayInstalledAnswersWithTheInvertedFlag() throws Exception {
        // The flag is inverted: "1" before any app handles the scheme, "0" once one does.
        assertEquals("1", new JSONObject(page.reply(page.exec("DirPayPlugin", "checkAliPayInstalled", "{}")).getString("data")).getString("isInstall"));
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "AlipayScheme";
        // An activity that resolves a VIEW intent for the alipays scheme is what counts as
        // installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        assertEquals("0", new JSONObject(page.reply(page.exec("DirPayPlugin", "checkAliPayInstalled", "{}")).getString("data")).getString("isInstall"));
    }

    @Test
    public void checkWeixinInstalledAnswersWithTheInvertedFlag() throws Exception {
        JSONObject reply = page.reply(page.exec("DirPayPlugin", "checkWeixinInstalled", "{}"));
        // The reply keeps code 10000 even when the app is absent; only the flag tells.
        assertEquals(10000, reply.getInt("code"));
        assertEquals("1", new JSONObject(reply.getString("data")).getString("isInstall"));
        // Any package under this name, even unsigned, switches the flag to "0".
        install("com.tencent.mm", null, null);
        assertEquals("0", new JSONObject(page.reply(page.exec("DirPayPlugin", "checkWeixinInstalled", "{}")).getString("data")).getString("isInstall"));
    }

    @Test
    public void getIpAddressStringReadsTheIpFromTheServiceAndReplies99999WhenItCannot() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two responses queued in order: a script-style body with the address for the first
        // lookup, then text with no address for the second.
        server.enqueue(new MockResponse().setBody("var returnCitySN = {\"cip\": \"203.0.113.7\", \"cname\": \"CHINA\"};"));
        server.enqueue(new MockResponse().setBody("service unavailable"));
        server.start();
        // The lookup's HTTP request goes through these proxy properties to this server; tearDown
        // clears them.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        String id = page.exec("DirPayPlugin", "getIpAddressString", "{}");
        JSONObject reply = await(id, 1).get(0);
        assertEquals(10000, reply.getInt("code"));
        assertEquals("203.0.113.7", new JSONObject(reply.getString("data")).getString("ipV4"));
        // Via a proxy, the request line names the full URL of the lookup service.
        assertEquals("GET http://pv.sohu.com/cityjson?ie=utf-8 HTTP/1.1", server.takeRequest().getRequestLine());

        reply = await(page.exec("DirPayPlugin", "getIpAddressString", "{}"), 1).get(0);
        // When no address can be read the reply is code 99999 with an empty object.
        assertEquals(99999, reply.getInt("code"));
        assertEquals("{}", reply.getString("data"));
        server.shutdown();
    }

    @Test
    public void startPaymentWithAlipayEndsCancelled() throws Exception {
        // No further driving is needed: the second reply is a cancel.
        String id = startPayment("alipay", "{\"pay_sign\":\"alipay-order-1\"}");
        List<JSONObject> replies = await(id, 2);
        assertEquals(2, replies.size());
        assertCancelled(replies.get(1), "alipay");
    }

    @Test
    public void startPaymentWithWeixinEndsWithWeixinsError() throws Exception {
        // Installs the package signed with WX_CERT and carrying SDK version metadata, so
        // startPayment gets past the install check.
        Bundle sdk = new Bundle();
        sdk.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 638058496);
        install("com.tencent.mm", new Signature(WX_CERT), sdk);
        String id = startPayment("wxpay", "{\"prepay_id\":\"wx-prepay-1\",\"nonce_str\":\"n1\",\"pay_sign\":\"s1\",\"timestamp\":\"1700000000\"}");

        // WeChat answers the payment through the app's WXPayEntryActivity
        PayResp resp = new PayResp();
        // The response the other app would send: the matching prepayId, errCode -1 and an error
        // message.
        resp.prepayId = "wx-prepay-1";
        resp.errCode = -1;
        resp.errStr = "签名错误";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // send starts an activity in the app; the bundle carries the response fields written by
        // toBundle plus a token key.
        MMessageActV2.send(app, args);
        Intent toApp;
        // Other starts on the application's queue are discarded until the one aimed at
        // WXPayEntryActivity comes up.
        do {
            toApp = shadowOf(app).getNextStartedActivity();
        } while (!WXPayEntryActivity.class.getName().equals(toApp.getComponent().getClassName()));
        // Building the entry activity with that intent delivers the response; it finishes itself
        // after handling it.
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, toApp).setup().get();
        assertTrue(entry.isFinishing());

        List<JSONObject> replies = await(id, 2);
        // errCode -1 ends as reply code -3, with errStr passed on as msg.
        assertEquals(-3, replies.get(1).getInt("code"));
        assertEquals("签名错误", new JSONObject(replies.get(1).getString("data")).getString("msg"));
    }

    @Test
    public void startPaymentWithQQWalletEndsCancelled() throws Exception {
        // This channel starts with just an unsigned package installed.
        install("com.tencent.mobileqq", null, null);
        String id = startPayment("qpay", "{\"prepay_id\":\"qq-token-1\",\"nonce_str\":\"n1\",\"pay_sign\":\"s1\"}");
        // After idling, the next start on the application is the callback carrying the scheme set
        // in setUp.
        idle();
        // QQ answers through the callback scheme
        Intent callback = shadowOf(app).getNextStartedActivity();
        assertEquals("qwalletnllp", callback.getData().getScheme());
        // Building the result activity from that intent delivers the callback, and the payment
        // ends cancelled.
        Activity result = Robolectric.buildActivity(QQPayResultActivity.class, callback).setup().get();
        assertTrue(result.isFinishing());
        assertCancelled(await(id, 2).get(1), "qpay");
    }

    @Test
    public void startPaymentWithUnionPayEndsCancelled() throws Exception {
        String id = startPayment("unionpay", "{\"tn\":\"un-tn-1\"}");
        // The plugin starts UNPayResultActivity with the tn from channel_result and payMode "00".
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals("un-tn-1", start.getStringExtra("tn"));
        assertEquals("00", start.getStringExtra("payMode"));
        Activity unPay = Robolectric.buildActivity(UNPayResultActivity.class, start).setup().get();
        // Running the SDK's looper lets the result screen start PayActivity for a result.
        shadowOf(BackTaskRunner.getHandler().getLooper()).idle();
        ShadowActivity.IntentForResult toUnionPay = shadowOf(unPay).getNextStartedActivityForResult();
        Activity unionPay = Robolectric.buildActivity(PayActivity.class, toUnionPay.intent).setup().get();
        // The result code and intent PayActivity left are delivered to the result screen, which
        // then finishes, and the payment ends cancelled.
        shadowOf(unPay).receiveResult(toUnionPay.intent, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
        assertTrue(unPay.isFinishing());
        assertCancelled(await(id, 2).get(1), "unionpay");
    }

    @Test
    public void startPaymentWithUnionPayStartsUnionPayOnceWhenItsScreenIsRecreated() throws Exception {
        String id = startPayment("unionpay", "{\"tn\":\"un-tn-2\"}");
        // The same flow, but the result screen is recreated while PayActivity is open.
        ActivityController<UNPayResultActivity> unPay = Robolectric.buildActivity(UNPayResultActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(BackTaskRunner.getHandler().getLooper()).idle();
        ShadowActivity.IntentForResult toUnionPay = shadowOf(unPay.get()).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), toUnionPay.intent.getComponent().getClassName());
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        // rotated while UnionPay's screen is open
        unPay.recreate();
        // After recreation, running the looper must not start PayActivity a second time.
        shadowOf(BackTaskRunner.getHandler().getLooper()).idle();
        assertNull(shadowOf(unPay.get()).getNextStartedActivityForResult());
        Activity unionPay = Robolectric.buildActivity(PayActivity.class, toUnionPay.intent).setup().get();
        // The result goes to the new instance, which must still finish and report the cancel.
        shadowOf(unPay.get()).receiveResult(toUnionPay.intent, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
        assertTrue(unPay.get().isFinishing());
        assertCancelled(await(id, 2).get(1), "unionpay");
    }

    @Test
    public void startPaymentWithChinaumsEndsCancelled() throws Exception {
        // This channel needs no simulated app; it ends cancelled without further steps.
        String id = startPayment("ylsw_app", "{\"appPayRequest\":\"{}\",\"msg_type\":\"wxpay\"}");
        assertCancelled(await(id, 2).get(1), "ylsw_app");
    }

    @Test
    public void startPaymentRepliesMinus2WhenThePaymentCannotStart() throws Exception {
        // Inputs that must fail before any payment starts: no charge, alipay without pay_sign,
        // wxpay without timestamp, an unknown channel, a charge that is not JSON, and a complete
        // wxpay charge with no app installed.
        String[] failing = {
                "{}",
                charge("alipay", "{}"),
                charge("wxpay", "{\"prepay_id\":\"wx-prepay-2\",\"nonce_str\":\"n1\",\"pay_sign\":\"s1\"}"),
                charge("paypal", "{\"pay_sign\":\"s1\"}"),
                "{\"charge\":\"not json\"}",
                // WeChat is not installed
                charge("wxpay", "{\"prepay_id\":\"wx-prepay-3\",\"nonce_str\":\"n1\",\"pay_sign\":\"s1\",\"timestamp\":\"1\"}"),
        };
        for (String parameters : failing) {
            // Replies are read at once, so the failure must be sent synchronously and alone,
            // without a method_invoke first.
            List<JSONObject> replies = page.replies(page.exec("DirPayPlugin", "startPayment", parameters));
            // The parameters serve as the assertion message, so a failure names its input.
            assertEquals(parameters, 1, replies.size());
            assertEquals(-2, replies.get(0).getInt("code"));
            assertEquals("调起插件失败", replies.get(0).getString("data"));
        }
    }
}
