package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic's SonicSessionConfig: keeps the flags; the stand-in session serves no
 * cache, so none of them changes what it loads.
 */
public class SonicSessionConfig {
    boolean supportLocalServer;
    boolean supportCacheControl;

    public static class Builder {
        private final SonicSessionConfig config = new SonicSessionConfig();

        public Builder setSupportLocalServer(boolean support) {
            config.supportLocalServer = support;
            return this;
        }

        public Builder setSupportCacheControl(boolean support) {
            config.supportCacheControl = support;
            return this;
        }

        public SonicSessionConfig build() {
            return config;
        }
    }
}
