/*
 * Forwards JavaScript requests to a route server. request validates the message, packs the method
 * name and parameters into a RequestData with createRequestData, and posts it through the shared
 * ServerAPI singleton. The reply comes back on a Volley listener: a parsed response is reformatted
 * through LaterResponse and sent as success, and failures are mapped to error codes. Subclasses
 * supply the server URL and encryption flag through IRouteConfig.
 */
package com.iflytek.plugin.route;

import android.content.Context;

import com.google.gson.JsonObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.bean.AppInfo;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.uniform.ServerAPI;
import com.iflytek.mobilex.uniform.VolleyWrapper;
import com.iflytek.mobilex.uniform.domain.DeviceInfo;
import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsRoutePlugin extends HydraPlugin implements IRouteConfig {
    private static final String TAG = AbsRoutePlugin.class.getSimpleName();

    private static final String PARAM_METHOD = "m";
    private static final String PARAM_TIMEOUT = "t";
    private static final String PARAM_PARAMETERS = "p";

    public AbsRoutePlugin(HydraEngine engine) {
        super(engine);
        // This runs from the constructor, so subclass overrides of getRouteUrl and isRouteEnc are
        // called before the subclass's own field initializers and constructor body have run, and
        // must not rely on instance fields. Every instance reinitializes the same singleton.
        ServerAPI.getInstance().init(mContext, getRouteUrl(), isRouteEnc(), false);
    }

    public void request(final JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        // This check comes first: when getNetworkModel returns 0, the call ends with 70002 before
        // any parameter is read.
        if (NetworkUtils.getNetworkModel(mContext) == 0) {
            sendError(jsMessage, 70002);
            return;
        }

        if (params.isNull(PARAM_METHOD)) {
            sendResult(jsMessage, 20004, PARAM_METHOD);
            return;
        }
        String method = params.getString(PARAM_METHOD);
        // The timeout is 15000 when "t" is absent or JSON null; with "t":5000 it is 5000.
        int timeout = params.isNull(PARAM_TIMEOUT) ? 15000 : params.getInt(PARAM_TIMEOUT);
        JsonObject paramsJson;
        try {
            // A missing "p" makes getString throw, and the catch leaves paramsJson null;
            // createRequestData turns that into an empty object, so the request is still sent.
            paramsJson = JsonUtil.parseJsonObject(params.getString(PARAM_PARAMETERS));
        } catch (JSONException e) {
            // 请求参数为空时以空参数发送，以"No value for p"方式提示
            UnicLog.w(TAG, "No value for p");
            paramsJson = null;
        }

        RequestData requestData = createRequestData(mContext, getAppId(), method, paramsJson);
        ServerAPI.getInstance().httpPost(requestData, timeout, new VolleyWrapper.IResponseListener() {
            @Override
            public void onResponse(String response) {
                ResponseData data = ServerAPI.getInstance().parseResponse(response);
                // A response body that parseResponse cannot turn into ResponseData is answered
                // with 20005.
                if (data == null) {
                    AbsRoutePlugin.this.sendError(jsMessage, 20005);
                    UnicLog.e(TAG, "parse response fail");
                    return;
                }

                LaterResponse laterResponse = LaterResponse.format(data);
                JsResult result = new JsResult(JsResult.CODE_SUCCESS, JsonUtil.toJson(laterResponse));
                AbsRoutePlugin.this.sendResult(jsMessage, result);
            }

            @Override
            public void onError(VolleyError error) {
                UnicLog.e(TAG, error.getMessage(), error);
                // Timeouts and lost connections share code 40001, and every other Volley error
                // becomes 99999 carrying the error's text.
                if (error instanceof TimeoutError
                        || error instanceof NoConnectionError) {
                    AbsRoutePlugin.this.sendError(jsMessage, 40001);
                } else {
                    AbsRoutePlugin.this.sendError(jsMessage, 99999, error.toString());
                }
            }
        });
    }

    /**
     * 创造请求数据
     *
     * @param context  上下文句柄
     * @param appid    Appid
     * @param method   方法名
     * @param paraJson json格式参数
     * @return 数据请求对象
     */
    public static RequestData createRequestData(Context context, String appid, String method, JsonObject paraJson) {
        // 映射参数形式为服务请求参数
        RequestData rData = new RequestData();
        rData.setAppId(appid);
        // The serial number is a random UUID with its four hyphens removed, which leaves 32 hex
        // characters.
        rData.setRequestSn(UUID.randomUUID().toString().replaceAll("-", ""));
        rData.setMethod(method);

        // A null parameter object is replaced by an empty one, so the request always carries
        // parameters.
        if (paraJson != null) {
            rData.setRequestParams(paraJson);
        } else {
            rData.setRequestParams(new JsonObject());
        }

        rData.setAppVersion(AppInfo.getFullVersion(context));

        try {
            // A failure to collect device info is only printed, and the request is returned
            // without it.
            rData.setDeviceInfo(DeviceInfo.getDefaultDeviceInfo(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rData;
    }
}
