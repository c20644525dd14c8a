/*
 * Replaces the CircleBack API of the email-signature-capture screens (com.elrito): the mobile
 * backend (https://mobilebackend-api.example) and the v1_6 core service (https://svc.example/v1_6),
 * mounted at /circleback and /circleback/v1_6. Keeps users, sessions, connected mailboxes
 * (external principals) and captured signatures in memory and answers from them.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Sign-in providers are not rebuilt: a Google server code or Microsoft auth code is redeemed through
 * the codes given to {@link #addOAuthCode}, Exchange mailboxes through {@link #addMailbox}, e-mail
 * domains through {@link #addDomain}. Mailboxes' captured signatures are put in with
 * {@link #addSignature}; they reach a user once the mailbox is connected to the user.
 */
public final class CircleBackApi extends ReplacementServer.Service {

    /** The key the app signs /settings/oauth and /users/sso/oauth with (its own text). */
    private static final String HMAC_KEY = "HMAC_SECRET_KEY_PLACEHOLDER";
    private static final long HMAC_WINDOW_MS = 15 * 60 * 1000L;
    private static final long TOKEN_LIFETIME_MS = 24 * 60 * 60 * 1000L;

    private static final class User {
        String email;
        String password;
        String trackingId;
        boolean sso;
        final Set<String> ssoContextTypes = new LinkedHashSet<>();
    }

    private static final class Token {
        String value;
        User user;
        long createdOn;
        long expiresOn;
    }

    private static final class Principal {
        String id;
        User user;
        String mailbox;
        String contextType;
        String jobStatus = "Completed";
        String mode = "Completed";
    }

    private static final class Signature {
        String id;
        String mailbox;
        JsonObject data;
        String status = "pending";
        String reason;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final List<Principal> principals = new ArrayList<>();
    private final List<Signature> signatures = new ArrayList<>();
    private final Map<String, String> oauthCodes = new LinkedHashMap<>();
    private final Map<String, String> mailboxPasswords = new LinkedHashMap<>();
    private final Set<String> sslErrorMailboxes = new LinkedHashSet<>();
    private final Map<String, JsonObject> domains = new LinkedHashMap<>();
    private final Map<String, JsonObject> oauthSettings = new LinkedHashMap<>();
    private final Map<String, String> batches = new LinkedHashMap<>();
    private boolean usIpAddress;
    private int counter;

    CircleBackApi() {
        super("/circleback");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.circleback.url", url);
        p.put("bizcard.circleback.core.url", url + "/v1_6");
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        principals.clear();
        signatures.clear();
        oauthCodes.clear();
        mailboxPasswords.clear();
        sslErrorMailboxes.clear();
        domains.clear();
        batches.clear();
        oauthSettings.clear();
        addOAuthSetting("Gmail", "circleback-gmail-client", "email", "profile", "https://www.googleapis.com/auth/gmail.readonly");
        addOAuthSetting("MicrosoftGraph", "circleback-graph-client", "offline_access", "User.Read", "Mail.Read");
        usIpAddress = true;
        counter = 0;
        clearReceived();
    }

    /** A user who signs in with e-mail and password (GET /user/login). */
    public synchronized void addUser(String email, String password) {
        User user = new User();
        user.email = email.toLowerCase(Locale.US);
        user.password = password;
        user.trackingId = "track-" + (++counter);
        users.put(user.email, user);
    }

    /**
     * A session for an existing user, as the CBTokenBean JSON the app keeps (value, createdOn,
     * expiresOn); a negative validForMillis gives one already expired.
     */
    public synchronized String issueToken(String email, long validForMillis) {
        User user = users.get(email.toLowerCase(Locale.US));
        if (user == null) throw new IllegalArgumentException("no user " + email);
        Token token = newToken(user);
        token.expiresOn = token.createdOn + validForMillis;
        return tokenJson(token).toString();
    }

    /** Makes every session expired, so authorized calls answer 401 until the app resumes. */
    public synchronized void expireTokens() {
        for (Token token : tokens.values()) token.expiresOn = System.currentTimeMillis() - 1000;
    }

    /** Connects a mailbox to a user, as a completed scan; returns the externalPrincipalId. */
    public synchronized String addPrincipal(String userEmail, String mailbox, String contextType) {
        User user = users.get(userEmail.toLowerCase(Locale.US));
        if (user == null) throw new IllegalArgumentException("no user " + userEmail);
        return connect(user, mailbox.toLowerCase(Locale.US), contextType).id;
    }

