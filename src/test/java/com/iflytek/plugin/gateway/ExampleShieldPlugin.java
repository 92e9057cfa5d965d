/*
 * Serves as AbsShieldPlugin's configuration in tests: it supplies a fixed app id and secret, plus
 * a host, port and public key that the tests set through static fields before each page constructs
 * the plugin.
 */
package com.iflytek.plugin.gateway;

import android.util.Base64;

import com.iflytek.hydra.framework.HydraEngine;

import java.security.KeyPair;

/**
 * An example of an app's gateway plugin: its config. The values are read during construction, so they are
 * static.
 */
public class ExampleShieldPlugin extends AbsShieldPlugin {
    static String host = "localhost";
    static int port;
    static KeyPair keys;

    public ExampleShieldPlugin(HydraEngine engine) {
        super(engine);
    }

    public String getAppId() {
        return "app-1";
    }

    public String getAppSecret() {
        return "secret-1";
    }

    public String getHost() {
        return host;
    }

    public int getHttpPort() {
        return port;
    }

    /**
     * HTTP and HTTPS share a port, so the same mock server answers whichever scheme a request
     * uses.
     */
    public int getHttpsPort() {
        return port;
    }

    public String getStage() {
        return "RELEASE";
    }

    public String getPublicKey() {
        // keys must be set before this is called; the public key's encoding is Base64-encoded
        // without line breaks.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }
}
