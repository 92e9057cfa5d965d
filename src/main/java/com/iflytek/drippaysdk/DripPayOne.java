/*
 * Static entry point for payments. After initialize stores a DripPayConfig, orderAndCreatePayment
 * posts an order to the server, and ChargeResponseListener feeds the reply back into
 * createPayment, which builds a channel-specific IPay through PayFactory and launches it. Each
 * launched payment is kept in paymentMap under the session id its IPay reports. The
 * dispatchSuccess, dispatchCancel and dispatchError callbacks look up that entry, remove it and
 * notify its listener. contractWeixin follows the same request pattern for a WeChat contract, and
 * its reply goes to ContractResponseListener.
 */
package com.iflytek.drippaysdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.iflytek.drippaysdk.apiholder.QQAPI;
import com.iflytek.drippaysdk.apiholder.WXAPI;
import com.iflytek.drippaysdk.constant.ApiAction;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.entities.ContractSubmit;
import com.iflytek.drippaysdk.entities.GoodInfo;
import com.iflytek.drippaysdk.entities.OrderSubmit;
import com.iflytek.drippaysdk.entities.Payment;
import com.iflytek.drippaysdk.exception.DripPayException;
import com.iflytek.drippaysdk.listener.IContractListener;
import com.iflytek.drippaysdk.listener.IPayListener;
import com.iflytek.drippaysdk.network.OsspRequest;
import com.iflytek.drippaysdk.pay.abs.IPay;
import com.iflytek.drippaysdk.pay.impl.PayFactory;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mm.opensdk.constants.Build;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 入口类
 */
public class DripPayOne {

    /**
     * 日志Tag
     */
    public static final String TAG = "DripPayOne";

    /**
     * 存储所有支付实体类对象
     */
    private static Map<String, Payment> paymentMap = new ConcurrentHashMap<String, Payment>();



    /**
     * Assigned only by initialize. orderAndCreatePayment, contractWeixin and getConfig read it
     * directly, so they depend on initialize having run first.
     */
    private static DripPayConfig config;

    /**
     * 生成订单，请求Charge数据
     *
     * @param info
     *            订单信息实体类
     * @param way
     *            第三方渠道event
     */
    public static void orderAndCreatePayment(Activity activity, GoodInfo info,
                                             PayWay way, IPayListener listener)
            throws DripPayException {

        // The channel checks run first, so a missing app id or an absent app fails before any
        // order is built or sent.
        checkPayChannel(activity, way);

        if(TextUtils.isEmpty(config.getOsspAppid()) || TextUtils.isEmpty(config.getSign())){
            throw new DripPayException("checkPayParams()： appidOSSP is null");
        }

        // The amount must be positive and the subject and body non-empty; price, quantity and
        // extra info are passed on without checks.
        if (info.getAmount() <= 0 || TextUtils.isEmpty(info.getSubject()) || TextUtils.isEmpty(info.getBody())) {
            // 数据不全不处理
            throw new DripPayException("Goodinfo not enough or not right");
        }

        Random rand = new SecureRandom();
        Date now = new Date();
        final OrderSubmit order;

        OrderSubmit.Builder builder = new OrderSubmit.Builder();
        // The nonce is a signed random int written as decimal text, so it can be negative, for
        // example "-1234".
        builder.setNonce_str(Integer.toString(rand.nextInt()));
        // Concatenates the OSSP app id, the channel's string form, the current milliseconds and a
        // random suffix from 0 to 126. For example, app id A1, channel text wxpay, time 1000 and
        // suffix 5 give A1wxpay10005.
        builder.setOrder_no(DripPayOne.getConfig().getOsspAppid() + way + now.getTime() + rand.nextInt(127));
        builder.setAmount(info.getAmount());
        builder.setSubject(info.getSubject());
        builder.setBody(info.getBody());
        builder.setChannel(way);
        builder.setNotfy_url(DripPayOne.getConfig().getNotify_url());
        builder.setPrice(info.getPrice());
        builder.setQuantity(info.getQuantity());
        builder.setChannel_extra(info.getInfoExtra());

        // Any exception from build() is rethrown as a DripPayException with a fixed message, so
        // callers handle a single exception type.
        try {
            order = builder.build();
        } catch (Exception e) {
            throw new DripPayException("订单生成失败");
        }
        final ChargeResponseListener responseListener = new ChargeResponseListener(
                listener, activity);
        final OsspRequest request = new OsspRequest(config.getConnectTimeout(), responseListener);
        String url = config.getOsspServerUrl();
        // Adds a slash only when it is absent, so the server URL works with or without a trailing
        // slash; for example, base/api becomes base/api/ before the action is joined.
        if (url != null && !url.endsWith("/")) {
            url += "/";
        }
        // The method returns nothing; the outcome reaches the caller through
        // ChargeResponseListener and then the IPayListener.
        request.request(url + ApiAction.order_submit, order.toJson());
    }