    /** Sets a connected mailbox's job status, e.g. "JobFailed_NeedsReoauth". */
    public synchronized void setJobStatus(String mailbox, String jobStatus) {
        for (Principal p : principals) if (p.mailbox.equalsIgnoreCase(mailbox)) p.jobStatus = jobStatus;
    }

    /** Sets a connected mailbox's scan mode in /emailscan/operations, e.g. "Running". */
    public synchronized void setOperationMode(String mailbox, String mode) {
        for (Principal p : principals) if (p.mailbox.equalsIgnoreCase(mailbox)) p.mode = mode;
    }

    /** A code a sign-in provider issued for an account (Google server_code, Microsoft auth code). */
    public synchronized void addOAuthCode(String code, String email) {
        oauthCodes.put(code, email.toLowerCase(Locale.US));
    }

    /** An Exchange mailbox the server can sign in to; sslError: its certificate is not trusted. */
    public synchronized void addMailbox(String email, String password, boolean sslError) {
        mailboxPasswords.put(email.toLowerCase(Locale.US), password);
        if (sslError) sslErrorMailboxes.add(email.toLowerCase(Locale.US));
    }

    /** What /lookup tells of a domain (mxType "google", "microsoft", "exchange", ...). */
    public synchronized void addDomain(String domain, String mxType, boolean isIsp) {
        JsonObject d = new JsonObject();
        d.addProperty("mxType", mxType);
        d.addProperty("isIsp", isIsp);
        domains.put(domain.toLowerCase(Locale.US), d);
    }

    /** Whether /geoip places the caller in the US. */
    public synchronized void setUsIpAddress(boolean us) {
        usIpAddress = us;
    }

    /**
     * A signature captured from a mailbox, as SignatureBean JSON (firstName, lastName, jobs, emails,
     * phones, addresses, urls, socialProfiles, ...); returns its signatureId.
     */
    public synchronized String addSignature(String mailbox, String signatureJson) {
        Signature s = new Signature();
        s.id = "sig-" + (++counter);
        s.mailbox = mailbox.toLowerCase(Locale.US);
        s.data = JsonParser.parseString(signatureJson).getAsJsonObject();
        if (!s.data.has("fullName")) {
            String name = (string(s.data, "firstName") + " " + string(s.data, "lastName")).trim();
            s.data.addProperty("fullName", name);
        }
        String now = date(System.currentTimeMillis());
        for (String field : new String[] {"createdOn", "updatedOn", "receivedDate"}) {
            if (!s.data.has(field)) s.data.addProperty(field, now);
        }
        signatures.add(s);
        return s.id;
    }

    /** A signature with the usual fields; any argument may be null. Returns its signatureId. */
    public String addSignature(String mailbox, String firstName, String lastName, String organization,
                               String title, String email, String phone) {
        JsonObject s = new JsonObject();
        s.addProperty("firstName", firstName);
        s.addProperty("lastName", lastName);
        JsonArray jobs = new JsonArray();
        if (organization != null || title != null) {
            JsonObject value = new JsonObject();
            value.addProperty("title", title);
            value.addProperty("organization", organization);
            value.addProperty("isPrimary", true);
            JsonObject job = new JsonObject();
            job.addProperty("type", "work");
            job.add("value", value);
            jobs.add(job);
        }
        s.add("jobs", jobs);
        s.add("emails", field("work", email));
        s.add("phones", field("work", phone));
        return addSignature(mailbox, s.toString());
    }

    /**
     * "pending" (not yet handled), "saved", "ignored" or "deleted" (marked not a contact, with
     * {@link #signatureReason}); null for an unknown id.
     */
    public synchronized String signatureStatus(String signatureId) {
        Signature s = signature(signatureId);
        return s == null ? null : s.status;
    }

    /** The description sent when the signature was marked as not a contact. */
    public synchronized String signatureReason(String signatureId) {
        Signature s = signature(signatureId);
        return s == null ? null : s.reason;
    }

    /** The mailboxes connected to a user, in the order connected. */
    public synchronized List<String> principals(String userEmail) {
        List<String> list = new ArrayList<>();
        for (Principal p : principals) if (p.user.email.equalsIgnoreCase(userEmail)) list.add(p.mailbox);
        return list;
    }

