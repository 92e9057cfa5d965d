/*
 * Supplies AbsRoutePlugin with its settings: a route URL held in a static field, no route
 * encryption, and a fixed app id.
 */
package com.iflytek.plugin.route;

import com.iflytek.hydra.framework.HydraEngine;

/**
 * An example of an app's route plugin: its config. The URL is read during construction, so it is
 * static.
 */
public class ExampleRoutePlugin extends AbsRoutePlugin {
    /**
     * Null until something assigns it; getRouteUrl returns whatever it holds at the moment of the
     * call.
     */
    static String url;

    public ExampleRoutePlugin(HydraEngine engine) {
        super(engine);
    }

    public String getRouteUrl() {
        return url;
    }

    public boolean isRouteEnc() {
        return false;
    }

    public String getAppId() {
        return "app-1";
    }
}
