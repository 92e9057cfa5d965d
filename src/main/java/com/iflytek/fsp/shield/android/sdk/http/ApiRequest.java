/*
 * Describes one gateway call. The caller fixes the scheme, method, path, encryption and group,
 * then adds parameters. BaseApp.asyncInvoke sets the host and port and rewrites the parameter list
 * while encrypting and signing, and RequestUtil then turns the result into an OkHttp request.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A gateway request: the API's path in a group, its parameters, and the host and port
 * {@link BaseApp} sends it to
 */
public class ApiRequest {

    private final String scheme;
    private final Method method;
    private final String path;
    private final int encrypt;
    private final String groupId;
    /**
     * Keeps insertion order and allows duplicate names. getParams exposes this list itself, and
     * BaseApp edits it in place.
     */
    private final List<Param> params = new ArrayList<>();
    /**
     * Left unset until BaseApp.asyncInvoke fills them from the app's settings, so port is 0 before
     * then.
     */
    private String host;
    private int port;

    /**
     * @param scheme  "HTTP" or "HTTPS"
     * @param encrypt 1 to send the form encrypted
     */
    public ApiRequest(String scheme, Method method, String path, int encrypt, String groupId) {
        this.scheme = scheme;
        this.method = method;
        this.path = path;
        this.encrypt = encrypt;
        this.groupId = groupId;
    }

    /**
     * @param required a required parameter without a value fails the request
     */
    public void addParam(String name, String value, ParamPosition position, boolean required) {
        // Parameters are appended in call order. Signing sorts them anyway, but the encrypted form
        // keeps this order.
        params.add(new Param(name, value, position, required));
    }

    public String getScheme() {
        return scheme;
    }

    public Method getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<Param> getParams() {
        return params;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public static class Param {

        public final String name;
        public final String value;
        public final ParamPosition position;
        public final boolean required;

        /**
         * The constructor is package-private, so parameters are only made through addParam, and
         * their fields are final.
         */
        Param(String name, String value, ParamPosition position, boolean required) {
            this.name = name;
            this.value = value;
            this.position = position;
            this.required = required;
        }
    }
}
