/*
 * Replaces Salesforce (https://login.salesforce.com and the org instance the app signs in to),
 * mounted at /salesforce, which is both the login URL and the instance URL: OAuth (a stand-in
 * authorize step, token, revoke, identity), the REST data API the toolkit stand-in speaks
 * (describe, SOQL query/queryAll/queryMore, create, retrieve, update) and the managed package's
 * Apex REST calls (settings, profiles, analytics, isLicensed). Keeps one org's records and the
 * objects' field descriptions in memory and answers from them. The licence check always refuses.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * The org starts with one active user, {@link #DEFAULT_USERNAME}, and the standard objects the
 * app uses (Lead, Contact, Account, Campaign, CampaignMember, Task, Attachment, FeedItem, User,
 * Group, QueueSobject, RecordType, Organization, Profile, UserLicense, EmailServicesAddress) with
 * their usual fields. Tests add fields ({@link #addField}), record types, users, queues, records
 * and the package's settings, and read back what the app saved with {@link #records}.
 */
public final class SalesforceApi extends ReplacementServer.Service {

    public static final String LOGIN_URL_PROPERTY = "bizcard.salesforce.login.url";
    public static final String DEFAULT_USERNAME = "user@example.com";

    private static final int MAX_ACCOUNTS_PER_SETTINGS_PAGE = 5000;
    private static final String INVALID_SESSION = "Session expired or invalid";

    /** Per object: "Name/type/flags/picklist;values" (type string when empty; flags r = not nillable, d = defaulted on create, x = read only). */
    private static final String[][] OBJECTS = {
        {"Lead", "Salutation/picklist//Mr.;Ms.;Mrs.;Dr.;Prof., FirstName, LastName//r, Name//rx, Title, Company//r, Street/textarea, City, State, "
            + "PostalCode, Country, Phone/phone, MobilePhone/phone, Fax/phone, Email/email, Website/url, Description/textarea, "
            + "LeadSource/picklist//Web;Phone Inquiry;Partner Referral;Other, "
            + "Status/picklist/rd/Open - Not Contacted;Working - Contacted;Closed - Converted;Closed - Not Converted, "
            + "Rating/picklist//Hot;Warm;Cold, Industry/picklist//Agriculture;Banking;Technology;Other, RecordTypeId/reference, "
            + "OwnerId/reference/rd, IsConverted/boolean/rdx, ConvertedAccountId/reference/x, ConvertedContactId/reference/x, LastActivityDate/date/x"},
        {"Contact", "AccountId/reference, Salutation/picklist//Mr.;Ms.;Mrs.;Dr.;Prof., FirstName, LastName//r, Name//rx, Title, Department, "
            + "Phone/phone, MobilePhone/phone, HomePhone/phone, OtherPhone/phone, Fax/phone, Email/email, MailingStreet/textarea, MailingCity, "
            + "MailingState, MailingPostalCode, MailingCountry, OtherStreet/textarea, OtherCity, OtherState, OtherPostalCode, OtherCountry, "
            + "Description/textarea, LeadSource/picklist//Web;Phone Inquiry;Partner Referral;Other, Birthdate/date, RecordTypeId/reference, "
            + "OwnerId/reference/rd, IsPersonAccount/boolean/rdx, LastActivityDate/date/x"},
        {"Account", "Name//r, Type/picklist//Prospect;Customer;Partner;Other, Industry/picklist//Agriculture;Banking;Technology;Other, "
            + "Phone/phone, Fax/phone, Website/url, BillingStreet/textarea, BillingCity, BillingState, BillingPostalCode, BillingCountry, "
            + "ShippingStreet/textarea, ShippingCity, ShippingState, ShippingPostalCode, ShippingCountry, Description/textarea, "
            + "RecordTypeId/reference, OwnerId/reference/rd, IsPersonAccount/boolean/rdx, Salutation/picklist//Mr.;Ms.;Mrs.;Dr.;Prof., "
            + "FirstName, LastName, PersonTitle, PersonEmail/email, PersonMobilePhone/phone, PersonHomePhone/phone, PersonOtherPhone/phone"},
        {"Campaign", "Name//r, Type/picklist//Conference;Webinar;Trade Show;Other, Status/picklist//Planned;In Progress;Completed;Aborted, "
            + "IsActive/boolean/rd, OwnerId/reference/rd"},
        {"CampaignMember", "CampaignId/reference/r, LeadId/reference, ContactId/reference, Status/picklist/rd/Sent;Responded"},
        {"Task", "Subject/combobox, Status/picklist/rd/Not Started;In Progress;Completed;Waiting on someone else;Deferred, "
            + "Priority/picklist/rd/Normal;High;Low, ActivityDate/date, Description/textarea, WhoId/reference, WhatId/reference, OwnerId/reference/rd"},
        {"Attachment", "ParentId/reference/r, Name//r, Body/base64/r, ContentType, IsPrivate/boolean/rd, OwnerId/reference/rd"},
        {"FeedItem", "ParentId/reference/r, Body/textarea, Type/picklist/rd/TextPost;LinkPost;ContentPost, Title, LinkUrl/url"},
        {"User", "Username//r, FirstName, LastName//r, Name//rx, Email/email/r, IsActive/boolean/rd, ProfileId/reference/r"},
        {"Group", "Name//r, Type/picklist/r/Regular;Queue, Email/email"},
        {"QueueSobject", "QueueId/reference/r, SobjectType/picklist/r/Lead;Case"},
        {"RecordType", "Name//r, SobjectType/picklist/r/Lead;Contact;Account, IsActive/boolean/rd, IsPersonType/boolean/rd, Description"},
        {"Organization", "Name//r"},
        {"Profile", "Name//r, UserLicenseId/reference/r"},
        {"UserLicense", "Name//r, LicenseDefinitionKey//r"},
        {"EmailServicesAddress", "LocalPart//r, EmailDomainName//r, IsActive/boolean/rd, RunAsUserId/reference/r, AuthorizedSenders"},
    };
    private static final String SYSTEM_FIELDS = "Id/id/rx, IsDeleted/boolean/rdx, CreatedDate/datetime/rdx, LastModifiedDate/datetime/rdx, ";
    private static final Map<String, String> KEY_PREFIXES = new LinkedHashMap<>();

