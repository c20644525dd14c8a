/*
 * Replaces the Google Drive v3 API (https://www.googleapis.com/) the backup uploads to: /drive/v3 and
 * the uploads at /upload/drive/v3 below the server's root, which is the Drive client's root URL
 * (system property bizcard.drive.url). Keeps the uploaded files in memory and answers create (the
 * resumable upload the Drive client sends), list and download.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import replacement.ReplacementServer.Reply;
import replacement.ReplacementServer.Request;

/**
 * An upload is begun by POST /upload/drive/v3/files?uploadType=resumable with the file's metadata,
 * answered with the session in the Location header; the content is PUT there, in one or more
 * Content-Range chunks, and the last one creates the file. The list answers the q clauses name =,
 * name contains, 'id' in parents, starred = and trashed = joined by "and".
 */
public final class DriveApi extends ReplacementServer.Service {

    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:(name)\\s*(=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(starred|trashed)\\s*=\\s*(true|false))\\s*");

    private static final class DriveFile {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        boolean starred;
        long createdTime;
        byte[] content;
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, DriveFile> sessions = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> partial = new LinkedHashMap<>();
    private int counter;

    /** The upload calls, which the Drive client sends to /upload/drive/v3 at the host's root. */
    final ReplacementServer.Service uploads = new ReplacementServer.Service("/upload/drive") {
        @Override
        protected Map<String, String> properties(String url) {
            return new LinkedHashMap<>();
        }

        @Override
        protected Reply serve(Request request) throws Exception {
            synchronized (DriveApi.this) {
                if (request.match("POST", "/v3/files") != null) return beginUpload(request);
                if (request.match("PUT", "/v3/files") != null) return continueUpload(request);
                return Reply.error(404, "no such call: " + request.method + " " + request.path);
            }
        }

        @Override
        public void reset() {
            clearReceived();
        }
    };

    DriveApi() {
        super("/drive");
        reset();
    }

    @Override
    protected Map<String, String> properties(String url) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("bizcard.drive.url", url.substring(0, url.length() - "/drive".length()) + "/");
        return p;
    }

    // ---- what tests put in and read back -------------------------------------------------------

    @Override
    public synchronized void reset() {
        files.clear();
        sessions.clear();
        partial.clear();
        counter = 0;
        clearReceived();
        uploads.reset();
    }

    /** A file put on the Drive as if uploaded; returns its id. */
    public synchronized String addFile(String name, byte[] content) {
        DriveFile file = newFile(name, null);
        file.content = content;
        files.put(file.id, file);
        return file.id;
    }

    /** Id to name of every file on the Drive, oldest first. */
    public synchronized Map<String, String> names() {
        Map<String, String> names = new LinkedHashMap<>();
        for (DriveFile file : files.values()) names.put(file.id, file.name);
        return names;
    }

    /** A file's content, or null. */
    public synchronized byte[] content(String id) {
        DriveFile file = files.get(id);
        return file == null ? null : file.content;
    }

    // ---- the API --------------------------------------------------------------------------------

    @Override
    protected Reply serve(Request request) throws Exception {
        if (request.match("GET", "/v3/files") != null) return list(request.query.get("q"));
        String[] id = request.match("GET", "/v3/files/*");
        if (id != null) {
            DriveFile file = files.get(id[0]);
            if (file == null) return Reply.error(404, "File not found: " + id[0]);
            if ("media".equals(request.query.get("alt"))) return Reply.bytes(200, file.content, file.mimeType);
            return Reply.json(200, resource(file));
        }
        return Reply.error(404, "no such call: " + request.method + " " + request.path);
    }

