/*
 * Unchecked exception carrying a numeric gateway error code, created only through the factory
 * methods. Loading the class registers each code with its string resource in ErrorMessage, so the
 * message text for a code is available once any of these exceptions has been created.
 */
package com.iflytek.plugin.gateway;

import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

/**
 * 网关错误, with the error code the page gets
 */
public class GatewayException extends RuntimeException {

    public static final int MISS_PARAM = 70060;
    public static final int INCOMPLETE_CONFIG = 70061;
    public static final int SSL_INIT = 70062;
    public static final int NO_CERTIFICATION = 70063;
    public static final int CERTIFICATION_READ = 70064;

    static {
        // Runs once when the class loads, before any factory returns.
        ErrorMessage.add(MISS_PARAM, R.string.gateway_miss_param);
        ErrorMessage.add(INCOMPLETE_CONFIG, R.string.gateway_incomplete_config);
        ErrorMessage.add(SSL_INIT, R.string.gateway_ssl_init);
        ErrorMessage.add(NO_CERTIFICATION, R.string.gateway_no_certification);
        ErrorMessage.add(CERTIFICATION_READ, R.string.gateway_certification_read);
    }

    /**
     * Public so handlers can answer the page with this code.
     */
    public final int errorCode;

    private GatewayException(int errorCode) {
        // The message only repeats the code, e.g. 70061 gives "gateway error 70061".
        super("gateway error " + errorCode);
        this.errorCode = errorCode;
    }

    public static GatewayException createMissParamException() {
        return new GatewayException(MISS_PARAM);
    }

    public static GatewayException createIncompleteConfigException() {
        return new GatewayException(INCOMPLETE_CONFIG);
    }

    public static GatewayException createSSLInitException() {
        return new GatewayException(SSL_INIT);
    }

    public static GatewayException createNoCertificationException() {
        return new GatewayException(NO_CERTIFICATION);
    }

    public static GatewayException createCertificationReadException() {
        return new GatewayException(CERTIFICATION_READ);
    }
}