    static {
        String[] prefixes = {"Lead", "00Q", "Contact", "003", "Account", "001", "Campaign", "701", "CampaignMember", "00v", "Task", "00T",
            "Attachment", "00P", "FeedItem", "0D5", "User", "005", "Group", "00G", "QueueSobject", "03g", "RecordType", "012",
            "Organization", "00D", "Profile", "00e", "UserLicense", "100", "EmailServicesAddress", "093"};
        for (int i = 0; i < prefixes.length; i += 2) KEY_PREFIXES.put(prefixes[i], prefixes[i + 1]);
    }

    /** One field of an object's description; tests change it through the chained setters. */
    public static final class Field {
        public final String name;
        public String label;
        public String type;
        public boolean nillable = true;
        public boolean createable = true;
        public boolean updateable = true;
        public boolean defaultedOnCreate;
        public String defaultValueFormula;
        public String controllerName;
        public final List<String> picklistValues = new ArrayList<>();
        /** For a dependent picklist: value -> the controller values it is valid for. */
        public final Map<String, List<String>> validFor = new LinkedHashMap<>();

        Field(String name, String label, String type) {
            this.name = name;
            this.label = label;
            this.type = type;
        }

        public Field required() {
            nillable = false;
            return this;
        }

        public Field picklist(String... values) {
            picklistValues.addAll(Arrays.asList(values));
            return this;
        }

        /** Makes the field a picklist depending on controller; list validFor per value. */
        public Field dependsOn(String controller) {
            controllerName = controller;
            return this;
        }

        public Field validFor(String value, String... controllerValues) {
            validFor.put(value, Arrays.asList(controllerValues));
            return this;
        }
    }

    private static final class SObjectType {
        final String name;
        final Map<String, Field> fields = new LinkedHashMap<>();

        SObjectType(String name) {
            this.name = name;
        }

        Field field(String name) {
            return fields.get(name.toLowerCase(Locale.US));
        }
    }

    private static final class Rec {
        final String type;
        final TreeMap<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Rec(String type) {
            this.type = type;
        }
    }

    /** An API error answered as [{errorCode, message}]. */
    private static final class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, SObjectType> objects = new LinkedHashMap<>();
    private final Map<String, Rec> records = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, JsonObject> settings = new LinkedHashMap<>();
    private final Map<String, JsonArray> dropdowns = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> cursors = new LinkedHashMap<>();
    private final List<String> analytics = new ArrayList<>();
    private JsonArray scannedFields = new JsonArray();
    private int pageSize;
    private int counter;
    private String orgId;
    private String url = "https://login.salesforce.com";

    SalesforceApi() {
        super("/salesforce");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        this.url = url;
        Map<String, String> p = new LinkedHashMap<>();
        p.put(LOGIN_URL_PROPERTY, url);
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        objects.clear();
        records.clear();
        accessTokens.clear();
        refreshTokens.clear();
        codes.clear();
        settings.clear();
        dropdowns.clear();
        cursors.clear();
        analytics.clear();
        scannedFields = new JsonArray();
        pageSize = 2000;
        clearReceived();
        for (String[] o : OBJECTS) {
            SObjectType type = new SObjectType(o[0]);
            objects.put(o[0].toLowerCase(Locale.US), type);
            for (String spec : (SYSTEM_FIELDS + o[1]).split(", ")) {
                String[] part = (spec + "///").split("/", -1);
                Field f = new Field(part[0], part[0].replaceAll("(?<=[a-z])(?=[A-Z])", " "), part[1].isEmpty() ? "string" : part[1]);
                f.nillable = !part[2].contains("r");
                f.defaultedOnCreate = part[2].contains("d");
                f.createable = f.updateable = !part[2].contains("x");
                if (!part[3].isEmpty()) f.picklist(part[3].split(";"));
                type.fields.put(f.name.toLowerCase(Locale.US), f);
            }
        }
        orgId = addRecord("Organization", map("Name", "Example Org"));
        String license = addRecord("UserLicense", map("Name", "Salesforce", "LicenseDefinitionKey", "SFDC"));
        addRecord("Profile", map("Name", "Standard User", "UserLicenseId", license));
        addUser(DEFAULT_USERNAME, "Sam", "Seller", DEFAULT_USERNAME);
    }

    /** The login and instance URL the app is pointed at. */
    public synchronized String url() {
        return url;
    }

