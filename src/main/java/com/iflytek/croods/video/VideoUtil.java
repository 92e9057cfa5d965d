/*
 * Static helpers for the video player. They format millisecond times as clock strings, read the
 * SDK level once when the class loads, measure the full display in pixels, convert pixels to dp
 * and build a TLS socket factory. The socket factory uses TrustAllManager, whose checks all
 * delegate to the platform's default X509 trust manager. TrustAllHostnameVerifier likewise
 * delegates to HttpsURLConnection's default verifier. The only shared state is the cached SDK
 * level, which getScreenSize reads through isJellyBeanMr1OrHigher.
 */
package com.iflytek.croods.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VideoUtil {

    /**
     * Fallback used when the SDK string cannot be parsed, so an unknown build counts as newer than
     * any version check.
     */
    private static final int ANDROID_SDK_VERSION_PREVIEW = Integer.MAX_VALUE;
    private static final int _ANDROID_SDK_VERSION;
    static {
        int sdkVersion = ANDROID_SDK_VERSION_PREVIEW;
        try {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception ex) {
            // ignore
        } finally {
            // Assigning in finally sets the final field exactly once, on both the success path and
            // the failure path.
            _ANDROID_SDK_VERSION = sdkVersion;
        }
    }


    public static String getTimeDisplayString(long time) {
        // Times over one hour switch to an hour field: 90,000 ms gives "01:30" and 3,700,000 ms
        // gives "01:01:40".
        String pattern = "mm:ss";
        if (time > 60 * 60 * 1000)
            pattern = "HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern,
                Locale.ENGLISH);
        // The long is formatted as a date counted from the epoch, so pinning the zone to GMT stops
        // the local offset from being added to the duration.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return formatter.format(time);
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return _ANDROID_SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Returns {width, height} in pixels. On API 17 and up getRealMetrics is called directly. Older
     * builds look it up by reflection, and if that lookup or call throws, getMetrics fills the
     * metrics instead, which may leave out system decorations and so give a smaller size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getScreenSize(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int[] screenSize = new int[2];
        DisplayMetrics realMetrics = new DisplayMetrics();
        if (isJellyBeanMr1OrHigher()) {
            display.getRealMetrics(realMetrics);
        } else {
            try {
                Method method = Class.forName("android.view.Display")
                        .getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, realMetrics);
            } catch (Exception e) {
                display.getMetrics(realMetrics);
            }
        }
        screenSize[0] = realMetrics.widthPixels;
        screenSize[1] = realMetrics.heightPixels;
        return screenSize;
    }

    /**
     * Divides by the display density: 90 px at density 1.5 gives 60 dp. A null context yields -1
     * instead of throwing.
     */
    public static float pxToDp(Context context, float px) {
        if (context == null) {
            return -1;
        }
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a TLS context whose trust decisions go through TrustAllManager and returns its socket
     * factory. Any exception during setup is swallowed and null is returned, so callers must
     * handle a null result.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new TrustAllManager() },
                    new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;
    }

    // Custom X509TrustManager
    public static class TrustAllManager implements X509TrustManager {
        /**
         * Resolved when the object is constructed, so a platform with no X509 manager makes the
         * constructor throw IllegalStateException; inside createSSLSocketFactory that exception is
         * caught and the method returns null.
         */
        private final X509TrustManager mDefault = defaultTrustManager();

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates,
                // and the first X509 manager it returns is the one used.
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            mDefault.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            mDefault.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefault.getAcceptedIssuers();
        }
    }

    // Custom Hostname Verifier
    public static class TrustAllHostnameVerifier implements HostnameVerifier {
        /**
         * Captured when the class is initialised, so a default verifier set later through
         * HttpsURLConnection is not picked up.
         */
        private static final HostnameVerifier DEFAULT_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
    }

}
