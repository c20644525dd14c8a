/*
 * Replaces the WebSync RPC service that com.fenbetec.websync.WebSyncRPC posts to (its empty URL reads
 * bizcard.websync.url), mounted at /websync. Keeps accounts, folders, cards with their photo and OCR
 * items, and the mails it would send, in memory and answers from them. The manual-transcription
 * portal (PortalApi) shares these accounts and cards: both are front ends of one vendor back end.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Wire format (WebSyncRPC's side; the missing WebSyncResponse, WebSyncRPCWrap, InsertPictureWriter
 * follow it):
 * <ul>
 * <li>Request: POST, form body {@code xmlData=<URL-encoded XML>}. At any depth the XML holds
 * {@code <action>}, {@code <authKey>} (upper-case hex SHA-512 of "SCANBIZ" + yyyyMMddHH in GMT-04:00;
 * trailing zero bytes from the encoder's buffer and the hour before or after are accepted) and
 * {@code <queryData>}, whose child elements are the parameters. The photo of createCard/updateCard is a
 * {@code <photo>} child of {@code <queryData>} holding the Base64 JPEG (line breaks allowed).</li>
 * <li>Response: {@code <response><errorCode/><errorMessage/><resultCode/><result>...</result></response>}:
 * errorCode 0 and resultCode 1 when done; simple values are the leaf children of {@code <result>},
 * records ({@code cardData}, {@code folderData}, {@code itemDetails}) are its other children.</li>
 * <li>Error codes, for WebSyncRPCWrap to turn into the app's exceptions: 1 wrong e-mail or password, or
 * unknown user (IncorrectPasswordException); 2 an account with that e-mail exists
 * (WebSyncUserExistsException); 3 password shorter than 7 characters (PasswordTooShortException);
 * 4 no such card of the user (InvalidCardIdException); 5 no such folder of the user
 * (InvalidFolderIdException); 6 getAllCards: nothing changed after the checkpoint
 * (NoChangesInServerException); 7 bad authKey, no xmlData or unknown action. 25 is unused: the client
 * takes it for success.</li>
 * <li>Dates are epoch seconds; "active" is 1 for a live card or folder, 0 for a deleted one; a card's
 * image is at cardImgUrl ({@code <url>/images/<cardId>.jpg}).</li>
 * </ul>
 * Accounts get no transcription credits and no premium upgrade unless the app sets the credits
 * (updateUser manualCredits, after a purchase) or a test does.
 */
public final class WebSyncApi extends ReplacementServer.Service {

    static final int INCORRECT_PASSWORD = 1;
    static final int USER_EXISTS = 2;
    static final int PASSWORD_TOO_SHORT = 3;
    static final int INVALID_CARD = 4;
    static final int INVALID_FOLDER = 5;
    static final int NO_CHANGES = 6;
    static final int BAD_REQUEST = 7;
    static final int MIN_PASSWORD_LENGTH = 7;
    /** Subscription of an account made without a length (on the portal): WebSyncManager's 31 days. */
    static final int DEFAULT_SUBSCRIPTION_DAYS = 31;

