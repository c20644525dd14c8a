/*
 * Replaces the contacts service of the new upload pipeline (com.telsavex): the NAB host
 * https://nab.contacts.example/ (NabTaskCreator: users, contacts; read from bizcard.nab.url) and
 * the scanned-card upload https://contacts.example//contacts (SBCTaskCreator; read from
 * bizcard.contacts.url), mounted at /contacts-svc as /nab/... and /contacts. Keeps user ids and the
 * contacts uploaded per user in memory and answers from them.
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Every request must carry the app's HMAC (Authorization "HMACSHA256 hex", Timestamp in epoch
 * seconds within 15 minutes) for its path on the real host ("/users", "/contacts"); uploads must
 * name a user id this service gave out. Contacts are kept per kind (NAB or SBC), user and
 * deviceContactId; a later upload of the same id replaces the earlier one.
 */
public final class ContactsApi extends ReplacementServer.Service {

    public static final String NAB = "nab";
    public static final String SBC = "sbc";

    /** The key the app signs with (CBConfig.HMAC_KEY, its own text). */
    private static final String HMAC_KEY = "YOUR_HMAC_KEY";
    private static final long HMAC_WINDOW_MS = 15 * 60 * 1000L;

    private final Map<String, String> userIdsByDevice = new LinkedHashMap<>();
    private final List<String> userIds = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> contacts = new LinkedHashMap<>();
    private final Map<String, List<Integer>> batches = new LinkedHashMap<>();
    private int counter;

    ContactsApi() {
        super("/contacts-svc");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.nab.url", url + "/nab/");
        p.put("bizcard.contacts.url", url + "/contacts");
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        userIdsByDevice.clear();
        userIds.clear();
        contacts.clear();
        batches.clear();
        for (String kind : new String[] {NAB, SBC}) {
            contacts.put(kind, new LinkedHashMap<>());
            batches.put(kind, new ArrayList<>());
        }
        counter = 0;
        clearReceived();
    }

    /** The contacts stored of a kind (NAB or SBC), each with the userId it came with. */
    public synchronized List<JsonObject> contacts(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : contacts.get(kind).values()) list.add(o.deepCopy());
        return list;
    }

    /** The number of contacts in each accepted upload of a kind, oldest first. */
    public synchronized List<Integer> batches(String kind) {
        return new ArrayList<>(batches.get(kind));
    }

    /** The user ids given out, oldest first. */
    public synchronized List<String> userIds() {
        return new ArrayList<>(userIds);
    }

    // ---- the service ---------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        if (r.match("POST", "/nab/users") != null) {
            if (!hmacValid(r, "/users")) return Reply.error(401, "HMAC signature required");
            return userId(r.json());
        }
        if (r.match("POST", "/nab/contacts") != null) return upload(r, NAB);
        if (r.match("POST", "/contacts") != null) return upload(r, SBC);
        return Reply.error(404, "unknown " + r.method + " " + r.path);
    }

    /** One user id per device (deviceId of the NabHeader body); a device without one gets a new id. */
    private Reply userId(JsonObject header) {
        String deviceId = string(header, "deviceId");
        String userId = deviceId.isEmpty() ? null : userIdsByDevice.get(deviceId);
        if (userId == null) {
            userId = "tv-" + (++counter);
            userIds.add(userId);
            if (!deviceId.isEmpty()) userIdsByDevice.put(deviceId, userId);
        }
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        return Reply.json(200, o);
    }

    private Reply upload(Request r, String kind) throws Exception {
        if (!hmacValid(r, "/contacts")) return Reply.error(401, "HMAC signature required");
        JsonObject body = r.json();
        String userId = string(body, "userId");
        if (!userIds.contains(userId)) return Reply.error(403, "unknown userId " + userId);
        if (!body.has("contacts") || !body.get("contacts").isJsonArray()) return Reply.error(400, "contacts required");
        int count = 0;
        for (JsonElement e : body.getAsJsonArray("contacts")) {
            JsonObject contact = e.getAsJsonObject().deepCopy();
            contact.addProperty("userId", userId);
            contact.addProperty("appName", string(body, "appName"));
            contacts.get(kind).put(userId + "/" + string(contact, "deviceContactId"), contact);
            count++;
        }
        batches.get(kind).add(count);
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("received", count);
        return Reply.json(200, o);
    }

    /**
     * The app's HMAC: hex HMAC-SHA256 over "path\nhex(SHA-256("{}"))\ntimestamp" (it signs the
     * literal "{}" whatever the body), path being the one on the real host.
     */
    private static boolean hmacValid(Request r, String path) throws Exception {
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
        String bodyHash = hex(MessageDigest.getInstance("SHA-256").digest("{}".getBytes(StandardCharsets.US_ASCII)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        String expected = hex(mac.doFinal((path + "\n" + bodyHash + "\n" + timestamp.trim()).getBytes(StandardCharsets.US_ASCII)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                auth.substring(11).trim().getBytes(StandardCharsets.US_ASCII));
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
