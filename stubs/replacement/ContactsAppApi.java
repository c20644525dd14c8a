/*
 * Replaces the contacts-app web scripts CircleBackTasks calls (https://www.contacts-app.example/
 * store_cb_id.php and collect_nab_stats.php; read from bizcard.contactsapp.storecbid.url and
 * bizcard.contactsapp.stats.url), mounted at /contactsapp. Keeps the device-to-CircleBack-id
 * mapping and the statistics reports in memory.
 */
package replacement;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

public final class ContactsAppApi extends ReplacementServer.Service {

    private final Map<String, String> cbIds = new LinkedHashMap<>();
    private final List<Map<String, String>> stats = new ArrayList<>();

    ContactsAppApi() {
        super("/contactsapp");
    }

    @Override
    protected Map<String, String> properties(String url) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.contactsapp.storecbid.url", url + "/store_cb_id.php");
        p.put("bizcard.contactsapp.stats.url", url + "/collect_nab_stats.php");
        return p;
    }

    @Override
    public synchronized void reset() {
        cbIds.clear();
        stats.clear();
        clearReceived();
    }

    /** Device id to the CircleBack user id last stored for it. */
    public synchronized Map<String, String> cbIds() {
        return new LinkedHashMap<>(cbIds);
    }

    /** The parameters of every statistics report, oldest first. */
    public synchronized List<Map<String, String>> stats() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> report : stats) list.add(new LinkedHashMap<>(report));
        return list;
    }

    @Override
    protected Reply serve(Request r) {
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "ok");
        if (r.match("GET", "/store_cb_id.php") != null) {
            String deviceId = r.query.get("enc_device_id");
            String cbId = r.query.get("cb_id");
            if (deviceId == null || deviceId.isEmpty() || cbId == null || cbId.isEmpty()) {
                return Reply.error(400, "enc_device_id and cb_id required");
            }
            cbIds.put(deviceId, cbId);
            return Reply.json(200, ok);
        }
        if (r.match("GET", "/collect_nab_stats.php") != null) {
            if (!r.query.containsKey("device_id")) return Reply.error(400, "device_id required");
            stats.add(new LinkedHashMap<>(r.query));
            return Reply.json(200, ok);
        }
        return Reply.error(404, "unknown " + r.method + " " + r.path);
    }
}