    /** A new active Standard User (full Salesforce licence); returns its id. */
    public synchronized String addUser(String username, String firstName, String lastName, String email) {
        String profile = null;
        for (Rec r : records.values()) if (r.type.equals("Profile")) profile = r.fields.get("Id");
        return addRecord("User", map("Username", username, "FirstName", firstName, "LastName", lastName, "Email", email,
                "IsActive", "true", "ProfileId", profile));
    }

    public synchronized String userId(String username) {
        for (Rec r : records.values()) {
            if (r.type.equals("User") && username.equalsIgnoreCase(r.fields.get("Username"))) return r.fields.get("Id");
        }
        return null;
    }

    /** A lead queue (a Group of type Queue that may own Leads); returns its id. */
    public synchronized String addQueue(String name, String email) {
        String id = addRecord("Group", map("Name", name, "Type", "Queue", "Email", email));
        addRecord("QueueSobject", map("QueueId", id, "SobjectType", "Lead"));
        return id;
    }

    /** An active record type of the object; the first one of an object is its default. */
    public synchronized String addRecordType(String sObjectType, String name, boolean personType) {
        return addRecord("RecordType", map("Name", name, "SobjectType", sObjectType, "IsActive", "true",
                "IsPersonType", String.valueOf(personType)));
    }

    /** Stores a record as given (no checks), with the system fields and defaults; returns its id. */
    public synchronized String addRecord(String type, Map<String, String> fields) {
        SObjectType t = objects.get(type.toLowerCase(Locale.US));
        Rec rec = new Rec(t.name);
        rec.fields.putAll(fields);
        created(t, rec, userId(DEFAULT_USERNAME));
        records.put(rec.fields.get("Id"), rec);
        return rec.fields.get("Id");
    }

    /** Marks a record deleted: queryAll still finds it, query, retrieve and update don't. */
    public synchronized void deleteRecord(String id) {
        records.get(id).fields.put("IsDeleted", "true");
    }

    /** A new (custom when the name ends in __c) field of the object, to shape with the setters. */
    public synchronized Field addField(String sObjectType, String name, String label, String type) {
        Field f = new Field(name, label, type);
        objects.get(sObjectType.toLowerCase(Locale.US)).fields.put(name.toLowerCase(Locale.US), f);
        return f;
    }

    public synchronized Field field(String sObjectType, String name) {
        return objects.get(sObjectType.toLowerCase(Locale.US)).field(name);
    }

    /** The org no longer has this object (describe, query and create answer INVALID_TYPE). */
    public synchronized void removeObject(String sObjectType) {
        objects.remove(sObjectType.toLowerCase(Locale.US));
    }

    /**
     * The managed package's settings record for a user (fields as the Settings Apex REST answers
     * them, e.g. fenbetec__Export_as__c, fenbetec__Custom_Fields__r {records: [...]}); Id and
     * LastModifiedDate are added. A user without settings gets [] (not an enterprise user).
     */
    public synchronized void setSettings(String userId, JsonObject userSettings) {
        JsonObject s = userSettings.deepCopy();
        if (!s.has("Id")) s.addProperty("Id", newId("a01"));
        s.addProperty("LastModifiedDate", now());
        settings.put(userId, s);
    }

    /** The card-field mapping profiles/scannedFields answers: [{label, value}]. */
    public synchronized void setScannedFields(JsonArray fields) {
        scannedFields = fields.deepCopy();
    }

    /** What profiles/{settingsId}/recordtypes/{recordTypeId}/dropdowns answers: [{Name, fenbetec__Values__c}]. */
    public synchronized void setDropdowns(String settingsId, String recordTypeId, JsonArray values) {
        dropdowns.put(settingsId + "/" + recordTypeId, values.deepCopy());
    }

    /** Query rows per page (2000 unless set). */
    public synchronized void setPageSize(int rows) {
        pageSize = rows;
    }

    /** Whether the token (access or refresh) is still live here. */
    public synchronized boolean accepts(String token) {
        return accessTokens.containsKey(token) || refreshTokens.containsKey(token);
    }

    /** Ends every session: calls answer INVALID_SESSION_ID until the app refreshes its token. */
    public synchronized void expireSessions() {
        accessTokens.clear();
    }

    /** Signs the user in as the authorize step does; returns the code the token call redeems. */
    public synchronized String issueAuthorizationCode(String username) {
        String user = userId(username);
        if (user == null) return null;
        String code = "code-" + UUID.randomUUID();
        codes.put(code, user);
        return code;
    }

