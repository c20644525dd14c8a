/*
 * Replaces the manual-transcription portal that com.fenbetec.request.SBCPortalRequests calls (base URL:
 * system property bizcard.portal.url), mounted at /portal. It shares WebSyncApi's accounts and cards,
 * "transcribes" a card it is sent by filling the contact fields from what it stores (a transcription a
 * test seeded for that card, else the card's own fields) and serves the transcribed cards back.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;
import replacement.WebSyncApi.Account;
import replacement.WebSyncApi.Card;
import replacement.WebSyncApi.Fault;

/**
 * Wire format, for SBCPortalRequests (JSON over HTTP; key names are the bean field names, so Gson maps
 * responses onto the beans 1:1; BASE = System.getProperty("bizcard.portal.url", the portal's own URL)):
 * <pre>
 * postCreateUser        POST BASE/users                {"email","password"}
 *                       201 {"id","totalCredit"}  (SBCPortalCreateUserBean) | 409 exists | 400 bad input
 * getUsersLogin         POST BASE/users/login          {"email","password"}
 *                       200 {"userEmail","userId","totalCredit"}  (SBCPortalLoginBean) | 401
 * getVerificationCode   POST BASE/users/password/code  {"email"}
 *                       200 {"response": message} | 404 {"response": message}
 * confirmResetPassword  POST BASE/users/password/reset {"email","code","password"}
 *                       200 {"response": message} | 400 {"response": message}
 * -- the calls below send "Authorization: Basic base64(websync_email:websync_password)"; 401 without --
 * getTranscribedCards   GET  BASE/transcriptions?since=MS
 *                       200 {"items":[{"cardId","timestamp"(ms)}], "totalCredit"}  (SBCPortalGetTranscribedCardsBean)
 *                       items: the account's transcribed cards with timestamp > since, newest first
 * getTranscribedCardsDetail POST BASE/transcriptions/details {"cardIds":[...]}
 *                       200 {"cards":[Card]}  (SBCPortalGetTranscribedCardDetailBean), Card =
 *                       {"cardId","state","folderName","uploadDate"(ms),"s3ImageUrl","backSideImages3ImageUrl",
 *                        "contactJson":{"firstName","lastName","note","titles":[{"value"}],"companyNames",
 *                        "departments","urls","emails":[{"type","value"}],"phones":[{"type","value"}],
 *                        "addresses":[{"addressType","streetOne","streetTwo","streetThree","city","state",
 *                        "country","zipCode"}],"socialMedias":[{"type","value"}]}}
 *                       state "COMPLETED" (transcribed here); folderName "Badges" for badges; the image
 *                       fields are absolute URLs (left out, i.e. null, when there is no such side); every list is present.
 * fetchImage(id, name)  GET  name  (the URL above, no authorization: Utility.createImagesFromUrls(id, name))
 *                       200 image/jpeg
 * updateCards()         POST BASE/cards, one per local card with manual_status 15 (card) or 9 (badge):
 *                       {"localId", "cardId" (its WebSync web id, 0 when none), "isBadge", "uploadDate" (card
 *                        creation, ms), "front" (Base64 JPEG), "back" (Base64 JPEG of the other side, or absent),
 *                        "items":[{"type" (ScanItem raw type), "value"}] (the card's fields)}
 *                       200 {"cardId","state","totalCredit"}: one credit used, the card is transcribed at once;
 *                       the app then links cardId to the local card (web id) and marks it submitted.
 *                       402 {"response"} no credits left (nothing stored) | 400 {"response"} no front image
 * getSFExportLimit()    GET  BASE/limits/sf-export  -> 200 {"count"}: CBPreferences.saveSFExportLimitCount(count)
 * </pre>
 * Errors carry {"response": message}. The portal grants nothing: credits come from WebSyncApi (the
 * app's updateUser after a purchase, or a test), the export limit from {@link #setSfExportLimit}.
 */
public final class PortalApi extends ReplacementServer.Service {

    static final String COMPLETED = "COMPLETED";

    /** Contact fields by ScanItem raw type: a top-level key, a list (list:type) or an address part (work|home:part). */
    private static final String[] FIELDS = {null, "name", "name2", "firstName", "lastName", "companyNames",
        "departments", "titles", "phones:work", "phones:mobile", "phones:work", "phones:home", "phones:fax",
        "phones:other", "emails:work", "emails:work", "emails:home", "urls", "socialMedias:skype",
        "socialMedias:twitter", "socialMedias:linkedin", "work:street", "work:city", "work:state", "work:state",
        "work:zipCode", "work:country", null, "work:street", "work:city", "work:state", "work:zipCode",
        "work:country", "home:street", "home:city", "home:state", "home:zipCode", "home:country", "work:street",
        "work:zipCode", "note"};
    private static final String[] LISTS = {"titles", "companyNames", "departments", "urls", "emails", "phones",
        "addresses", "socialMedias"};

