/*
 * Stand-in for the Force.com Android toolkit's Salesforce client as the app's copy shaped it (the
 * toolkit is not served). Each call returns at once and later, on a worker thread, gives its
 * listener exactly one of onComplete, onSforceError (the API's error code and message) or
 * onException (the server could not be reached). Calls go as JSON over HTTP to the REST API of the
 * instance the app signed in to (instance URL + /services/data/v52.0), with the session the app
 * stores (default shared preferences salesforce_instance_url, salesforce_access_token and
 * salesforce_refresh_token, read at init and at each call). Like a client library it keeps the session
 * it last saw, so that logout revokes that session's tokens after the app has cleared its own copy.
 */
package com.sforce.android.soap.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.android.soap.partner.fault.ApiFault;
import com.sforce.android.soap.partner.sobject.SObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Salesforce {

    public interface ResponseListener {
        void onComplete(Object response);

        void onException(Exception e);

        void onSforceError(ApiFault apiFault);
    }

    /**
     * Every call goes to the REST API at this version, whereas the toolkit sends SOAP messages to
     * the partner API.
     */
    private static final String API = "/services/data/v52.0";
    private static final String URL_KEY = "salesforce_instance_url";
    private static final String ACCESS_KEY = "salesforce_access_token";
    private static final String REFRESH_KEY = "salesforce_refresh_token";

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "salesforce-call");
        t.setDaemon(true);
        return t;
    });

    private static Context context;
    private static String instanceUrl;
    private static String accessToken;
    private static String refreshToken;
    private static int timeout = 60000;

    private Salesforce() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        session();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isSessionIdValid() {
        String[] session = session();
        return !session[0].isEmpty() && !session[1].isEmpty();
    }

    public static synchronized void updateOAuthAccessToken(String token) {
        accessToken = token;
        if (context != null) prefs().edit().putString(ACCESS_KEY, token).commit();
    }

    public static void setTimeout(int millis) {
        timeout = millis;
    }

    public static void describeSObject(final String sObjectType, ResponseListener listener) {
        run(listener, () -> {
            JsonObject d = send("GET", API + "/sobjects/" + sObjectType + "/describe", null).getAsJsonObject();
            List<SObject> fields = new ArrayList<>();
            for (JsonElement e : d.getAsJsonArray("fields")) {
                JsonObject f = e.getAsJsonObject();
                SObject field = new SObject();
                field.setType("Field");
                for (String key : new String[] {"name", "label", "type", "createable", "updateable", "nillable", "custom",
                        "defaultedOnCreate", "controllerName", "defaultValueFormula"}) {
                    if (f.has(key) && !f.get(key).isJsonNull()) field.setField(key, f.get(key).getAsString());
                }
                JsonArray values = f.getAsJsonArray("picklistValues");
                if (values != null && values.size() > 0) {
                    boolean dependent = f.has("dependentPicklist") && f.get("dependentPicklist").getAsBoolean();
                    StringBuilder picklist = new StringBuilder();
                    StringBuilder validFor = new StringBuilder();
                    for (JsonElement v : values) {
                        JsonObject value = v.getAsJsonObject();
                        if (picklist.length() > 0) {
                            picklist.append("||");
                            validFor.append("||");
                        }
                        picklist.append('\'').append(value.get("value").getAsString()).append('\'');
                        JsonElement bits = value.get("validFor");
                        validFor.append('\'').append(bits == null || bits.isJsonNull() ? "" : bits.getAsString()).append('\'');
                    }
                    field.setField("picklistValues", picklist.toString());
                    if (dependent) field.setField("picklistValidFor", validFor.toString());
                }
                fields.add(field);
            }
            ArrayList<SObject> recordTypes = new ArrayList<>();
            JsonArray infos = d.getAsJsonArray("recordTypeInfos");
            if (infos != null) {
                for (JsonElement e : infos) {
                    SObject info = row(e.getAsJsonObject());
                    info.setType("RecordTypeInfo");
                    recordTypes.add(info);
                }
            }
            return new DescribeSObjectResult(fields, recordTypes);
        });
    }

    public static void query(final String soql, ResponseListener listener) {
        run(listener, () -> page(send("GET", API + "/query?q=" + URLEncoder.encode(soql, "UTF-8"), null)));
    }

    public static void queryMore(final String queryLocator, ResponseListener listener) {
        run(listener, () -> page(send("GET", API + "/query/" + queryLocator, null)));
    }

    /** All pages of rows, deleted ones too, as one plain list. */
    public static void queryAll(final String soql, ResponseListener listener) {
        // The listener gets a List of SObject rather than the QueryResult that the SOAP queryAll
        // call returns, since every further page is fetched here before onComplete.
        run(listener, () -> {
            List<SObject> all = new ArrayList<>();
            QueryResult page = page(send("GET", API + "/queryAll?q=" + URLEncoder.encode(soql, "UTF-8"), null));
            all.addAll(page.getRecords());
            while (!page.isDone()) {
                page = page(send("GET", API + "/query/" + page.getQueryLocator(), null));
                all.addAll(page.getRecords());
            }
            return all;
        });
    }

    /** The records found among ids (an id not found is left out), with the fields asked for. */
    public static void retrieve(final String[] fieldList, final String sObjectType, final String[] ids, ResponseListener listener) {
        // Each id costs one GET request here, and a missing id drops out of the list instead of
        // leaving a null entry, as the SOAP retrieve call does.
        run(listener, () -> {
            ArrayList<SObject> found = new ArrayList<>();
            for (String id : ids) {
                try {
                    found.add(row(send("GET", API + "/sobjects/" + sObjectType + "/" + id + "?fields="
                            + URLEncoder.encode(String.join(",", fieldList), "UTF-8"), null).getAsJsonObject()));
                } catch (Fault f) {
                    if (!"NOT_FOUND".equals(f.apiFault.getExceptionCode().getValue())) throw f;
                }
            }
            return found;
        });
    }

    public static void create(final ArrayList<SObject> records, ResponseListener listener) {
        // Records are posted one at a time, so a rejected record ends the call with onSforceError
        // while those before it stay saved; the SOAP create call instead gives a SaveResult for
        // each record, carrying its own success flag and errors.
        run(listener, () -> {
            ArrayList<SaveResult> results = new ArrayList<>();
            for (SObject record : records) {
                JsonElement saved = send("POST", API + "/sobjects/" + record.getType() + "/", body(record));
                results.add(new SaveResult(saved.getAsJsonObject().get("id").getAsString()));
            }
            return results;
        });
    }

    public static void update(final ArrayList<SObject> records, ResponseListener listener) {
        // Each update is sent as a POST with a PATCH override, and its SaveResult holds only the
        // record's own id, with no success flag or errors.
        run(listener, () -> {
            ArrayList<SaveResult> results = new ArrayList<>();
            for (SObject record : records) {
                send("POST", API + "/sobjects/" + record.getType() + "/" + record.getId() + "?_HttpMethod=PATCH", body(record));
                results.add(new SaveResult(record.getId()));
            }
            return results;
        });
    }

    /** Revokes the tokens of the session kept here on the server and forgets them. */
    public static void logout(ResponseListener listener) {
        final String[] held;
        synchronized (Salesforce.class) {
            session();
            held = new String[] {instanceUrl, accessToken, refreshToken};
            instanceUrl = accessToken = refreshToken = null;
        }
        run(listener, () -> {
            for (String token : new String[] {held[1], held[2]}) {
                if (token != null) send(held, "POST", "/services/oauth2/revoke?token=" + URLEncoder.encode(token, "UTF-8"), null);
            }
            return null;
        });
    }

    // ---- transport -----------------------------------------------------------------------------

    /** An error answer of the API, delivered to onSforceError. */
    private static final class Fault extends Exception {
        final ApiFault apiFault;

        Fault(String code, String message) {
            super(code + ": " + message);
            apiFault = new ApiFault(code, message);
        }
    }

    private static void run(final ResponseListener listener, final Callable<Object> call) {
        WORKERS.execute(() -> {
            Object result;
            try {
                result = call.call();
            } catch (Fault f) {
                listener.onSforceError(f.apiFault);
                return;
            } catch (Exception e) {
                listener.onException(e);
                return;
            }
            listener.onComplete(result);
        });
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** {instance URL, access token} the app stores, "" when missing; what it stores is kept here too. */
    private static synchronized String[] session() {
        if (context == null) return new String[] {instanceUrl == null ? "" : instanceUrl, accessToken == null ? "" : accessToken};
        String[] stored = {prefs().getString(URL_KEY, ""), prefs().getString(ACCESS_KEY, ""), prefs().getString(REFRESH_KEY, "")};
        if (!stored[0].isEmpty()) instanceUrl = stored[0];
        if (!stored[1].isEmpty()) accessToken = stored[1];
        if (!stored[2].isEmpty()) refreshToken = stored[2];
        return stored;
    }

    private static String body(SObject record) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : record.getFields().entrySet()) {
            if (!e.getKey().equalsIgnoreCase("id")) o.addProperty(e.getKey(), e.getValue());
        }
        return o.toString();
    }

    /**
     * One request; an error status gives a Fault from the API's [{errorCode, message}] answer. A
     * server that can't be reached gives an IOException naming salesforce.com, as the toolkit's
     * own network errors name the salesforce.com host.
     */
    private static JsonElement send(String method, String path, String body) throws IOException, Fault {
        return send(session(), method, path, body);
    }

    private static JsonElement send(String[] session, String method, String path, String body) throws IOException, Fault {
        if (session[0] == null || session[0].isEmpty()) throw new IOException("Unable to reach salesforce.com: no instance URL, not signed in");
        int status;
        String text;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(session[0] + path).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + session[1]);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = stream.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
                }
            }
            text = buffer.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new IOException("Unable to reach salesforce.com at " + session[0] + ": " + e, e);
        }
        JsonElement json = text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        if (status >= 300) {
            JsonObject error = json.isJsonArray() && json.getAsJsonArray().size() > 0 ? json.getAsJsonArray().get(0).getAsJsonObject()
                    : json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            throw new Fault(error.has("errorCode") ? error.get("errorCode").getAsString() : "HTTP_" + status,
                    error.has("message") ? error.get("message").getAsString() : text);
        }
        return json;
    }

    private static QueryResult page(JsonElement answer) {
        JsonObject o = answer.getAsJsonObject();
        List<SObject> rows = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("records")) rows.add(row(e.getAsJsonObject()));
        boolean done = o.get("done").getAsBoolean();
        String locator = null;
        if (!done) {
            String next = o.get("nextRecordsUrl").getAsString();
            locator = next.substring(next.lastIndexOf('/') + 1);
        }
        return new QueryResult(rows, done, locator);
    }

    /** A record as an SObject: its type from "attributes", its fields under lower-case keys. */
    private static SObject row(JsonObject o) {
        SObject row = new SObject();
        HashMap<String, String> fields = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equals("attributes")) {
                row.setType(e.getValue().getAsJsonObject().get("type").getAsString());
            } else if (e.getValue().isJsonPrimitive()) {
                fields.put(e.getKey().toLowerCase(Locale.US), e.getValue().getAsString());
            }
        }
        row.setFields(fields);
        return row;
    }
}
