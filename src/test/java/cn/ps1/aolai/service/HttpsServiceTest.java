/*
 * Drives HttpsService against a real local HTTP server and checks, through what that server
 * recorded, the request line, headers and form or JSON body of each call and the value the call
 * gives back. One TestServer is started for the whole class and shared by every test. The reset
 * method sets status 200, the JSON answer, no password and no redirect before each test, so a test
 * that changes them affects only itself. Form bodies are turned back into maps with form(), and
 * the digest tests make the server demand HTTP Digest auth. The ConfUtil URLs that some tests
 * assign are static and are not restored, so they stay set for tests that run later.
 */
package cn.ps1.aolai.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;

class HttpsServiceTest {

    /**
     * A server on 127.0.0.1 that records the last request, sets a cookie counting the requests and
     * answers with the status, location and body set; with a password set it asks for HTTP Digest
     * auth.
     */
    static class TestServer {
        final HttpServer server;
        final String url;
        /**
         * request holds "METHOD uri" of the last request and body its raw text; a non-null
         * password turns on the digest check, and a non-null location adds a Location header.
         */
        String request, body, password, location;
        Headers headers;
        /**
         * hits counts every request handled, 401 challenges included, and is also the value of the
         * cookie each reply sets.
         */
        int status, hits;
        /**
         * Must be set before the first request, because handle calls getBytes on it; reset does
         * this.
         */
        String answer;

        TestServer() throws IOException {
            // Port 0 lets the system pick a free port, and url is then built from the port
            // actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The root context matches every path, so any URL on this server reaches handle.
            server.createContext("/", this::handle);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        synchronized void handle(HttpExchange ex) throws IOException {
            hits++;
            // The request is recorded before the auth check, so a rejected attempt also counts as
            // a hit and overwrites request, headers and body.
            request = ex.getRequestMethod() + " " + ex.getRequestURI();
            headers = ex.getRequestHeaders();
            body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            int code = status;
            byte[] out = answer.getBytes(UTF_8);
            // With a password set, a missing or wrong Authorization header turns the reply into a
            // 401 with an empty body and a challenge with realm test and nonce n0, whatever status
            // was set.
            if (password != null && !digestOk(ex.getRequestMethod(), headers.getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", nonce=\"n0\"");
                code = 401;
                out = new byte[0];
            }
            // Every reply sets cookie n to the running count, so the third request is answered
            // with n=3; tests use this to tell which response's cookies the client kept.
            ex.getResponseHeaders().add("Set-Cookie", "n=" + hits);
            if (location != null)
                ex.getResponseHeaders().add("Location", location);
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent as the fixed length.
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        }

        /** RFC 2617 without qop: response = MD5(MD5(user:realm:pass):nonce:MD5(method:uri)). */
        boolean digestOk(String method, String auth) {
            if (auth == null || !auth.startsWith("Digest "))
                return false;
            Map<String, String> f = new HashMap<>();
            // Takes name=value pairs with or without quotes, so username="user" and nc=00000001
            // both parse; only uri and response are used afterwards.
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
            while (m.find())
                f.put(m.group(1), m.group(2));
            // ha1 fixes the user to "user" and the realm to "test", so any other user name or
            // password fails; ha2 uses the uri exactly as the client put it in the header.
            String ha1 = Digest.md5("user:test:" + password), ha2 = Digest.md5(method + ":" + f.get("uri"));
            return Digest.md5(ha1 + ":n0:" + ha2).equals(f.get("response"));
        }

        Map<String, String> form() {
            Map<String, String> map = new HashMap<>();
            // Splits the last body at & and each pair at its first =, URL-decoding both as UTF-8;
            // an empty body or a pair without = throws, so this is only used after a form POST.
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            return map;
        }
    }

    /**
     * A JSON object, so the parsed results of doPost, ssoPost and forward can be compared with
     * Map.of("ok", 1).
     */
    static final String ANSWER = "{\"ok\":1}";
    static TestServer srv;

    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh
     * HttpsService.
     */
    HttpsService http = new HttpsService();

    @BeforeAll
    static void start() throws IOException {
        srv = new TestServer();
    }

    @BeforeEach
    void reset() {
        srv.status = 200;
        srv.answer = ANSWER;
        srv.password = null;
        srv.location = null;
    }

    @AfterAll
    static void stop() {
        // stop(0) closes the server without waiting for exchanges to finish.
        srv.server.stop(0);
    }

