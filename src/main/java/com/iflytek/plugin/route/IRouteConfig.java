/*
 * Supplies the route plugin's endpoint URL, whether route traffic is encrypted, and the app id.
 */
package com.iflytek.plugin.route;

/**
 * 路由配置, given by the app's route plugin. The URL and encryption flag are read while the plugin
 * is being constructed, so they must not depend on the subclass's own fields.
 */
public interface IRouteConfig {

    String getRouteUrl();

    boolean isRouteEnc();

    String getAppId();
}