    private final WebSyncApi store;
    private final Map<Long, JsonObject> seeds = new LinkedHashMap<>();
    private int sfExportLimit;
    private String url;

    PortalApi(WebSyncApi store) {
        super("/portal");
        this.store = store;
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        this.url = url;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.portal.url", url);
        return p;
    }

    // ---- what tests put in and read back (accounts and cards: WebSyncApi) -----------------------

    @Override
    public synchronized void reset() {
        seeds.clear();
        sfExportLimit = 0;
        clearReceived();
    }

    /** The transcription the portal makes of the card the app sends with this local id (contactJson). */
    public synchronized void seedTranscription(long localId, String contactJson) {
        seeds.put(localId, JsonParser.parseString(contactJson).getAsJsonObject());
    }

    /** A card transcribed on the portal that did not come from this device; returns its cardId. */
    public synchronized int addTranscribedCard(String email, String contactJson, boolean badge, byte[] frontJpeg) {
        synchronized (store) {
            Account a = store.account(email);
            if (a == null) throw new IllegalArgumentException("no account " + email);
            Card c = store.newCard(a);
            c.photo = frontJpeg;
            c.uploadDate = System.currentTimeMillis();
            c.fields.put("create_timestamp", Long.toString(c.uploadDate / 1000));
            c.fields.put("lastUpdatedEpoch", Long.toString(c.uploadDate / 1000));
            if (frontJpeg != null) c.fields.put("photoUpdated", Long.toString(c.uploadDate / 1000));
            transcribe(c, JsonParser.parseString(contactJson).getAsJsonObject(), badge);
            return c.id;
        }
    }

    public synchronized void setSfExportLimit(int count) {
        sfExportLimit = count;
    }