    /** Whether the user exists and holds a live session. */
    public synchronized boolean isSignedIn(String email) {
        for (Token t : tokens.values()) {
            if (t.user.email.equalsIgnoreCase(email) && t.expiresOn > System.currentTimeMillis()) return true;
        }
        return false;
    }

    // ---- the API -------------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        String[] v;
        // mobile backend
        if (r.match("GET", "/geoip") != null) return geoIp();
        if (r.match("GET", "/user/login") != null) return login(r);
        if (r.match("POST", "/users/resume") != null || r.match("POST", "/v1_6/users/token") != null) return resume(r);
        if (r.match("GET", "/settings/oauth") != null) return oauthSettings(r);
        if (r.match("POST", "/users/sso/oauth") != null) return ssoOauth(r);
        if (r.match("POST", "/users/sso/basicauth") != null) return ssoBasicAuth(r);
        if (r.match("GET", "/lookup") != null) return lookup(r);

        // the rest needs a session (Authorization: CB-API <token>)
        boolean revoking = r.match("DELETE", "/users/token") != null;
        User user = authorized(r, revoking);
        if (user == null) return Reply.error(401, "unauthorized");
        if (revoking) {
            tokens.remove(token(r));
            return Reply.json(200, new JsonObject());
        }
        if (r.match("DELETE", "/users") != null) return deleteUser(user);
        if (r.match("GET", "/externalprincipals") != null) return externalPrincipals(user);
        if (r.match("POST", "/externalprincipals/oauth") != null) return addPrincipalOauth(user, r);
        if (r.match("POST", "/externalprincipals/basicauth") != null) return addPrincipalBasicAuth(user, r);
        if ((v = r.match("DELETE", "/externalprincipals/*")) != null) return deletePrincipal(user, v[0]);
        if (r.match("GET", "/emailscan/operations") != null) return operations(user);
        if (r.match("GET", "/signatures") != null) return signatures(user);
        if (r.match("POST", "/saveSignatures") != null) return markSignatures(user, r, "saved");
        if (r.match("POST", "/ignoreSignatures") != null) return markSignatures(user, r, "ignored");
        // v1_6 core
        if (r.match("GET", "/v1_6/userprofiles") != null) return userProfiles(user);
        if (r.match("POST", "/v1_6/syncstaging/multibatch") != null) return multiBatch(user, r);
        if (r.match("POST", "/v1_6/syncstaging/batch") != null) return batch(user, r);
        if (r.match("GET", "/v1_6/syncstaging") != null) return syncStaging(user);
        if (r.match("PUT", "/v1_6/syncstaging") != null) return saveStaging(user, r);
        if (r.match("POST", "/v1_6/syncstaging/delete") != null) return deleteStaging(user, r);
        if ((v = r.match("PUT", "/v1_6/syncstaging/*")) != null) return editStaging(user, v[0], r);
        return Reply.error(404, "no such endpoint: " + r.method + " " + r.path);
    }

    private Reply geoIp() {
        JsonObject o = new JsonObject();
        o.addProperty("usIpAddress", usIpAddress);
        return Reply.json(200, o);
    }

