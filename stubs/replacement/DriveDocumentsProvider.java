/*
 * Stands in for the Google Drive app's document provider on the device, through which the system
 * file picker (ACTION_OPEN_DOCUMENT) hands the restore a backup kept on Drive: a document is a file
 * of the Drive replacement (DriveApi), read from it over HTTP. Tests and the start command register
 * it: Robolectric.setupContentProvider(DriveDocumentsProvider.class, DriveDocumentsProvider.AUTHORITY).
 */
package replacement;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DriveDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.google.android.apps.docs.storage";

    /** The document Uri of a Drive file, as the picker hands it back. */
    public static Uri documentUri(String fileId) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(fileId).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Display name and size of the document; null when Drive has no such file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        JsonObject file;
        try (InputStream in = open(uri, false)) {
            file = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.get("name").getAsString();
            else if (OpenableColumns.SIZE.equals(columns[i]) && file.has("size")) row[i] = file.get("size").getAsLong();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    /** Downloads the content to the cache and opens that copy for reading. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File copy = new File(getContext().getCacheDir(), "drive-" + uri.getLastPathSegment());
        try (InputStream in = open(uri, true); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e);
        }
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static InputStream open(Uri uri, boolean media) throws IOException {
        URL url = new URL(System.getProperty("bizcard.drive.url") + "drive/v3/files/" + uri.getLastPathSegment()
                + (media ? "?alt=media" : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection.getResponseCode() != 200) throw new FileNotFoundException(uri + ": HTTP " + connection.getResponseCode());
        return connection.getInputStream();
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
