/*
 * Checks two request helpers against an HttpServer bound to a free loopback port inside the test.
 * The first test sends RequestSecurity.makeHeaders output through HttpURLConnection and compares
 * what arrived with an Authorization value that sign rebuilds independently. The second runs
 * JsonToStringRequest through a real Volley queue, pumping Robolectric's main looper until a
 * listener fires. Each server is stopped in a finally block, so a failed assertion leaves no port
 * bound.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.JsonToStringRequest;
import com.android.volley.toolbox.Volley;
import com.quavivia.mobile.rehau.coredata.Constants;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** J28: the public request helpers in Volley's package. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** The ApiAuth signature, computed here from its definition. */
    private static String sign(String method, String path, String contentType, String md5) throws Exception {
        // HMAC-SHA256 keyed with Constants.securityKey over the method, path, content type and
        // body MD5, one per line, followed by the fixed date string that the first test also
        // expects in X-ApiAuth-Date. The digest is Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Constants.securityKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String toSign = method + "\n" + path + "\n" + contentType + "\n" + md5 + "\n" + "Tue, 24 Jun 2014 13:38:10";
        return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends a request with the headers to a server of the test's own; the headers that arrived. */
    private static Headers send(String method, Map<String, String> headers, String body) throws Exception {
        AtomicReference<Headers> received = new AtomicReference<>();
        // Port 0 makes the system pick a free port, which is read back through getAddress.
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/", exchange -> {
            // The handler runs on the server's thread; the AtomicReference carries the headers
            // back to the caller.
            received.set(exchange.getRequestHeaders());
            // A 204 status with length -1 sends a reply with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        endpoint.start();
        try {
            // The server accepts any path under "/", so this path plays no part in what is
            // checked.
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + endpoint.getAddress().getPort() + "/api/Member/1001").openConnection();
            con.setRequestMethod(method);
            headers.forEach(con::setRequestProperty);
            // An empty body opens no output stream, so a GET carries no content.
            if (!body.isEmpty()) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status waits for the exchange, so the handler has stored the headers
            // before they are returned.
            assertEquals(204, con.getResponseCode());
            return received.get();
        } finally {
            endpoint.stop(0);
        }
    }

    @Test
    public void makeHeadersSignsMethodPathBodyAndDateAndTheyCanBeSent() throws Exception {
        String body = "{\"emailAddress\":\"plumber@example.com\"}";
        // Content-Md5 is the Base64 text of the MD5 digest of the body's UTF-8 bytes.
        String md5 = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));

        Headers post = send("POST", RequestSecurity.makeHeaders(Request.Method.POST,
                Constants.webServiceURL + "Member/Companies/1001?x=1", body), body);
        assertEquals("Tue, 24 Jun 2014 13:38:10", post.getFirst("X-ApiAuth-Date"));
        assertEquals(Constants.securityUser, post.getFirst("X-ApiAuth-Username"));
        assertEquals(md5, post.getFirst("Content-Md5"));
        // The signed path leaves out the base URL and the query "?x=1".
        assertEquals("ApiAuth " + sign("POST", "/Member/Companies/1001", "application/json", md5), post.getFirst("Authorization"));

        Headers get = send("GET", RequestSecurity.makeHeaders(Request.Method.GET,
                Constants.webServiceURL + "Member/Prizes/1001", ""), "");
        // An empty body gets no Content-Md5, and the GET is signed with an empty content type and
        // MD5.
        assertFalse(get.containsKey("Content-Md5"));
        assertEquals("ApiAuth " + sign("GET", "/Member/Prizes/1001", "", ""), get.getFirst("Authorization"));
        // A path given without the base URL must produce the same signature.
        assertEquals("ApiAuth " + sign("GET", "/Member/Prizes/1001", "", ""),
                RequestSecurity.makeHeaders(Request.Method.GET, "Member/Prizes/1001", "").get("Authorization"));
    }

    @Test
    public void jsonToStringRequestSendsJsonAndDeliversTheReplyText() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/echo", exchange -> {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.set(exchange.getRequestMethod() + " " + text);
            byte[] reply = ("received " + text).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        endpoint.start();
        try {
            JSONObject json = new JSONObject().put("qrCode", "PX1000001");
            AtomicReference<String> reply = new AtomicReference<>();
            // Volley works on its own threads and delivers the reply through the main looper,
            // which Robolectric runs only when it is idled.
            Volley.newRequestQueue(RuntimeEnvironment.getApplication()).add(new JsonToStringRequest(Request.Method.POST,
                    "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/echo", json,
                    reply::set, error -> reply.set("error " + error)));
            // Up to 500 rounds of 20 ms, about 10 s, ending as soon as a reply is in.
            for (int i = 0; i < 500 && reply.get() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The request must have been a POST whose body is exactly json.toString().
            assertEquals("POST " + json, received.get());
            assertEquals("received " + json, reply.get());
        } finally {
            endpoint.stop(0);
        }
    }
}
