/*
 * Configures a gateway client from IGateWayConfig and turns requests into asynchronous ApiRequest
 * calls. The constructor copies appId, secret, host, ports, stage and public key into inherited
 * BaseApp fields. It throws GatewayException when a required one is empty, so every instance has
 * them. Both request forms build an ApiRequest, add parameters, install for HTTPS an OkHttp client
 * that trusts only the bundled certificate, and pass the request to asyncInvoke with the caller's
 * callback and tag. Certificate loading and TLS setup are repeated on every HTTPS request.
 */
package com.iflytek.plugin.gateway;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiClient;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.BaseApp;
import com.iflytek.hydra.framework.HydraLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public class HydraGatewayApp extends BaseApp {
    private static final String DEFAULT_GROUP_ID = "hydra_default_group_id";
    /**
     * Application context, so the instance does not hold on to an Activity.
     */
    private Context mContext;

    HydraGatewayApp(Context context, IGateWayConfig config) {
        // Config is checked first, so an incomplete config throws before the context or client is
        // touched.
        initAndCheckConfig(config);
        mContext = context.getApplicationContext();
        apiClient = new ApiClient();
    }

    /**
     * Example: path "/a", no groupId, scheme "http" and no method give ApiRequest("HTTP", POST,
     * "/a", 0, default group), and the client already set on apiClient is left unchanged.
     */
    public <T> void request(RequestParam param, ApiCallback<T> callback, Object tag)
            throws JSONException {

        String path = param.getPath();
        if (TextUtils.isEmpty(path)) {
            throw GatewayException.createMissParamException();
        }
        //无网关分组id时，默认使用default分组id
        String groupId = TextUtils.isEmpty(param.getGroupId()) ? DEFAULT_GROUP_ID : param.getGroupId();

        // Scheme defaults to HTTPS and is upper-cased, so "https" also matches the check before
        // sending.
        String scheme = TextUtils.isEmpty(param.getScheme()) ? "HTTPS" : param.getScheme().toUpperCase();
        // valueOf throws IllegalArgumentException for a name that is not in Method; the plugin
        // reports that as a generic failure.
        Method method = TextUtils.isEmpty(param.getMethod()) ? Method.POST
                : Method.valueOf(param.getMethod().toUpperCase());
        boolean encrypt = param.isEncrypt();

        // The encrypt flag is passed as 1 or 0.
        ApiRequest request = new ApiRequest(scheme, method, path, encrypt ? 1 : 0, groupId);
        List<RequestParam.ParamDetail> paramList = param.getParameter();
        if (paramList != null && !paramList.isEmpty()) {
            for (RequestParam.ParamDetail detail : paramList) {
                // Each parameter defaults to FORM position; an unknown position name throws the
                // same way an unknown method does.
                ParamPosition paramPosition = TextUtils.isEmpty(detail.getPosition()) ? ParamPosition.FORM
                        : ParamPosition.valueOf(detail.getPosition().toUpperCase());
                request.addParam(detail.getName(), detail.getValue(), paramPosition, detail.isRequired());
            }
        }

        // Only HTTPS swaps in the certificate-trusting client; other schemes keep whatever client
        // apiClient already holds.
        if ("HTTPS".equals(scheme)) {
            apiClient.setOkHttpClient(getSafeClient());
        }

        asyncInvoke(request, callback, tag);
    }

    /**
     * 无groupId请求
     */
    public <T> void request(String path, JSONObject params, ApiCallback<T> callback, Object tag)
            throws JSONException {

        // An empty path is rejected before anything is built.
        if (TextUtils.isEmpty(path)) {
            throw GatewayException.createMissParamException();
        }

        // The old form is always HTTPS POST, unencrypted, in the default group.
        ApiRequest request = new ApiRequest("HTTPS", Method.POST, path, 0, DEFAULT_GROUP_ID);
        if (params != null) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Every value is read with getString, so {"n":1} is sent as n=1; all fields are
                // optional FORM params.
                request.addParam(key, params.getString(key), ParamPosition.FORM, false);
            }
        }

        apiClient.setOkHttpClient(getSafeClient());
        asyncInvoke(request, callback, tag);
    }

    /**
     * Copies config into BaseApp fields; httpPort and httpsPort are copied but not checked for
     * emptiness.
     */
    private void initAndCheckConfig(IGateWayConfig config) {
        appId = config.getAppId();
        appSecret = config.getAppSecret();
        host = config.getHost();
        httpPort = config.getHttpPort();
        httpsPort = config.getHttpsPort();
        stage = config.getStage();
        publicKey = config.getPublicKey();

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(host)
                || TextUtils.isEmpty(stage) || TextUtils.isEmpty(publicKey)) {
            throw GatewayException.createIncompleteConfigException();
        }
    }

    /**
     * Builds a client whose trust store holds only the gateway certificate from assets, so TLS
     * succeeds only for servers chained to it. Hostnames are still checked with OkHttp's default
     * verifier, and connect, read and write timeouts are all 10 seconds.
     */
    private OkHttpClient getSafeClient() {
        InputStream inputStream = readCertification();
        try {
            CertificateFactory cerCF = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty store to receive the single certificate.
            keyStore.load(null);
            java.security.cert.Certificate keyStoreCert = cerCF.generateCertificate(inputStream);
            keyStore.setCertificateEntry("0", keyStoreCert);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());

            return new OkHttpClient().newBuilder().sslSocketFactory(sslContext.getSocketFactory())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    }).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS).build();
        } catch (Exception e) {
            throw GatewayException.createSSLInitException();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    HydraLog.e(e);
                }
            }
        }

    }

    /**
     * Copies the gateway.cer asset into memory and returns an okio Buffer stream over that copy.
     * The asset stream is closed here and the returned stream is closed by getSafeClient. A
     * missing asset and a read failure throw different GatewayExceptions.
     */
    private InputStream readCertification() {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open("gateway.cer");
        } catch (IOException e) {
            throw GatewayException.createNoCertificationException();
        }
        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            InputStream cerInputStream = new Buffer().write(buffer).inputStream();
            inputStream.close();
            return cerInputStream;
        } catch (IOException e) {
            throw GatewayException.createCertificationReadException();
        }
    }
}
