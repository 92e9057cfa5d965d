package com.tencent.sonic.sdk;

/**
 * Stand-in for VasSonic's SonicConfig: the stand-in engine has nothing to configure.
 */
public class SonicConfig {

    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
