package com.iflytek.drippaysdk;

import android.app.Activity;

import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.entities.GoodInfo;
import com.iflytek.drippaysdk.listener.IContractListener;
import com.iflytek.drippaysdk.listener.IPayListener;
import com.iflytek.drippaysdk.utils.BackTaskRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DripPayOneTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;

    private final IPayListener payListener = new IPayListener() {
        @Override
        public void onOrderEvent(boolean success, Charge charge, String msg) {
            events.add("order " + success + " " + msg);
        }

        @Override
        public void onSuccess(Charge charge) {
            events.add("success " + charge.getChannel());
        }

        @Override
        public void onCancel(Charge charge) {
            events.add("cancel " + charge.getChannel());
        }

        @Override
        public void onError(Charge charge, String msg) {
            events.add("error " + charge.getChannel() + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        DripPayConfig.Builder builder = new DripPayConfig.Builder();
        builder.setOsspAppid("ossp-app");
        builder.setSign("ossp-sign");
        builder.setWxAppId("wx_test");
        builder.setOsspServerUrl(server.url("/drippay/api").toString());
        DripPayOne.initialize(builder.build());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 300 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(BackTaskRunner.getHandler().getLooper()).idle();
            shadowOf(activity.getMainLooper()).idle();
        }
    }

    @Test
    public void orderAndCreatePaymentPostsTheOrderAndPaysWithTheReturnedCharge() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"channel\":\"alipay\",\"channel_result\":{\"pay_sign\":\"order-sign-1\"}}"));
        DripPayOne.orderAndCreatePayment(activity, new GoodInfo(990, "会员", "一个月会员", 990, 1, null), PayWay.alipay, payListener);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /drippay/api/order_submit HTTP/1.1", request.getRequestLine());
        JSONObject order = new JSONObject(request.getBody().readUtf8());
        assertEquals("ossp-app", order.getString("appid"));
        assertEquals("ossp-sign", order.getString("sign"));
        assertEquals(990, order.getInt("amount"));
        assertEquals("会员", order.getString("subject"));
        assertEquals("alipay", order.getString("channel"));
        assertEquals("http://test", order.getString("notify_url"));
        awaitEvents(1);
        assertEquals("[cancel alipay]", events.toString());

        server.enqueue(new MockResponse().setResponseCode(500));
        DripPayOne.orderAndCreatePayment(activity, new GoodInfo(990, "会员", "一个月会员", 990, 1, null), PayWay.alipay, payListener);
        awaitEvents(2);
        assertEquals("order false network exception, responseCode is 500", events.get(1));
    }

    @Test
    public void contractWeixinPostsTheContractAndOpensItsPageInWeixin() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"contract_web_url\":\"https://pay.example/contract\"}"));
        DripPayOne.contractWeixin(activity, new IContractListener() {
            @Override
            public void getContratInfoResult(boolean success, String data, String msg) {
                events.add("info " + success + " " + msg);
            }

            @Override
            public void openContractPageResult(boolean success, String msg) {
                events.add("page " + success);
            }
        });

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /drippay/api/contract_submit HTTP/1.1", request.getRequestLine());
        JSONObject contract = new JSONObject(request.getBody().readUtf8());
        assertEquals("wxpay", contract.getString("channel"));
        assertEquals("ossp-app", contract.getString("appid"));
        awaitEvents(2);
        // WeChat is not installed, so its page does not open
        assertEquals("[info true success, page false]", events.toString());
    }

    @Test
    public void eachPaymentIsReportedOnceAndAPendingSessionIsNotStartedAgain() throws Exception {
        Charge charge = Charge.from("{\"channel\":\"unionpay\",\"channel_result\":{\"tn\":\"once-tn\"}}");
        DripPayOne.createPayment(activity, charge, payListener);
        DripPayOne.createPayment(activity, charge, payListener);
        shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());

        DripPayOne.dispatchError("once-tn", "fail");
        DripPayOne.dispatchSuccess("once-tn");
        DripPayOne.dispatchCancel("once-tn");
        assertEquals("[error unionpay fail]", events.toString());
    }
}