    @Test
    void httpGetSendsQueryCookiesAndHeaders() {
        Set<String> cookies = new LinkedHashSet<>(List.of("a=1", "b=2"));
        // The space in "1 2" goes out as +, and each cookie in the set is sent as a Cookie header
        // of its own, in set order.
        assertEquals(ANSWER, http.httpGet(srv.url + "/api", cookies, Map.of("a", "1 2")));
        assertEquals("GET /api?a=1+2", srv.request);
        assertEquals(List.of("a=1", "b=2"), srv.headers.get("Cookie"));
        assertEquals("*/*", srv.headers.getFirst("Accept"));
        assertEquals("no-cache", srv.headers.getFirst("Cache-Control"));
        // Referer is the URL without the added query.
        assertEquals(srv.url + "/api", srv.headers.getFirst("Referer"));

        http.httpGet(srv.url + "/api?b=2", Map.of("a", "1"));
        // Parameters are appended to a query the URL already has, joined with &.
        assertEquals("GET /api?b=2&a=1", srv.request);
        http.httpGet(srv.url + "/api", cookies);
        // With cookies but no parameters, the URL still ends in a bare ?.
        assertEquals("GET /api?", srv.request);
    }

    @Test
    void httpPostSendsFormWithoutNullValues() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "中");
        params.put("b", null);
        // The null-valued b is left out of the form, and the non-ASCII value comes back intact
        // after UTF-8 decoding.
        assertEquals(ANSWER, http.httpPost(srv.url + "/f", Set.of("c=1"), params));
        assertEquals("POST /f", srv.request);
        assertEquals(Map.of("a", "中"), srv.form());
        assertEquals("c=1", srv.headers.getFirst("Cookie"));

