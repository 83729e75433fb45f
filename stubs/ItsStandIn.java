// Stand-in for the ITS sign-in server, which can't be reached from here; it is not ITS itself.
// It serves the four endpoints of src/main/res/values/strings.xml over https on this machine, for
// the SDK's tests and example: authorize (hybrid flow "code id_token"), token (grants
// authorization_code and refresh_token), userinfo and logout. Its client and users are in
// stubs/its.properties, its key and certificate for localhost in stubs/its.p12.
// Run it from the project's root: java stubs/ItsStandIn.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ItsStandIn {
    /** What a code or token stands for: a user's ITS id and the scope granted. */
    record Grant(String user, String scope) {
    }

    private static final Properties CONFIG = new Properties();
    /** Codes and tokens by their value, whose prefix tells the kind: c. a. r. or i. */
    private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        char[] password = "its-stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream config = new FileInputStream("stubs/its.properties");
             FileInputStream store = new FileInputStream("stubs/its.p12")) {
            CONFIG.load(config);
            keys.load(store, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/authorize", ItsStandIn::authorize);
        server.createContext("/token", ItsStandIn::token);
        server.createContext("/userinfo", ItsStandIn::userinfo);
        server.createContext("/logout", ItsStandIn::logout);
        server.start();
    }

    /** The login form's post: the request's own parameters with the user's id and password. */
    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!CONFIG.getProperty("client.id").equals(params.get("client_id"))
                || params.get("redirect_uri") == null) {
            send(exchange, 400, "{\"error\":\"unauthorized_client\"}");
            return;
        }
        String user = params.get("username");
        String[] known = user(user);
        String fragment = "error=access_denied";
        if (known != null && known[0].equals(params.get("password"))) {
            Grant grant = new Grant(user, params.getOrDefault("scope", "openid"));
            fragment = "code=" + issue("c.", grant) + "&id_token=" + issue("i.", grant)
                    + "&scope=" + encode(grant.scope());
        }
        redirect(exchange, params.get("redirect_uri") + "#" + fragment + "&state="
                + encode(params.getOrDefault("state", "")));
    }

    /** The client by HTTP Basic or by client_id and client_secret in the form. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String client = params.get("client_id");
        String secret = params.get("client_secret");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6)), UTF_8)
                    .split(":", 2);
            client = URLDecoder.decode(pair[0], UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : null;
        }
        if (!CONFIG.getProperty("client.id").equals(client)
                || !CONFIG.getProperty("client.secret").equals(secret)) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        String grantType = params.getOrDefault("grant_type", "");
        String refreshToken = params.get("refresh_token");
        Grant grant = null;
        if (grantType.equals("authorization_code")) {
            // A code is good for one exchange only
            grant = find(params.get("code"), "c.");
            if (grant != null) {
                GRANTS.remove(params.get("code"));
                refreshToken = issue("r.", grant);
            }
        } else if (grantType.equals("refresh_token")) {
            grant = find(refreshToken, "r.");
        }
        if (grant == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        send(exchange, 200, "{\"access_token\":\"" + issue("a.", grant)
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\""
                + refreshToken + "\",\"id_token\":\"" + issue("i.", grant) + "\",\"scope\":\""
                + grant.scope() + "\"}");
    }

    private static void userinfo(HttpExchange exchange) throws IOException {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = bearer != null && bearer.startsWith("Bearer ")
                ? find(bearer.substring(7), "a.") : null;
        if (grant == null) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String[] user = user(grant.user());
        send(exchange, 200, "{\"sub\":\"" + grant.user() + "\",\"name\":\"" + user[1]
                + "\",\"gender\":\"" + user[2] + "\"}");
    }

    /** Ends every code and token of the user whose ID token is given. */
    private static void logout(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        Grant grant = find(params.get("id_token_hint"), "i.");
        if (grant != null) {
            GRANTS.values().removeIf(other -> other.user().equals(grant.user()));
        }
        String back = params.get("post_logout_redirect_uri");
        if (back == null) {
            send(exchange, 200, "{}");
        } else {
            redirect(exchange, back + "?state=" + encode(params.getOrDefault("state", "")));
        }
    }

    /** The user's password, name and gender, or null for an unknown ITS id. */
    private static String[] user(String itsId) {
        String user = CONFIG.getProperty("user." + itsId);
        return user == null ? null : user.split(",");
    }

    private static Grant find(String token, String kind) {
        return token != null && token.startsWith(kind) ? GRANTS.get(token) : null;
    }

    private static String issue(String kind, Grant grant) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = kind + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        GRANTS.put(token, grant);
        return token;
    }

    /** The query's parameters and, for a form post, the body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        for (String form : new String[] {exchange.getRequestURI().getRawQuery(), body}) {
            for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
            }
        }
        return params;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
