/*
 * Replaces the CircleBack core sync service of the address-book upload (com.zaldenex.nab:
 * https://core-api[.qa].sync-service.example/v1_2/, CircleBackTasks.BASE_PATH, read from
 * bizcard.circleback.sync.url), mounted at /cbsync. Keeps anonymous users, upload jobs, the
 * contacts uploaded per source, photos and business-card images in memory and answers from them.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Every call but registration needs Basic credentials userId:accessId of a registered user. A job
 * is complete once its block marked isComplete arrived. Contacts are kept per user, source context
 * and externalSourceId, each with the contactId the server gave it.
 */
public final class SyncServiceApi extends ReplacementServer.Service {

    private static final class Job {
        String id;
        String userId;
        String contextType;
        int numBlocks;
        int blocksReceived;
        int contactsReceived;
        String status = "JobCreated";
    }

    private static final class Contact {
        String id;
        String userId;
        String sourceContext;
        String externalSourceId;
        JsonObject data;
    }

    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<String, byte[]> businessCards = new LinkedHashMap<>();
    private final Map<String, List<Contact>> caches = new LinkedHashMap<>();
    private int counter;

    SyncServiceApi() {
        super("/cbsync");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.circleback.sync.url", url + "/");
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        users.clear();
        jobs.clear();
        contacts.clear();
        photos.clear();
        businessCards.clear();
        caches.clear();
        counter = 1000;
        clearReceived();
    }

    /** A registered user, as if the device had registered before. */
    public synchronized void addUser(String userId, String accessId) {
        users.put(userId, accessId);
    }

