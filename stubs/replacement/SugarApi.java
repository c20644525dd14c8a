/*
 * Replaces a SugarCRM server (the address the user types in the Sugar login screen), mounted at
 * /sugar: its REST API, service/vN/rest.php (any path under /sugar ending in rest.php), the form
 * fields method, input_type=json, response_type=json and rest_data (JSON), with the methods login,
 * get_module_fields, get_entry_list and set_entry. Keeps users, sessions and the records of the
 * modules Leads, Contacts, Accounts, Campaigns and Users in memory and answers from them.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * The app reaches it through the address the user types in, so it sets no property: tests type
 * {@code ReplacementServer.start() + "/sugar"} (the app completes it to .../service/v4/rest.php).
 * Tests add users ({@link #addUser}) and records ({@link #addEntry}) and read back what the app saved
 * with {@link #entries}. Errors are answered as Sugar does, with HTTP 200 and {"name", "number",
 * "description"}: 10 invalid login, 11 invalid session, 20 unknown module, 40 a query it can't read.
 */
public final class SugarApi extends ReplacementServer.Service {

    /** Rows a get_entry_list page holds when max_results is not given. */
    private static final int DEFAULT_PAGE_SIZE = 20;

    /** Per module: "name/type/flags/options" fields, flag r = required; options "key;key" (label = key). */
    private static final String[][] MODULES = {
        {"Leads", "first_name, last_name//r, title, department, account_name, account_id/id, campaign_id/id, description/text, "
            + "email/email, email2/email, email3/email, phone_work/phone, phone_mobile/phone, phone_fax/phone, website/url, twitter, "
            + "primary_address_street/text, primary_address_city, primary_address_state, primary_address_postalcode, primary_address_country, "
            + "alt_address_street/text, alt_address_city, alt_address_state, alt_address_postalcode, alt_address_country, "
            + "status/enum//New;Assigned;In Process;Converted;Recycled;Dead, lead_source/enum//Cold Call;Existing Customer;Web Site;Other"},
        {"Contacts", "first_name, last_name//r, title, department, account_name, account_id/id, campaign_id/id, description/text, "
            + "email/email, email2/email, email3/email, phone_work/phone, phone_mobile/phone, phone_fax/phone, website/url, twitter, "
            + "primary_address_street/text, primary_address_city, primary_address_state, primary_address_postalcode, primary_address_country, "
            + "alt_address_street/text, alt_address_city, alt_address_state, alt_address_postalcode, alt_address_country, "
            + "lead_source/enum//Cold Call;Existing Customer;Web Site;Other"},
        {"Accounts", "name/name/r, account_type/enum//Analyst;Competitor;Customer;Partner;Prospect;Other, "
            + "industry/enum//Banking;Education;Technology;Other, phone_office/phone, website/url, description/text"},
        {"Campaigns", "name/name/r, status/enum/r/Planning;Active;Inactive;Complete, "
            + "campaign_type/enum/r/Telesales;Mail;Email;Print;Web;Radio;Television;NewsLetter, start_date/date, end_date/date/r, "
            + "tracker_key/int/r, budget/currency, objective/text"},
        {"Users", "user_name/user_name/r, first_name, last_name//r, status/enum//Active;Inactive, email1/email"},
    };
    private static final String SYSTEM_FIELDS = "id/id, date_entered/datetime, date_modified/datetime, deleted/bool, ";
    /** Per module: "link/relationship/module" links. */
    private static final String[][] LINKS = {
        {"Leads", "campaign_leads/campaign_leads/Campaigns"},
        {"Contacts", "accounts/accounts_contacts/Accounts, campaign_contacts/campaign_contacts/Campaigns"},
        {"Accounts", "contacts/accounts_contacts/Contacts, leads/account_leads/Leads"},
        {"Campaigns", "leads/campaign_leads/Leads"},
        {"Users", ""},
    };

    private static final class Field {
        String name;
        String type;
        boolean required;
        final List<String> options = new ArrayList<>();
    }

    private static final Map<String, Map<String, Field>> FIELDS = new LinkedHashMap<>();
    private static final Map<String, String> LINK_DEFS = new LinkedHashMap<>();