    private Reply beginUpload(Request request) throws IOException {
        // Only resumable uploads are accepted here, and any other uploadType gets 400, whereas
        // Drive also accepts media and multipart uploads.
        if (!"resumable".equals(request.query.get("uploadType"))) return Reply.error(400, "uploadType resumable expected");
        String text = new String(body(request), StandardCharsets.UTF_8).trim();
        JsonObject metadata = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        DriveFile file = newFile(metadata.has("name") ? metadata.get("name").getAsString() : "Untitled",
                request.header("X-Upload-Content-Type"));
        if (metadata.has("mimeType")) file.mimeType = metadata.get("mimeType").getAsString();
        if (metadata.has("starred")) file.starred = metadata.get("starred").getAsBoolean();
        // A file sent without parents keeps an empty parents list in this stub. Drive instead
        // places it in My Drive and reports that root folder as its parent, so a "'root' in
        // parents" query finds nothing here.
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) file.parents.add(parent.getAsString());
        }
        String uploadId = "upload-" + file.id;
        sessions.put(uploadId, file);
        partial.put(uploadId, new ByteArrayOutputStream());
        return Reply.empty(200).header("Location", "http://" + request.header("Host") + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
    }

    // Content-Range: "bytes first-last/total"; the total is "*" while the client doesn't know it yet.
    private Reply continueUpload(Request request) throws IOException {
        String uploadId = request.query.get("upload_id");
        DriveFile file = sessions.get(uploadId);
        if (file == null) return Reply.error(404, "no upload session " + uploadId);
        ByteArrayOutputStream content = partial.get(uploadId);
        content.write(body(request));
        String range = request.header("Content-Range");
        String total = range == null ? "*" : range.substring(range.lastIndexOf('/') + 1);
        if (!total.equals("*") && content.size() < Long.parseLong(total)) {
            return Reply.empty(308).header("Range", "bytes=0-" + (content.size() - 1));
        }
        sessions.remove(uploadId);
        partial.remove(uploadId);
        file.content = content.toByteArray();
        files.put(file.id, file);
        return Reply.json(200, resource(file));
    }

    private Reply list(String q) {
        List<String[]> clauses = new ArrayList<>();
        if (q != null && !q.trim().isEmpty()) {
            for (String part : q.split("(?i)\\s+and\\s+")) {
                Matcher m = CLAUSE.matcher(part);
                // Only the clause forms in CLAUSE are parsed. Others that Drive accepts, such as
                // mimeType or modifiedTime terms, get 400 here.
                if (!m.matches()) return Reply.error(400, "Invalid Value: q " + part);
                if (m.group(1) != null) clauses.add(new String[] { m.group(2), unescape(m.group(3)) });
                else if (m.group(4) != null) clauses.add(new String[] { "in parents", unescape(m.group(4)) });
                else clauses.add(new String[] { m.group(5), m.group(6) });
            }
        }
        JsonArray found = new JsonArray();
        for (DriveFile file : files.values()) {
            boolean matches = true;
            for (String[] c : clauses) {
                switch (c[0]) {
                    case "=": matches &= file.name.equals(c[1]); break;
                    // A "name contains" clause matches any substring here, while Drive matches a
                    // name term by prefix only.
                    case "contains": matches &= file.name.contains(c[1]); break;
                    case "in parents": matches &= file.parents.contains(c[1]); break;
                    case "starred": matches &= file.starred == Boolean.parseBoolean(c[1]); break;
                    default: matches &= !Boolean.parseBoolean(c[1]); break; // trashed: nothing is in the trash
                }
            }
            if (matches) found.add(resource(file));
        }
        // Every match comes back in one answer with its full resource. No nextPageToken is given,
        // and pageSize, pageToken, orderBy and fields are ignored. Drive, by contrast, pages its
        // results and by default returns only a few fields per file.
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.addProperty("incompleteSearch", false);
        answer.add("files", found);
        return Reply.json(200, answer);
    }

    private DriveFile newFile(String name, String mimeType) {
        DriveFile file = new DriveFile();
        // Ids are "file" plus a running count that reset() sets back to zero, unlike Drive's
        // opaque ids.
        file.id = "file" + (++counter);
        file.name = name;
        file.mimeType = mimeType != null ? mimeType : "application/octet-stream";
        file.createdTime = System.currentTimeMillis();
        return file;
    }

    private static JsonObject resource(DriveFile file) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", file.id);
        o.addProperty("name", file.name);
        o.addProperty("mimeType", file.mimeType);
        o.addProperty("starred", file.starred);
        JsonArray parents = new JsonArray();
        for (String parent : file.parents) parents.add(parent);
        o.add("parents", parents);
        o.addProperty("createdTime", rfc3339.format(new Date(file.createdTime)));
        if (file.content != null) o.addProperty("size", String.valueOf(file.content.length));
        return o;
    }

    /** The body as sent, ungzipped when the client compressed it. */
    private static byte[] body(Request request) throws IOException {
        if (!"gzip".equalsIgnoreCase(request.header("Content-Encoding"))) return request.bodyBytes;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(request.bodyBytes))) {
            return in.readAllBytes();
        }
    }

    private static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }
}
