/*
 * Bridges JS messages to the gateway. request reads path and parameter from the message, picks the
 * old or the versioned request form, and hands HydraGatewayApp a MyCallBack. MyCallBack routes the
 * HTTP outcome back through callback, which this class implements as ShieldCallback. The gateway
 * app is built in the constructor from the IGateWayConfig getters that subclasses supply. If that
 * config is incomplete, the error is only logged and the app is rebuilt on the next request, so
 * the caller receives the error code. Responses are flattened by responseToJSON into a JSON string
 * of status, headers and body.
 */
package com.iflytek.plugin.gateway;

import android.text.TextUtils;

import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraVersion;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.mobilex.utils.JsonUtil;

import java.lang.ref.SoftReference;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsShieldPlugin extends HydraPlugin implements IGateWayConfig, ShieldCallback {

    protected static final String REQUEST_TAG = "hydra_tag";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_PARAMS = "parameter";
    /**
     * Null while construction keeps failing; request retries creating it on every call until it
     * succeeds.
     */
    private HydraGatewayApp app;

    public AbsShieldPlugin(HydraEngine engine) {
        super(engine);
        init();
    }

    /**
     * Runs inside the constructor, so the subclass config getters are called before the subclass's
     * own instance fields are assigned and must not depend on them.
     */
    private void init() {
        try {
            app = new HydraGatewayApp(mContext, this);
        } catch (GatewayException e) {
            // Only a GatewayException is caught, so bad config never stops the plugin from being
            // created.
            HydraLog.e(mContext.getString(ErrorMessage.get(e.errorCode)));
        }
    }

    public <T> void request(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        String version = jsMessage.version;
        Object json = null;
        // parameter is optional; when it is absent or JSON null, json stays null, which on the old
        // path means no form fields are sent.
        if ((!params.isNull(PARAM_PARAMS))) {
            json = params.get(PARAM_PARAMS);
        }

        // The callback holds only soft references to this plugin and the message, so it does not
        // keep either alive while the call is in flight.
        ApiCallback callback = new MyCallBack<>(this, jsMessage);
        try {
            // 构造时配置不全时 app 为空，此处重建以答复其错误码
            if (app == null) {
                app = new HydraGatewayApp(mContext, this);
            }
            // 无版本、旧版本或参数为对象时使用旧网关格式
            if (TextUtils.isEmpty(version) || HydraVersion.isBeforeVersionControl(version)
                    || json instanceof JSONObject) {
                // A non-object parameter that reaches this branch through an empty or old version
                // fails this cast and is reported by the generic catch with 99999.
                app.request(params.getString(PARAM_PATH), (JSONObject) json, callback, REQUEST_TAG);
            } else {
                // The whole parameters object, path included, is mapped onto RequestParam through
                // its JSON text.
                RequestParam requestParam = JsonUtil.fromJson(params.toString(), RequestParam.class);
                app.request(requestParam, callback, REQUEST_TAG);
            }
        } catch (GatewayException e) {
            sendError(jsMessage, e.errorCode);
        } catch (Exception e) {
            sendError(jsMessage, 99999, e.getMessage());
        }
    }

    /**
     * Adapts ApiCallback results to ShieldCallback. If the plugin or the message has been
     * reclaimed by the time the reply arrives, the result is dropped without any reply.
     */
    private static class MyCallBack<T> implements ApiCallback<T> {

        private SoftReference<ShieldCallback> mShieldCallback = null;

        private SoftReference<JsMessage> mJsMessage = null;

        public MyCallBack(ShieldCallback shieldCallback, JsMessage jsMessage) {
            this.mShieldCallback = new SoftReference<ShieldCallback>(shieldCallback);
            this.mJsMessage = new SoftReference<JsMessage>(jsMessage);
        }

        @Override
        public void onDownloadProgress(ApiProgress downloadProgress) {

        }

        @Override
        public void onSuccess(ApiResponse response, T obj) {
            ShieldCallback shieldCallback = mShieldCallback.get();
            JsMessage jsMessage = mJsMessage.get();
            if (shieldCallback == null || jsMessage == null) {
                return;
            }
            shieldCallback.callback(jsMessage, JsResult.CODE_SUCCESS, responseToJSON(response), JsResult.STATUS_FINISHED);
        }

        @Override
        public void onFailed(ApiResponse response) {
            ShieldCallback shieldCallback = mShieldCallback.get();
            JsMessage jsMessage = mJsMessage.get();
            if (shieldCallback == null || jsMessage == null) {
                return;
            }
            // Failed HTTP replies are serialised like successful ones and sent with CODE_SUCCESS,
            // so the JS side tells them apart by statusCode.
            shieldCallback.callback(jsMessage, JsResult.CODE_SUCCESS, responseToJSON(response), JsResult.STATUS_FINISHED);
        }

        @Override
        public void onException(Exception exp) {
            ShieldCallback shieldCallback = mShieldCallback.get();
            JsMessage jsMessage = mJsMessage.get();
            if (shieldCallback == null || jsMessage == null) {
                return;
            }
            // Transport exceptions go to callback with 99999, which callback turns into sendError.
            shieldCallback.callback(jsMessage, 99999, exp.getMessage(), JsResult.STATUS_FINISHED);
        }

        @Override
        public void onHttpDone() {

        }
    }

    /**
     * Builds statusCode, statusReasonPhrase, contentType, headers, bodyType and body. A body that
     * parses as a JSON object is embedded as an object with bodyType dict. Anything else,
     * including a JSON array, stays text with bodyType string.
     */
    private static String responseToJSON(ApiResponse response) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusCode", response.getStatusCode());
            jsonObject.put("statusReasonPhrase", response.getStatusReasonPhrase());
            jsonObject.put("contentType", response.getContentType());
            jsonObject.put("headers", new JSONObject(JsonUtil.toJson(response.getHeaders())));
            Charset charset = response.getCharset();
            // A response with no charset is decoded with the platform default.
            if (charset == null)
                charset = Charset.defaultCharset();
            String dataString = new String(response.getBody(), charset);
            Object body = dataString;

            try {
                body = new JSONObject(dataString);
            } catch (JSONException e) {
                // ignore
            }
            if (body instanceof JSONObject) {
                jsonObject.put("bodyType", "dict");
            } else {
                jsonObject.put("bodyType", "string");
            }
            jsonObject.put("body", body);
        } catch (JSONException e) {
            HydraLog.e(e);
        }
        return jsonObject.toString();
    }


    /**
     * Only CODE_SUCCESS produces a result; any other code reaches JS as an error with resp as its
     * message.
     */
    @Override
    public void callback(JsMessage jsMessage, int errorCode, String resp, int status) {
        if (errorCode == JsResult.CODE_SUCCESS) {
            sendResult(jsMessage, new JsResult(errorCode, resp, status));
        } else {
            sendError(jsMessage, errorCode, resp);
        }
    }
}
