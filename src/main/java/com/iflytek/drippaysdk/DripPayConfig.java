/*
 * Holds the payment SDK settings: ids for the wx and qq channels, a server address, callback and
 * contract fields, a sign value, a debug flag and a connect timeout. Instances come only from the
 * nested Builder, whose build copies every field into a new config. The config has only getters,
 * so its values are fixed once it is built.
 */
package com.iflytek.drippaysdk;

/**
 * DrippaySdk 初始化配置类
 */
public class DripPayConfig {

    /**
     * 微信appid
     */
    private String wxAppId;
    /**
     * 微信合作伙伴id（即商户号）
     */
    private String wxPartnerId;
    /**
     * qqAppId
     */
    private String qqAppId;
    /**
     * qq 商务号
     */
    private String qqBargainerId;
    /**
     * qq 回调scheme
     */
    private String qqCallbackScheme;

    /**
     * 是否为调试模式
     */
    private boolean debugMode;
    private String unPayMode;
    private String osspAppid;
    private String osspServerUrl;
    private String notify_url;
    private String userid;
    private String planid;
    private String contract_display_account;
    private String sign;
    private int connectTimeout;

    /**
     * Private so that Builder.build is the only way to create a config.
     */
    private DripPayConfig() {
    }


    public String getWxAppId() {
        return wxAppId;
    }

    public String getWxPartnerId() {
        return wxPartnerId;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public String getQqBargainerId() {
        return qqBargainerId;
    }

    public String getQqCallbackScheme() {
        return qqCallbackScheme;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getUnPayMode() {
        return unPayMode;
    }

    public String getOsspAppid() {
        return osspAppid;
    }

    public String getOsspServerUrl() {
        return osspServerUrl;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getUserid() {
        return userid;
    }

    public String getPlanid() {
        return planid;
    }

    public String getContract_display_account() {
        return contract_display_account;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Returned exactly as set on the builder, 1500 by default; zero or negative values are not
     * rejected anywhere here.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * The setters return void, so calls cannot be chained: set each value in its own statement,
     * then call build. A builder can be built more than once, and later setter calls do not change
     * configs that were already built.
     */
    public static class Builder {

        /**
         * Fields without an initializer stay null in the built config unless their setter is
         * called.
         */
        private String wxAppId;
        private String wxPartnerId;

        private String qqAppId;
        private String qqBargainerId;
        private String qqCallbackScheme;

        /**
         * Defaults used when the matching setter is never called: unPayMode "00", debug off,
         * preset server and notify addresses, and a connect timeout of 1500.
         */
        private String unPayMode = "00";
        private boolean debugMode = false;
        private String osspAppid;
        private String osspServerUrl = "http://test.payserver.example/drippay/api/";
        private String notify_url = "http://test";
        private String userid;
        private String planid;
        private String contract_display_account;
        private String sign;
        private int connectTimeout = 1500;

        /**
         * Each setter stores the value as given; null or empty strings are accepted and carried
         * into the config.
         */
        public void setWxAppId(String wxAppId) {
            this.wxAppId = wxAppId;
        }

        public void setWxPartnerId(String wxPartnerId) {
            this.wxPartnerId = wxPartnerId;
        }

        public void setQqAppId(String qqAppId) {
            this.qqAppId = qqAppId;
        }

        public void setQqBargainerId(String qqBargainerId) {
            this.qqBargainerId = qqBargainerId;
        }

        public void setQqCallbackScheme(String qqCallbackScheme) {
            this.qqCallbackScheme = qqCallbackScheme;
        }

        /**
         * Stored as given; this class does not compute or check any signature.
         */
        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        public void setUnPayMode(String unPayMode) {
            this.unPayMode = unPayMode;
        }

        public void setOsspAppid(String osspAppid) {
            this.osspAppid = osspAppid;
        }

        public void setOsspServerUrl(String osspServerUrl) {
            this.osspServerUrl = osspServerUrl;
        }

        public void setNotify_url(String notify_url) {
            this.notify_url = notify_url;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setPlanid(String planid) {
            this.planid = planid;
        }

        public void setContract_display_account(String contract_display_account) {
            this.contract_display_account = contract_display_account;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        /**
         * Copies all fifteen fields. A field added to the config also needs a setter and an
         * assignment here, or the built config keeps the Java default for that field.
         */
        public DripPayConfig build() {
            DripPayConfig dripPayConfig = new DripPayConfig();
            dripPayConfig.wxAppId = wxAppId;
            dripPayConfig.wxPartnerId = wxPartnerId;
            dripPayConfig.qqAppId = qqAppId;
            dripPayConfig.qqBargainerId = qqBargainerId;
            dripPayConfig.qqCallbackScheme = qqCallbackScheme;
            dripPayConfig.debugMode = debugMode;
            dripPayConfig.unPayMode = unPayMode;
            dripPayConfig.osspAppid = osspAppid;
            dripPayConfig.osspServerUrl = osspServerUrl;
            dripPayConfig.sign = sign;
            dripPayConfig.notify_url = notify_url;
            dripPayConfig.userid = userid;
            dripPayConfig.planid = planid;
            dripPayConfig.contract_display_account = contract_display_account;
            dripPayConfig.connectTimeout = connectTimeout;
            return dripPayConfig;
        }


    }

}
