/*
 * Replaces the app-info service of the version check (AppStoreVersionTask, default
 * https://www.app-vendor.example/apps), mounted at /appstore: GET /appInfo.json answers the latest
 * Android version with its release notes, and the messages of Home's bell, as tests set them.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * Knows no version and no message until a test gives them ({@link #setLatestVersion},
 * {@link #addMessage}); then it answers {"latest": {"android": {"version", "releaseNotes"}},
 * "messages": [...]}.
 */
public final class AppStoreApi extends ReplacementServer.Service {

    private String version;
    private String releaseNotes;
    private JsonArray messages;

    AppStoreApi() {
        super("/appstore");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        return Collections.singletonMap("bizcard.appstore.url", url);
    }

    @Override
    public synchronized void reset() {
        version = null;
        releaseNotes = null;
        messages = new JsonArray();
        clearReceived();
    }

    /** The latest Android version the service announces. */
    public synchronized void setLatestVersion(String version, String releaseNotes) {
        this.version = version;
        this.releaseNotes = releaseNotes;
    }

    /** A message for Home's bell; link and linkTitle may be null. date is yyyy-MM-dd. */
    public synchronized void addMessage(String identifier, String title, String body, String link, String linkTitle, String date) {
        JsonObject message = new JsonObject();
        message.addProperty("identifier", identifier);
        message.addProperty("title", title);
        message.addProperty("body", body);
        message.addProperty("link", link);
        message.addProperty("linkTitle", linkTitle);
        message.addProperty("date", date);
        messages.add(message);
    }

    @Override
    protected Reply serve(Request request) {
        if (request.match("GET", "/appInfo.json") == null) {
            return Reply.error(404, "no such resource: " + request.method + " " + request.path);
        }
        JsonObject info = new JsonObject();
        if (version != null) {
            JsonObject android = new JsonObject();
            android.addProperty("version", version);
            android.addProperty("releaseNotes", releaseNotes);
            JsonObject latest = new JsonObject();
            latest.add("android", android);
            info.add("latest", latest);
        }
        info.add("messages", messages.deepCopy());
        return Reply.json(200, info);
    }
}