        // The string-and-key overload sends the text as jsonstr and the key as k.
        http.httpPost(srv.url, "{}", "key1");
        assertEquals(Map.of("jsonstr", "{}", "k", "key1"), srv.form());
    }

    @Test
    void postDataSendsJson() {
        // postData sends the text itself as the body with a JSON content type, not as a form.
        assertEquals(ANSWER, http.postData(srv.url, "{\"a\":1}"));
        assertEquals("{\"a\":1}", srv.body);
        assertEquals("application/json", srv.headers.getFirst("Content-Type"));
    }

    @Test
    void statusCheckKeepsHeadersOfLastPassingResponse() throws InterruptedException {
        srv.status = 302;
        // A 302 without Location still counts as passing, and its body is returned.
        assertEquals(ANSWER, http.httpPost(srv.url));
        Set<String> own = Set.of("n=" + srv.hits);
        // The same HttpsService is called from another thread, which gets a later cookie; own
        // still being reported shows that the other thread's call does not replace this thread's
        // kept headers.
        Thread other = new Thread(() -> http.httpPost(srv.url));
        other.start();
        other.join();
        assertEquals(own, http.getCookies());
        // The header name is given in lowercase and yields the same set.
        assertEquals(own, http.getHeader("set-cookie"));
        srv.status = 500;
        // A 500 fails with httpFailed and leaves the cookies of the last passing response in
        // place.
        FailedException e = assertThrows(FailedException.class, () -> http.httpGet(srv.url, Map.of()));
        assertEquals("httpFailed", e.getMessage());
        assertEquals(own, http.getCookies());
    }

    @Test
    void doPostSendsJsonstrAndKeyAndGivesMap() {
        // The map goes out serialized as jsonstr, and the JSON reply comes back parsed into a map.
        assertEquals(Map.of("ok", 1), http.doPost(srv.url, Map.of("a", 1), "key1"));
        assertEquals(Map.of("jsonstr", "{\"a\":1}", "k", "key1"), srv.form());

        http.doPost(srv.url, "{}");
        // With no key given, k falls back to ConfUtil.APP_KEY.
        assertEquals(ConfUtil.APP_KEY, srv.form().get("k"));
        srv.answer = "[1]";
        // A reply that is a JSON array, not an object, ends in FailedException, as json2Map does.
        assertThrows(FailedException.class, () -> http.doPost(srv.url, "{}"));
    }

    @Test
    void sendPostGivesBytes() {
        // sendPost returns the raw reply bytes and sends the same form as the string-and-key
        // httpPost.
        assertArrayEquals(ANSWER.getBytes(UTF_8), http.sendPost(srv.url, "{}", "key1"));
        assertEquals(Map.of("jsonstr", "{}", "k", "key1"), srv.form());
    }

    @Test
    void ssoAndCorePostGoToConfiguredUrls() {
        ConfUtil.SSO_URL = srv.url + "/sso";
        ConfUtil.APP_CORE = srv.url;
        ConfUtil.APP_MAIN = "/main";
        assertEquals(Map.of("ok", 1), http.ssoPost("/login", Map.of("u", "x")));
        // ssoPost appends the path to SSO_URL.
        assertEquals("POST /sso/login", srv.request);
        assertEquals("{\"u\":\"x\"}", srv.form().get("jsonstr"));
        http.corePost("/ws", Map.of());
        // corePost joins APP_CORE, APP_MAIN and the path, here the server URL followed by
        // /main/ws.
        assertEquals("POST /main/ws", srv.request);
    }

    @Test
    void forwardPostsTheRequestOn() {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app/user/get");
        req.setContextPath("/app");
        req.addParameter("jsonstr", "{\"a\":\"1\"}");
        req.addHeader("Cookie", "sid=9");
        ConfUtil.SSO_URL = srv.url + "/sso";
        assertEquals(Map.of("ok", 1), http.forward(req));
        // The request URI /app/user/get with context /app gives /user/get, which is posted under
        // SSO_URL with jsonstr passed on unchanged.
        assertEquals("POST /sso/user/get", srv.request);
        assertEquals("{\"a\":\"1\"}", srv.form().get("jsonstr"));

        assertEquals(Map.of("ok", 1), http.forward(srv.url + "/to", req));
        // With a target URL given, the form gets k as APP_KEY, and the incoming Cookie header is
        // passed on.
        assertEquals(Map.of("jsonstr", "{\"a\":\"1\"}", "k", ConfUtil.APP_KEY), srv.form());
        assertEquals("sid=9", srv.headers.getFirst("Cookie"));
    }

    @Test
    void ticketPostSendsSm4EncryptedJson() throws Exception {
        Map<String, String> host = new HashMap<>(Map.of("ticket", "t1", "url", srv.url + "/enc"));
        // Without spec the call gives null, and a five-digit spec gives null as well.
        assertNull(http.httpPost(host, Map.of("a", 1)));
        host.put("spec", "12345");
        assertNull(http.httpPost(host, Map.of("a", 1)));
        int hits = srv.hits;

        host.put("spec", ConfUtil.ENC_KEY);
        assertEquals(ANSWER, http.httpPost(host, Map.of("a", 1)));
        // Only one request reaches the server for the call that succeeds.
        assertEquals(hits + 1, srv.hits);
        // The ticket goes out as a plain form field, while jsonstr is hex ciphertext that is
        // decrypted below with the same key and cipher to check it holds the data's JSON.
        assertEquals("t1", srv.form().get("ticket"));
        HexFormat hex = HexFormat.of();
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.parseHex(ConfUtil.ENC_KEY), "SM4"));
        byte[] plain = cipher.doFinal(hex.parseHex(srv.form().get("jsonstr")));
        assertEquals("{\"a\":1}", new String(plain, UTF_8));
    }

    @Test
    void digestDownloadWritesTheFile(@TempDir Path dir) throws IOException {
        srv.password = "pw";
        Path file = dir.resolve("f.txt");
        assertTrue(http.digestDownload("user", "pw", srv.url + "/f", file.toString()));
        assertEquals(ANSWER, Files.readString(file));
        // A directory as the target path gives false.
        assertFalse(http.digestDownload("user", "pw", srv.url + "/f", dir.toString()));
        srv.status = 404;
        srv.answer = "missing";
        assertFalse(http.digestDownload("user", "pw", srv.url + "/f", file.toString()));
        // A 404 gives false and leaves the earlier file contents as they were.
        assertEquals(ANSWER, Files.readString(file));
    }

    @Test
    void digestJsonRequestSendsEachMethod() throws IOException {
        srv.password = "pw";
        for (String method : List.of("POST", "GET", "PUT", "DELETE")) {
            assertEquals(ANSWER, http.digestJsonRequest("user", "pw", srv.url + "/d", "{\"a\":1}", method));
            // Each method reaches the server with the JSON body once the digest check passes.
            assertEquals(method + " /d", srv.request);
            assertEquals("{\"a\":1}", srv.body);
        }
        // A wrong password keeps getting a 401, which ends in FailedException.
        assertThrows(FailedException.class, () -> http.digestJsonRequest("user", "no", srv.url, "{}", "POST"));

        TestServer other = new TestServer();
        other.status = 200;
        other.answer = ANSWER;
        other.password = "pw";
        srv.status = 302;
        // srv redirects to a second server that also demands digest auth, reached through
        // localhost.
        srv.location = "http://localhost:" + other.server.getAddress().getPort() + "/d";
        assertThrows(FailedException.class, () -> http.digestJsonRequest("user", "pw", srv.url + "/r", "{}", "GET"));
        // other recorded GET /d, so the redirect was followed, yet the call above still failed.
        assertEquals("GET /d", other.request);
        other.server.stop(0);
    }

    @Test
    void urlConnectSendsTheMethodAsked() {
        assertEquals(ANSWER, http.urlConnect(srv.url + "/api", Map.of("a", "1")));
        assertEquals("GET /api?a=1", srv.request);
        http.urlConnect(srv.url + "/p", "{}", "PUT");
        assertEquals("PUT /p", srv.request);
        assertEquals("{}", srv.body);
        srv.status = 500;
        srv.answer = "bad";
        assertEquals("bad", http.urlConnect(srv.url, "{}", "POST"));
        // Connecting to port 0 fails, and the call gives null instead of throwing.
        assertNull(http.urlConnect("http://127.0.0.1:0/", "{}", "POST"));
    }
}
