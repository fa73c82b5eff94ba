/*
 * Sends OAuth-signed GET and POST requests to the server URL from app resources, and returns the
 * whole response body decoded as UTF-8. GET places the parameters in the query string, so signing
 * reads them from the URL. POST also registers them on the consumer before signing. Both paths run
 * through execute, which signs, writes any body, reads the response and always disconnects.
 * Failures come out in two ways: I/O errors as NetworkException with code EF99009, signing errors
 * as IllegalStateException.
 */
package jp.belnonex.campuseme.tokoha.network.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.belnonex.campuseme.tokoha.R;
import jp.belnonex.campuseme.tokoha.application.ObiconApplication;
import jp.belnonex.campuseme.tokoha.utils.NetworkException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

/**
 * API通信<br>
 * 接続先(server_url)にパスを付けて送信し、OAuthConsumerで署名する。応答本文をそのまま返す。
 */
public class ExecuteApi {

    private static final String CHARSET = "UTF-8";

    /**
     * GET送信(パラメータなし)
     *
     * @param path     APIのパス
     * @param consumer 署名に使うOAuthConsumer
     * @return 応答本文
     * @throws NetworkException 通信できない場合
     */
    public static String get(String path, OAuthConsumer consumer) throws NetworkException {
        // An empty map gives an empty query, so the URL gets no "?".
        return get(path, consumer, new HashMap<String, Object>());
    }

    /**
     * GET送信<br>
     * パラメータはクエリ文字列としてURLに付ける(署名の対象になる)。
     *
     * @param path     APIのパス
     * @param consumer 署名に使うOAuthConsumer
     * @param params   パラメータ(値がnullのものは送信しない)
     * @return 応答本文
     * @throws NetworkException 通信できない場合
     */
    public static String get(String path, OAuthConsumer consumer, Map<String, Object> params) throws NetworkException {
        String query = createQuery(params);
        // Example: path "/api/x" with {a=1, b=null} gives server_url + "/api/x?a=1".
        String url = getServerUrl() + path + (query.isEmpty() ? "" : "?" + query);
        return execute("GET", url, consumer, null);
    }

    /**
     * POST送信<br>
     * パラメータはapplication/x-www-form-urlencodedの本文で送る。HttpURLConnectionの本文は
     * signpostから読めないため、同じパラメータを署名の追加パラメータとして渡す。
     *
     * @param path     APIのパス
     * @param consumer 署名に使うOAuthConsumer
     * @param params   パラメータ(値がnullのものは送信しない)
     * @return 応答本文
     * @throws NetworkException 通信できない場合
     */
    public static String post(String path, OAuthConsumer consumer, Map<String, Object> params) throws NetworkException {
        HttpParameters signParams = new HttpParameters();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                // Null values are skipped, as createQuery skips them, so signed keys and body keys
                // line up. The final true asks signpost to percent-encode the value.
                signParams.put(param.getKey(), String.valueOf(param.getValue()), true);
            }
        }
        // These parameters stay set on the consumer for later sign calls until the next post
        // replaces them.
        consumer.setAdditionalParameters(signParams);
        return execute("POST", getServerUrl() + path, consumer, createQuery(params));
    }

    /**
     * 署名して送信し、応答本文を返す
     *
     * @param method   GET / POST
     * @param url      送信先
     * @param consumer 署名に使うOAuthConsumer
     * @param body     送信本文(GETはnull)
     * @return 応答本文
     * @throws NetworkException 通信できない場合
     */
    private static String execute(String method, String url, OAuthConsumer consumer, String body) throws NetworkException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The method is set before signing because the signature covers the HTTP method.
            connection.setRequestMethod(method);

            // 署名(Authorizationヘッダ)
            consumer.sign(connection);

            if (body != null) {
                connection.setDoOutput(true);
                // Signing and Content-Type both come before getOutputStream, because request
                // headers cannot be changed once output has started.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(CHARSET));
                } finally {
                    out.close();
                }
            }

            // For an HTTP error status, HttpURLConnection throws IOException here. Such responses
            // therefore become NetworkException and their bodies are never read.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    response.write(buffer, 0, length);
                }
                // Decoding the fully buffered bytes at once keeps a multibyte UTF-8 character
                // intact even when it spans two 4096-byte reads.
                return response.toString(CHARSET);
            } finally {
                in.close();
            }

        } catch (IOException e) {
            // Every I/O failure, including connect, write and read errors, is reported under the
            // same EF99009 code.
            throw new NetworkException("EF99009", e);
        } catch (OAuthException e) {
            throw new IllegalStateException(e);
        } finally {
            if (connection != null) {
                // Runs on every path, after the inner finally blocks have closed the streams.
                connection.disconnect();
            }
        }
    }

    /**
     * パラメータをURLエンコードした「key=value&...」にする
     */
    private static String createQuery(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Keys and values are URL-encoded. For example, {"a b"="x&y"} becomes "a+b=x%26y".
                // Parameter order follows the map's iteration order, which a HashMap does not fix.
                if (param.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * 接続先(config.xml の server_url)
     */
    private static String getServerUrl() {
        // Read from ObiconApplication's resources on every call, so the application instance must
        // exist before any request.
        return ObiconApplication.getInstance().getString(R.string.server_url);
    }
}
