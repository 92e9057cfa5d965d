/*
 * Exposes payment-related native calls to the web page through the Hydra bridge. Each public
 * method takes a JsMessage and answers it through sendResult or sendError, and bridge-level
 * exceptions become error code 20004. Two methods check whether particular apps are present and
 * report isInstall "0" when found and "1" when not. Another reads the address a remote service
 * reports for the device, on a background thread. startPayment passes a charge string to
 * DripPayOne with this object as listener and stores the request in _paymentMsg, so the later
 * success, cancel and error callbacks all reply to that same message.
 */
package com.iflytek.nllp.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.listener.IPayListener;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付插件
 */
public class DirPayPlugin extends HydraPlugin implements IPayListener {

    /**
     * Request that receives the asynchronous payment outcome. startPayment sets it and every
     * listener method reads it, so calling startPayment again before the first payment finishes
     * sends the first payment's outcome to the newer message.
     */
    private JsMessage _paymentMsg = null;

    public DirPayPlugin(HydraEngine hydraEngine) {
        super(hydraEngine);
    }

    /**
     * 支付宝是否安装
     */
    public void checkAliPayInstalled(JsMessage jsMessage) {
        try {
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName componentName = intent.resolveActivity(mContext.getPackageManager());
            boolean canResolveComponentName = componentName != null;
            // Flag convention shared with checkWeixinInstalled: "0" means installed and "1" means
            // absent.
            String isInstall = "1";
            if (canResolveComponentName) {
                isInstall = "0";
            }
            JSONObject retJson = new JSONObject();
            retJson.put("isInstall", isInstall);
            sendResult(jsMessage, JsResult.CODE_SUCCESS, retJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "异常" + e.getMessage());
        }
    }