    /**
     * 创建支付
     *
     * @param charge
     *            支付凭证对象
     */
    public static void createPayment(Activity activity, Charge charge,
                                     IPayListener payListener) throws DripPayException {

        Logging.d(TAG,
                "createPayment()"
                        + " activity = " + activity
                        + ", charge = " + charge
                        + ", payListener = " + payListener
        );

        if (activity == null) {
            Logging.d(TAG, "createPayment() activity can't be null");
            throw new DripPayException("activity can't be null");
        }
        if (charge == null) {
            Logging.d(TAG, "createPayment() charge can't be null");
            throw new DripPayException("charge can't be null");
        }

        // checkParams is the charge's own validation, and a false result stops the payment before
        // the channel is checked.
        boolean chargeValid = charge.checkParams();
        if (!chargeValid) {
            Logging.d(TAG, "createPayment() charge is invalid");
            throw new DripPayException("charge is invalid");
        }

        // The channel is checked again here because createPayment is public and can be called
        // directly with a charge from elsewhere.
        checkPayChannel(activity, charge.getChannel());

        // A null result means PayFactory has no implementation for this channel, which the else
        // branch below reports as a DripPayException.
        IPay payObj = PayFactory.createPay(charge);

        if (payObj != null) {
            Logging.d(TAG, "createPayment() pay is created, pay = "
                    + payObj);

            // The session id is read only after init, and it is the key the dispatch methods later
            // use to find this payment.
            payObj.init(activity, charge);

            String paySession = payObj.getPaySession();
            Logging.d(TAG, "createPayment() pay is initialized,"
                    + " paySession = " + paySession);

            Payment payment = paymentMap.get(paySession);

            // A call that produces a session id already in the map is ignored: no listener is
            // stored and pay() is not called again. An entry leaves the map only through one of
            // the dispatch methods.
            if (payment == null) {
                payment = new Payment();
                payment.setCharge(charge);
                payment.setPayListener(payListener);
                // The entry is stored before pay() starts, so a dispatch triggered by the pay flow
                // can find it.
                paymentMap.put(paySession, payment);

                payObj.pay();
                Logging.d(TAG, "createPayment() launch pay");
            } else {
                // this payment object is exist, ignore this pay process.
                Logging.d(TAG,
                        "createPayment()"
                                + " pay with same paySession is running,"
                                + " ignore this pay");
            }
        } else {
            Logging.d(TAG,
                    "createPayment() pay channel '" + charge.getChannel()
                            + "' is not supported,"
                            + " you may need to upgrade DripPayOne SDK");
            throw new DripPayException("pay channel '" + charge.getChannel()
                    + "' is not supported,"
                    + " you may need to upgrade DripPayOne SDK");
        }
    }