    /** GET /user/login with Authorization: Basic base64(email:password). */
    private Reply login(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return Reply.error(401, "unauthorized");
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return Reply.error(401, "unauthorized");
        }
        int colon = credentials.indexOf(':');
        User user = colon < 0 ? null : users.get(credentials.substring(0, colon).toLowerCase(Locale.US));
        if (user == null || user.password == null || !user.password.equals(credentials.substring(colon + 1))) {
            return Reply.error(401, "unauthorized");
        }
        return Reply.json(200, loginBean(user, newToken(user)));
    }

    /** A known session, expired or not, is swapped for a new one. */
    private Reply resume(Request r) {
        Token old = tokens.get(token(r));
        if (old == null) return Reply.error(401, "unauthorized");
        tokens.remove(old.value);
        return Reply.json(200, loginBean(old.user, newToken(old.user)));
    }

    private Reply oauthSettings(Request r) throws Exception {
        if (!hmacValid(r)) return Reply.error(401, "bad signature");
        JsonArray items = new JsonArray();
        for (JsonObject item : oauthSettings.values()) items.add(item.deepCopy());
        JsonObject o = new JsonObject();
        o.add("items", items);
        return Reply.json(200, o);
    }

    /** Sign-up or sign-in with a Google/Microsoft code; isEmailScan connects the mailbox too. */
    private Reply ssoOauth(Request r) throws Exception {
        if (!hmacValid(r)) return Reply.error(401, "bad signature");
        JsonObject body = r.json();
        String email = oauthCodes.get(string(body, "oAuthAccessToken"));
        if (email == null) return Reply.error(401, "invalid code");
        String network = bool(body, "isCbGmailApp") ? "Gmail" : "MicrosoftGraph";
        return signUp(email, network, bool(body, "isEmailScan") ? "EmailScan" + network : null);
    }

    /** Sign-up or sign-in with an Exchange mailbox; contextId 280 connects it for scanning. */
    private Reply ssoBasicAuth(Request r) {
        JsonObject body = r.json();
        String email = string(body, "email").toLowerCase(Locale.US);
        String password = mailboxPasswords.get(email);
        if (password == null || !password.equals(string(body, "password"))) return Reply.error(401, "invalid credentials");
        if (sslErrorMailboxes.contains(email) && !bool(body, "bypassSslCheck")) return errorCode(103);
        int contextId = body.has("contextId") ? body.get("contextId").getAsInt() : 0;
        return signUp(email, "Exchange", contextId == 280 ? "EmailScanExchange" : null);
    }

    private Reply signUp(String email, String network, String scanContextType) {
        User user = users.get(email);
        for (Principal p : principals) {
            if (p.mailbox.equals(email) && p.user != user) return errorCode(102);
        }
        // an account made with a password can't be taken over by a sign-in: empty answer
        if (user != null && !user.sso) return Reply.empty(204);
        boolean registration = user == null;
        if (registration) {
            addUser(email, UUID.randomUUID().toString());
            user = users.get(email);
            user.sso = true;
        }
        user.ssoContextTypes.add(network);
        if (scanContextType != null && principal(user, email) == null) connect(user, email, scanContextType);
        JsonObject o = loginBean(user, newToken(user));
        o.addProperty("email", user.email);
        o.addProperty("password", user.password);
        o.addProperty("isRegistration", registration);
        return Reply.json(200, o);
    }

    private Reply lookup(Request r) {
        String domain = r.query.get("domain");
        if (domain == null || domain.isEmpty()) return Reply.error(400, "domain missing");
        JsonObject known = domains.get(domain.toLowerCase(Locale.US));
        if (known != null) return Reply.json(200, known.deepCopy());
        JsonObject unknown = new JsonObject();
        unknown.addProperty("mxType", "unknown");
        unknown.addProperty("isIsp", false);
        return Reply.json(200, unknown);
    }

    private Reply deleteUser(User user) {
        users.remove(user.email);
        tokens.values().removeIf(t -> t.user == user);
        principals.removeIf(p -> p.user == user);
        return Reply.json(200, new JsonObject());
    }

    private Reply externalPrincipals(User user) {
        JsonObject o = new JsonObject();
        o.add("externalPrincipals", principalsJson(user));
        return Reply.json(200, o);
    }

    private Reply addPrincipalOauth(User user, Request r) {
        JsonObject body = r.json();
        String email = oauthCodes.get(string(body, "oAuthAccessToken"));
        JsonObject o = new JsonObject();
        if (email == null) {
            o.addProperty("authResult", "invalidCredentials");
        } else {
            String network = bool(body, "isCbGmailApp") ? "Gmail" : "MicrosoftGraph";
            String result = connectResult(user, email, bool(body, "isEmailScan") ? "EmailScan" + network : network);
            o.addProperty("authResult", result);
            if (result.equals("authSuccess")) o.addProperty("authUserId", email);
        }
        o.add("externalPrincipals", principalsJson(user));
        return Reply.json(200, o);
    }

    private Reply addPrincipalBasicAuth(User user, Request r) {
        JsonObject body = r.json();
        String email = string(body, "email").toLowerCase(Locale.US);
        String password = mailboxPasswords.get(email);
        String result;
        if (password == null || !password.equals(string(body, "password"))) result = "invalidCredentials";
        else if (sslErrorMailboxes.contains(email) && !bool(body, "bypassSslCheck")) result = "sslError";
        else {
            int contextId = body.has("contextId") ? body.get("contextId").getAsInt() : 0;
            result = connectResult(user, email, contextId == 260 ? "Exchange" : "EmailScanExchange");
        }
        JsonObject o = new JsonObject();
        o.addProperty("authResult", result);
        if (result.equals("authSuccess")) o.addProperty("externalPrincipalId", principal(user, email).id);
        return Reply.json(200, o);
    }

    /** Connects, or renews a connection that needs re-authorising. */
    private String connectResult(User user, String email, String contextType) {
        for (Principal p : principals) {
            if (p.mailbox.equals(email) && p.user != user) return "existingUser";
        }
        Principal own = principal(user, email);
        if (own == null) {
            connect(user, email, contextType);
        } else if ("JobFailed_NeedsReoauth".equals(own.jobStatus)) {
            own.jobStatus = "Completed";
        } else {
            return "dupedOAuthUserId";
        }
        return "authSuccess";
    }

    private Reply deletePrincipal(User user, String id) {
        boolean removed = principals.removeIf(p -> p.user == user && p.id.equals(id));
        return removed ? Reply.json(200, new JsonObject()) : Reply.error(404, "no such principal");
    }

    private Reply operations(User user) {
        JsonArray details = new JsonArray();
        for (Principal p : principals) {
            if (p.user != user || !p.contextType.toLowerCase(Locale.US).contains("emailscan")) continue;
            JsonObject mode = new JsonObject();
            mode.addProperty("mode", p.mode);
            mode.addProperty("step", 0);
            JsonObject summary = new JsonObject();
            summary.addProperty("totalContactsReceived", received(p.mailbox));
            JsonObject d = new JsonObject();
            d.addProperty("contextType", p.contextType);
            d.add("operationMode", mode);
            d.add("operationUserSummary", summary);
            details.add(d);
        }
        JsonObject o = new JsonObject();
        o.add("operationsDetails", details);
        return Reply.json(200, o);
    }

    private Reply signatures(User user) {
        JsonArray list = new JsonArray();
        for (Signature s : pending(user)) list.add(signatureJson(user, s));
        JsonObject o = new JsonObject();
        o.add("signatures", list);
        return Reply.json(200, o);
    }

    /** POST /saveSignatures and /ignoreSignatures: {"signatureIds": [...]}. */
    private Reply markSignatures(User user, Request r, String status) {
        JsonArray done = new JsonArray();
        JsonArray ids = r.json().has("signatureIds") ? r.json().getAsJsonArray("signatureIds") : new JsonArray();
        List<Signature> mine = pending(user);
        for (JsonElement id : ids) {
            for (Signature s : mine) {
                if (s.id.equals(id.getAsString())) {
                    s.status = status;
                    done.add(s.id);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("signatureIds", done);
        return Reply.json(200, o);
    }

    private Reply userProfiles(User user) {
        JsonArray types = new JsonArray();
        for (String t : user.ssoContextTypes) types.add(t);
        JsonObject o = new JsonObject();
        o.add("ssoContextTypes", types);
        return Reply.json(200, o);
    }

    /** Form body contextTypes=a,b: one batch per context type. */
    private Reply multiBatch(User user, Request r) {
        JsonArray list = new JsonArray();
        String types = r.form().get("contextTypes");
        for (String type : types == null ? new String[0] : types.split(",")) {
            JsonObject b = new JsonObject();
            b.addProperty("contextType", type);
            b.addProperty("batchId", newBatch(type));
            list.add(b);
        }
        JsonObject o = new JsonObject();
        o.add("batches", list);
        return Reply.json(200, o);
    }

    private Reply batch(User user, Request r) {
        JsonObject o = new JsonObject();
        o.addProperty("batchId", newBatch(string(r.json(), "contextType")));
        return Reply.json(200, o);
    }

    /** The pending signatures as staged contacts (syncStagingId = contactId = signatureId). */
    private Reply syncStaging(User user) {
        JsonArray list = new JsonArray();
        for (Signature s : pending(user)) {
            JsonObject sig = signatureJson(user, s);
            JsonObject contact = new JsonObject();
            for (String f : new String[] {"prefix", "firstName", "middleName", "lastName", "suffix", "nickname",
                    "emails", "phones", "addresses", "urls", "socialProfiles"}) {
                if (sig.has(f)) contact.add(f, sig.get(f));
            }
            JsonArray jobs = new JsonArray();
            if (sig.has("jobs")) {
                for (JsonElement job : sig.getAsJsonArray("jobs")) {
                    if (job.getAsJsonObject().has("value")) jobs.add(job.getAsJsonObject().get("value"));
                }
            }
            contact.add("jobs", jobs);
            contact.addProperty("contactId", s.id);
            contact.addProperty("syncStagingId", s.id);
            contact.addProperty("userId", user.email);
            JsonObject item = new JsonObject();
            item.addProperty("syncStagingId", s.id);
            item.addProperty("syncType", "Add");
            item.addProperty("syncMode", "Manual");
            item.addProperty("sourceContext", string(sig, "contextType"));
            item.addProperty("contactId", s.id);
            item.add("contact", contact);
            item.addProperty("userId", user.email);
            item.addProperty("createdOn", millis(string(sig, "createdOn")));
            item.addProperty("updatedOn", millis(string(sig, "updatedOn")));
            list.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("syncStagingList", list);
        return Reply.json(200, o);
    }

    /** PUT /syncstaging: saves the staged contacts named in syncStagingList or syncStagingIds. */
    private Reply saveStaging(User user, Request r) {
        JsonObject body = r.json();
        List<String> ids = new ArrayList<>();
        if (body.has("syncStagingIds")) for (JsonElement id : body.getAsJsonArray("syncStagingIds")) ids.add(id.getAsString());
        if (body.has("syncStagingList")) {
            for (JsonElement e : body.getAsJsonArray("syncStagingList")) ids.add(string(e.getAsJsonObject(), "syncStagingId"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("jobId", "job-" + (++counter));
        o.add("syncStagingStatusList", stagingStatus(user, ids, "saved", null));
        return Reply.json(200, o);
    }

    /** POST /syncstaging/delete: {operation, syncStagingList: [{syncStagingId, description}]}. */
    private Reply deleteStaging(User user, Request r) {
        JsonArray statuses = new JsonArray();
        JsonObject body = r.json();
        if (body.has("syncStagingList")) {
            for (JsonElement e : body.getAsJsonArray("syncStagingList")) {
                JsonObject item = e.getAsJsonObject();
                List<String> one = new ArrayList<>();
                one.add(string(item, "syncStagingId"));
                statuses.addAll(stagingStatus(user, one, "deleted", string(item, "description")));
            }
        }
        JsonObject o = new JsonObject();
        o.add("syncStagingStatusList", statuses);
        return Reply.json(200, o);
    }

    /** PUT /syncstaging/{id}: the edited contact replaces the signature's fields, then it is saved. */
    private Reply editStaging(User user, String id, Request r) {
        for (Signature s : pending(user)) {
            if (s.id.equals(id)) {
                for (Map.Entry<String, JsonElement> e : r.json().entrySet()) s.data.add(e.getKey(), e.getValue());
            }
        }
        List<String> one = new ArrayList<>();
        one.add(id);
        JsonObject o = new JsonObject();
        o.addProperty("jobId", "job-" + (++counter));
        o.add("syncStagingStatusList", stagingStatus(user, one, "saved", null));
        return Reply.json(200, o);
    }

    // ---- state helpers -------------------------------------------------------------------------

    private void addOAuthSetting(String contextType, String clientKey, String... scopes) {
        JsonObject item = new JsonObject();
        item.addProperty("contextType", contextType);
        item.addProperty("clientKey", clientKey);
        JsonArray list = new JsonArray();
        for (String scope : scopes) list.add(scope);
        item.add("scopes", list);
        oauthSettings.put(contextType, item);
    }

    private Token newToken(User user) {
        Token token = new Token();
        token.value = UUID.randomUUID().toString().replace("-", "");
        token.user = user;
        token.createdOn = System.currentTimeMillis();
        token.expiresOn = token.createdOn + TOKEN_LIFETIME_MS;
        tokens.put(token.value, token);
        return token;
    }

    private static JsonObject tokenJson(Token token) {
        JsonObject t = new JsonObject();
        t.addProperty("value", token.value);
        t.addProperty("createdOn", date(token.createdOn));
        t.addProperty("expiresOn", date(token.expiresOn));
        return t;
    }

    private static JsonObject loginBean(User user, Token token) {
        JsonObject o = new JsonObject();
        o.addProperty("trackingId", user.trackingId);
        o.add("token", tokenJson(token));
        return o;
    }

    private static String token(Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("CB-API ") ? auth.substring(7).trim() : null;
    }

    /** The user of a live session; an expired one still counts when it is being revoked. */
    private User authorized(Request r, boolean expiredToo) {
        Token token = tokens.get(token(r));
        if (token == null) return null;
        if (!expiredToo && token.expiresOn <= System.currentTimeMillis()) return null;
        return token.user;
    }

    /**
     * The app's HMAC: hex HMAC-SHA256 over "URI\nhex(SHA-256(body))\ntimestamp". The app hashes
     * the literal "{}" whatever it sends, so the server does the same.
     */
    private static boolean hmacValid(Request r) throws Exception {
        String auth = r.header("Authorization");
        String timestamp = r.header("Timestamp");
        if (auth == null || !auth.startsWith("HMACSHA256 ") || timestamp == null) return false;
        long seconds;
        try {
            seconds = Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        if (Math.abs(System.currentTimeMillis() - seconds * 1000) > HMAC_WINDOW_MS) return false;
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        String bodyHash = String.format("%064x", new BigInteger(1, sha256.digest("{}".getBytes(StandardCharsets.US_ASCII))));
        String message = r.path + "\n" + bodyHash + "\n" + timestamp.trim();
        Charset ascii = StandardCharsets.US_ASCII;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ascii.encode(HMAC_KEY).array(), "HmacSHA256"));
        String expected = String.format("%064x", new BigInteger(1, mac.doFinal(ascii.encode(message).array())));
        return MessageDigest.isEqual(expected.getBytes(ascii), auth.substring(11).trim().getBytes(ascii));
    }

    private Principal connect(User user, String mailbox, String contextType) {
        Principal p = new Principal();
        p.id = "ep-" + (++counter);
        p.user = user;
        p.mailbox = mailbox;
        p.contextType = contextType;
        principals.add(p);
        return p;
    }

    private Principal principal(User user, String mailbox) {
        for (Principal p : principals) if (p.user == user && p.mailbox.equals(mailbox)) return p;
        return null;
    }

    private JsonArray principalsJson(User user) {
        JsonArray list = new JsonArray();
        for (Principal p : principals) {
            if (p.user != user) continue;
            JsonObject o = new JsonObject();
            o.addProperty("externalPrincipalId", p.id);
            o.addProperty("oAuthUserId", p.mailbox);
            o.addProperty("contextType", p.contextType);
            o.addProperty("jobStatus", p.jobStatus);
            o.addProperty("totalContacts", received(p.mailbox));
            o.addProperty("hasPendingDelete", false);
            list.add(o);
        }
        return list;
    }

    private int received(String mailbox) {
        int n = 0;
        for (Signature s : signatures) if (s.mailbox.equals(mailbox)) n++;
        return n;
    }

    /** The signatures of the user's connected mailboxes not yet saved, ignored or deleted. */
    private List<Signature> pending(User user) {
        List<Signature> list = new ArrayList<>();
        for (Signature s : signatures) {
            if (s.status.equals("pending") && principal(user, s.mailbox) != null) list.add(s);
        }
        return list;
    }

    private JsonObject signatureJson(User user, Signature s) {
        Principal p = principal(user, s.mailbox);
        JsonObject o = s.data.deepCopy();
        o.addProperty("signatureId", s.id);
        o.addProperty("externalPrincipalId", p.id);
        o.addProperty("contextType", p.contextType);
        return o;
    }

    private Signature signature(String id) {
        for (Signature s : signatures) if (s.id.equals(id)) return s;
        return null;
    }

    private JsonArray stagingStatus(User user, List<String> ids, String status, String reason) {
        JsonArray list = new JsonArray();
        List<Signature> mine = pending(user);
        for (String id : ids) {
            boolean success = false;
            for (Signature s : mine) {
                if (s.id.equals(id)) {
                    s.status = status;
                    s.reason = reason;
                    success = true;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("syncStagingId", id);
            o.addProperty("success", success);
            list.add(o);
        }
        return list;
    }

    private String newBatch(String contextType) {
        String id = "batch-" + (++counter);
        batches.put(id, contextType);
        return id;
    }

    private static Reply errorCode(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        return Reply.json(409, o);
    }

    private static JsonArray field(String type, String value) {
        JsonArray list = new JsonArray();
        if (value != null) {
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("value", value);
            o.add("sourceContexts", new JsonArray());
            list.add(o);
        }
        return list;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() && o.get(name).getAsBoolean();
    }

    /** The app's date form: numeric offset, e.g. 2030-01-01T00:00:00+0000. */
    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static long millis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(date).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
