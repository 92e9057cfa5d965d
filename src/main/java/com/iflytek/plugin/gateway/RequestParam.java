/*
 * Holds one gateway request as read from the page: the target path, group, scheme and HTTP method,
 * whether it is encrypted, and a list of named parameters, each with a value, a position in the
 * request and a required flag. The class and its nested ParamDetail expose getters only, and
 * nothing in them sets a field.
 */
package com.iflytek.plugin.gateway;

import java.util.List;

/**
 * 网关请求参数 of the new format: {path, groupId, scheme, method, encrypt,
 * parameter: [{name, value, position, required}]}
 */
public class RequestParam {

    private String path;
    private String groupId;
    private String scheme;
    private String method;
    /**
     * When true, the request is encrypted with the key from IGateWayConfig.getPublicKey.
     */
    private boolean encrypt;
    private List<ParamDetail> parameter;

    public String getPath() {
        return path;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getScheme() {
        return scheme;
    }

    public String getMethod() {
        return method;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public List<ParamDetail> getParameter() {
        return parameter;
    }

    public static class ParamDetail {

        private String name;
        private String value;
        // HEAD, QUERY, PATH, FORM or BODY; FORM when not given
        private String position;
        private boolean required;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getPosition() {
            return position;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