    // 检查渠道参数是否设置不规范
    private static void checkPayChannel(Activity ac, PayWay channelEvent)
            throws DripPayException {

        // Falls back to a default-built config when initialize has not run, so the checks below
        // have an object to read.
        DripPayConfig payConfig = config;
        if (payConfig == null) {
            payConfig = new DripPayConfig.Builder().build();
        }

        // Only qpay and wxpay are checked here; any other channel passes without checks.
        if (PayWay.qpay == channelEvent) {

            if(TextUtils.isEmpty(payConfig.getQqAppId())) {
                Logging.d(TAG,
                        "createPayment() qqAppId is not set to DripPayOne");
                throw new DripPayException("createPayment() qqAppId is not set to DripPayOne");
            }

            if (TextUtils.isEmpty(payConfig.getQqBargainerId())) {
                Logging.d(TAG,
                        "createPayment() qqBargainerId is not set to DripPayOne");
                throw new DripPayException("createPayment() qqBargainerId is not set to DripPayOne");
            }

            if (TextUtils.isEmpty(payConfig.getQqCallbackScheme())) {
                Logging.d(TAG,
                        "createPayment() qqCallbackScheme is not set to DripPayOne");
                throw new DripPayException("createPayment() qqCallbackScheme is not set to DripPayOne");
            }

            if (!isSupportQQPay(ac)) {
                Logging.d(TAG,
                        "createPayment() device has no qq pay ability, please upgrade or install qq");
                throw new DripPayException("device has no qq pay ability, please upgrade or install qq");
            }

        } else if (PayWay.wxpay == channelEvent) {
            if(TextUtils.isEmpty(payConfig.getWxAppId())){
                Logging.d(TAG,
                        "createPayment() wxAppId is not set to DripPayOne");
                throw new DripPayException("createPayment() wxAppId is not set to DripPayOne");

            }

            if(TextUtils.isEmpty(payConfig.getWxPartnerId())){
                Logging.d(TAG,
                        "createPayment() wxPartnerId is not set to DripPayOne");
                throw new DripPayException("createPayment() wxPartnerId is not set to DripPayOne");
            }

            if (!isSupportWXPay(ac)) {
                Logging.d(TAG,
                        "createPayment() device has no wechat pay ability, please upgrade or install wechat");
                throw new DripPayException("device has no wechat pay ability, please upgrade or install wechat");
            }
        }

    }

    /**
     * Asks the server for a WeChat contract page. The WeChat app id must be set; when it is empty,
     * this throws a RuntimeException instead of a DripPayException. The result and the opening of
     * the page are handled by ContractResponseListener.
     */
    public static void contractWeixin(Context ctx,
                                      IContractListener iContractListener) {

        if (TextUtils.isEmpty(getConfig().getWxAppId())) {
            throw new RuntimeException(
                    "Weixin contract erro : wxAppid cannot be empty");
        }

        Random rand = new SecureRandom();
        ContractSubmit contract;

        ContractSubmit.Builder builder = new ContractSubmit.Builder();
        builder.setChannel(PayWay.wxpay);
        builder.setNonce_str(Integer.toString(rand.nextInt()));
        try {
            contract = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            contract = null;
        }
        final ContractResponseListener responseListener = new ContractResponseListener(
                iContractListener, ctx);
        final OsspRequest request = new OsspRequest(config.getConnectTimeout(), responseListener);
        String url = config.getOsspServerUrl();
        if (url != null && !url.endsWith("/")) {
            url += "/";
        }
        request.request(url + ApiAction.contract_submit, contract.toJson());
    }

    /**
     *
     * 此方法负责SDK的初始化，在调用生成订单接口前，一定要首先调用此方法设置DripPayConfig
     *
     */
    public static void initialize(DripPayConfig config) throws DripPayException {

        if (config == null) {
            Logging.d(TAG, "initialize() config can't be null");
            throw new DripPayException("config can't be null");
        }

        // Debug logging is switched before the config is stored, so the setting applies to all
        // later calls.
        Logging.setDebugMode(config.isDebugMode());

        // A later call replaces the previous config for every request that follows.
        DripPayOne.config = config;

    }

    /**
     * 通知支付成功事件
     */
    public static void dispatchSuccess(String paySession) {

        Logging.d(TAG, "dispatchSuccess() paySession = " + paySession);

        // The entry is removed before the listener is notified, so a repeated callback for the
        // same session after this point finds nothing and only logs.
        Payment payment = paymentMap.get(paySession);

        if (payment != null) {
            paymentMap.remove(paySession);

            IPayListener listener = payment.getPayListener();

            if (listener != null) {
                listener.onSuccess(payment.getCharge());
                Logging.d(TAG, "dispatchSuccess() dispatched");
            } else {
                Logging.d(TAG, "dispatchSuccess() listener is null, ignore");
            }
        } else {
            Logging.d(TAG, "dispatchSuccess() payment not exist");
        }
    }