    // ---- the API -------------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        synchronized (store) {
            try {
                return route(r);
            } catch (Fault f) {
                int status = f.code == WebSyncApi.USER_EXISTS ? 409 : f.code == WebSyncApi.INCORRECT_PASSWORD ? 401 : 400;
                return response(status, f.getMessage());
            }
        }
    }

    private Reply route(Request r) throws Fault {
        String[] v;
        JsonObject body = r.json();
        if (r.match("POST", "/users") != null) {
            Account a = store.createAccount(string(body, "email"), string(body, "password"),
                    WebSyncApi.DEFAULT_SUBSCRIPTION_DAYS, WebSyncApi.DEFAULT_SUBSCRIPTION_DAYS);
            JsonObject o = new JsonObject();
            o.addProperty("id", a.id);
            o.addProperty("totalCredit", a.manualCredits);
            return Reply.json(201, o);
        }
        if (r.match("POST", "/users/login") != null) {
            Account a = store.signIn(string(body, "email"), string(body, "password"));
            JsonObject o = new JsonObject();
            o.addProperty("userEmail", a.email);
            o.addProperty("userId", a.id);
            o.addProperty("totalCredit", a.manualCredits);
            return Reply.json(200, o);
        }
        if (r.match("POST", "/users/password/code") != null) {
            Account a = store.account(string(body, "email"));
            if (a == null) return response(404, "There is no account with that e-mail address.");
            store.newVerificationCode(a);
            return response(200, "A verification code has been sent to " + a.email + ".");
        }
        if (r.match("POST", "/users/password/reset") != null) {
            Account a = store.account(string(body, "email"));
            if (a == null || a.verificationCode == null || !a.verificationCode.equals(string(body, "code"))) {
                return response(400, "The verification code is incorrect.");
            }
            WebSyncApi.checkPassword(string(body, "password"));
            a.password = string(body, "password");
            a.verificationCode = null;
            return response(200, "Your password has been changed.");
        }
        if ((v = r.match("GET", "/images/*/*")) != null) return image(v[0], v[1]);
        Account a = authorized(r);
        if (a == null) return response(401, "Please log in again.");
        if (r.match("GET", "/transcriptions") != null) return transcriptions(a, r);
        if (r.match("POST", "/transcriptions/details") != null) return details(a, body);
        if (r.match("POST", "/cards") != null) return upload(a, body);
        if (r.match("GET", "/limits/sf-export") != null) {
            JsonObject o = new JsonObject();
            o.addProperty("count", sfExportLimit);
            return Reply.json(200, o);
        }
        return response(404, "No such endpoint: " + r.method + " " + r.path);
    }

    /** GET /transcriptions?since=MS: the account's transcribed cards changed after since, newest first. */
    private Reply transcriptions(Account a, Request r) {
        long since;
        try {
            since = Long.parseLong(r.query.containsKey("since") ? r.query.get("since").trim() : "0");
        } catch (NumberFormatException e) {
            since = 0;
        }
        List<Card> list = new ArrayList<>();
        for (Card c : store.cards(a)) if (c.active && c.state != null && c.transcribedAt > since) list.add(c);
        list.sort((x, y) -> Long.compare(y.transcribedAt, x.transcribedAt));
        JsonArray items = new JsonArray();
        for (Card c : list) {
            JsonObject item = new JsonObject();
            item.addProperty("cardId", c.id);
            item.addProperty("timestamp", c.transcribedAt);
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.addProperty("totalCredit", a.manualCredits);
        return Reply.json(200, o);
    }

    /** POST /transcriptions/details {"cardIds"}: the account's transcribed cards among them. */
    private Reply details(Account a, JsonObject body) {
        JsonArray list = new JsonArray();
        if (body.has("cardIds")) {
            for (JsonElement id : body.getAsJsonArray("cardIds")) {
                Card c = store.cardOf(a, id.getAsLong());
                if (c == null || !c.active || c.state == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("cardId", c.id);
                o.addProperty("state", c.state);
                String folder = c.fields.get("folderName");
                o.addProperty("folderName", c.badge ? "Badges" : folder == null || folder.isEmpty() ? null : folder);
                o.addProperty("uploadDate", c.uploadDate);
                o.addProperty("s3ImageUrl", c.photo == null ? null : url + "/images/" + c.id + "/front.jpg");
                o.addProperty("backSideImages3ImageUrl", c.backPhoto == null ? null : url + "/images/" + c.id + "/back.jpg");
                o.add("contactJson", c.contact.deepCopy());
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("cards", list);
        return Reply.json(200, o);
    }

    /**
     * POST /cards: one card sent for transcription. It uses one credit and is transcribed at once from
     * the transcription seeded for its local id, else from the fields sent with it, else from the
     * fields the server holds of it.
     */
    private Reply upload(Account a, JsonObject body) {
        long webId = body.has("cardId") && !body.get("cardId").isJsonNull() ? body.get("cardId").getAsLong() : 0;
        Card c = webId > 0 ? store.cardOf(a, webId) : null;
        if (webId > 0 && (c == null || !c.active)) return response(404, "There is no such card.");
        String front = string(body, "front");
        if (c == null && front.isEmpty()) return response(400, "The card has no image.");
        if (a.manualCredits <= 0) return response(402, "You do not have enough transcription credits.");
        a.manualCredits--;
        long localId = body.has("localId") ? body.get("localId").getAsLong() : 0;
        if (c == null) {
            c = store.newCard(a);
            c.localId = localId;
        }
        c.uploadDate = body.has("uploadDate") ? body.get("uploadDate").getAsLong() : System.currentTimeMillis();
        c.fields.put("create_timestamp", Long.toString(c.uploadDate / 1000));
        if (!c.fields.containsKey("lastUpdatedEpoch")) c.fields.put("lastUpdatedEpoch", Long.toString(c.uploadDate / 1000));
        if (!front.isEmpty()) {
            c.photo = Base64.getMimeDecoder().decode(front);
            if (!c.fields.containsKey("photoUpdated")) c.fields.put("photoUpdated", Long.toString(c.uploadDate / 1000));
        }
        if (!string(body, "back").isEmpty()) c.backPhoto = Base64.getMimeDecoder().decode(string(body, "back"));
        if (body.has("items") && c.items.isEmpty()) {
            for (JsonElement e : body.getAsJsonArray("items")) {
                JsonObject i = e.getAsJsonObject();
                c.items.add(WebSyncApi.item(i.get("type").getAsInt(), string(i, "value")));
            }
        }
        JsonObject contact = seeds.remove(localId);
        if (contact == null) contact = contact(body.has("items") ? body.getAsJsonArray("items") : itemsJson(c));
        transcribe(c, contact, body.has("isBadge") && body.get("isBadge").getAsBoolean());
        JsonObject o = new JsonObject();
        o.addProperty("cardId", c.id);
        o.addProperty("state", c.state);
        o.addProperty("totalCredit", a.manualCredits);
        return Reply.json(200, o);
    }

    /** Marks the card transcribed now; the WebSync side sees it as manual status 3 (14 for badges). */
    private void transcribe(Card c, JsonObject contact, boolean badge) {
        for (String list : LISTS) if (!contact.has(list) || !contact.get(list).isJsonArray()) contact.add(list, new JsonArray());
        c.contact = contact;
        c.badge = badge;
        c.state = COMPLETED;
        c.transcribedAt = store.tick();
        c.serverTime = c.transcribedAt;
        c.fields.put("manualStatus", badge ? "14" : "3");
    }

    /** GET /images/<cardId>/front.jpg or back.jpg: fetched without authorization, as image URLs are. */
    private Reply image(String cardId, String side) {
        Card c;
        try {
            c = store.anyCard(Integer.parseInt(cardId));
        } catch (NumberFormatException e) {
            c = null;
        }
        byte[] image = c == null ? null : side.equals("front.jpg") ? c.photo : side.equals("back.jpg") ? c.backPhoto : null;
        if (image == null) return response(404, "There is no such image.");
        return Reply.bytes(200, image, "image/jpeg");
    }

    private Account authorized(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        try {
            return colon < 0 ? null : store.signIn(credentials.substring(0, colon), credentials.substring(colon + 1));
        } catch (Fault f) {
            return null;
        }
    }

    private static JsonArray itemsJson(Card c) {
        JsonArray list = new JsonArray();
        for (Map<String, String> i : c.items) {
            JsonObject o = new JsonObject();
            o.addProperty("type", i.get("type"));
            o.addProperty("value", i.get("value"));
            list.add(o);
        }
        return list;
    }

    /** The contact a card's fields make ({"type": raw ScanItem type, "value"} each). */
    static JsonObject contact(JsonArray items) {
        JsonObject contact = new JsonObject();
        for (String list : LISTS) contact.add(list, new JsonArray());
        Map<String, JsonObject> addresses = new LinkedHashMap<>();
        String fullName = null;
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            int type;
            try {
                type = Integer.parseInt(string(item, "type"));
            } catch (NumberFormatException ex) {
                continue;
            }
            String value = string(item, "value").trim();
            String field = type >= 0 && type < FIELDS.length ? FIELDS[type] : null;
            if (field == null || value.isEmpty()) continue;
            String[] f = field.split(":");
            if (field.equals("name") || field.equals("name2")) {
                fullName = field.equals("name") ? value : swap(value);
            } else if (f.length == 1 && contact.has(f[0])) {
                contact.getAsJsonArray(f[0]).add(entry(null, value));
            } else if (f.length == 1) {
                contact.addProperty(f[0], value);
            } else if (contact.has(f[0])) {
                contact.getAsJsonArray(f[0]).add(entry(f[1], value));
            } else {
                JsonObject address = addresses.get(f[0]);
                if (address == null) {
                    address = new JsonObject();
                    address.addProperty("addressType", f[0]);
                    addresses.put(f[0], address);
                }
                String part = f[1];
                if (part.equals("street")) part = !address.has("streetOne") ? "streetOne" : !address.has("streetTwo") ? "streetTwo" : "streetThree";
                if (!address.has(part)) address.addProperty(part, value);
            }
        }
        if (fullName != null && !contact.has("firstName") && !contact.has("lastName")) {
            int space = fullName.indexOf(' ');
            contact.addProperty("firstName", space < 0 ? fullName : fullName.substring(0, space));
            if (space >= 0) contact.addProperty("lastName", fullName.substring(space + 1).trim());
        }
        for (JsonObject address : addresses.values()) contact.getAsJsonArray("addresses").add(address);
        return contact;
    }

    /** "Last First" as "First Last". */
    private static String swap(String lastFirst) {
        int space = lastFirst.indexOf(' ');
        return space < 0 ? lastFirst : lastFirst.substring(space + 1).trim() + " " + lastFirst.substring(0, space);
    }

    private static JsonObject entry(String type, String value) {
        JsonObject o = new JsonObject();
        if (type != null) o.addProperty("type", type);
        o.addProperty("value", value);
        return o;
    }

    private static Reply response(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response", message);
        return Reply.json(status, o);
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