    /** Numbers a card record always carries (the client unboxes them), with their value when unset. */
    private static final String[][] CARD_NUMBERS = {{"folderId", "0"}, {"lastUpdatedEpoch", "0"},
        {"photoUpdated", "0"}, {"create_timestamp", "0"}, {"is_first_side", "1"}, {"other_side_web_id", "0"},
        {"manualStatus", "0"}, {"rotate_count", "0"}, {"linkedin_status", "0"}, {"zoho_id", "0"}, {"archived", "0"}};
    private static final String[] CARD_TEXTS = {"folderName", "allFolders", "manualNote", "notes", "info",
        "app_version", "ocr_version", "sugar_id", "sugar_type", "zoho_type"};
    /** Parameters of createCard/updateCard kept as sent, under the names getAllCards answers with. */
    private static final String[] CARD_PARAMETERS = {"folderName", "info", "app_version", "edition", "ocr_version",
        "rotate_count", "create_timestamp", "linkedin_status", "notes", "is_first_side", "other_side_web_id",
        "manualStatus", "manualPosition", "sugar_id", "sugar_type", "zoho_id", "zoho_type"};
    private static final String[] ITEM_FIELDS = {"value", "type", "rects", "confidence", "userSaved", "block", "line",
        "column", "position"};

    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        int id;
        String email;
        String password;
        long expires;
        int creditDays;
        int manualCredits;
        boolean premium;
        String appVersion;
        String accountType;
        String verificationCode;
        final List<String> mails = new ArrayList<>();
    }

    static final class Folder {
        int id;
        Account owner;
        long localId;
        String name;
        long timestamp;
        long serverTime;
        boolean active = true;
    }

    static final class Card {
        int id;
        Account owner;
        String deviceId;
        long localId;
        /** The card's values by the names getAllCards answers with. */
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> items = new ArrayList<>();
        long serverTime;
        boolean active = true;
        byte[] photo;
        byte[] backPhoto;
        /** Manual transcription (PortalApi): null until transcribed, then "COMPLETED". */
        String state;
        JsonObject contact;
        long transcribedAt;
        boolean badge;
        long uploadDate;
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Folder> folders = new LinkedHashMap<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int counter;
    private long lastTick;
    /** The server clock stays past every second getAllCards has handed out as a checkpoint. */
    private long reportedUpTo;
    private String url;

    WebSyncApi() {
        super("/websync");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        this.url = url;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.websync.url", url);
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        accounts.clear();
        folders.clear();
        cards.clear();
        counter = 0;
        reportedUpTo = 0;
        clearReceived();
    }

    /** An account with the default subscription and no credits; returns its userId. */
    public synchronized int addUser(String email, String password) {
        try {
            return createAccount(email, password, DEFAULT_SUBSCRIPTION_DAYS, DEFAULT_SUBSCRIPTION_DAYS).id;
        } catch (Fault f) {
            throw new IllegalArgumentException(f.getMessage());
        }
    }

    /** The account's userId, or -1. */
    public synchronized int userId(String email) {
        Account a = account(email);
        return a == null ? -1 : a.id;
    }

    public synchronized String password(String email) {
        return accountOf(email).password;
    }

    /** Transcription credits, as a purchase would leave them. */
    public synchronized void setCredits(String email, int credits) {
        accountOf(email).manualCredits = credits;
    }

    public synchronized int credits(String email) {
        return accountOf(email).manualCredits;
    }

    public synchronized void setPremium(String email, boolean premium) {
        accountOf(email).premium = premium;
    }

    public synchronized void setExpiry(String email, long epochMillis) {
        accountOf(email).expires = epochMillis / 1000;
    }

    /** The last mail sent to the account (new password, verification code), or null. */
    public synchronized String lastMail(String email) {
        List<String> mails = accountOf(email).mails;
        return mails.isEmpty() ? null : mails.get(mails.size() - 1);
    }

    /**
     * A card put on the server from elsewhere (another device, the web): its photo, folder name and
     * OCR items by ScanItem raw type; returns its cardId.
     */
    public synchronized int addCard(String email, String folderName, byte[] jpeg, Map<Integer, String> items) {
        Card card = newCard(accountOf(email));
        long now = System.currentTimeMillis() / 1000;
        card.fields.put("folderName", folderName == null ? "" : folderName);
        card.fields.put("create_timestamp", Long.toString(now));
        card.fields.put("lastUpdatedEpoch", Long.toString(now));
        if (jpeg != null) {
            card.photo = jpeg;
            card.fields.put("photoUpdated", Long.toString(now));
        }
        for (Map.Entry<Integer, String> e : items.entrySet()) card.items.add(item(e.getKey(), e.getValue()));
        return card.id;
    }

    /** Edits a card on the server: the item of that type gets the value, the card that edit time. */
    public synchronized void putItem(int cardId, int type, String value, long editedMillis) {
        Card card = cards.get(cardId);
        card.items.removeIf(i -> Integer.toString(type).equals(i.get("type")));
        card.items.add(item(type, value));
        card.fields.put("lastUpdatedEpoch", Long.toString(editedMillis / 1000));
        card.serverTime = tick();
    }

    /** Deletes a card on the server. */
    public synchronized void removeCard(int cardId) {
        cards.get(cardId).active = false;
        cards.get(cardId).serverTime = tick();
    }

    /** The account's live cards, oldest first. */
    public synchronized List<Integer> cardIds(String email) {
        List<Integer> ids = new ArrayList<>();
        for (Card c : cards.values()) if (c.active && c.owner.email.equalsIgnoreCase(email)) ids.add(c.id);
        return ids;
    }

    /**
     * What the server holds of a card: its fields as getAllCards gives them, "active", "hasPhoto",
     * "items" [{type, value, ...}] and, once sent for transcription, "state" and "contactJson".
     */
    public synchronized JsonObject card(int cardId) {
        Card c = cards.get(cardId);
        if (c == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("cardId", c.id);
        o.addProperty("localId", c.localId);
        for (Map.Entry<String, String> e : c.fields.entrySet()) o.addProperty(e.getKey(), e.getValue());
        o.addProperty("active", c.active);
        o.addProperty("hasPhoto", c.photo != null);
        JsonArray items = new JsonArray();
        for (Map<String, String> i : c.items) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, String> e : i.entrySet()) item.addProperty(e.getKey(), e.getValue());
            items.add(item);
        }
        o.add("items", items);
        if (c.state != null) {
            o.addProperty("state", c.state);
            o.add("contactJson", c.contact.deepCopy());
        }
        return o;
    }

    /** The card's photo as sent (JPEG bytes), or null. */
    public synchronized byte[] photo(int cardId) {
        Card c = cards.get(cardId);
        return c == null ? null : c.photo;
    }

    // ---- shared with PortalApi (callers hold this object's lock) --------------------------------

    Account account(String email) {
        if (email == null) return null;
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    /** The account whose e-mail and password these are, or fault 1. */
    Account signIn(String email, String password) throws Fault {
        Account a = account(email);
        if (a == null || !a.password.equals(password)) {
            throw new Fault(INCORRECT_PASSWORD, "The e-mail address or password is incorrect.");
        }
        return a;
    }

    Account createAccount(String email, String password, int subscriptionDays, int creditDays) throws Fault {
        if (email == null || email.trim().isEmpty()) throw new Fault(BAD_REQUEST, "Please enter your e-mail address.");
        if (account(email) != null) {
            throw new Fault(USER_EXISTS, "Registration Failed. There is already an account with that e-mail address.");
        }
        checkPassword(password);
        Account a = new Account();
        a.id = ++counter;
        a.email = email.trim();
        a.password = password;
        a.expires = System.currentTimeMillis() / 1000 + subscriptionDays * 86400L;
        a.creditDays = creditDays;
        accounts.put(a.id, a);
        return a;
    }

    static void checkPassword(String password) throws Fault {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new Fault(PASSWORD_TOO_SHORT, "The password must be at least " + MIN_PASSWORD_LENGTH + " characters long.");
        }
    }

    /** A six-digit code mailed to the account. */
    String newVerificationCode(Account a) {
        a.verificationCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        a.mails.add("Your verification code is " + a.verificationCode);
        return a.verificationCode;
    }

    Card newCard(Account owner) {
        Card c = new Card();
        c.id = ++counter;
        c.owner = owner;
        c.serverTime = tick();
        cards.put(c.id, c);
        return c;
    }

    /** The owner's card, live or deleted, or null. */
    Card cardOf(Account owner, long cardId) {
        Card c = cards.get((int) cardId);
        return c != null && c.owner == owner && cardId == c.id ? c : null;
    }

    Card anyCard(int cardId) {
        return cards.get(cardId);
    }

    List<Card> cards(Account owner) {
        List<Card> list = new ArrayList<>();
        for (Card c : cards.values()) if (c.owner == owner) list.add(c);
        return list;
    }

    static Map<String, String> item(int type, String value) {
        Map<String, String> i = new LinkedHashMap<>();
        i.put("type", Integer.toString(type));
        i.put("value", value);
        i.put("userSaved", "0");
        return i;
    }

    /**
     * A server clock in milliseconds that never gives the same value twice, nor a second a client
     * already holds as its checkpoint: a change there would sort before the checkpoint and be missed.
     */
    long tick() {
        lastTick = Math.max(Math.max(System.currentTimeMillis(), reportedUpTo), lastTick + 1);
        return lastTick;
    }

    // ---- the API -------------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        String[] v;
        if ((v = r.match("GET", "/images/*")) != null) return image(v[0]);
        if (!r.method.equals("POST")) return Reply.error(404, "no such endpoint: " + r.method + " " + r.path);
        String xml = r.form().get("xmlData");
        if (xml == null) return answer(BAD_REQUEST, "No xmlData in the request.", "");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        String action = first(doc, "action");
        Map<String, String> q = new LinkedHashMap<>();
        NodeList query = doc.getElementsByTagName("queryData");
        if (query.getLength() > 0) {
            for (Node n = query.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) q.put(n.getNodeName(), n.getTextContent());
            }
        }
        try {
            if (!authKeyValid(first(doc, "authKey"))) throw new Fault(BAD_REQUEST, "Bad authKey.");
            return answer(0, "", action(action, q));
        } catch (Fault f) {
            return answer(f.code, f.getMessage(), "");
        }
    }

    private String action(String action, Map<String, String> q) throws Fault {
        StringBuilder out = new StringBuilder();
        switch (action == null ? "" : action) {
            case "forgotPassword": {
                Account a = account(q.get("email"));
                if (a == null) throw new Fault(INCORRECT_PASSWORD, "There is no account with that e-mail address.");
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 10; i++) password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
                a.password = password.toString();
                a.mails.add("Your new WebSync password is " + a.password);
                break;
            }
            case "createUser": {
                Account a = createAccount(q.get("email"), q.get("password"), (int) number(q, "subscriptionLength"),
                        (int) number(q, "creditLength"));
                a.appVersion = q.get("appVersion");
                a.accountType = q.get("accountType");
                leaf(out, "userId", a.id);
                leaf(out, "expiresEpoch", a.expires);
                break;
            }
            case "updateUser": {
                Account a = user(q);
                if (q.containsKey("manualCredits")) a.manualCredits = (int) number(q, "manualCredits");
                if (q.containsKey("email")) {
                    Account other = account(q.get("email"));
                    if (other != null && other != a) {
                        throw new Fault(USER_EXISTS, "There is already an account with that e-mail address.");
                    }
                }
                if (q.containsKey("password")) checkPassword(q.get("password"));
                if (q.containsKey("email")) a.email = q.get("email").trim();
                if (q.containsKey("password")) a.password = q.get("password");
                if (q.containsKey("extendSubscription")) {
                    a.expires = Math.max(a.expires, System.currentTimeMillis() / 1000) + number(q, "extendSubscription") * 86400L;
                }
                if (q.containsKey("appVersion")) a.appVersion = q.get("appVersion");
                if (q.containsKey("accountType")) a.accountType = q.get("accountType");
                leaf(out, "expiresEpoch", a.expires);
                break;
            }
            case "hasCredit": {
                Account a = account(q.get("email"));
                if (a == null) throw new Fault(INCORRECT_PASSWORD, "There is no account with that e-mail address.");
                leaf(out, "hasCredit", a.expires > System.currentTimeMillis() / 1000 ? 1 : 0);
                break;
            }
            case "getUserID": {
                Account a = signIn(q.get("email"), q.get("password"));
                a.appVersion = q.get("appVersion");
                a.accountType = q.get("accountType");
                leaf(out, "userId", a.id);
                leaf(out, "expiresEpoch", a.expires);
                leaf(out, "upgradeToPremium", a.premium ? 1 : 0);
                leaf(out, "manualCredits", a.manualCredits);
                break;
            }
            case "getAllCards":
                return allCards(user(q), number(q, "timestamp"), number(q, "last_web_id_from_device"));
            case "getAllItems": {
                Card c = liveCard(q);
                for (Map<String, String> i : c.items) {
                    out.append("<itemDetails>");
                    for (String f : ITEM_FIELDS) leaf(out, f, i.containsKey(f) ? i.get(f) : "");
                    leaf(out, "custom_label", "");
                    out.append("</itemDetails>");
                }
                if (number(q, "returnPhoto") != 0) {
                    leaf(out, "folderName", c.fields.containsKey("folderName") ? c.fields.get("folderName") : "");
                    leaf(out, "cardImgUrl", imageUrl(c));
                }
                break;
            }
            case "getAllFolders": {
                Account a = user(q);
                long since = number(q, "timestamp");
                for (Folder f : folders.values()) {
                    if (f.owner != a || f.serverTime / 1000 <= since) continue;
                    out.append("<folderData>");
                    leaf(out, "folderId", f.id);
                    leaf(out, "name", f.name);
                    leaf(out, "timestamp", f.timestamp);
                    leaf(out, "serverTimestamp", f.serverTime / 1000);
                    leaf(out, "active", f.active ? 1 : 0);
                    out.append("</folderData>");
                }
                break;
            }
            case "createFolder": {
                Folder f = new Folder();
                f.id = ++counter;
                f.owner = user(q);
                f.localId = number(q, "localId");
                f.name = q.get("name");
                f.timestamp = System.currentTimeMillis() / 1000;
                f.serverTime = tick();
                folders.put(f.id, f);
                leaf(out, "folderId", f.id);
                break;
            }
            case "updateFolder": {
                Folder f = folder(q);
                f.name = q.get("name");
                f.timestamp = number(q, "timestamp");
                f.serverTime = tick();
                break;
            }
            case "deleteFolder": {
                Folder f = folder(q);
                f.active = false;
                f.serverTime = tick();
                break;
            }
            case "createCard": {
                Account a = user(q);
                String deviceId = q.get("deviceId");
                long localId = number(q, "localId");
                Card c = null;
                for (Card old : cards(a)) {
                    if (old.active && old.localId == localId && deviceId != null && deviceId.equals(old.deviceId)) c = old;
                }
                boolean isNew = c == null;
                if (isNew) c = newCard(a);
                c.deviceId = deviceId;
                c.localId = localId;
                storeCard(c, q);
                leaf(out, "cardId", c.id);
                leaf(out, "cardIsNew", isNew ? 1 : 0);
                break;
            }
            case "updateCard": {
                Card c = liveCard(q);
                storeCard(c, q);
                leaf(out, "cardId", c.id);
                break;
            }
            case "deleteAllItems":
                liveCard(q).items.clear();
                break;
            case "createItem": {
                Card c = liveCard(q);
                Map<String, String> i = new LinkedHashMap<>();
                for (String f : new String[] {"value", "type", "label", "rects", "count", "confidence", "userSaved",
                        "position", "block", "line", "column"}) {
                    if (q.containsKey(f)) i.put(f, q.get(f));
                }
                c.items.add(i);
                if (number(q, "isLastItem") != 0) c.serverTime = tick();
                leaf(out, "itemId", ++counter);
                break;
            }
            case "deleteCard": {
                Card c = liveCard(q);
                c.active = false;
                c.serverTime = tick();
                break;
            }
            default:
                throw new Fault(BAD_REQUEST, "Unknown action: " + action);
        }
        return out.toString();
    }

    /**
     * The user's cards changed after the checkpoint (server time in seconds, then card id), in
     * checkpoint order; fault 6 when there are none.
     */
    private String allCards(Account a, long since, long lastWebId) throws Fault {
        List<Card> changed = new ArrayList<>();
        for (Card c : cards(a)) {
            long t = c.serverTime / 1000;
            if (t > since || (t == since && c.id > lastWebId)) changed.add(c);
        }
        if (changed.isEmpty()) throw new Fault(NO_CHANGES, "No changes.");
        Collections.sort(changed, Comparator.comparingLong((Card c) -> c.serverTime / 1000).thenComparingInt(c -> c.id));
        StringBuilder out = new StringBuilder();
        leaf(out, "manualCredits", a.manualCredits);
        leaf(out, "upgradeToPremium", a.premium ? 1 : 0);
        reportedUpTo = Math.max(reportedUpTo, (changed.get(changed.size() - 1).serverTime / 1000 + 1) * 1000);
        for (Card c : changed) {
            out.append("<cardData>");
            leaf(out, "cardId", c.id);
            leaf(out, "active", c.active ? 1 : 0);
            leaf(out, "serverTimestamp", c.serverTime / 1000);
            leaf(out, "cardImgUrl", imageUrl(c));
            for (String[] n : CARD_NUMBERS) leaf(out, n[0], c.fields.containsKey(n[0]) ? c.fields.get(n[0]) : n[1]);
            for (String t : CARD_TEXTS) leaf(out, t, c.fields.containsKey(t) ? c.fields.get(t) : "");
            out.append("</cardData>");
        }
        return out.toString();
    }

    /** createCard/updateCard: the card's values, folders and, when one came, its photo. */
    private void storeCard(Card c, Map<String, String> q) {
        for (String p : CARD_PARAMETERS) {
            if (q.containsKey(p)) c.fields.put(p, q.get(p));
        }
        long folderId = number(q, "webFolderId");
        c.fields.put("folderId", Long.toString(folderId));
        StringBuilder all = new StringBuilder(folderId > 0 ? Long.toString(folderId) : "");
        String others = q.get("otherFolders");
        if (others != null && !others.isEmpty()) all.append(all.length() > 0 ? "," : "").append(others);
        c.fields.put("allFolders", all.toString());
        c.fields.put("lastUpdatedEpoch", Long.toString(number(q, "timestamp")));
        String photo = q.get("photo");
        if (photo != null && !photo.trim().isEmpty()) {
            c.photo = Base64.getMimeDecoder().decode(photo.trim());
            c.fields.put("photoUpdated", Long.toString(number(q, "timestamp")));
        }
        c.serverTime = tick();
    }

    private Reply image(String name) {
        Card c = name.endsWith(".jpg") ? anyCard((int) parse(name.substring(0, name.length() - 4))) : null;
        if (c == null || c.photo == null) return Reply.error(404, "no such image");
        return Reply.bytes(200, c.photo, "image/jpeg");
    }

    String imageUrl(Card c) {
        return c.photo == null ? "" : url + "/images/" + c.id + ".jpg";
    }

    private Account user(Map<String, String> q) throws Fault {
        Account a = accounts.get((int) number(q, "userId"));
        if (a == null) throw new Fault(INCORRECT_PASSWORD, "Unknown user.");
        return a;
    }

    private Card liveCard(Map<String, String> q) throws Fault {
        Card c = cardOf(user(q), number(q, "cardId"));
        if (c == null || !c.active) throw new Fault(INVALID_CARD, "Invalid card id.");
        return c;
    }

    private Folder folder(Map<String, String> q) throws Fault {
        Account a = user(q);
        Folder f = folders.get((int) number(q, "folderId"));
        if (f == null || f.owner != a || !f.active) throw new Fault(INVALID_FOLDER, "Invalid folder id.");
        return f;
    }

    private Account accountOf(String email) {
        Account a = account(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    /**
     * The client's key: SHA-512 over the UTF-8 bytes of "SCANBIZ" + the hour in GMT-04:00. It hashes
     * its encoder's whole buffer, so zero bytes may follow the text.
     */
    private static boolean authKeyValid(String key) {
        if (key == null) return false;
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
        long now = System.currentTimeMillis();
        try {
            for (int h = -1; h <= 1; h++) {
                byte[] seed = ("SCANBIZ" + hour.format(new Date(now + h * 3600000L))).getBytes(StandardCharsets.UTF_8);
                for (int pad = 0; pad <= seed.length; pad++) {
                    MessageDigest sha = MessageDigest.getInstance("SHA-512");
                    sha.update(seed);
                    sha.update(new byte[pad]);
                    if (String.format("%0128X", new BigInteger(1, sha.digest())).equals(key.trim())) return true;
                }
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    private static Reply answer(int errorCode, String message, String result) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>" + errorCode + "</errorCode>"
                + "<errorMessage>" + escape(message) + "</errorMessage><resultCode>" + (errorCode == 0 ? 1 : 0)
                + "</resultCode><result>" + result + "</result></response>";
        return Reply.bytes(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private static void leaf(StringBuilder out, String name, Object value) {
        out.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String first(Document doc, String tag) {
        NodeList nl = doc.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    private static long number(Map<String, String> q, String name) {
        return parse(q.get(name));
    }

    private static long parse(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