    /** Copies of the object's records (deleted ones too), oldest first; field names in any case. */
    public synchronized List<Map<String, String>> records(String type) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Rec r : records.values()) {
            if (r.type.equalsIgnoreCase(type)) {
                Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                copy.putAll(r.fields);
                list.add(copy);
            }
        }
        return list;
    }

    public synchronized Map<String, String> record(String id) {
        Rec r = records.get(id);
        if (r == null) return null;
        Map<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(r.fields);
        return copy;
    }

    /** The bodies the app posted to the analytics Apex REST, oldest first. */
    public synchronized List<String> analytics() {
        return new ArrayList<>(analytics);
    }

    // ---- requests ------------------------------------------------------------------------------

    @Override
    protected Reply serve(Request r) throws Exception {
        String path = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.equals("/services/oauth2/token")) return token(r);
        if (path.equals("/services/oauth2/authorize")) return authorize(r);
        if (path.equals("/services/oauth2/revoke")) {
            String token = r.form().containsKey("token") ? r.form().get("token") : r.query.get("token");
            // Only the token named is removed, so the access tokens issued from a revoked refresh
            // token stay live here; Salesforce revokes those along with the refresh token.
            accessTokens.remove(token);
            refreshTokens.remove(token);
            return Reply.empty(200);
        }
        String user = accessTokens.get(session(r));
        try {
            if (user == null) throw new ApiError(401, "INVALID_SESSION_ID", INVALID_SESSION);
            if (path.startsWith("/id/")) return identity(path);
            if (path.startsWith("/services/apexrest/")) return apex(r, path.substring("/services/apexrest".length()), user);
            String[] p = path.split("/");
            if (p.length >= 5 && p[1].equals("services") && p[2].equals("data") && p[3].startsWith("v")) {
                return data(r, Arrays.copyOfRange(p, 4, p.length), user);
            }
            throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.code);
            error.addProperty("message", e.getMessage());
            JsonArray list = new JsonArray();
            list.add(error);
            return Reply.json(e.status, list);
        }
    }

    private static String session(Request r) {
        String auth = r.header("Authorization");
        if (auth == null) return null;
        auth = auth.trim();
        for (String scheme : new String[] {"OAuth ", "Bearer "}) if (auth.startsWith(scheme)) return auth.substring(scheme.length()).trim();
        return null;
    }

    /** POST /services/oauth2/token: grant_type authorization_code (code) or refresh_token. */
    private Reply token(Request r) {
        Map<String, String> form = r.form().isEmpty() ? r.query : r.form();
        String grant = form.get("grant_type");
        // Any non-empty client_id is taken, and a code's redirect_uri is never compared with the
        // one given at the authorize step. Salesforce checks the client against a connected app
        // and rejects a redirect_uri that does not match.
        if (isEmpty(form.get("client_id"))) return oauthError("invalid_client_id", "client identifier invalid");
        String user;
        String refresh = null;
        if ("refresh_token".equals(grant)) {
            user = refreshTokens.get(form.get("refresh_token"));
            if (user == null) return oauthError("invalid_grant", "expired access/refresh token");
        } else if ("authorization_code".equals(grant)) {
            user = codes.remove(form.get("code"));
            if (user == null) return oauthError("invalid_grant", "invalid authorization code");
            refresh = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
            refreshTokens.put(refresh, user);
        } else {
            return oauthError("unsupported_grant_type", "grant type not supported");
        }
        if (!"true".equals(records.get(user).fields.get("IsActive"))) return oauthError("invalid_grant", "inactive user");
        String access = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        if (refresh != null) o.addProperty("refresh_token", refresh);
        o.addProperty("instance_url", url);
        o.addProperty("id", url + "/id/" + orgId + "/" + user);
        o.addProperty("token_type", "Bearer");
        o.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
        return Reply.json(200, o);
    }

    /**
     * The sign-in stand-in: GET /services/oauth2/authorize?response_type=code&client_id=..
     * &redirect_uri=..&login_hint=username[&state=..] signs the named active user in without a
     * page and answers {code, state, redirect} (redirect = redirect_uri?code=..[&state=..]).
     */
    private Reply authorize(Request r) {
        Map<String, String> q = r.query;
        if (isEmpty(q.get("client_id"))) return oauthError("invalid_client_id", "client identifier invalid");
        if (!"code".equals(q.get("response_type"))) return oauthError("unsupported_response_type", "response type not supported");
        String user = isEmpty(q.get("login_hint")) ? null : userId(q.get("login_hint"));
        if (user == null || !"true".equals(records.get(user).fields.get("IsActive"))) {
            return oauthError("access_denied", "unknown or inactive user");
        }
        String code = issueAuthorizationCode(q.get("login_hint"));
        String redirect = q.get("redirect_uri") == null ? "" : q.get("redirect_uri");
        redirect += (redirect.contains("?") ? "&" : "?") + "code=" + code + (q.get("state") == null ? "" : "&state=" + q.get("state"));
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (q.get("state") != null) o.addProperty("state", q.get("state"));
        o.addProperty("redirect", redirect);
        return Reply.json(200, o);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Reply.json(400, o);
    }

    /** GET /id/{orgId}/{userId}: the signed-in user's identity. */
    private Reply identity(String path) throws ApiError {
        String[] p = path.split("/");
        Rec user = p.length == 4 ? records.get(p[3]) : null;
        if (user == null || !user.type.equals("User")) throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
        JsonObject o = new JsonObject();
        o.addProperty("id", url + path);
        o.addProperty("user_id", p[3]);
        o.addProperty("organization_id", orgId);
        o.addProperty("username", user.fields.get("Username"));
        o.addProperty("email", user.fields.get("Email"));
        o.addProperty("first_name", user.fields.get("FirstName"));
        o.addProperty("last_name", user.fields.get("LastName"));
        o.addProperty("display_name", user.fields.get("Name"));
        o.addProperty("active", "true".equals(user.fields.get("IsActive")));
        return Reply.json(200, o);
    }

    // ---- the managed package's Apex REST -------------------------------------------------------

    private Reply apex(Request r, String path, String user) throws ApiError {
        if (path.equals("/fenbetec/isLicensed")) {
            // The licence server's stand-in: never licensed ("t" would be).
            return Reply.json(200, new JsonPrimitive("f"));
        }
        if (path.equals("/fenbetec/analytics") && r.method.equals("POST")) {
            analytics.add(r.body);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return Reply.json(200, o);
        }
        if (path.equals("/fenbetec/profiles/scannedFields")) return Reply.json(200, scannedFields);
        if (path.matches("/fenbetec/profiles/[^/]+/recordtypes/[^/]+/dropdowns")) {
            String[] p = path.split("/");
            JsonArray values = dropdowns.get(p[3] + "/" + p[5]);
            return Reply.json(200, values == null ? new JsonArray() : values);
        }
        if (path.startsWith("/fenbetec/Settings/")) {
            // userId=U[,lastAccount=A][,queryType=check],clientVersion=2
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : path.substring("/fenbetec/Settings/".length()).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            JsonObject s = settings.get(isEmpty(params.get("userId")) ? user : params.get("userId"));
            if (s == null) return Reply.json(200, new JsonArray());
            JsonObject answer = new JsonObject();
            if ("check".equals(params.get("queryType"))) {
                answer.add("Id", s.get("Id"));
                answer.add("LastModifiedDate", s.get("LastModifiedDate"));
                return Reply.json(200, answer);
            }
            answer = s.deepCopy();
            JsonElement accounts = answer.get("fenbetec__Accounts__r");
            if (accounts != null && accounts.isJsonObject() && accounts.getAsJsonObject().has("records")) {
                // The disabled accounts come 5000 at a time, after the lastAccount of the page before.
                JsonArray all = accounts.getAsJsonObject().getAsJsonArray("records");
                JsonArray page = new JsonArray();
                boolean started = isEmpty(params.get("lastAccount"));
                for (JsonElement a : all) {
                    if (started && page.size() < MAX_ACCOUNTS_PER_SETTINGS_PAGE) page.add(a);
                    if (!started && params.get("lastAccount").equals(a.getAsJsonObject().get("fenbetec__ParentAccount__c").getAsString())) {
                        started = true;
                    }
                }
                accounts.getAsJsonObject().add("records", page);
            }
            return Reply.json(200, answer);
        }
        throw new ApiError(404, "NOT_FOUND", "Could not find a match for URL " + path);
    }

    // ---- the REST data API ---------------------------------------------------------------------

    private Reply data(Request r, String[] p, String user) throws ApiError {
        String method = r.method.equals("POST") && "PATCH".equals(r.query.get("_HttpMethod")) ? "PATCH" : r.method;
        if (p[0].equals("query") || p[0].equals("queryAll")) {
            if (p.length == 2) {
                List<JsonObject> rest = cursors.remove(p[1]);
                if (rest == null) throw new ApiError(400, "INVALID_QUERY_LOCATOR", "invalid query locator");
                // A later page reports as totalSize only the rows still left after the earlier
                // pages, whereas Salesforce gives the query's full count on every page.
                return Reply.json(200, page(rest, rest.size()));
            }
            String soql = r.query.get("q");
            if (soql == null) throw new ApiError(400, "MALFORMED_QUERY", "A query string has to be specified");
            List<JsonObject> rows = new Soql(soql).run(p[0].equals("queryAll"));
            return Reply.json(200, page(rows, rows.size()));
        }
        if (!p[0].equals("sobjects")) throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
        if (p.length == 1) {
            JsonArray list = new JsonArray();
            for (SObjectType t : objects.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", t.name);
                o.addProperty("label", t.name);
                // Every object is reported createable and queryable here; in Salesforce some are
                // not, such as Organization, which cannot be created.
                o.addProperty("createable", true);
                o.addProperty("queryable", true);
                list.add(o);
            }
            JsonObject global = new JsonObject();
            global.add("sobjects", list);
            return Reply.json(200, global);
        }
        SObjectType type = type(p[1]);
        if (p.length == 3 && p[2].equals("describe")) return Reply.json(200, describe(type));
        if (p.length == 2 && method.equals("POST")) {
            Rec rec = save(type, null, r.json(), user);
            JsonObject o = new JsonObject();
            o.addProperty("id", rec.fields.get("Id"));
            o.addProperty("success", true);
            o.add("errors", new JsonArray());
            return Reply.json(201, o);
        }
        if (p.length == 3) {
            // Ids are looked up exactly as stored, in the 18-character form newId builds;
            // Salesforce also accepts the 15-character form of an id.
            Rec rec = records.get(p[2]);
            if (rec == null || !rec.type.equals(type.name) || "true".equals(rec.fields.get("IsDeleted"))) {
                throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
            }
            if (method.equals("GET")) {
                List<String> fields = new ArrayList<>(r.query.containsKey("fields") ? Arrays.asList(r.query.get("fields").split(","))
                        : rec.fields.keySet());
                if (!fields.contains("Id")) fields.add(0, "Id");
                return Reply.json(200, row(rec, fields));
            }
            if (method.equals("PATCH")) {
                save(type, rec, r.json(), user);
                return Reply.empty(204);
            }
        }
        // DELETE on a record also ends here with 405, whereas Salesforce deletes the record; tests
        // mark records deleted through deleteRecord.
        throw new ApiError(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + r.method + "' not allowed. Allowed are GET,PATCH,DELETE,HEAD");
    }

    private SObjectType type(String name) throws ApiError {
        SObjectType t = objects.get(name.toLowerCase(Locale.US));
        if (t == null) throw new ApiError(404, "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
        return t;
    }

    private JsonObject describe(SObjectType type) {
        JsonArray fields = new JsonArray();
        for (Field f : type.fields.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f.name);
            o.addProperty("label", f.label);
            o.addProperty("type", f.type);
            o.addProperty("createable", f.createable);
            o.addProperty("updateable", f.updateable);
            o.addProperty("nillable", f.nillable);
            o.addProperty("custom", f.name.endsWith("__c"));
            o.addProperty("defaultedOnCreate", f.defaultedOnCreate);
            o.addProperty("defaultValueFormula", f.defaultValueFormula);
            o.addProperty("controllerName", f.controllerName);
            o.addProperty("dependentPicklist", f.controllerName != null);
            JsonArray values = new JsonArray();
            Field controller = f.controllerName == null ? null : type.field(f.controllerName);
            for (int i = 0; i < f.picklistValues.size(); i++) {
                String value = f.picklistValues.get(i);
                JsonObject v = new JsonObject();
                v.addProperty("value", value);
                v.addProperty("label", value);
                v.addProperty("active", true);
                v.addProperty("defaultValue", i == 0 && f.defaultedOnCreate);
                v.addProperty("validFor", controller == null ? null : validFor(controller, f.validFor.get(value)));
                values.add(v);
            }
            o.add("picklistValues", values);
            fields.add(o);
        }
        JsonArray recordTypes = new JsonArray();
        for (Rec rt : records.values()) {
            if (rt.type.equals("RecordType") && type.name.equalsIgnoreCase(rt.fields.get("SobjectType"))
                    && "true".equals(rt.fields.get("IsActive"))) {
                JsonObject o = new JsonObject();
                o.addProperty("recordTypeId", rt.fields.get("Id"));
                o.addProperty("name", rt.fields.get("Name"));
                o.addProperty("available", true);
                // Only record types added through addRecordType appear, and the first active one
                // is the default. Salesforce's describe also lists the Master record type, even
                // for an object that has no other record types.
                o.addProperty("defaultRecordTypeMapping", recordTypes.size() == 0);
                recordTypes.add(o);
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("name", type.name);
        d.addProperty("label", type.name);
        d.add("fields", fields);
        d.add("recordTypeInfos", recordTypes);
        return d;
    }

    /**
     * The validFor bit set, base64: bit i (most significant bit first) set when the value is valid
     * for the controller's i-th value (a checkbox controller: 0 unchecked, 1 checked).
     */
    private static String validFor(Field controller, List<String> controllerValues) {
        List<String> all = controller.type.equals("boolean") ? Arrays.asList("false", "true") : controller.picklistValues;
        byte[] bits = new byte[(all.size() + 7) / 8];
        for (int i = 0; i < all.size(); i++) {
            if (controllerValues != null && controllerValues.contains(all.get(i))) bits[i >> 3] |= (byte) (0x80 >> (i % 8));
        }
        return Base64.getEncoder().encodeToString(bits);
    }

    /**
     * Creates (rec null) or updates a record from a JSON field map, checking the fields as
     * Salesforce does: unknown names, read-only fields, values of the field's type, references
     * to existing records and required fields.
     */
    private Rec save(SObjectType type, Rec rec, JsonObject body, String user) throws ApiError {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> bad = new ArrayList<>();
        List<String> readOnly = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            Field f = type.field(e.getKey());
            if (f == null) bad.add(e.getKey());
            else if (!(rec == null ? f.createable : f.updateable)) readOnly.add(f.name);
            else values.put(f.name, e.getValue().isJsonNull() ? null : e.getValue().getAsString());
        }
        if (!bad.isEmpty()) throw new ApiError(400, "INVALID_FIELD", "bad field names on insert/update call: " + String.join(", ", bad));
        if (!readOnly.isEmpty()) {
            throw new ApiError(400, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + String.join(", ", readOnly)
                    + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.");
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            String v = e.getValue();
            if (isEmpty(v)) continue;
            String xsd = xsdType(type.field(e.getKey()).type, v);
            if (xsd != null) throw new ApiError(400, "INVALID_TYPE_ON_FIELD_IN_RECORD", "'" + v + "' is not valid for the type xsd:" + xsd);
            // Any stored id passes, whatever object it belongs to. Salesforce also requires the
            // referenced record to be of an object the field may point to.
            if (type.field(e.getKey()).type.equals("reference") && !records.containsKey(v)) {
                throw new ApiError(400, "INVALID_CROSS_REFERENCE_KEY", e.getKey() + ": invalid cross reference id");
            }
        }
        Rec target = new Rec(type.name);
        if (rec != null) target.fields.putAll(rec.fields);
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (isEmpty(e.getValue())) target.fields.remove(e.getKey());
            else target.fields.put(e.getKey(), e.getValue());
        }
        if (rec == null) created(type, target, user);
        computed(type, target);
        List<String> missing = new ArrayList<>();
        for (Field f : type.fields.values()) {
            if (!f.nillable && f.createable && !f.defaultedOnCreate && !f.type.equals("boolean") && isEmpty(target.fields.get(f.name))) {
                missing.add(f.name);
            }
        }
        if (!missing.isEmpty()) throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing);
        target.fields.put("LastModifiedDate", now());
        records.put(target.fields.get("Id"), target);
        return target;
    }

    /** The xsd type a value is not valid for, or null when it fits the field's type. */
    private static String xsdType(String type, String v) {
        switch (type) {
            case "boolean":
                return v.matches("(?i)true|false|1|0") ? null : "boolean";
            case "date":
                return v.matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? null : "date";
            case "datetime":
                return v.matches("\\d{4}-\\d{1,2}-\\d{1,2}([T ].*)?") ? null : "dateTime";
            case "int":
                return v.matches("-?\\d+") ? null : "int";
            case "double":
            case "currency":
            case "percent":
                return v.matches("-?\\d*\\.?\\d+") ? null : "double";
            default:
                return null;
        }
    }

    /** Id, system fields and defaults of a new record. */
    private void created(SObjectType type, Rec rec, String user) {
        String prefix = KEY_PREFIXES.containsKey(type.name) ? KEY_PREFIXES.get(type.name) : "a0A";
        rec.fields.put("Id", newId(prefix));
        rec.fields.put("IsDeleted", "false");
        rec.fields.put("CreatedDate", now());
        rec.fields.put("LastModifiedDate", now());
        for (Field f : type.fields.values()) {
            if (!f.defaultedOnCreate || rec.fields.get(f.name) != null) continue;
            if (f.type.equals("boolean")) rec.fields.put(f.name, "false");
            else if (!f.picklistValues.isEmpty()) rec.fields.put(f.name, f.picklistValues.get(0));
            else if (f.name.equals("OwnerId")) rec.fields.put(f.name, user);
        }
        computed(type, rec);
    }

    /** Name from FirstName/LastName where Salesforce composes it; person accounts by record type. */
    private void computed(SObjectType type, Rec rec) {
        boolean person = false;
        if (type.name.equals("Account")) {
            Rec rt = records.get(rec.fields.get("RecordTypeId"));
            person = rt != null && "true".equals(rt.fields.get("IsPersonType"));
            rec.fields.put("IsPersonAccount", String.valueOf(person));
        }
        Field name = type.field("Name");
        if (name != null && (!name.createable || person) && type.field("LastName") != null) {
            String first = rec.fields.get("FirstName");
            String last = rec.fields.get("LastName");
            rec.fields.put("Name", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
        }
    }

    /** The first page of rows (pageSize) and, when more follow, the locator of the rest. */
    private JsonObject page(List<JsonObject> rows, int total) {
        JsonObject o = new JsonObject();
        o.addProperty("totalSize", total);
        List<JsonObject> first = rows.subList(0, Math.min(pageSize, rows.size()));
        o.addProperty("done", first.size() == rows.size());
        if (first.size() < rows.size()) {
            String locator = "01g" + (++counter) + "-" + pageSize;
            cursors.put(locator, new ArrayList<>(rows.subList(first.size(), rows.size())));
            // The version in nextRecordsUrl, like the one in each row's attributes url, is always
            // v52.0 here, whatever version the request called; Salesforce uses the version of the
            // request.
            o.addProperty("nextRecordsUrl", "/services/data/v52.0/query/" + locator);
        }
        JsonArray list = new JsonArray();
        for (JsonObject row : first) list.add(row);
        o.add("records", list);
        return o;
    }

    /** A row as the REST API writes it: attributes {type, url} and the fields asked for. */
    private JsonObject row(Rec rec, List<String> fields) {
        JsonObject o = new JsonObject();
        JsonObject attributes = new JsonObject();
        attributes.addProperty("type", rec.type);
        attributes.addProperty("url", "/services/data/v52.0/sobjects/" + rec.type + "/" + rec.fields.get("Id"));
        o.add("attributes", attributes);
        SObjectType type = objects.get(rec.type.toLowerCase(Locale.US));
        // A dotted path comes back as one flat key with the related value (Owner.Name: "..."),
        // whereas Salesforce nests the related record as an object with its own attributes. Values
        // of int, double, currency and percent fields are written as JSON strings here, where
        // Salesforce writes JSON numbers.
        for (String name : fields) {
            String key = rec.fields.containsKey(name) ? rec.fields.ceilingKey(name) : name;
            String value = resolve(rec, name);
            Field f = type == null ? null : type.field(name);
            if (value == null) o.add(key, JsonNull.INSTANCE);
            else if (f != null && f.type.equals("boolean")) o.addProperty(key, Boolean.parseBoolean(value));
            else o.addProperty(key, value);
        }
        return o;
    }

    /** A field of the record, or of a related one through a dotted path (Profile.UserLicense.Name). */
    private String resolve(Rec rec, String path) {
        String[] parts = path.split("\\.");
        Rec cur = rec;
        for (int i = 0; i < parts.length - 1 && cur != null; i++) {
            if (i == 0 && parts[0].equalsIgnoreCase(cur.type)) continue;
            String rel = parts[i];
            String idField = rel.toLowerCase(Locale.US).endsWith("__r") ? rel.substring(0, rel.length() - 3) + "__c" : rel + "Id";
            String id = cur.fields.get(idField);
            cur = id == null ? null : records.get(id);
        }
        return cur == null ? null : cur.fields.get(parts[parts.length - 1]);
    }

    // ---- SOQL ----------------------------------------------------------------------------------

    /**
     * SELECT f, ... FROM obj [WHERE cond] [ORDER BY f [ASC|DESC]] [LIMIT n], where cond joins
     * comparisons (= != <> < > <= >=, [NOT] LIKE, [NOT] IN (values | sub-select)) with AND, OR,
     * NOT and parentheses. Strings compare without regard to case, as in SOQL.
     */
    private final class Soql {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Soql(String text) throws ApiError {
            int i = 0;
            int n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder("'");
                    for (i++; i < n && text.charAt(i) != '\''; i++) {
                        if (text.charAt(i) == '\\' && i + 1 < n) i++;
                        b.append(text.charAt(i));
                    }
                    if (i >= n) throw malformed("unterminated string");
                    i++;
                    tokens.add(b.toString());
                } else if ("(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int j = i + 1;
                    if (j < n && "=>".indexOf(text.charAt(j)) >= 0) j++;
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.-:+".indexOf(text.charAt(j)) >= 0)) j++;
                    if (j == i) throw malformed("unexpected '" + c + "'");
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        List<JsonObject> run(boolean withDeleted) throws ApiError {
            List<JsonObject> rows = select(withDeleted);
            if (pos != tokens.size()) throw malformed("unexpected token " + peek());
            return rows;
        }

        private List<JsonObject> select(boolean withDeleted) throws ApiError {
            expect("SELECT");
            List<String> fields = new ArrayList<>();
            do {
                fields.add(next());
            } while (accept(","));
            expect("FROM");
            SObjectType type = type(next());
            Predicate<Rec> where = rec -> true;
            if (accept("WHERE")) where = or();
            String orderBy = null;
            boolean descending = false;
            if (accept("ORDER")) {
                expect("BY");
                orderBy = next();
                descending = accept("DESC");
                if (!descending) accept("ASC");
            }
            int limit = Integer.MAX_VALUE;
            if (accept("LIMIT")) limit = Integer.parseInt(next());
            List<Rec> found = new ArrayList<>();
            for (Rec rec : records.values()) {
                if (rec.type.equals(type.name) && (withDeleted || !"true".equals(rec.fields.get("IsDeleted"))) && where.test(rec)) found.add(rec);
            }
            if (orderBy != null) {
                final String key = orderBy;
                found.sort((a, b) -> {
                    String x = resolve(a, key);
                    String y = resolve(b, key);
                    return x == null ? (y == null ? 0 : 1) : y == null ? -1 : x.compareToIgnoreCase(y);
                });
                if (descending) Collections.reverse(found);
            }
            List<JsonObject> rows = new ArrayList<>();
            for (Rec rec : found.subList(0, Math.min(limit, found.size()))) rows.add(row(rec, fields));
            return rows;
        }

        private Predicate<Rec> or() throws ApiError {
            Predicate<Rec> left = and();
            while (accept("OR")) left = left.or(and());
            return left;
        }

        private Predicate<Rec> and() throws ApiError {
            Predicate<Rec> left = not();
            while (accept("AND")) left = left.and(not());
            return left;
        }

        private Predicate<Rec> not() throws ApiError {
            if (accept("NOT")) return not().negate();
            if (accept("(")) {
                Predicate<Rec> inner = or();
                expect(")");
                return inner;
            }
            return comparison();
        }

        private Predicate<Rec> comparison() throws ApiError {
            final String field = next();
            boolean negate = accept("NOT");
            Predicate<Rec> test;
            if (accept("IN")) {
                expect("(");
                final List<String> values = new ArrayList<>();
                if (peek().equalsIgnoreCase("SELECT")) {
                    for (JsonObject row : select(false)) {
                        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
                            if (!e.getKey().equals("attributes")) {
                                if (!e.getValue().isJsonNull()) values.add(e.getValue().getAsString());
                                break;
                            }
                        }
                    }
                } else {
                    do {
                        values.add(literal(next()));
                    } while (accept(","));
                }
                expect(")");
                test = rec -> {
                    String v = resolve(rec, field);
                    for (String value : values) if (v != null && v.equalsIgnoreCase(value)) return true;
                    return false;
                };
            } else if (accept("LIKE")) {
                StringBuilder regex = new StringBuilder();
                for (char c : literal(next()).toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                final Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                test = rec -> {
                    String v = resolve(rec, field);
                    return v != null && pattern.matcher(v).matches();
                };
            } else {
                if (negate) throw malformed("NOT before " + peek());
                final String op = next();
                final String value = literal(next());
                test = rec -> compare(resolve(rec, field), op, value);
            }
            return negate ? test.negate() : test;
        }

        private boolean compare(String v, String op, String value) {
            if (op.equals("=")) return v == null ? value == null : value != null && v.equalsIgnoreCase(value);
            if (op.equals("!=") || op.equals("<>")) return !compare(v, "=", value);
            if (v == null || value == null) return false;
            int c;
            try {
                c = Double.compare(Double.parseDouble(v), Double.parseDouble(value));
            } catch (NumberFormatException e) {
                c = v.compareToIgnoreCase(value);
            }
            switch (op) {
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                default: return false;
            }
        }

        /** A literal's value: 'text' unquoted, null as null, true/false lower-case, others as written. */
        private String literal(String token) {
            if (token.startsWith("'")) return token.substring(1);
            if (token.equalsIgnoreCase("null")) return null;
            if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) return token.toLowerCase(Locale.US);
            return token;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private String next() throws ApiError {
            if (pos >= tokens.size()) throw malformed("unexpected end of query");
            return tokens.get(pos++);
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) throws ApiError {
            if (!accept(word)) throw malformed("expecting '" + word + "', found '" + peek() + "'");
        }

        private ApiError malformed(String message) {
            return new ApiError(400, "MALFORMED_QUERY", message);
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private String newId(String prefix) {
        return prefix + String.format(Locale.US, "%012d", ++counter) + "AAA";
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }
}
