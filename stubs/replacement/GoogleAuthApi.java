/*
 * Replaces Google sign-in as the signature-capture screens use it through AppAuth: the OAuth
 * authorization endpoint (https://accounts.google.com/o/oauth2/v2/auth), the token endpoint
 * (https://www.googleapis.com/oauth2/v4/token) and the Google+ profile
 * (https://www.googleapis.com/plus/v1/people/me), mounted at /google. AppAuth talks to https
 * endpoints only, so this service also listens on a small HTTPS server of its own (a self-signed
 * certificate for 127.0.0.1, made with the JDK's keytool) that the JVM's HTTPS connections trust.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Sign-in services are not rebuilt: the authorization endpoint issues a code at once for an account
 * signed in at the "browser" ({@link #addAccount}; login_hint picks one, else the first added), and
 * the token endpoint redeems it (checking client, redirect URI and PKCE verifier) for an access token
 * and a server_code the CircleBack replacement accepts as the Google sign-in.
 */
public final class GoogleAuthApi extends ReplacementServer.Service {

    private static final char[] PASSWORD = "replacement".toCharArray();

    private static final class Grant {
        String email;
        String clientId;
        String redirectUri;
        String challenge;
        String challengeMethod;
        String scope;
    }

    private final CircleBackApi circleBack;
    private final Set<String> accounts = new LinkedHashSet<>();
    private final Map<String, Grant> codes = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private SSLContext ssl;
    private String httpsUrl;

    GoogleAuthApi(CircleBackApi circleBack) {
        super("/google");
        this.circleBack = circleBack;
    }

    @Override
    protected Map<String, String> properties(String url) {
        String base = secure() + "/google";
        // Another sandbox's copy may have made the JVM trust its own certificate since.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.google.auth.url", base + "/o/oauth2/v2/auth");
        p.put("bizcard.google.token.url", base + "/oauth2/v4/token");
        p.put("bizcard.google.people.url", base + "/plus/v1/people/me");
        return p;
    }

    @Override
    public synchronized void reset() {
        accounts.clear();
        codes.clear();
        accessTokens.clear();
        clearReceived();
    }

    /** A Google account signed in at the browser, so the account chooser offers it. */
    public synchronized void addAccount(String email) {
        accounts.add(email.toLowerCase(Locale.US));
    }

    @Override
    protected Reply serve(Request r) throws Exception {
        if (r.match("GET", "/o/oauth2/v2/auth") != null) return authorize(r);
        if (r.match("POST", "/oauth2/v4/token") != null) return token(r);
        if (r.match("GET", "/plus/v1/people/me") != null) return peopleMe(r);
        return Reply.error(404, "no such endpoint: " + r.method + " " + r.path);
    }

    /** Redirects back to redirect_uri with a code for the chosen account, or with an error. */
    private Reply authorize(Request r) {
        String redirect = r.query.get("redirect_uri");
        if (redirect == null || r.query.get("client_id") == null) return Reply.error(400, "invalid_request");
        String hint = r.query.get("login_hint");
        String email = null;
        if (hint != null && accounts.contains(hint.toLowerCase(Locale.US))) email = hint.toLowerCase(Locale.US);
        else if (hint == null && !accounts.isEmpty()) email = accounts.iterator().next(); // picked at the chooser
        String state = r.query.get("state") == null ? "" : "&state=" + encode(r.query.get("state"));
        if (email == null || !"code".equals(r.query.get("response_type"))) {
            return Reply.empty(302).header("Location", redirect + "?error=access_denied" + state);
        }
        Grant grant = new Grant();
        grant.email = email;
        grant.clientId = r.query.get("client_id");
        grant.redirectUri = redirect;
        grant.challenge = r.query.get("code_challenge");
        grant.challengeMethod = r.query.get("code_challenge_method");
        grant.scope = r.query.get("scope");
        String code = "code-" + UUID.randomUUID();
        codes.put(code, grant);
        return Reply.empty(302).header("Location", redirect + "?code=" + encode(code) + state);
    }

    /** grant_type=authorization_code: a code is redeemed once, by the client it was issued to. */
    private Reply token(Request r) throws Exception {
        Map<String, String> form = r.form();
        Grant grant = codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type"))) return tokenError("unsupported_grant_type");
        if (grant == null || !grant.clientId.equals(form.get("client_id")) || !grant.redirectUri.equals(form.get("redirect_uri"))
                || !verifierMatches(grant, form.get("code_verifier"))) {
            return tokenError("invalid_grant");
        }
        String accessToken = "ya29." + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(accessToken, grant.email);
        String serverCode = "4/" + UUID.randomUUID().toString().replace("-", "");
        circleBack.addOAuthCode(serverCode, grant.email);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", accessToken);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        if (grant.scope != null) o.addProperty("scope", grant.scope);
        o.addProperty("server_code", serverCode);
        return Reply.json(200, o);
    }

    private Reply peopleMe(Request r) {
        String auth = r.header("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
        if (email == null) return Reply.error(401, "invalid_token");
        JsonObject address = new JsonObject();
        address.addProperty("value", email);
        address.addProperty("type", "account");
        JsonArray emails = new JsonArray();
        emails.add(address);
        JsonObject o = new JsonObject();
        o.add("emails", emails);
        return Reply.json(200, o);
    }

    private static boolean verifierMatches(Grant grant, String verifier) throws Exception {
        if (grant.challenge == null) return true;
        if (verifier == null) return false;
        if (!"S256".equals(grant.challengeMethod)) return grant.challenge.equals(verifier);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return grant.challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
    }

    private static Reply tokenError(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        return Reply.json(400, o);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Starts the HTTPS listener once (same handler, same prefix) and returns its base URL. */
    private synchronized String secure() {
        if (httpsUrl != null) return httpsUrl;
        try {
            Path dir = Files.createTempDirectory("google-auth");
            Path file = dir.resolve("google.p12");
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "google", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            Files.delete(file);
            Files.delete(dir);
            KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
            trusted.load(null, null);
            trusted.setCertificateEntry("google", keys.getCertificate("google"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trusted);
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext(prefix, this);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server-https");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            httpsUrl = "https://127.0.0.1:" + server.getAddress().getPort();
            return httpsUrl;
        } catch (Exception e) {
            throw new IllegalStateException("Google sign-in replacement did not start", e);
        }
    }
}
