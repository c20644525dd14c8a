/*
 * Replaces the file server the recognition languages are downloaded from
 * (https://files-cdn.example/langfiles302/<language>.traineddata, base read from bizcard.langfiles.url),
 * mounted at /langfiles: serves the language files tests put in with seed, 404 for any other.
 */
package replacement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

public final class LangFilesApi extends ReplacementServer.Service {

    private final Map<String, byte[]> files = new LinkedHashMap<>();

    LangFilesApi() {
        super("/langfiles");
    }

    @Override
    protected Map<String, String> properties(String url) {
        return Collections.singletonMap("bizcard.langfiles.url", url);
    }

    @Override
    public synchronized void reset() {
        files.clear();
        clearReceived();
    }

    /** Puts a file on the server under its name, e.g. "deu.traineddata". */
    public synchronized void seed(String name, byte[] content) {
        files.put(name, content.clone());
    }

    @Override
    protected Reply serve(Request r) {
        String[] name = r.match("GET", "/langfiles302/*");
        byte[] content = name == null ? null : files.get(name[0]);
        if (content == null) return Reply.error(404, "unknown " + r.method + " " + r.path);
        return Reply.bytes(200, content, "application/octet-stream");
    }
}
