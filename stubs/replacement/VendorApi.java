/*
 * Replaces the vendor site's opt-in script the onboarding screen calls
 * (https://www.vendor.example/store_opt_in.php, read from bizcard.vendor.optin.url), mounted at
 * /vendor: keeps each device's Smart OCR choice (1 opted in, -1 not).
 */
package replacement;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

public final class VendorApi extends ReplacementServer.Service {

    private final Map<String, Integer> optIns = new LinkedHashMap<>();

    VendorApi() {
        super("/vendor");
    }

    @Override
    protected Map<String, String> properties(String url) {
        return Collections.singletonMap("bizcard.vendor.optin.url", url + "/store_opt_in.php");
    }

    @Override
    public synchronized void reset() {
        optIns.clear();
        clearReceived();
    }

    /** Device id to the Smart OCR choice last stored for it. */
    public synchronized Map<String, Integer> optIns() {
        return new LinkedHashMap<>(optIns);
    }

    @Override
    protected Reply serve(Request r) {
        if (r.match("GET", "/store_opt_in.php") == null) return Reply.error(404, "unknown " + r.method + " " + r.path);
        String deviceId = r.query.get("enc_device_id");
        String choice = r.query.get("smartocr_opt_in");
        if (deviceId == null || deviceId.isEmpty() || !("1".equals(choice) || "-1".equals(choice))) {
            return Reply.error(400, "enc_device_id and smartocr_opt_in (1 or -1) required");
        }
        optIns.put(deviceId, Integer.valueOf(choice));
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "ok");
        return Reply.json(200, ok);
    }
}
