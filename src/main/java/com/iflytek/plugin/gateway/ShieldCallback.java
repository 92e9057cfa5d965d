/*
 * Delivers a gateway call's code, response text and status for a JS message.
 */
package com.iflytek.plugin.gateway;

import com.iflytek.hydra.framework.bridge.JsMessage;

public interface ShieldCallback {
    void callback(JsMessage jsMessage, int errorCode, String resp, int status);
}