    static {
        for (String[] module : MODULES) {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (String def : (SYSTEM_FIELDS + module[1]).split(",\\s*")) {
                String[] parts = (def + "///").split("/", -1);
                Field f = new Field();
                f.name = parts[0];
                f.type = parts[1].isEmpty() ? "varchar" : parts[1];
                f.required = parts[2].contains("r");
                if (!parts[3].isEmpty()) Collections.addAll(f.options, parts[3].split(";"));
                fields.put(f.name, f);
            }
            FIELDS.put(module[0], fields);
        }
        for (String[] links : LINKS) LINK_DEFS.put(links[0], links[1]);
    }

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();

    SugarApi() {
        super("/sugar");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        return Collections.emptyMap();
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        passwords.clear();
        sessions.clear();
        records.clear();
        for (String module : FIELDS.keySet()) records.put(module, new LinkedHashMap<>());
        clearReceived();
    }

    /** A user who can log in with this password; also a record of Users. Returns the user's id. */
    public synchronized String addUser(String userName, String password, String firstName, String lastName) {
        passwords.put(userName, md5(password));
        return addEntry("Users", "user_name", userName, "first_name", firstName, "last_name", lastName, "status", "Active");
    }

    /** A record of the module from field, value pairs; returns its id. */
    public synchronized String addEntry(String module, String... fieldValuePairs) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fieldValuePairs.length; i += 2) values.put(fieldValuePairs[i], fieldValuePairs[i + 1]);
        return save(module, values).get("id");
    }

    /** Copies of the module's records (field -> value), in the order they were created. */
    public synchronized List<Map<String, String>> entries(String module) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : records.get(module).values()) list.add(new LinkedHashMap<>(r));
        return list;
    }

    // ---- the REST API --------------------------------------------------------------------------

    @Override
    protected Reply serve(Request request) {
        if (!request.method.equals("POST") || !request.path.endsWith("rest.php")) {
            return Reply.error(404, "no such resource: " + request.method + " " + request.path);
        }
        Map<String, String> form = request.form();
        String method = form.get("method");
        JsonElement data = JsonParser.parseString(form.getOrDefault("rest_data", "[]"));
        if ("login".equals(method)) return Reply.json(200, login(data));
        String session = arg(data, 0, "session");
        // Sessions never expire here and there is no logout, so a session id stays valid until
        // reset, whereas a Sugar server drops a session after a period without use.
        if (session == null || !sessions.containsKey(session)) return Reply.json(200, error("Invalid Session ID", 11, "The session ID is invalid"));
        String module = arg(data, 1, "module_name");
        // Only the five modules set up above exist in this stub, so modules a standard Sugar
        // server offers, such as Opportunities or Cases, answer error 20 here.
        if (module == null || !FIELDS.containsKey(module)) {
            return Reply.json(200, error("Module Does Not Exist", 20, "This module is not available on this server"));
        }
        if ("get_module_fields".equals(method)) return Reply.json(200, moduleFields(module));
        if ("get_entry_list".equals(method)) return Reply.json(200, entryList(module, data));
        if ("set_entry".equals(method)) return Reply.json(200, setEntry(module, element(data, 2, "name_value_list")));
        return Reply.error(400, "unknown method " + method);
    }

    private JsonObject login(JsonElement data) {
        JsonElement auth = element(data, 0, "user_auth");
        JsonObject a = auth != null && auth.isJsonObject() ? auth.getAsJsonObject() : new JsonObject();
        String user = a.has("user_name") ? a.get("user_name").getAsString() : "";
        String password = a.has("password") ? a.get("password").getAsString() : "";
        if (!passwords.containsKey(user) || !passwords.get(user).equalsIgnoreCase(password)) {
            return error("Invalid Login", 10, "Login attempt failed please check the username and password");
        }
        String userId = null;
        // The user id is taken from the Users record whose user_name matches; a password added
        // with no such record logs in with a null user_id.
        for (Map<String, String> u : records.get("Users").values()) if (user.equals(u.get("user_name"))) userId = u.get("id");
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, userId);
        JsonObject values = new JsonObject();
        values.add("user_id", nameValue("user_id", userId));
        values.add("user_name", nameValue("user_name", user));
        JsonObject o = new JsonObject();
        o.addProperty("id", session);
        o.addProperty("module_name", "Users");
        o.add("name_value_list", values);
        return o;
    }

    private JsonObject moduleFields(String module) {
        JsonObject fields = new JsonObject();
        for (Field f : FIELDS.get(module).values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f.name);
            o.addProperty("type", f.type);
            o.addProperty("group", "");
            o.addProperty("id_name", "");
            o.addProperty("label", label(f.name));
            o.addProperty("required", f.required ? 1 : 0);
            JsonObject options = new JsonObject();
            for (String key : f.options) options.add(key, nameValue(key, key));
            // Sugar writes an empty map as [].
            o.add("options", f.options.isEmpty() ? new JsonArray() : options);
            fields.add(f.name, o);
        }
        JsonObject links = new JsonObject();
        for (String def : LINK_DEFS.get(module).split(",\\s*")) {
            if (def.isEmpty()) continue;
            String[] parts = def.split("/");
            JsonObject o = new JsonObject();
            o.addProperty("name", parts[0]);
            o.addProperty("type", "link");
            o.addProperty("relationship", parts[1]);
            o.addProperty("module", parts[2]);
            o.addProperty("bean_name", parts[2]);
            links.add(parts[0], o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("module_name", module);
        o.addProperty("table_name", module.toLowerCase(Locale.US));
        o.add("module_fields", fields);
        o.add("link_fields", links.size() == 0 ? new JsonArray() : links);
        return o;
    }

    private JsonObject entryList(String module, JsonElement data) {
        List<Map<String, String>> rows = new ArrayList<>();
        boolean withDeleted = "1".equals(arg(data, 8, "deleted"));
        String query = arg(data, 2, "query");
        for (Map<String, String> r : records.get(module).values()) {
            if (!withDeleted && "1".equals(r.get("deleted"))) continue;
            // Sugar puts the query string into the SQL WHERE clause, so OR, other operators and
            // subqueries work there; this stub reads only equality and LIKE conditions joined by
            // AND, and answers error 40 for anything else.
            Boolean match = matches(r, query);
            if (match == null) return error("Invalid query", 40, "The query can't be read: " + query);
            if (match) rows.add(r);
        }
        String orderBy = arg(data, 3, "order_by");
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            final String field = parts[0].substring(parts[0].indexOf('.') + 1);
            // Rows are sorted as text without regard to case, so numbers and dates order character
            // by character (for example "10" before "9"), unlike Sugar's SQL ORDER BY, which sorts
            // by column type.
            Comparator<Map<String, String>> byField = Comparator.comparing(r -> r.getOrDefault(field, ""), String.CASE_INSENSITIVE_ORDER);
            rows.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
        }
        int offset = number(arg(data, 4, "offset"), 0);
        int max = number(arg(data, 7, "max_results"), DEFAULT_PAGE_SIZE);
        if (max <= 0) max = DEFAULT_PAGE_SIZE;
        List<String> select = new ArrayList<>();
        JsonElement fields = element(data, 5, "select_fields");
        if (fields != null && fields.isJsonArray()) for (JsonElement f : fields.getAsJsonArray()) select.add(f.getAsString());
        if (select.isEmpty()) select.addAll(FIELDS.get(module).keySet());

        JsonArray entries = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + max; i++) {
            Map<String, String> r = rows.get(i);
            JsonObject values = new JsonObject();
            for (String f : select) {
                Field def = FIELDS.get(module).get(f);
                if (def == null) continue;
                String v = r.get(f);
                // An unset date is written false, as Sugar writes it.
                values.add(f, v == null && def.type.startsWith("date") ? nameValue(f, false) : nameValue(f, v == null ? "" : v));
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", r.get("id"));
            entry.addProperty("module_name", module);
            entry.add("name_value_list", values);
            entries.add(entry);
        }
        JsonObject o = new JsonObject();
        o.addProperty("result_count", entries.size());
        o.addProperty("total_count", String.valueOf(rows.size()));
        o.addProperty("next_offset", offset + entries.size());
        o.add("entry_list", entries);
        // The relationship list is always empty here, even when related fields are requested,
        // whereas Sugar fills it from link_name_to_fields_array.
        o.add("relationship_list", new JsonArray());
        return o;
    }

    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*(?:\\w+\\.)?(\\w+)\\s*(=|like)\\s*'((?:[^']|'')*)'\\s*");

    /** Whether the record meets the query ("[table.]field = 'v'" or "LIKE 'v%'", joined by AND); null if unreadable. */
    private static Boolean matches(Map<String, String> r, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        boolean all = true;
        for (String condition : query.split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches()) return null;
            String value = r.getOrDefault(m.group(1), "").toLowerCase(Locale.US);
            String wanted = m.group(3).replace("''", "'").toLowerCase(Locale.US);
            if (m.group(2).equals("=")) {
                all &= value.equals(wanted);
            } else {
                String regex = ("\\Q" + wanted + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                all &= value.matches(regex);
            }
        }
        return all;
    }

    private JsonObject setEntry(String module, JsonElement nameValueList) {
        Map<String, String> values = new LinkedHashMap<>();
        if (nameValueList != null && nameValueList.isJsonArray()) {
            for (JsonElement e : nameValueList.getAsJsonArray()) {
                JsonObject nv = e.getAsJsonObject();
                values.put(nv.get("name").getAsString(), text(nv.get("value")));
            }
        } else if (nameValueList != null && nameValueList.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : nameValueList.getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                values.put(e.getKey(), v.isJsonObject() && v.getAsJsonObject().has("value") ? text(v.getAsJsonObject().get("value")) : text(v));
            }
        }
        Map<String, String> saved = save(module, values);
        JsonObject entry = new JsonObject();
        for (String f : values.keySet()) if (saved.containsKey(f)) entry.add(f, nameValue(f, saved.get(f)));
        JsonObject o = new JsonObject();
        o.addProperty("id", saved.get("id"));
        o.add("entry_list", entry);
        return o;
    }

    /** Updates the record named by an "id" value, or creates one; fields the module lacks are dropped, as Sugar drops them. */
    private Map<String, String> save(String module, Map<String, String> values) {
        Map<String, Map<String, String>> table = records.get(module);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        Map<String, String> r = table.get(values.get("id"));
        if (r == null) {
            r = new LinkedHashMap<>();
            String id = values.containsKey("id") && !values.get("id").isEmpty() ? values.get("id") : UUID.randomUUID().toString();
            r.put("id", id);
            r.put("date_entered", now);
            r.put("deleted", "0");
            table.put(id, r);
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Values are stored as given, with no check of type, required flag or enum options.
            if (FIELDS.get(module).containsKey(e.getKey()) && !e.getKey().equals("id")) r.put(e.getKey(), e.getValue());
        }
        r.put("date_modified", now);
        return r;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "primary_address_city" -> "Primary Address City". */
    private static String label(String name) {
        StringBuilder sb = new StringBuilder();
        for (String word : name.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** The argument at this position of a positional rest_data, or under this name of a named one. */
    private static JsonElement element(JsonElement data, int position, String name) {
        if (data.isJsonArray()) {
            JsonArray a = data.getAsJsonArray();
            return position < a.size() ? a.get(position) : null;
        }
        if (data.isJsonObject()) return data.getAsJsonObject().get(name);
        return null;
    }

    private static String arg(JsonElement data, int position, String name) {
        JsonElement e = element(data, position, name);
        return e == null || e.isJsonNull() ? null : text(e);
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int number(String s, int dflt) {
        try {
            return s == null || s.trim().isEmpty() ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static JsonObject nameValue(String name, Object value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        if (value instanceof Boolean) o.add("value", new JsonPrimitive((Boolean) value));
        else o.addProperty("value", (String) value);
        return o;
    }

    private static JsonObject error(String name, int number, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("number", number);
        o.addProperty("description", description);
        return o;
    }
}
