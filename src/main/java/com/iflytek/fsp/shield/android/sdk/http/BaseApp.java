/*
 * Prepares and sends this app's gateway requests. asyncInvoke sets the host and port, encrypts if
 * asked, signs, and passes the request to apiClient with an adapter from ICallback to the caller's
 * ApiCallback. Because encrypt and sign edit the parameter list in place, the caller's ApiRequest
 * afterwards holds the added headers and, when encrypted, no plaintext form parameters.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import android.util.Base64;

import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An app of the gateway: sends its requests to host, on httpPort or httpsPort by scheme, signed
 * with its appSecret.
 * <p>
 * Signing: the headers X-Shield-AppId, X-Shield-Stage, X-Shield-GroupId, X-Shield-Timestamp (ms)
 * and X-Shield-Signature, the Base64 HmacSHA256 under appSecret of
 * "METHOD\npath\ntimestamp\n" followed by the query, path, form and body parameters as
 * "name=value", sorted and joined with "&amp;".
 * <p>
 * Encryption (encrypt 1): the form and body parameters, URL-encoded as a form, go AES/CBC encrypted
 * with a new 128-bit key as the one form parameter "data" (Base64); the header X-Shield-Key carries
 * key and IV (32 bytes) RSA/ECB/PKCS1 encrypted with publicKey (Base64).
 */
public class BaseApp {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Nothing here assigns these. host, the ports, apiClient, appSecret and, when encrypting,
     * publicKey must all be set before asyncInvoke.
     */
    protected String appId;
    protected String appSecret;
    protected String host;
    protected String stage;
    protected String publicKey;
    protected int httpPort;
    protected int httpsPort;
    protected ApiClient apiClient;

    public <T> void asyncInvoke(ApiRequest request, final ApiCallback<T> callback, Object tag) {
        request.setHost(host);
        // Only the exact string "HTTP" picks httpPort; "HTTPS" or any other value, even lower-case
        // "http", picks httpsPort.
        request.setPort("HTTP".equals(request.getScheme()) ? httpPort : httpsPort);
        try {
            // Encrypting before signing means the signature covers the "data" parameter, not the
            // plaintext form and body parameters that encrypt removes.
            if (request.getEncrypt() == 1) {
                encrypt(request);
            }
            sign(request);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Checked failures become an IllegalStateException, thrown before any callback can
            // fire.
            throw new IllegalStateException(e.getMessage(), e);
        }
        apiClient.api(request, new ICallback() {
            @Override
            public void onDownloadProgress(ApiProgress downloadProgress) {
                callback.onDownloadProgress(downloadProgress);
            }

            @Override
            public void onHttpDone() {
                callback.onHttpDone();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The typed object is always null, because nothing here parses the body.
                callback.onSuccess(response, null);
            }

            @Override
            public void onFailed(ApiResponse response) {
                callback.onFailed(response);
            }

            @Override
            public void onException(Exception exp) {
                callback.onException(exp);
            }
        }, tag);
    }

    /**
     * Builds the text to sign and adds the five X-Shield headers. For example, an unencrypted POST
     * to /x at timestamp 1000 with query b=2 and form a=1 signs "POST\n/x\n1000\na=1&b=2".
     */
    private void sign(ApiRequest request) throws GeneralSecurityException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        List<String> pairs = new ArrayList<>();
        for (ApiRequest.Param param : request.getParams()) {
            // HEAD parameters and null values stay out of the signed text, and values go in raw
            // rather than URL-encoded.
            if (param.position != ParamPosition.HEAD && param.value != null) {
                pairs.add(param.name + "=" + param.value);
            }
        }
        // Whole "name=value" strings are sorted by char code, so "B=1" comes before "a=1" and
        // duplicate names are ordered by value.
        Collections.sort(pairs);
        StringBuilder text = new StringBuilder(request.getMethod().name()).append('\n').append(request.getPath())
                .append('\n').append(timestamp).append('\n');
        for (int i = 0; i < pairs.size(); i++) {
            text.append(i == 0 ? "" : "&").append(pairs.get(i));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(UTF8), "HmacSHA256"));
        request.addParam("X-Shield-AppId", appId, ParamPosition.HEAD, false);
        request.addParam("X-Shield-Stage", stage, ParamPosition.HEAD, false);
        request.addParam("X-Shield-GroupId", request.getGroupId(), ParamPosition.HEAD, false);
        request.addParam("X-Shield-Timestamp", timestamp, ParamPosition.HEAD, false);
        request.addParam("X-Shield-Signature", base64(mac.doFinal(text.toString().getBytes(UTF8))),
                ParamPosition.HEAD, false);
    }

    /**
     * Collects the FORM and BODY parameters in list order as a URL-encoded form and removes them
     * through the iterator so the loop can keep going. A space becomes "+", so name "a b" followed
     * by x 1 gives "name=a+b&x=1".
     */
    private void encrypt(ApiRequest request) throws GeneralSecurityException, UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Iterator<ApiRequest.Param> it = request.getParams().iterator(); it.hasNext(); ) {
            ApiRequest.Param param = it.next();
            if (param.position == ParamPosition.FORM || param.position == ParamPosition.BODY) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.value), "UTF-8"));
                it.remove();
            }
        }
        // A fresh value for each request: bytes 0 to 15 are the AES-128 key and bytes 16 to 31 the
        // CBC IV, and all 32 bytes go RSA-encrypted into X-Shield-Key.
        byte[] keyAndIv = new byte[32];
        new SecureRandom().nextBytes(keyAndIv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                new IvParameterSpec(keyAndIv, 16, 16));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))));
        // An empty form still encrypts, to one 16-byte padding block. "data" is a FORM parameter,
        // so the request goes out as a form body.
        request.addParam("data", base64(aes.doFinal(form.toString().getBytes(UTF8))), ParamPosition.FORM, false);
        request.addParam("X-Shield-Key", base64(rsa.doFinal(keyAndIv)), ParamPosition.HEAD, false);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
