/*
 * Builds one JSON contact record per raw contact from two provider queries: the raw contacts not
 * marked deleted, with their account, and every data row sorted by raw contact id and row id,
 * which addData folds into the record of its raw contact. A second pass fingerprints each record
 * with MD5 and returns only the records whose fingerprint differs from the value CircleBackDB
 * holds for that raw id, each tagged with its raw id and source context. Along the way it refills
 * the raw id list of CircleBackTasks, queues each changed record with its fingerprint, queues
 * photos and counts statistics. A failure while reading or converting gives null.
 */
package com.zaldenex.nab;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.fenbetec.CustomAsyncTask;
import com.fenbetec.util.SBCLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the address book into sync-service contact records, one per raw contact, and gives those
 * that are new or changed since the last completed upload (null when the address book can't be
 * read). Every raw contact found is reported to CircleBackTasks (raw ids, statistics, photos of
 * contacts that have a CircleBack id); the changed ones go to the temp table with their
 * fingerprint.
 */
public class NabContactTask extends CustomAsyncTask<Void, Integer, JSONArray> {

    /**
     * Sent as sourceContext in the externalSourceInfo of every returned record.
     */
    private static final String SOURCE_CONTEXT = "Android";
    /**
     * Columns read from the raw contacts table; the account type and name become the per-account
     * key counted in the statistics.
     */
    private static final String[] RAW_PROJECTION = {RawContacts._ID, RawContacts.ACCOUNT_TYPE,
            RawContacts.ACCOUNT_NAME};
    /**
     * The kind-specific names that addData reads, such as GIVEN_NAME or Phone.NUMBER, are aliases
     * of these generic dataN columns, so a field is only seen when its dataN column is listed
     * here; for any other column get gives null.
     */
    private static final String[] PROJECTION = {Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA7, Data.DATA8, Data.DATA9,
            Data.DATA10, Data.DATA14};

    private final Context mContext;

