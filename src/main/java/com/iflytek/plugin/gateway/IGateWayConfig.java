/*
 * Supplies the gateway connection settings: the app's credentials, the host with separate HTTP and
 * HTTPS ports, a stage name and the public key used for encrypted requests.
 */
package com.iflytek.plugin.gateway;

/**
 * 网关配置, given by the app's gateway plugin. The values are read while the plugin is being
 * constructed, so they must not depend on the subclass's own fields.
 */
public interface IGateWayConfig {

    String getAppId();

    String getAppSecret();

    String getHost();

    int getHttpPort();

    int getHttpsPort();

    String getStage();

    /**
     * Base64 of the gateway's X.509 RSA public key, which encrypts requests sent with encrypt
     */
    String getPublicKey();
}