    /**
     * 通知支付撤销事件
     */
    public static void dispatchCancel(String paySession) {

        Logging.d(TAG, "dispatchCancel() paySession = " + paySession);

        // Same lookup-and-remove pattern as dispatchSuccess; the listener gets onCancel with the
        // charge stored at launch.
        Payment payment = paymentMap.get(paySession);

        if (payment != null) {
            paymentMap.remove(paySession);

            IPayListener listener = payment.getPayListener();

            if (listener != null) {
                listener.onCancel(payment.getCharge());
                Logging.d(TAG, "dispatchCancel() dispatched");
            } else {
                Logging.d(TAG, "dispatchCancel() listener is null, ignore");
            }
        } else {
            Logging.d(TAG, "dispatchCancel() payment not exist");
        }
    }

    /**
     * 通知支付错误事件
     */
    public static void dispatchError(String paySession, String errMsg) {

        Logging.d(TAG, "dispatchError() "
                + "paySession = " + paySession
                + ", errMsg = " + errMsg);

        // Same pattern again; errMsg is passed to onError unchanged, and null is allowed.
        Payment payment = paymentMap.get(paySession);

        if (payment != null) {
            paymentMap.remove(paySession);

            IPayListener listener = payment.getPayListener();

            if (listener != null) {
                listener.onError(payment.getCharge(), errMsg);
                Logging.d(TAG, "dispatchError() dispatched");
            } else {
                Logging.d(TAG, "dispatchError() listener is null, ignore");
            }
        } else {
            Logging.d(TAG, "dispatchError() payment not exist");
        }
    }

    /**
     * 判断是否支持有对应的支付通道
     *
     * @param way
     *            支付方式
     * @param context
     *            上下文对象
     * @return true 支持，反之则不支持
     */
    public static boolean isSupport(PayWay way, Context context) {
        // Any PayWay value without a case falls through and returns false.
        switch (way) {
            case alipay:
                return isSupportAlipay(context);
            case unionpay:
                return isSupportUnionPay(context);
            case qpay:
                return isSupportQQPay(context);
            case wxpay:
                return isSupportWXPay(context);
        }

        return false;
    }

    /**
     * 检查QQ支付功能
     */
    private static boolean isSupportQQPay(Context c) {

        boolean support = false;

        if (c == null) {
            Logging.d(TAG, "isSupportQQPay() context can't be null");
            throw new IllegalArgumentException("context can't be null");
        }

        // Unlike the WeChat check, this one needs the QQ app id from the stored config, and throws
        // IllegalStateException instead of returning false when the id is missing.
        if (config == null
                || TextUtils.isEmpty(config.getQqAppId())) {

            Logging.d(TAG, "isSupportQQPay()"
                    + " qqAppId is not set to DripPayOne");

            throw new IllegalStateException("qqAppId is not set to DripPayOne");
        }

        Context appContext = c.getApplicationContext();

        // Requires both an installed mobile QQ and its support for the "pay" API.
        if (QQAPI.getApi(appContext).isMobileQQInstalled()
                && QQAPI.getApi(appContext).isMobileQQSupportApi("pay")) {
            support = true;
        }

        return support;
    }

    /**
     * 检查微信支付功能
     */
    private static boolean isSupportWXPay(Context c) {

        boolean support = false;

        if (c == null) {
            Logging.d(TAG, "isSupportWXPay() context can't be null");
            throw new IllegalArgumentException("context can't be null");
        }

        Context appContext = c.getApplicationContext();

        // 570425345 为微信支付所需的最低SDK版本
        if (WXAPI.getInstance(appContext).isWXAppInstalled()
                && WXAPI.getInstance(appContext).getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
            support = true;
        }

        return support;
    }

    /**
     * 检查银联支付功能
     */
    private static boolean isSupportUnionPay(Context c) {
        // Reports support without inspecting the device, so isSupport returns true for unionpay,
        // and for alipay through the method below.
        return true;
    }

    /**
     * 检查支付宝支付功能
     */
    private static boolean isSupportAlipay(Context c) {
        return true;
    }

    /**
     * Returns null until initialize has run.
     */
    public static DripPayConfig getConfig() {
        return config;
    }
}