    /**
     * 微信是否安装
     */
    public void checkWeixinInstalled(JsMessage jsMessage) {
        try {
            JSONObject retJson = new JSONObject();
            try {
                PackageManager pm = mContext.getPackageManager();
                // getPackageInfo throws NameNotFoundException for an absent package, so the catch
                // below is the normal not-installed path and the else branch is only a fallback.
                PackageInfo info = pm.getPackageInfo("com.tencent.mm", 0);
                if (info != null) {
                    retJson.put("isInstall", "0");
                    sendResult(jsMessage, JsResult.CODE_SUCCESS, retJson.toString());
                } else {
                    retJson.put("isInstall", "1");
                    sendResult(jsMessage, JsResult.CODE_SUCCESS, retJson.toString());
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed is still a successful query: it logs and replies CODE_SUCCESS with
                // isInstall "1", never an error code.
                UnicLog.e("dripPayPlugin", "checkWeixinInstalled 检查是否安装微信客户端异常", e);
                retJson.put("isInstall", "1");
                sendResult(jsMessage, JsResult.CODE_SUCCESS, retJson.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "异常" + e.getMessage());
        }
    }

    /**
     * 支付
     */
    private void startPay(Activity activity, String charge, IPayListener listener) {
        try {
            DripPayOne.createPayment(activity, Charge.from(charge), listener);
        } catch (Exception e) {
            UnicLog.e("dripPayPlugin", "startPay 调起支付插件失败", e);
            sendResult(_paymentMsg, -2, "调起插件失败");
        }
    }

    /**
     * 返回ip4地址
     */
    public void getIpAddressString(final JsMessage jsMessage) {
        try {
            // Blocking network I/O runs on a new thread, and the reply is sent later from that
            // thread; the outer try only covers creating and starting the thread.
            new Thread() {
                // Stays empty on every failure path, so failures reply with code 99999 and the
                // text "{}".
                JSONObject result = new JSONObject();

                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL("http://pv.sohu.com/cityjson?ie=utf-8");
                        conn = (HttpURLConnection) url
                                .openConnection();

                        int code = conn.getResponseCode();
                        if (code == 200) {
                            InputStream in = conn.getInputStream();
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(in, "utf-8"));
                            String line = null;
                            StringBuilder builder = new StringBuilder();

                            while ((line = reader.readLine()) != null) {
                                builder.append(line + "\n");
                            }
                            in.close();

                            String response = builder.substring(
                                    builder.indexOf("{"),
                                    builder.indexOf("}") + 1);
                            if (null != response) {
                                try {
                                    JSONObject jobj = new JSONObject(response);
                                    // org.json's optString returns an empty string when cip is
                                    // absent, so a body without that key still replies success
                                    // with an empty ipV4.
                                    String param = jobj.optString("cip");
                                    result.put("ipV4", param);
                                    sendResult(jsMessage, JsResult.CODE_SUCCESS, result.toString());
                                } catch (JSONException e) {
                                    sendResult(jsMessage, 99999, result.toString());
                                }
                            }
                        } else {
                            sendResult(jsMessage, 99999, result.toString());
                        }
                    } catch (MalformedURLException e) {
                        sendResult(jsMessage, 99999, result.toString());
                    } catch (IOException e) {
                        sendResult(jsMessage, 99999, result.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResult(jsMessage, 99999, result.toString());
                    } finally {
                        // Runs after success and after every failure path, so the connection is
                        // always released.
                        if (conn != null)
                            conn.disconnect();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "异常" + e.getMessage());
        }
    }

    /**
     * 支付
     **/
    public void startPayment(JsMessage jsMessage) {
        try {
            // Stored before launching so that listener callbacks, which can arrive any time after
            // createPayment, reply to this request.
            _paymentMsg = jsMessage;
            JSONObject parameters = jsMessage.parameters;
            JSONObject retJson = new JSONObject();
            try {
                String charge = parameters.getString("charge");
                // Passing this as the listener routes order, success, cancel and error events back
                // into this plugin. A missing charge key makes getString throw JSONException,
                // which is caught below and answered with -2.
                DripPayOne.createPayment(mEngine.getWebViewContainer().getActivity(), Charge.from(charge), this);
                retJson.put("callbackType", "method_invoke");
                // A running result keeps the page's callback open: it first sees callbackType
                // method_invoke, then later success or cancel with CODE_SUCCESS, or code -3 from
                // onError.
                sendResult(jsMessage, JsResult.running(retJson.toString()));
            } catch (Exception e) {
                UnicLog.e("dripPayPlugin", "startPayment 调起支付插件失败", e);
                sendResult(jsMessage, -2, "调起插件失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "异常" + e.getMessage());
        }
    }

    /**
     * 下单回调
     * success 是否成功
     * charge
     * msg 描述
     */
    @Override
    public void onOrderEvent(boolean success, Charge charge, String msg) {
        // Only logs in both cases; no reply is sent to _paymentMsg from this callback.
        if (!success) {
            UnicLog.i("dripPayPlugin", "onOrderEvent 下单失败停止支付");
        } else {
            UnicLog.i("dripPayPlugin", "onOrderEvent charge = " + charge + ", msg =" + msg);
        }
    }

    /**
     * 支付完成回调
     */
    @Override
    public void onSuccess(Charge charge) {
        UnicLog.i("dripPayPlugin", "onSuccess 支付成功");
        JSONObject retJson = new JSONObject();
        try {
            // The charge is serialized with fastjson into a string, so the page receives charge as
            // a JSON-encoded string nested inside the result rather than as an object.
            retJson.put("charge", com.alibaba.fastjson.JSON.toJSONString(charge));
            retJson.put("callbackType", "success");
        } catch (JSONException e) {
            UnicLog.e("dripPayPlugin", "onSuccess JSON解析异常", e);
        }
        // Sent even if building retJson failed partway, in which case the page gets whichever keys
        // were already put.
        sendResult(_paymentMsg, JsResult.CODE_SUCCESS, retJson.toString());
    }

    /**
     * 支付取消回调
     */
    @Override
    public void onCancel(Charge charge) {
        UnicLog.i("dripPayPlugin", "onCancel 支付取消 ");
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("charge", com.alibaba.fastjson.JSON.toJSONString(charge));
            retJson.put("callbackType", "cancel");
        } catch (JSONException e) {
            UnicLog.e("dripPayPlugin", "onCancel JSON解析异常", e);
        }
        // Cancel differs from success only by callbackType "cancel"; both use CODE_SUCCESS.
        sendResult(_paymentMsg, JsResult.CODE_SUCCESS, retJson.toString());

    }

    /**
     * 支付异常回调
     */
    @Override
    public void onError(Charge charge, String msg) {
        UnicLog.w("dripPayPlugin", "onError 支付回调error charge=" + charge + ", msg =" + msg);
        JSONObject retJson = new JSONObject();
        try {
            retJson.put("charge", com.alibaba.fastjson.JSON.toJSONString(charge));
            retJson.put("msg", msg);
            // Errors use result code -3 and carry the payment library's message in msg.
            sendResult(_paymentMsg, -3, retJson.toString());
        } catch (JSONException e) {
            UnicLog.e("dripPayPlugin", "onError JSON解析异常", e);
        }
    }
}
