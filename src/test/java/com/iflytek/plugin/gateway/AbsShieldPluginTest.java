/*
 * Drives ExampleShieldPlugin through the croodsBridge JavaScript interface of a test container
 * page, then checks both the HTTP request a MockWebServer records and the JSON reply the page
 * receives. setUp points the plugin's static port at the server and gives it a fresh RSA key pair
 * before the page is opened, because the plugin reads its config when it is constructed. Each test
 * configures the server first (HTTPS, queued responses) and then calls request, which blocks until
 * the reply arrives. The tests pass version "1.0.0" or "" for the form-based format and "2.0.0" or
 * "2.1.0" for the parameter-list format.
 */
package com.iflytek.plugin.gateway;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.iflytek.hydra.framework.CroodsBridge;
import com.iflytek.hydra.framework.Page;
import com.iflytek.hydra.framework.TestContainerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AbsShieldPluginTest {

    private final MockWebServer server = new MockWebServer();
    private Page page;
    /**
     * Counts requests so that every callback id in a test is unique: "request1", "request2", and
     * so on.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        // This must run before open(): the plugin copies host and port while it is being
        // constructed.
        ExampleShieldPlugin.port = server.getPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A new 2048-bit pair for each test; the encrypt test decrypts with the private half of
        // this same pair.
        ExampleShieldPlugin.keys = generator.generateKeyPair();
        page = new Page(open());
    }

    private Activity open() {
        return Robolectric.buildActivity(TestContainerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TestContainerActivity.class).putExtra("plugins", new String[]{ExampleShieldPlugin.class.getName()}))
                .setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A request from a page of the given JS SDK version, as croodsBridge gets it; its reply
     */
    private JSONObject request(String version, String parameters) throws Exception {
        // The id lets page.await pick out the reply to this call among any other callbacks the
        // page receives.
        String callbackId = "request" + (++calls);
        CroodsBridge bridge = (CroodsBridge) shadowOf(page.webView).getJavascriptInterface("croodsBridge");
        // The message has the shape that page JavaScript sends, and the version field selects
        // which request format the plugin parses.
        bridge.exec("{\"pluginName\":\"ExampleShieldPlugin\",\"action\":\"request\",\"parameters\":" + parameters
                + ",\"callbackId\":\"" + callbackId + "\",\"version\":\"" + version + "\"}");
        // Waits for exactly one reply to the callback and returns it, so a call that never answers
        // fails here rather than hanging later.
        return page.await(callbackId, 1).get(0);
    }

    private RecordedRequest taken() throws InterruptedException {
        // Returns null if nothing arrives within 3 seconds, so a request that was never sent
        // surfaces as a NullPointerException in the caller.
        return server.takeRequest(3, TimeUnit.SECONDS);
    }

    /**
     * Serves HTTPS with the key of gateway.cer
     */
    private static void useHttps(MockWebServer server) throws Exception {
        // The server presents the key stored in /gateway.p12, so a client that trusts gateway.cer
        // can complete the handshake.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(AbsShieldPluginTest.class.getResourceAsStream("/gateway.p12"), "gateway".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "gateway".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Null trust managers and a null random in init make the JSSE defaults apply; false means
        // the server speaks TLS directly rather than tunneling through a proxy.
        server.useHttps(tls.getSocketFactory(), false);
    }

    @Test
    public void oldFormatPostsTheFormSignedOverHttpsTrustingGatewayCer() throws Exception {
        useHttps(server);
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":1}"));

        JSONObject reply = request("1.0.0", "{\"path\":\"/user/info\",\"parameter\":{\"id\":7}}");

        RecordedRequest recorded = taken();
        assertEquals("POST /user/info HTTP/1.1", recorded.getRequestLine());
        assertEquals("id=7", recorded.getBody().readUtf8());
        assertEquals("app-1", recorded.getHeader("X-Shield-AppId"));
        assertEquals("hydra_default_group_id", recorded.getHeader("X-Shield-GroupId"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret-1".getBytes("UTF-8"), "HmacSHA256"));
        // Rebuilds the signed text as method, path, timestamp and form body joined by newlines,
        // for example "POST\n/user/info\n<timestamp>\nid=7", and keys the HMAC with getAppSecret's
        // "secret-1".
        String signed = "POST\n/user/info\n" + recorded.getHeader("X-Shield-Timestamp") + "\nid=7";
        assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")), Base64.NO_WRAP),
                recorded.getHeader("X-Shield-Signature"));
        assertEquals(10000, reply.getInt("code"));
        // data holds a JSON object serialized as a string, so it is parsed a second time.
        JSONObject data = new JSONObject(reply.getString("data"));
        assertEquals(200, data.getInt("statusCode"));
        // With an application/json content type, the body comes back as an object tagged "dict".
        assertEquals("dict", data.getString("bodyType"));
        assertEquals(1, data.getJSONObject("body").getInt("ok"));
    }

    @Test
    public void oldFormatWithoutParameterPostsAnEmptyForm() throws Exception {
        useHttps(server);
        server.enqueue(new MockResponse().setBody("ok"));

        // Both the empty version and the missing parameter take the old path, and they still yield
        // a POST, with an empty form body.
        JSONObject reply = request("", "{\"path\":\"/ping\"}");

        assertEquals(10000, reply.getInt("code"));
        assertEquals("POST /ping HTTP/1.1", taken().getRequestLine());
    }

    @Test
    public void aHostThatGatewayCerDoesNotNameIsRefused() throws Exception {
        MockWebServer other = new MockWebServer();
        useHttps(other);
        other.enqueue(new MockResponse().setBody("ok"));
        other.start(InetAddress.getByName("127.0.0.2"), 0);
        ExampleShieldPlugin.host = "127.0.0.2";
        ExampleShieldPlugin.port = other.getPort();
        // A new page is required because the plugin reads host and port only when it is
        // constructed.
        page = new Page(open());
        try {
            JSONObject reply = request("1.0.0", "{\"path\":\"/ping\",\"parameter\":{}}");
            assertEquals(99999, reply.getInt("code"));
            // A count of zero shows that the request was refused during the handshake and never
            // reached HTTP.
            assertEquals(0, other.getRequestCount());
        } finally {
            // host is static, so it is reset here for later tests; port needs no reset because
            // setUp assigns it every time.
            ExampleShieldPlugin.host = "localhost";
            other.shutdown();
        }
    }

    @Test
    public void newFormatPlacesParametersAndHandsOnAServerErrorWithItsBody() throws Exception {
        // No useHttps call here, because this request uses the "http" scheme.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));

        // Lowercase "get" becomes GET; the PATH value fills {id}, the QUERY value is
        // percent-encoded (the space becomes %20), and the HEAD value becomes a request header.
        JSONObject reply = request("2.0.0", "{\"path\":\"/items/{id}\",\"scheme\":\"http\",\"method\":\"get\",\"parameter\":["
                + "{\"name\":\"id\",\"value\":\"9\",\"position\":\"PATH\"},{\"name\":\"q\",\"value\":\"a b\",\"position\":\"QUERY\"},"
                + "{\"name\":\"X-Token\",\"value\":\"t\",\"position\":\"HEAD\"}]}");

        RecordedRequest recorded = taken();
        assertEquals("GET /items/9?q=a%20b HTTP/1.1", recorded.getRequestLine());
        assertEquals("t", recorded.getHeader("X-Token"));
        JSONObject data = new JSONObject(reply.getString("data"));
        // A 500 status is still passed back inside data, with its plain-text body tagged "string",
        // and not treated as a plugin error.
        assertEquals(500, data.getInt("statusCode"));
        assertEquals("string", data.getString("bodyType"));
        assertEquals("down", data.getString("body"));
    }

    @Test
    public void encryptSendsTheFormAesEncryptedUnderAKeyForThePublicKey() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));

        // The uppercase "HTTP" scheme is accepted as well, and encrypt replaces the plain form
        // with a single encrypted field.
        request("2.1.0", "{\"path\":\"/pay\",\"scheme\":\"HTTP\",\"encrypt\":true,\"parameter\":[{\"name\":\"sum\",\"value\":\"1\"}]}");

        RecordedRequest recorded = taken();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, ExampleShieldPlugin.keys.getPrivate());
        // X-Shield-Key carries 32 bytes encrypted with RSA under the public key: bytes 0 to 15 are
        // the AES key and bytes 16 to 31 are the CBC IV.
        byte[] keyAndIv = rsa.doFinal(Base64.decode(recorded.getHeader("X-Shield-Key"), Base64.NO_WRAP));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
        // The body is one form field, data=, whose URL-decoded value is the Base64 of the AES
        // ciphertext of the ordinary form "sum=1".
        String data = URLDecoder.decode(recorded.getBody().readUtf8().substring("data=".length()), "UTF-8");
        assertEquals("sum=1", new String(aes.doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8"));
    }

    @Test
    public void missingPathOrRequiredValueIsAnError() throws Exception {
        // No server response is queued: both of these cases must be answered before any request is
        // made.
        JSONObject noPath = request("2.0.0", "{\"parameter\":[]}");
        assertEquals(70060, noPath.getInt("code"));
        JSONObject noValue = request("2.0.0", "{\"path\":\"/a\",\"scheme\":\"HTTP\",\"parameter\":[{\"name\":\"id\",\"required\":true}]}");
        // The required parameter has no value, and the reply's message names it.
        assertEquals("未知错误: missing parameter: id", noValue.getString("data"));
    }
}
