/*
 * Turns a signed ApiRequest into an OkHttp Request in two passes over its parameters. The first
 * pass checks the required ones and fills path placeholders; the second places every non-null
 * value according to its position.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestUtil {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    /**
     * The OkHttp request to scheme://host:port/path: PATH parameters replace "{name}" in the path,
     * QUERY ones go to the query, HEAD ones are headers, FORM ones the form body, a BODY one the
     * raw body. A required parameter without a value throws IllegalArgumentException.
     */
    public static Request parseToOkRequest(ApiRequest apiRequest, Object tag) {
        String path = apiRequest.getPath();
        for (ApiRequest.Param param : apiRequest.getParams()) {
            // An empty string counts as missing, just as null does.
            if (param.required && !Util.isNotEmptyString(param.value)) {
                throw new IllegalArgumentException("missing parameter: " + param.name);
            }
            if (param.position == ParamPosition.PATH) {
                // Replaces every occurrence; for example, path "/users/{id}" with PATH parameter
                // id=7 becomes "/users/7".
                path = path.replace("{" + param.name + "}", param.value);
            }
        }
        HttpUrl.Builder url = HttpUrl.get(apiRequest.getScheme().toLowerCase() + "://" + apiRequest.getHost() + ":"
                + apiRequest.getPort() + path).newBuilder();
        Request.Builder builder = new Request.Builder().tag(tag);
        FormBody.Builder form = new FormBody.Builder();
        RequestBody body = null;
        for (ApiRequest.Param param : apiRequest.getParams()) {
            // Null values are skipped, so optional parameters without one are simply dropped.
            if (param.value == null) {
                continue;
            }
            if (param.position == ParamPosition.QUERY) {
                url.addQueryParameter(param.name, param.value);
            } else if (param.position == ParamPosition.HEAD) {
                builder.header(param.name, param.value);
            } else if (param.position == ParamPosition.FORM) {
                form.add(param.name, param.value);
            } else if (param.position == ParamPosition.BODY) {
                // A later BODY parameter overwrites an earlier one, and any BODY parameter
                // replaces the collected form.
                body = RequestBody.create(TEXT, param.value);
            }
        }
        // OkHttp rejects a GET body and needs one for POST and PUT, so GET keeps a null body while
        // other methods without BODY get the form, empty if need be.
        if (apiRequest.getMethod() != Method.GET && body == null) {
            body = form.build();
        }
        return builder.url(url.build()).method(apiRequest.getMethod().name(), body).build();
    }
}
