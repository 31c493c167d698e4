/*
 * Stand-in for Twitter's OAuth 1.0a sign-in and status service (api.twitter.com), which cannot be
 * had here. The app talks to it through the real twitter4j 3.0.6, pointed at this server by
 * twitter4j's own system properties (twitter4j.restBaseURL, twitter4j.oauth.requestTokenURL,
 * ...authorizationURL, ...authenticationURL, ...accessTokenURL), which start() sets.
 *
 * A plain JDK HTTP server on 127.0.0.1 with its state in memory. It serves what twitter4j and the
 * app's sign-in web view call:
 *   POST oauth/request_token      -> oauth_token=...&oauth_token_secret=...&oauth_callback_confirmed=true
 *                                    (the oauth_callback of the signed request is kept with the token)
 *   GET  oauth/authenticate       -> the authorize page: the member is taken as signed in and
 *        oauth/authorize             approving, so it answers 302 to the kept callback URL with
 *                                    ?oauth_token=...&oauth_verifier=...
 *   POST oauth/access_token       -> oauth_token=...&oauth_token_secret=...&user_id=...&screen_name=...
 *                                    (401 unless the request token and its verifier match)
 *   POST 1.1/statuses/update.json -> the new status as JSON (id, text, created_at, user); the status
 *                                    is kept (401 unless signed with an access token it issued)
 * OAuth signatures are not checked; tokens are read from the Authorization header, the query and
 * the form body, as twitter4j may put them in any of those.
 *
 * Start in-process: TwitterService ts = TwitterService.start(0) (port 0: a free one). By itself:
 *     mvn -B -q compile exec:java -Dexec.mainClass=twitter.TwitterService -Dexec.args=8081
 */
package twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves twitter4j's sign-in and status calls from maps in memory, one synchronized request at a
 * time, and signs in the same member, USER_ID and SCREEN_NAME, for every approval, unlike Twitter,
 * which returns whichever account approved.
 */
public class TwitterService {

    public static final long USER_ID = 2001;
    public static final String SCREEN_NAME = "rehau_member";

    public final int port;
    public final String baseURL;

    private final HttpServer http;
    private final Map<String, String> requestSecrets = new HashMap<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Map<String, String> accessSecrets = new HashMap<>();
    private final List<String> statuses = new ArrayList<>();
    private int next = 1;

    private TwitterService(HttpServer http) {
        this.http = http;
        this.port = http.getAddress().getPort();
        this.baseURL = "http://127.0.0.1:" + port + "/";
    }

    /** Starts the service and points twitter4j's system properties at it. */
    public static TwitterService start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        TwitterService service = new TwitterService(http);
        System.setProperty("twitter4j.restBaseURL", service.baseURL + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", service.baseURL + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", service.baseURL + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", service.baseURL + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", service.baseURL + "oauth/access_token");
        http.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "twitter-service");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return service;
    }

    public void stop() {
        http.stop(0);
    }

    /** The statuses posted so far, oldest first. */
    public synchronized List<String> statuses() {
        return new ArrayList<>(statuses);
    }

    public static void main(String[] args) throws IOException {
        TwitterService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("Twitter stand-in at " + service.baseURL);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        String token = params.get("oauth_token");
        switch (path) {
        case "/oauth/request_token": {
            String requestToken = "request-" + next++;
            requestSecrets.put(requestToken, "request-secret-" + requestToken);
            // A request without oauth_callback is kept as oob, and authorize then redirects to
            // that value with the token and verifier appended, whereas Twitter shows a PIN page
            // for oob rather than redirecting.
            callbacks.put(requestToken, params.getOrDefault("oauth_callback", "oob"));
            send(exchange, 200, "text/plain", "oauth_token=" + requestToken + "&oauth_token_secret="
                    + requestSecrets.get(requestToken) + "&oauth_callback_confirmed=true");
            return;
        }
        case "/oauth/authenticate":
        case "/oauth/authorize": {
            if (token == null || !requestSecrets.containsKey(token)) {
                send(exchange, 401, "text/html", "<html><body>Invalid or expired token.</body></html>");
                return;
            }
            String verifier = "verifier-" + next++;
            verifiers.put(token, verifier);
            String callback = callbacks.get(token);
            exchange.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + token + "&oauth_verifier=" + verifier);
            send(exchange, 302, "text/html", "<html><body>Redirecting you back to the application.</body></html>");
            return;
        }
        case "/oauth/access_token": {
            String verifier = params.get("oauth_verifier");
            if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
                send(exchange, 401, "text/plain", "Invalid request token.");
                return;
            }
            requestSecrets.remove(token);
            String accessToken = USER_ID + "-access-" + next++;
            accessSecrets.put(accessToken, "access-secret-" + accessToken);
            send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
                    + accessSecrets.get(accessToken) + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
            return;
        }
        case "/1.1/statuses/update.json": {
            String text = params.get("status");
            if (token == null || !accessSecrets.containsKey(token)) {
                send(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
                return;
            }
            // Any text is stored and echoed back with no length or duplicate check, unlike
            // Twitter, which rejects text that is too long and a duplicate of a recent status
            // (error 187).
            statuses.add(text);
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The reply's id counts up from 3001 with the number of kept statuses, far smaller
            // than Twitter's snowflake ids, and carries only a few of the fields a real tweet has.
            send(exchange, 200, "application/json;charset=utf-8", "{\"id\":" + (3000 + statuses.size())
                    + ",\"id_str\":\"" + (3000 + statuses.size()) + "\",\"text\":" + quote(text)
                    + ",\"created_at\":\"" + format.format(new Date()) + "\",\"source\":\"web\","
                    + "\"user\":{\"id\":" + USER_ID + ",\"screen_name\":\"" + SCREEN_NAME + "\",\"name\":\"Rehau member\"}}");
            return;
        }
        default:
            send(exchange, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
        }
    }

    /** The request's parameters: the OAuth header's, the query's and the form body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    params.put(decode(kv[0]), decode(kv[1].replaceAll("^\"|\"$", "")));
                }
            }
        }
        form(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        form(body.toString(StandardCharsets.UTF_8), params);
        return params;
    }

    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
