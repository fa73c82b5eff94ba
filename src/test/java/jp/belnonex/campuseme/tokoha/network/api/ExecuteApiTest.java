/*
 * Runs the app's real API callables against a local JDK HttpServer. The server takes the stub
 * server's port, records the latest request and answers with whatever reply holds. Each test sets
 * reply before a call; afterwards signedParams parses the recorded OAuth header, recomputes the
 * HMAC-SHA1 signature from the recorded method, path, query and body, and returns the decoded
 * parameters. Stopping the capture server then shows that a refused connection becomes the network
 * error bean.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.belnonex.campuseme.tokoha.AppTestSupport;
import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.db.DBAdapter;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiAccessToken;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiBase;
import jp.belnonex.campuseme.tokoha.network.bean.ResApiNotice;
import jp.belnonex.campuseme.tokoha.utils.SharedPreferenceUtil;

/**
 * ExecuteApi through real callables against a capture server on the app's port (in place of the
 * campus stub): requests are OAuth-signed (the signature is recomputed here per RFC 5849), their
 * parameters arrive decoded, replies are parsed into the beans, and no server gives EF99009.
 */
public class ExecuteApiTest extends AppTestSupport {

    /**
     * Written by the server's handler thread and read by the test after the call returns. Each
     * request overwrites every field.
     */
    private HttpServer capture;
    private String method, path, query, body, authorization;
    private String reply;

    @Before
    public void startCapture() throws Exception {
        // The stub server is stopped so that its port can be bound here.
        server.stop();
        // A backlog of 0 leaves the queue length to the system default.
        capture = HttpServer.create(new InetSocketAddress("127.0.0.1", serverPort()), 0);
        capture.createContext("/", ex -> {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The body is read in 4096-byte chunks until end of stream, so a form of any length is
            // captured whole.
            for (int n; (n = ex.getRequestBody().read(buffer)) != -1; ) {
                in.write(buffer, 0, n);
            }
            body = in.toString("UTF-8");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client gets a fixed Content-Length rather than
            // chunked output.
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        capture.start();
    }

    @After
    public void stopCapture() {
        capture.stop(0);
    }

    private static String enc(String s) throws Exception {
        // This turns URLEncoder's form encoding into RFC 3986 percent-encoding. For example, "ver
        // 1/2" becomes "ver%201%2F2" instead of "ver+1%2F2".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> form(String encoded) throws Exception {
        // A TreeMap sorts the keys, so toString gives the stable order that the assertions compare
        // against.
        Map<String, String> params = new TreeMap<>();
        // A null or empty query or body gives no parameters. Splitting on the first "=" keeps any
        // encoded "=" inside a value.
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }

    /** Checks the recorded request's Authorization header and its HMAC-SHA1 signature; returns its parameters. */
    private Map<String, String> signedParams(String token, String tokenSecret) throws Exception {
        assertTrue(authorization, authorization.startsWith("OAuth "));
        Map<String, String> oauth = new TreeMap<>();
        // This matches each key="value" pair of the header, skipping the leading "OAuth" scheme
        // word.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("YOUR_CONSUMER_KEY", oauth.get("oauth_consumer_key"));
        assertEquals(token, oauth.get("oauth_token"));
        // The signature is taken out because it is not part of its own base string.
        String signature = oauth.remove("oauth_signature");
        Map<String, String> params = form(query);
        // Body parameters overwrite query parameters that have the same key.
        params.putAll(form(body));
        TreeMap<String, String> all = new TreeMap<>();
        // Keys and values are encoded before they go into the TreeMap, so the sort uses encoded
        // keys as the signature base string needs.
        for (Map<String, String> part : new Map[]{oauth, params}) {
            for (Map.Entry<String, String> e : part.entrySet()) {
                all.put(enc(e.getKey()), enc(e.getValue()));
            }
        }
        String normalized = all.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        // The base string has the form METHOD&enc(server_url + path)&enc(sorted params), with "&"
        // and "=" inside the parameter part encoded a second time.
        String base = method + "&" + enc(app().getString(R.string.server_url) + path) + "&" + enc(normalized);
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the encoded consumer secret and the encoded token secret joined by "&".
        mac.init(new SecretKeySpec((enc("YOUR_CONSUMER_SECRET") + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
        return params;
    }

    @Test
    public void postsAreSignedSendDecodedFormsAndParseTheReplyOrGiveTheNetworkError() throws Exception {
        // The stored token and secret become the callables' oauth_token and signing secret.
        SharedPreferenceUtil.storeStr(app(), "accessToken", "tok-1");
        SharedPreferenceUtil.storeStr(app(), "accessTokenSecret", "sec-1");
        reply = "{\"status\":\"200\",\"error\":null,\"result\":{}}";
        // The comment text contains "&", "%" and "=", which shows that encoding on the client and
        // decoding here round-trip it unchanged.
        assertEquals("200", new A0302SendCommentCallable(app(), "2", "今日の授業 & 100% = 良い", "2024-04-08 09:05:00", "1001").call().getStatus());
        assertEquals("POST /api/comment/send", method + " " + path);
        assertEquals("{action_date=2024-04-08 09:05:00, beacon_id=2, comment=今日の授業 & 100% = 良い, lesson_id=1001}",
                signedParams("tok-1", "sec-1").toString());

        // The notice table's date comes back as the last_time_date parameter, which the assertion
        // at 356 checks.
        DBAdapter.getInstance().updateTableDate("notice", "2024-04-01 09:00:00");
        reply = "{\"status\":\"200\",\"error\":null,\"result\":{\"getDate\":\"2024-04-10 10:00:00\",\"notice\":[{\"id\":3,"
                + "\"receivedDate\":\"2024-04-10 10:00:00\",\"categoryName\":\"大学\",\"content\":\"休講のお知らせ\",\"readFlg\":1}]}}";
        ResApiBase<ResApiNotice> notices = new A0101NoticeListCallable(app()).call();
        assertEquals("{last_time_date=2024-04-01 09:00:00}", signedParams("tok-1", "sec-1").toString());
        assertEquals("2024-04-10 10:00:00", notices.getData().getGetDate());
        assertEquals("休講のお知らせ", notices.getData().getNotice().get(0).getContent());

        // With nothing listening, the call returns an error bean with ERROR_CD_NETWORK and the
        // EF99009 message instead of throwing.
        capture.stop(0);
        ResApiBase<ResApiNotice> failed = new A0101NoticeListCallable(app()).call();
        assertEquals("ERROR_CD_NETWORK", failed.getError().getCode());
        assertEquals(app().getString(R.string.EF99009), failed.getError().getMessage());
    }

    @Test
    public void getSendsItsQueryParametersSigned() throws Exception {
        reply = "{\"status\":\"200\",\"error\":\"\",\"result\":{\"oauthToken\":\"acc-1\",\"oauthTokenSecret\":\"acc-sec\"}}";
        // The request token also acts as the signing token, and the verifier's space and slash
        // test encoding in the query.
        ResApiBase<ResApiAccessToken> token = new A9908AccessTokenCallable(app(), "req-1", "ver 1/2", "req-1", "req-sec").call();
        assertEquals("GET /api/oauth/access-token", method + " " + path);
        assertEquals("{oauth_token=req-1, oauth_verifier=ver 1/2}", signedParams("req-1", "req-sec").toString());
        assertEquals("acc-1", token.getData().getOauthToken());
        assertEquals("acc-sec", token.getData().getOauthTokenSecret());
    }
}