    /** The contacts stored from one source ("Android", "SBCScanDeviceStored"), each with its contactId. */
    public synchronized List<JsonObject> contacts(String sourceContext) {
        List<JsonObject> list = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.sourceContext.equalsIgnoreCase(sourceContext)) {
                JsonObject o = c.data.deepCopy();
                o.addProperty("contactId", c.id);
                list.add(o);
            }
        }
        return list;
    }

    /** "contextType status blocks=n contacts=n" of every job, oldest first. */
    public synchronized List<String> jobs() {
        List<String> list = new ArrayList<>();
        for (Job job : jobs.values()) {
            list.add(job.contextType + " " + job.status + " blocks=" + job.blocksReceived + " contacts=" + job.contactsReceived);
        }
        return list;
    }

    /** The photo uploaded for a contact, or null. */
    public synchronized byte[] photo(String contactId) {
        return photos.get(contactId);
    }

    /** The business-card image uploaded for a contact from a card, or null. */
    public synchronized byte[] businessCard(String contactId, long cardId) {
        return businessCards.get(contactId + "/" + cardId);
    }

    // ---- the service ---------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        String[] m;
        if (r.match("POST", "/users/anonymous") != null) return register();
        String userId = authorized(r);
        if (userId == null) return Reply.error(401, "Basic credentials of a registered user required");
        if ((m = r.match("DELETE", "/cachecontacts/*")) != null) {
            return caches.remove(m[0]) != null ? Reply.json(200, new JsonObject()) : Reply.error(404, "no cache " + m[0]);
        }
        if (r.match("POST", "/jobs/contactupload") != null) return newJob(userId, r.json());
        if ((m = r.match("PUT", "/jobs/contactupload/*")) != null) return upload(userId, m[0], r.json());
        if ((m = r.match("GET", "/jobs/contactupload/*")) != null) {
            Job job = jobs.get(m[0]);
            return job == null || !job.userId.equals(userId) ? Reply.error(404, "no job " + m[0]) : Reply.json(200, jobJson(job));
        }
        if (r.match("GET", "/contacts") != null) return download(userId, r.query);
        if ((m = r.match("PUT", "/contacts/*/photo")) != null) {
            if (contact(userId, m[0]) == null) return Reply.error(404, "no contact " + m[0]);
            photos.put(m[0], r.bodyBytes);
            return Reply.json(200, new JsonObject());
        }
        if ((m = r.match("PUT", "/contacts/*/businesscard/*")) != null) {
            if (contact(userId, m[0]) == null) return Reply.error(404, "no contact " + m[0]);
            businessCards.put(m[0] + "/" + m[1], r.bodyBytes);
            return Reply.json(200, new JsonObject());
        }
        return Reply.error(404, "unknown " + r.method + " " + r.path);
    }

    private Reply register() {
        String userId = String.valueOf(++counter);
        String accessId = UUID.randomUUID().toString();
        users.put(userId, accessId);
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        JsonObject token = new JsonObject();
        token.addProperty("accessId", accessId);
        JsonObject o = new JsonObject();
        o.add("user", user);
        o.add("token", token);
        return Reply.json(200, o);
    }

    private Reply newJob(String userId, JsonObject body) {
        JsonObject request = body.has("job") ? body.getAsJsonObject("job") : new JsonObject();
        if (!request.has("contextType")) return Reply.error(400, "job.contextType required");
        Job job = new Job();
        job.id = "job-" + (++counter);
        job.userId = userId;
        job.contextType = request.get("contextType").getAsString();
        job.numBlocks = request.has("numBlocks") ? request.get("numBlocks").getAsInt() : 0;
        jobs.put(job.id, job);
        return Reply.json(200, jobJson(job));
    }

    /** PUT jobs/contactupload/{jobId}: one block {"uploadData": {contacts, deletedContacts, isComplete, ...}}. */
    private Reply upload(String userId, String jobId, JsonObject body) {
        Job job = jobs.get(jobId);
        if (job == null || !job.userId.equals(userId)) return Reply.error(404, "no job " + jobId);
        if (!job.status.equals("JobCreated") && !job.status.equals("JobRunning")) return Reply.error(409, "job " + jobId + " is " + job.status);
        JsonObject data = body.getAsJsonObject("uploadData");
        if (data == null || !job.contextType.equals(string(data, "contextType"))) return Reply.error(400, "uploadData of " + job.contextType + " required");
        int stored = 0;
        for (JsonElement e : data.getAsJsonArray("contacts")) {
            JsonObject record = e.getAsJsonObject();
            JsonObject source = record.getAsJsonObject("externalSourceInfo");
            if (source == null || string(source, "externalSourceId").isEmpty()) continue;
            Contact c = contactBySource(userId, string(source, "sourceContext"), string(source, "externalSourceId"));
            if (c == null) {
                c = new Contact();
                c.id = String.valueOf(++counter);
                c.userId = userId;
                c.sourceContext = string(source, "sourceContext");
                c.externalSourceId = string(source, "externalSourceId");
                contacts.add(c);
            }
            c.data = record.deepCopy();
            stored++;
        }
        int deleted = 0;
        if (data.has("deletedContacts")) {
            for (JsonElement e : data.getAsJsonArray("deletedContacts")) {
                Contact c = contact(userId, string(e.getAsJsonObject(), "contactId"));
                if (c != null && contacts.remove(c)) deleted++;
            }
        }
        job.blocksReceived++;
        job.contactsReceived += stored;
        job.status = data.has("isComplete") && data.get("isComplete").getAsBoolean() ? "JobCompleted" : "JobRunning";
        JsonObject o = jobJson(job);
        o.addProperty("contactsStored", stored);
        o.addProperty("contactsDeleted", deleted);
        return Reply.json(200, o);
    }

    /** GET contacts?maxRecords=n, or a page of an earlier result: ?cacheId=..&pageSize=..&page=... */
    private Reply download(String userId, Map<String, String> query) {
        JsonObject details = new JsonObject();
        details.addProperty("currentServerTime", System.currentTimeMillis());
        JsonObject o = new JsonObject();
        o.add("queryDetails", details);
        if (query.containsKey("cacheId")) {
            List<Contact> cached = caches.get(query.get("cacheId"));
            if (cached == null) return Reply.error(404, "no cache " + query.get("cacheId"));
            int pageSize = Math.max(1, Integer.parseInt(query.getOrDefault("pageSize", "500")));
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            details.addProperty("page", page);
            details.addProperty("pageSize", pageSize);
            details.addProperty("totalPages", (cached.size() + pageSize - 1) / pageSize);
            o.add("contactList", contactList(cached.subList(Math.min(page * pageSize, cached.size()),
                    Math.min((page + 1) * pageSize, cached.size()))));
            return Reply.json(200, o);
        }
        List<Contact> mine = new ArrayList<>();
        for (Contact c : contacts) if (c.userId.equals(userId)) mine.add(c);
        int maxRecords = Integer.parseInt(query.getOrDefault("maxRecords", "500"));
        if (mine.size() > maxRecords) {
            String cacheId = "cache-" + (++counter);
            caches.put(cacheId, mine);
            details.addProperty("queryExeededThreshold", true);
            JsonObject cacheInfo = new JsonObject();
            cacheInfo.addProperty("cacheId", cacheId);
            details.add("resultsCacheInfo", cacheInfo);
            o.add("contactList", new JsonArray());
        } else {
            details.addProperty("queryExeededThreshold", false);
            o.add("contactList", contactList(mine));
        }
        return Reply.json(200, o);
    }

    private static JsonArray contactList(List<Contact> list) {
        JsonArray array = new JsonArray();
        for (Contact c : list) {
            JsonObject source = new JsonObject();
            source.addProperty("sourceContext", c.sourceContext);
            source.addProperty("externalSourceId", c.externalSourceId);
            JsonArray sources = new JsonArray();
            sources.add(source);
            JsonObject o = new JsonObject();
            o.addProperty("contactId", c.id);
            o.add("externalSources", sources);
            array.add(o);
        }
        return array;
    }

    private static JsonObject jobJson(Job job) {
        JsonObject j = new JsonObject();
        j.addProperty("jobId", job.id);
        j.addProperty("contextType", job.contextType);
        j.addProperty("numBlocks", job.numBlocks);
        j.addProperty("blocksReceived", job.blocksReceived);
        j.addProperty("status", job.status);
        JsonObject o = new JsonObject();
        o.add("job", j);
        return o;
    }

    /** The user whose Basic credentials userId:accessId came with the request, or null. */
    private String authorized(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        String userId = pair.substring(0, colon);
        String accessId = users.get(userId);
        return accessId != null && accessId.equals(pair.substring(colon + 1)) ? userId : null;
    }

    private Contact contact(String userId, String contactId) {
        for (Contact c : contacts) if (c.userId.equals(userId) && c.id.equals(contactId)) return c;
        return null;
    }

    private Contact contactBySource(String userId, String sourceContext, String externalSourceId) {
        for (Contact c : contacts) {
            if (c.userId.equals(userId) && c.sourceContext.equalsIgnoreCase(sourceContext)
                    && c.externalSourceId.equals(externalSourceId)) return c;
        }
        return null;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }
}