    NabContactTask(Context context) {
        mContext = context;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        CircleBackTasks tasks = CircleBackTasks.getInstance();
        CircleBackDB db = CircleBackDB.getInstance(mContext);
        // Insertion-ordered, so records keep the order in which the sorted data cursor first
        // reaches each raw contact, that is, ascending raw id.
        Map<Long, JSONObject> records = new LinkedHashMap<>();
        // One photo file id per raw contact; when a raw contact has several photo rows, the last
        // one read replaces the others.
        Map<Long, Long> photoIds = new HashMap<>();
        // Account key to the number of raw contacts in that account with at least one data row,
        // handed to setStatistics.
        JSONObject accounts = new JSONObject();
        // raw contact id to its account, "type;name", of the raw contacts not deleted
        Map<Long, String> rawContacts = new HashMap<>();
        Cursor raw = null;
        Cursor c = null;
        try {
            raw = mContext.getContentResolver().query(RawContacts.CONTENT_URI, RAW_PROJECTION,
                    RawContacts.DELETED + " = 0", null, null);
            c = mContext.getContentResolver().query(Data.CONTENT_URI, PROJECTION, null, null,
                    Data.RAW_CONTACT_ID + ", " + Data._ID);
            // If either query gives no cursor the task gives null; the finally block still closes
            // the one that did open.
            if (raw == null || c == null) {
                return null;
            }
            while (raw.moveToNext()) {
                // A raw contact with no account type and no account name is keyed "local;local".
                rawContacts.put(raw.getLong(raw.getColumnIndex(RawContacts._ID)),
                        orDefault(get(raw, RawContacts.ACCOUNT_TYPE)) + ";" + orDefault(get(raw, RawContacts.ACCOUNT_NAME)));
            }
            while (c.moveToNext()) {
                long rawId = c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID));
                // Data rows of deleted raw contacts, absent from the map, are dropped here.
                if (!rawContacts.containsKey(rawId)) {
                    continue;
                }
                JSONObject rec = records.get(rawId);
                // The first row of a raw contact creates its record and counts it once under its
                // account; a raw contact with no data rows never gets a record, so it is neither
                // counted nor returned.
                if (rec == null) {
                    rec = new JSONObject();
                    records.put(rawId, rec);
                    String account = rawContacts.get(rawId);
                    accounts.put(account, accounts.optInt(account) + 1);
                }
                addData(rawId, rec, c, photoIds);
            }
        } catch (Exception exception) {
            SBCLog.e("Error reading the address book", exception);
            return null;
        } finally {
            if (raw != null) {
                raw.close();
            }
            if (c != null) {
                c.close();
            }
        }

        // Cleared only after the address book was read in full, so a failed read leaves the
        // previous raw ids and temp table as they were.
        tasks.getRawIds().clear();
        db.clearTempTable();
        JSONArray result = new JSONArray();
        Set<String> names = new HashSet<>();
        int dupes = 0, noNames = 0, noPhoneEmails = 0;
        try {
            for (Map.Entry<Long, JSONObject> entry : records.entrySet()) {
                long rawId = entry.getKey();
                JSONObject rec = entry.getValue();
                tasks.addRawId(rawId);
                // A record with neither first nor last name counts as nameless and skips the
                // duplicate check; otherwise its lower-cased "first last" key is a duplicate when
                // an earlier record had it, so "AB CD" followed by "ab cd" counts one duplicate.
                if (!rec.has("firstName") && !rec.has("lastName")) {
                    noNames++;
                } else if (!names.add((rec.optString("firstName") + " " + rec.optString("lastName")).toLowerCase())) {
                    dupes++;
                }
                // Counts records with neither a phones nor an emails array; addData creates those
                // arrays only when a matching row exists.
                if (!rec.has("phones") && !rec.has("emails")) {
                    noPhoneEmails++;
                }
                // Taken before externalSourceInfo is added, so the fingerprint covers only the
                // contact data and matches what a later run computes for the same contact.
                String fingerprint = md5(rec.toString());
                // Any stored value other than this exact hex string, including none, counts as a
                // change, so new contacts are returned as well as changed ones.
                if (!fingerprint.equals(db.getContactData(rawId))) {
                    JSONObject sourceInfo = new JSONObject();
                    sourceInfo.put("externalSourceId", String.valueOf(rawId));
                    sourceInfo.put("sourceContext", SOURCE_CONTEXT);
                    rec.put("externalSourceInfo", sourceInfo);
                    result.put(rec);
                    tasks.addDBContact(rawId, fingerprint, CircleBackDB.SOURCE_ANDROID);
                }
                String cbId = db.getCirclebackId(rawId);
                Long photoId = photoIds.get(rawId);
                // A photo is queued only for a contact that has a server id and a photo file id
                // differing from the one recorded as uploaded, so an unchanged photo isn't queued
                // again; a cbId that isn't a number throws and makes the whole task give null.
                if (cbId != null && photoId != null && !photoId.equals(db.getUploadedPhotoId(rawId))) {
                    tasks.addPhotoId(Long.parseLong(cbId), photoId);
                }
            }
        } catch (Exception exception) {
            SBCLog.e("Error converting the address book", exception);
            return null;
        }
        // The total is records.size(), the raw contacts that had data rows, not the number of
        // changed records returned.
        tasks.setStatistics(records.size(), dupes, noNames, noPhoneEmails, accounts);
        return result;
    }

    /** Adds one data row of a raw contact to its record. */
    private static void addData(long rawId, JSONObject rec, Cursor c, Map<Long, Long> photoIds) throws Exception {
        // Rows of kinds not matched below, and IM rows of any protocol other than PROTOCOL_SKYPE,
        // add nothing.
        String mimeType = get(c, Data.MIMETYPE);
        if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // Values are trimmed and blank ones skipped; a second name row for the same raw
            // contact overwrites these fields.
            putIfSet(rec, "firstName", get(c, CommonDataKinds.StructuredName.GIVEN_NAME));
            putIfSet(rec, "middleName", get(c, CommonDataKinds.StructuredName.MIDDLE_NAME));
            putIfSet(rec, "lastName", get(c, CommonDataKinds.StructuredName.FAMILY_NAME));
        } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            int type = getInt(c, CommonDataKinds.Phone.TYPE);
            // Phone types map to five labels: both fax types give "Fax", and a missing type reads
            // as 0 and, like any other unlisted type, gives "Other".
            String label = type == CommonDataKinds.Phone.TYPE_MOBILE ? "Mobile"
                    : type == CommonDataKinds.Phone.TYPE_WORK ? "Work"
                    : type == CommonDataKinds.Phone.TYPE_HOME ? "Home"
                    : type == CommonDataKinds.Phone.TYPE_FAX_WORK || type == CommonDataKinds.Phone.TYPE_FAX_HOME ? "Fax"
                    : "Other";
            // A null number leaves the item with only its type, as JSONObject.put with a null
            // value stores nothing.
            add(rec, "phones", item(label, get(c, CommonDataKinds.Phone.NUMBER)));
        } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            int type = getInt(c, CommonDataKinds.Email.TYPE);
            String label = type == CommonDataKinds.Email.TYPE_WORK ? "Work"
                    : type == CommonDataKinds.Email.TYPE_HOME ? "Home" : "Other";
            add(rec, "emails", item(label, get(c, CommonDataKinds.Email.ADDRESS)));
        } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // The job entry is added even when company and title are both blank, with an empty
            // value object.
            JSONObject job = new JSONObject();
            putIfSet(job, "organization", get(c, CommonDataKinds.Organization.COMPANY));
            putIfSet(job, "title", get(c, CommonDataKinds.Organization.TITLE));
            add(rec, "jobs", new JSONObject().put("value", job));
        } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            JSONObject address = new JSONObject();
            putIfSet(address, "address1", get(c, CommonDataKinds.StructuredPostal.STREET));
            putIfSet(address, "city", get(c, CommonDataKinds.StructuredPostal.CITY));
            putIfSet(address, "stateOrProvince", get(c, CommonDataKinds.StructuredPostal.REGION));
            putIfSet(address, "postalCode", get(c, CommonDataKinds.StructuredPostal.POSTCODE));
            putIfSet(address, "countryName", get(c, CommonDataKinds.StructuredPostal.COUNTRY));
            // Any postal type but home, including other and custom, is labelled "Work".
            String label = getInt(c, CommonDataKinds.StructuredPostal.TYPE) == CommonDataKinds.StructuredPostal.TYPE_HOME
                    ? "Home" : "Work";
            add(rec, "addresses", new JSONObject().put("type", label).put("value", address));
        } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // Each URL is labelled by its position: the first "Work0", the second "Work1", and so
            // on.
            int count = rec.has("urls") ? rec.getJSONArray("urls").length() : 0;
            add(rec, "urls", item("Work" + count, get(c, CommonDataKinds.Website.URL)));
        } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String note = get(c, CommonDataKinds.Note.NOTE);
            // Blank notes are skipped, but a kept note isn't trimmed, unlike the fields set
            // through putIfSet.
            if (note != null && note.trim().length() > 0) {
                add(rec, "notes", item("Notes", note));
            }
        } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)
                && getInt(c, CommonDataKinds.Im.PROTOCOL) == CommonDataKinds.Im.PROTOCOL_SKYPE) {
            JSONObject profile = new JSONObject().put("handle", get(c, CommonDataKinds.Im.DATA))
                    .put("profileType", "Skype");
            add(rec, "socialProfiles", new JSONObject().put("value", profile));
        } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)
                && get(c, CommonDataKinds.Photo.PHOTO_FILE_ID) != null) {
            // The file id is parsed as a long; text that isn't a number throws out to the catch in
            // doInBackground.
            photoIds.put(rawId, Long.parseLong(get(c, CommonDataKinds.Photo.PHOTO_FILE_ID)));
        }
    }

    private static JSONObject item(String type, String value) throws Exception {
        return new JSONObject().put("type", type).put("value", value);
    }

    /**
     * Creates the array on first use, so a record has a key such as phones only once a row of that
     * kind was added.
     */
    private static void add(JSONObject rec, String key, JSONObject value) throws Exception {
        if (!rec.has(key)) {
            rec.put(key, new JSONArray());
        }
        rec.getJSONArray(key).put(value);
    }

    private static void putIfSet(JSONObject rec, String key, String value) throws Exception {
        if (value != null && value.trim().length() > 0) {
            rec.put(key, value.trim());
        }
    }

    /** A column's text, or null when the row or the cursor lacks it. */
    private static String get(Cursor c, String column) {
        // getColumnIndex gives -1 for a column not in the cursor's projection.
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    /**
     * Reads the column as text and parses it; a missing, null or non-numeric value gives 0.
     */
    private static int getInt(Cursor c, String column) {
        String value = get(c, column);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private static String orDefault(String accountPart) {
        return accountPart == null || accountPart.isEmpty() ? "local" : accountPart;
    }

    /**
     * BigInteger with signum 1 reads the digest as a positive number and %032x pads it to 32 hex
     * digits, since a digest that starts with zero bytes would otherwise print shorter.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
