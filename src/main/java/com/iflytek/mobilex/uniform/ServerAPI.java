/*
 * A single shared client for the uniform server: init stores the URL, httpPost turns a RequestData
 * into JSON and sends it through VolleyWrapper, and parseResponse turns the reply text back into a
 * ResponseData. init must run before httpPost, because the URL starts out null.
 */
package com.iflytek.mobilex.uniform;

import android.content.Context;

import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;
import com.iflytek.mobilex.utils.JsonUtil;

/**
 * The uniform (route) server: requests are posted to one URL as {@link RequestData} JSON and
 * answered with {@link ResponseData} JSON
 */
public class ServerAPI {

    private static final ServerAPI INSTANCE = new ServerAPI();

    private String mUrl;

    public static ServerAPI getInstance() {
        return INSTANCE;
    }

    /**
     * @param url     the server's URL
     * @param encrypt the server's encryption is not known here: requests go as plain JSON
     * @param debug   not used
     */
    public void init(Context context, String url, boolean encrypt, boolean debug) {
        mUrl = url;
    }

    public void httpPost(RequestData data, int timeoutMs, VolleyWrapper.IResponseListener listener) {
        // VolleyWrapper calls the listener on the main thread.
        VolleyWrapper.post(mUrl, JsonUtil.toJson(data), timeoutMs, listener);
    }

    /**
     * @return the response, or null when it is not a response's JSON
     */
    public ResponseData parseResponse(String response) {
        return JsonUtil.fromJson(response, ResponseData.class);
    }
}
