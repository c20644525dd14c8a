/*
 * Keeps a local SQLite store of captured signature contacts and of the signature-capture accounts
 * they belong to. Each contact is one row in the contacts table. Its jobs, emails, phones, IMs,
 * URLs, notes, addresses, external sources, social profiles and birthday profile live in child
 * tables that point back to the contact's autoincrement _id. Two more tables hold account rows
 * keyed by extId and per-context history rows keyed by extCtx. Writes go through insertContact,
 * which inserts the base row and then fans out to per-kind add helpers that join source lists with
 * commas; reads rebuild a CBContactBean through the static addXToContact helpers, which split
 * those lists back, or return raw cursors that callers must close. History and account rows are
 * upserted by a lookup followed by an update or an insert.
 */
package com.elrito.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.CBEmailBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBExternalSourceBean;
import com.elrito.bean.CBImBean;
import com.elrito.bean.CBNoteBean;
import com.elrito.bean.CBPhoneBean;
import com.elrito.bean.CBProfileBean;
import com.elrito.bean.CBSocialProfileBean;
import com.elrito.bean.CBUrlBean;
import com.elrito.bean.SignatureBean;
import com.elrito.core.SigCapManager;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.google.gson.Gson;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SalesforceAnalyticsData;

import ezvcard.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CBSigCapData {

    /**
     * Holds the signature's externalPrincipalId. getContactCount joins on it against
     * accounts.extId, getSignatureList filters by it, and deleteAccountByPrincipalId deletes by
     * it.
     */
    private static final String CONTACT_BATCH_ID = "batchId";
    private static final String DATABASE_NAME = "contactsaver.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. onUpgrade only has a
     * step for reaching version 2, so a higher number needs a matching branch there.
     */
    private static final int DB_VERSION = 2;
    public static final String CONTACTS_ID = "_id";
    /**
     * insertContact sets this to the signatureId. checkContactExists uses it to skip duplicates,
     * and most single-contact lookups and deletes match on it.
     */
    public static final String CONTACT_SYNC_STAGING_ID = "syncStagingId";
    /**
     * insertContact also fills this with the signatureId, so it equals syncStagingId for rows
     * written here. It is indexed by index_cb_id for getContactRowID and
     * getContactContextAndSyncStagingId.
     */
    public static final String CONTACTS_CB_ID = "contactId";
    private static final String CONTACTS_EXT_ID = "externalSourceId";
    public static final String CONTACTS_FIRST_NAME = "firstName";
    public static final String CONTACTS_LAST_NAME = "lastName";
    private static final String CONTACTS_ORGANIZATION = "organization";
    private static final String CONTACTS_USER_ID = "userId";
    public static final String CONTACTS_PREFIX = "prefix";
    public static final String CONTACTS_MIDDLE_NAME = "middleName";
    public static final String CONTACTS_SUFFIX = "suffix";
    public static final String CONTACTS_NICKNAME = "nickname";

    public static final String ACCOUNTS_STATUS = "status";
    public static final String ACCOUNTS_USER_ID = "userID";
    /**
     * Shares the text "extCtx" with EXT_CTX in the exts table. The joins in searchContacts and
     * getContactContextAndSyncStagingId write accounts.extCtx using the EXT_CTX constant, so the
     * two names must stay equal.
     */
    public static final String ACCOUNTS_EXT_CTX = "extCtx";
    /**
     * Primary key of the accounts table. addAccount updates the row with this value when it exists
     * and inserts it otherwise.
     */
    private static final String ACCOUNTS_PRINCIPAL_ID = "extId";
    private static final String ACCOUNTS_TOTAL_CONTACTS = "totalContacts";
    /**
     * addAccount stores principal.jobStatus here unchanged, and getPrincipalById returns it as
     * jobStatus. getPrincipals instead derives jobStatus from the status column.
     */
    private static final String ACCOUNTS_TOKEN_TYPE = "tokenType";
    private static final String ACCOUNTS_EXT_CTX_VALUE = "extCtxValue";
    private static final String ACCOUNTS_EMAILSCAN = "isEmailScan";
    private static final String ACCOUNTS_EMAILSCAN_ENABLED = "isEmailScanEnabled";
    /**
     * Key of accounts_history. The flashback and saved/ignored count setters each upsert on it, so
     * one row per context collects all three values.
     */
    private static final String ACCOUNT_HISTORY_PRINCIPAL_ID = "extCtx";
    private static final String ACCOUNT_CONTACTS_SAVED = "saved";
    private static final String ACCOUNT_CONTACTS_IGNORED = "ignored";
    /**
     * Declared without a default. Rows first created by the count setters leave it NULL, and the
     * flashback queries compare it with 1 or > 0, which a NULL never satisfies.
     */
    private static final String ACCOUNT_FLASHBACK = "isFlashback";

    private static final String ACCOUNT_HISTORY_TABLE = "accounts_history";
    private static final String ACCOUNTS_TABLE = "accounts";
    private static final String CONTACTS_TABLE_NAME = "contacts";
    /**
     * The count columns default to 0. A row first inserted by saveSigCapSavedCount therefore reads
     * back 0 ignored until saveSigCapIgnoredCount updates it.
     */
    private static final String CREATE_TABLE_ACCOUNT_HISTORY = "create table if not exists " + ACCOUNT_HISTORY_TABLE + " ("
            + ACCOUNT_HISTORY_PRINCIPAL_ID + " text primary key, "
            + ACCOUNT_CONTACTS_SAVED + " integer default 0, "
            + ACCOUNT_CONTACTS_IGNORED + " integer default 0, "
            + ACCOUNT_FLASHBACK + " integer"
            + ");";

    /**
     * Only MOST_RECENT is named. Any other int passed as order falls to the default branch of the
     * list queries, which sorts by a lowercase name key.
     */
    public static class CONTACTS_SORT_ORDER {
        public final static int MOST_RECENT = 0;
    }

    private static final String CONTACTS_TITLE = "title";
    /**
     * Lowercased first name plus last name with no separator, or the primary job's organization
     * when that pair is empty. lastKey is the reverse pair; both are built in insertContact.
     */
    private static final String CONTACTS_SORT_KEY_FIRST = "sortKeyFirst";
    private static final String CONTACTS_SORT_KEY_LAST = "sortKeyLast";
    private static final String CONTACTS_SUGGESTION_COUNT = "suggestionCount";
    private static final String CONTACTS_SUGGESTION_RANK = "suggestionRank";

    private static final String CONTACTS_IS_CONSOLIDATED = "isConsolidated";
    private static final String CONTACTS_IS_DUPLICATE = "isDuplicate";
    private static final String CONTACTS_IS_UNMERGEABLE = "isUnmergeable";
    private static final String CONTACTS_IS_MANUAL_MERGED = "isManualMerged";
    private static final String CONTACTS_ALL_NEW = "allNew";
    private static final String CONTACTS_IS_EMAIL_SCAN_CONTACT = "isEmailScanContact";
    /**
     * Lowercased names plus every job title and organization, built by getSearchKeyForContact.
     * searchContacts matches it with LIKE '%query%'.
     */
    private static final String CONTACTS_SEARCH_KEY = "contactSearchKey";
    /**
     * Set to createdOn in milliseconds. It is the DESC sort column for
     * CONTACTS_SORT_ORDER.MOST_RECENT.
     */
    private static final String CONTACTS_SUGGESTION_SORT_DATE = "suggestionSortDate";
    private static final String CONTACTS_PHOTO_ID = "photoId";
    private static final String CONTACTS_PHOTO_URL = "photoUrl";
    private static final String CREATED_DATE = "create_date";
    private static final String UPDATED_DATE = "update_date";
    /**
     * Indexes the signature id column that getContactRowID and the context join query filter on.
     */
    private static final String CREATE_INDEX_CB_ID = "create index index_cb_id on " + CONTACTS_TABLE_NAME + "(" + CONTACTS_CB_ID + ");";
    private static final String CREATE_INDEX_EXT_ID = "create index index_ext_id on " + CONTACTS_TABLE_NAME + "(" + CONTACTS_EXT_ID + ");";
    /**
     * The dates use the declared type "long". Under SQLite's affinity rules this gives NUMERIC
     * affinity, so millisecond values are stored as integers. The boolean flags are integers that
     * the readers treat as true only when they hold 1.
     */
    private static final String CREATE_TABLE_CONTACTS = "create table " + CONTACTS_TABLE_NAME + " ("
            + CONTACTS_ID + " integer primary key autoincrement, "
            + CONTACT_BATCH_ID + " text, "
            + CONTACT_SYNC_STAGING_ID + " text, "
            + CONTACTS_CB_ID + " text, "
            + CONTACTS_EXT_ID + " text, "
            + CONTACTS_USER_ID + " text, "
            + CREATED_DATE + " long,  "
            + UPDATED_DATE + " long,  "
            + CONTACTS_SEARCH_KEY + " text, "
            + CONTACTS_PREFIX + " text, "
            + CONTACTS_FIRST_NAME + " text, "
            + CONTACTS_MIDDLE_NAME + " text, "
            + CONTACTS_LAST_NAME + " text, "
            + CONTACTS_SUFFIX + " text, "
            + CONTACTS_NICKNAME + " text, "
            + CONTACTS_ORGANIZATION + " text, "
            + CONTACTS_TITLE + " text, "
            + CONTACTS_SORT_KEY_FIRST + " text, "
            + CONTACTS_SORT_KEY_LAST + " text, "
            + CONTACTS_SUGGESTION_COUNT + " integer, "
            + CONTACTS_SUGGESTION_RANK + " real, "
            + CONTACTS_IS_CONSOLIDATED + " integer, "
            + CONTACTS_IS_DUPLICATE + " integer, "
            + CONTACTS_IS_UNMERGEABLE + " integer, "
            + CONTACTS_IS_MANUAL_MERGED + " integer, "
            + CONTACTS_ALL_NEW + " integer, "
            + CONTACTS_IS_EMAIL_SCAN_CONTACT + " integer, "
            + CONTACTS_SUGGESTION_SORT_DATE + " long, "
            + CONTACTS_PHOTO_ID + " text, "
            + CONTACTS_PHOTO_URL + " text"
            + ");";

    /**
     * One row per job. jobContactId holds the parent contacts._id, but no foreign key is declared,
     * so deleteContact removes these rows itself.
     */
    private static final String JOB_TABLE = "job";
    private static final String JOB_ID = "_id";
    private static final String JOB_CONTACT_ID = "jobContactId";
    private static final String JOB_TYPE = "jobType";
    private static final String JOB_TITLE = "jobTitle";
    private static final String JOB_ORG = "jobOrg";
    private static final String JOB_IS_PRIMARY = "jobIsPrimary";
    private static final String JOB_SOURCES = "jobSources";
    private static final String JOB_STATE = "jobState";

    /**
     * Every child table gets an index like this one on its parent-id column, so per-contact reads
     * and deletes can find their rows through the index instead of scanning the table.
     */
    private static final String CREATE_INDEX_JOB_FK = "create index index_job_fk on " + JOB_TABLE + "(" + JOB_CONTACT_ID + ");";
    private static final String CREATE_TABLE_JOB = "create table " + JOB_TABLE + " ("
            + JOB_ID + " integer primary key autoincrement, "
            + JOB_CONTACT_ID + " integer, "
            + JOB_TYPE + " text, "
            + JOB_TITLE + " text, "
            + JOB_ORG + " text, "
            + JOB_IS_PRIMARY + " integer, "
            + JOB_SOURCES + " text, "
            + JOB_STATE + " text"
            + ");";

    private static final String URL_TABLE = "urls";
    private static final String URL_ID = "_id";
    /**
     * The urls, ims, phone, notes, addresss, exts and socials tables all call their parent column
     * phoneContactId. Each one still holds contacts._id and is only queried within its own table.
     */
    private static final String URL_CONTACT_ID = "phoneContactId";
    private static final String URL_TYPE = "urlType";
    private static final String URL_VALUE = "urlValue";
    private static final String URL_SOURCES = "urlSources";
    private static final String URL_STATE = "urlState";

    private static final String CREATE_INDEX_URL_FK = "create index index_url_fk on " + URL_TABLE + "(" + URL_CONTACT_ID + ");";
    private static final String CREATE_TABLE_URL = "create table " + URL_TABLE + " ("
            + URL_ID + " integer primary key autoincrement, "
            + URL_CONTACT_ID + " integer, "
            + URL_TYPE + " text, "
            + URL_VALUE + " text, "
            + URL_SOURCES + " text, "
            + URL_STATE + " text"
            + ");";

    /**
     * IM rows share the same value/type/sources/state layout as the email, phone, URL, note and
     * social tables.
     */
    private static final String IM_TABLE = "ims";
    private static final String IM_ID = "_id";
    private static final String IM_CONTACT_ID = "phoneContactId";
    private static final String IM_TYPE = "imType";
    private static final String IM_VALUE = "imValue";
    private static final String IM_SOURCES = "imSources";
    private static final String IM_STATE = "imState";

    private static final String CREATE_INDEX_IM_FK = "create index index_im_fk on " + IM_TABLE + "(" + IM_CONTACT_ID + ");";

    private static final String CREATE_TABLE_IM = "create table " + IM_TABLE + " ("
            + IM_ID + " integer primary key autoincrement, "
            + IM_CONTACT_ID + " integer, "
            + IM_TYPE + " text, "
            + IM_VALUE + " text, "
            + IM_SOURCES + " text, "
            + IM_STATE + " text"
            + ");";

    /**
     * Email rows. Sources are stored comma-joined in emailSources, and emailState came in with the
     * version 2 upgrade.
     */
    private static final String EMAIL_TABLE = "email";
    private static final String EMAIL_ID = "_id";
    private static final String EMAIL_CONTACT_ID = "emailContactId";
    private static final String EMAIL_TYPE = "emailType";
    private static final String EMAIL_VALUE = "emailValue";
    private static final String EMAIL_SOURCES = "emailSources";
    private static final String EMAIL_STATE = "emailState";

    private static final String CREATE_INDEX_EMAIL_FK = "create index index_email_fk on " + EMAIL_TABLE + "(" + EMAIL_CONTACT_ID + ");";
    private static final String CREATE_TABLE_EMAIL = "create table " + EMAIL_TABLE + " ("
            + EMAIL_ID + " integer primary key autoincrement, "
            + EMAIL_CONTACT_ID + " integer, "
            + EMAIL_TYPE + " text, "
            + EMAIL_VALUE + " text, "
            + EMAIL_SOURCES + " text, "
            + EMAIL_STATE + " text"
            + ");";

    /**
     * Phone rows, written by addPhoneForContact and read by addPhonesToContact.
     */
    private static final String PHONE_TABLE = "phone";
    private static final String PHONE_ID = "_id";
    private static final String PHONE_CONTACT_ID = "phoneContactId";
    private static final String PHONE_TYPE = "phoneType";
    private static final String PHONE_VALUE = "phoneValue";
    private static final String PHONE_SOURCES = "phoneSources";
    private static final String PHONE_STATE = "phoneState";

    private static final String CREATE_INDEX_PHONE_FK = "create index index_phone_fk on " + PHONE_TABLE + "(" + PHONE_CONTACT_ID + ");";

    private static final String CREATE_TABLE_PHONE = "create table " + PHONE_TABLE + " ("
            + PHONE_ID + " integer primary key autoincrement, "
            + PHONE_CONTACT_ID + " integer, "
            + PHONE_TYPE + " text, "
            + PHONE_VALUE + " text, "
            + PHONE_SOURCES + " text, "
            + PHONE_STATE + " text"
            + ");";

    /**
     * Note rows, with the same column layout as the other single-value child tables.
     */
    private static final String NOTE_TABLE = "notes";
    private static final String NOTE_ID = "_id";
    private static final String NOTE_CONTACT_ID = "phoneContactId";
    private static final String NOTE_TYPE = "noteType";
    private static final String NOTE_VALUE = "noteValue";
    private static final String NOTE_SOURCES = "noteSources";
    private static final String NOTE_STATE = "noteState";

    private static final String CREATE_INDEX_NOTE_FK = "create index index_note_fk on " + NOTE_TABLE + "(" + NOTE_CONTACT_ID + ");";

    private static final String CREATE_TABLE_NOTE = "create table " + NOTE_TABLE + " ("
            + NOTE_ID + " integer primary key autoincrement, "
            + NOTE_CONTACT_ID + " integer, "
            + NOTE_TYPE + " text, "
            + NOTE_VALUE + " text, "
            + NOTE_SOURCES + " text, "
            + NOTE_STATE + " text"
            + ");";

    /**
     * Address rows carry one column per address part plus a JSON geo column. The state column is
     * named addressInfoState so it does not clash with the province column addressState.
     */
    private static final String ADDRESS_TABLE = "addresss";
    private static final String ADDRESS_ID = "_id";
    private static final String ADDRESS_CONTACT_ID = "phoneContactId";
    private static final String ADDRESS_TYPE = "addressType";
    private static final String ADDRESS_LINE1 = "addressLine1";
    private static final String ADDRESS_LINE2 = "addressLine2";
    private static final String ADDRESS_CITY = "addressCity";
    private static final String ADDRESS_STATE = "addressState";
    private static final String ADDRESS_ZIP = "addressZip";
    private static final String ADDRESS_COUNTRY = "addressCountry";
    /**
     * Holds geoData serialized by Gson. It stays NULL when the bean had no geoData, and the reader
     * only parses it when it is non-empty.
     */
    private static final String ADDRESS_GEO = "addressGeo";
    private static final String ADDRESS_SOURCES = "addressSources";
    private static final String ADDRESS_INFO_STATE = "addressInfoState";

    private static final String CREATE_INDEX_ADDRESS_FK = "create index index_address_fk on " + ADDRESS_TABLE + "(" + ADDRESS_CONTACT_ID + ");";

    private static final String CREATE_TABLE_ADDRESS = "create table " + ADDRESS_TABLE + " ("
            + ADDRESS_ID + " integer primary key autoincrement, "
            + ADDRESS_CONTACT_ID + " integer, "
            + ADDRESS_TYPE + " text, "
            + ADDRESS_LINE1 + " text, "
            + ADDRESS_LINE2 + " text, "
            + ADDRESS_CITY + " text, "
            + ADDRESS_STATE + " text, "
            + ADDRESS_ZIP + " text, "
            + ADDRESS_COUNTRY + " text, "
            + ADDRESS_GEO + " text, "
            + ADDRESS_SOURCES + " text, "
            + ADDRESS_INFO_STATE + " text"
            + ");";

    /**
     * Each row ties a contact to an external source id and a source context. The context-based
     * list, count and delete queries all reach contacts through this table.
     */
    private static final String EXT_TABLE = "exts";
    private static final String EXT_ID = "_id";
    private static final String EXT_CONTACT_ID = "phoneContactId";
    private static final String EXT_SID = "extSid";
    private static final String EXT_CTX = "extCtx";

    private static final String CREATE_INDEX_EXT_FK = "create index index_ext_fk on " + EXT_TABLE + "(" + EXT_CONTACT_ID + ");";

    private static final String CREATE_TABLE_EXT = "create table " + EXT_TABLE + " ("
            + EXT_ID + " integer primary key autoincrement, "
            + EXT_CONTACT_ID + " integer, "
            + EXT_SID + " text, "
            + EXT_CTX + " text"
            + ");";

    private static final String SOCIAL_TABLE = "socials";
    private static final String SOCIAL_ID = "_id";
    private static final String SOCIAL_CONTACT_ID = "phoneContactId";
    private static final String SOCIAL_TYPE = "socialType";
    private static final String SOCIAL_VALUE = "socialValue";
    private static final String SOCIAL_SOURCES = "socialSources";
    private static final String SOCIAL_STATE = "socialState";

    private static final String CREATE_INDEX_SOCIAL_FK = "create index index_social_fk on " + SOCIAL_TABLE + "(" + SOCIAL_CONTACT_ID + ");";

    private static final String CREATE_TABLE_SOCIAL = "create table " + SOCIAL_TABLE + " ("
            + SOCIAL_ID + " integer primary key autoincrement, "
            + SOCIAL_CONTACT_ID + " integer, "
            + SOCIAL_TYPE + " text, "
            + SOCIAL_VALUE + " text, "
            + SOCIAL_SOURCES + " text, "
            + SOCIAL_STATE + " text"
            + ");";

    /**
     * Birthday profile. The reader only takes the first row per contact.
     */
    private static final String PROFILE_TABLE = "profile";
    private static final String PROFILE_ID = "_id";
    private static final String PROFILE_CONTACT_ID = "profileContactId";
    /**
     * Holds the day of the month, copied from CBProfileBean.birthDay.
     */
    private static final String PROFILE_BIRTH_DATE = "profileDate";
    private static final String PROFILE_BIRTH_MONTH = "profileMonth";
    private static final String PROFILE_BIRTH_YEAR = "profileYear";
    private static final String PROFILE_SOURCES = "profileSources";
    private static final String PROFILE_STATE = "profileState";

    private static final String CREATE_INDEX_PROFILE_FK = "create index index_profile_fk on " + PROFILE_TABLE + "(" + PROFILE_CONTACT_ID + ");";

    private static final String CREATE_TABLE_PROFILE = "create table " + PROFILE_TABLE + " ("
            + PROFILE_ID + " integer primary key autoincrement, "
            + PROFILE_CONTACT_ID + " integer, "
            + PROFILE_BIRTH_DATE + " integer, "
            + PROFILE_BIRTH_MONTH + " integer, "
            + PROFILE_BIRTH_YEAR + " integer, "
            + PROFILE_SOURCES + " text, "
            + PROFILE_STATE + " text"
            + ");";
    /**
     * Created with "if not exists" like the history table. The status column drives the filters: 1
     * in the connected queries, 2 in getReAuthAccounts, and >= 0 in the account counts.
     */
    private static final String CREATE_TABLE_ACCOUNTS = "create table if not exists " + ACCOUNTS_TABLE + " ("
            + ACCOUNTS_PRINCIPAL_ID + " text primary key, "
            + ACCOUNTS_USER_ID + " text, "
            + ACCOUNTS_EXT_CTX + " text, "
            + ACCOUNTS_TOTAL_CONTACTS + " integer, "
            + ACCOUNTS_TOKEN_TYPE + " text, "
            + ACCOUNTS_EXT_CTX_VALUE + " integer, "
            + ACCOUNTS_EMAILSCAN + " integer, "
            + ACCOUNTS_EMAILSCAN_ENABLED + " integer, "
            + ACCOUNTS_STATUS + " integer"
            + ");";

    /**
     * Built lazily by getInstance. The static read helpers reach the database only through this
     * instance's dbHelper.
     */
    private static CBSigCapData _instance;
    /**
     * SQLiteOpenHelper caches its open database, so the repeated getWritableDatabase calls across
     * methods share one connection, and with it any open transaction.
     */
    private CBDbSQLiteOpenHelper dbHelper;

    public CBSigCapData(Context context) {
        dbHelper = new CBDbSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
        // Opening the database here forces onCreate or onUpgrade to run during construction rather
        // than on the first query. The close is undone by the next getWritableDatabase call.
        dbHelper.getWritableDatabase().close();
    }

    /**
     * The first call constructs the instance and every later call returns that same object. There
     * is no locking around the null check.
     */
    public static CBSigCapData getInstance() {
        if (_instance == null) resetInstance();
        return _instance;
    }

    private static void resetInstance() {
        // Uses the application context, so the helper's context is not tied to any single screen.
        _instance = new CBSigCapData(ScanBizCardApplication.getInstance().getApplicationContext());
    }

    /**
     * Builds the contact with the given row id from the DB.
     */
    public static CBContactBean getContact(int contactId) {
        // When no contacts row has this _id, the bean keeps its defaults. Each child list stays
        // null unless its table has at least one row for the id.
        CBContactBean contact = new CBContactBean();

        // Each helper opens and closes its own cursor against the singleton's database, so the
        // order of these calls only decides the order in which the bean's fields get filled.
        addBaseContact(contact, contactId);
        addJobsToContact(contact, contactId);
        addEmailsToContact(contact, contactId);
        addPhonesToContact(contact, contactId);
        addImsToContact(contact, contactId);
        addUrlsToContact(contact, contactId);
        addNotesToContact(contact, contactId);
        addAddresesToContact(contact, contactId);
        addSocialsToContact(contact, contactId);
        addProfileToContact(contact, contactId);

        return contact;
    }

    /**
     * Copies the base columns by name. Name parts are turned from null into "", while contactId
     * and userId can stay null. The flags are true only when the column holds 1.
     */
    private static void addBaseContact(CBContactBean contact, int pcontactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(CONTACTS_TABLE_NAME, null, CONTACTS_ID + " = ?", new String[]{String.valueOf(pcontactId)}, null, null, null);
            // _id is the primary key, so at most one row can match and moveToFirst is enough.
            if (cursor.moveToFirst()) {
                contact.contactId = cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));
                contact.createdOn = cursor.getLong(cursor.getColumnIndex(CREATED_DATE));
                contact.updatedOn = cursor.getLong(cursor.getColumnIndex(UPDATED_DATE));
                contact.isConsolidated = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_CONSOLIDATED)) == 1;
                contact.isDuplicateInSource = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_DUPLICATE)) == 1;
                contact.isUnmergeable = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_UNMERGEABLE)) == 1;
                contact.isManuallyMerged = cursor.getInt(cursor.getColumnIndex(CONTACTS_IS_MANUAL_MERGED)) == 1;
                contact.userId = cursor.getString(cursor.getColumnIndex(CONTACTS_USER_ID));
                contact.prefix = cursor.getString(cursor.getColumnIndex(CONTACTS_PREFIX));
                if (contact.prefix == null) contact.prefix = "";
                contact.firstName = cursor.getString(cursor.getColumnIndex(CONTACTS_FIRST_NAME));
                if (contact.firstName == null) contact.firstName = "";
                contact.middleName = cursor.getString(cursor.getColumnIndex(CONTACTS_MIDDLE_NAME));
                if (contact.middleName == null) contact.middleName = "";
                contact.lastName = cursor.getString(cursor.getColumnIndex(CONTACTS_LAST_NAME));
                if (contact.lastName == null) contact.lastName = "";
                contact.suffix = cursor.getString(cursor.getColumnIndex(CONTACTS_SUFFIX));
                if (contact.suffix == null) contact.suffix = "";
                contact.nickname = cursor.getString(cursor.getColumnIndex(CONTACTS_NICKNAME));
                if (contact.nickname == null) contact.nickname = "";
                contact.allNew = cursor.getInt(cursor.getColumnIndex(CONTACTS_ALL_NEW)) == 1;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * The jobs list is created on the first row, so a contact without job rows keeps jobs as null.
     * Type, sources and state are not read back into the bean.
     */
    private static void addJobsToContact(CBContactBean contact, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(JOB_TABLE, null, JOB_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contact.jobs == null) contact.jobs = new ArrayList<>();

                CBContactJobBean tempJob = new CBContactJobBean();
                tempJob.title = cursor.getString(cursor.getColumnIndex(JOB_TITLE));
                tempJob.organization = cursor.getString(cursor.getColumnIndex(JOB_ORG));
                tempJob.isPrimary = cursor.getInt(cursor.getColumnIndex(JOB_IS_PRIMARY)) == 1;

                contact.jobs.add(tempJob);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Builds one CBEmailBean per row and appends each source to the bean's existing sourceContexts
     * list.
     */
    private static void addEmailsToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(EMAIL_TABLE, null, EMAIL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.emails == null) contactBean.emails = new ArrayList<>();

                CBEmailBean temp = new CBEmailBean();
                temp.type = cursor.getString(cursor.getColumnIndex(EMAIL_TYPE));
                temp.value = cursor.getString(cursor.getColumnIndex(EMAIL_VALUE));

                String joined = cursor.getString(cursor.getColumnIndex(EMAIL_SOURCES));

                // The regex also trims spaces around the commas. "a, b ,c" gives [a, b, c], and an
                // empty string gives a single "" entry.
                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(EMAIL_STATE));

                contactBean.emails.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same row-to-bean mapping as addEmailsToContact, against the phone table.
     */
    private static void addPhonesToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(PHONE_TABLE, null, PHONE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.phones == null) contactBean.phones = new ArrayList<>();

                CBPhoneBean temp = new CBPhoneBean();
                temp.type = cursor.getString(cursor.getColumnIndex(PHONE_TYPE));
                temp.value = cursor.getString(cursor.getColumnIndex(PHONE_VALUE));

                String joined = cursor.getString(cursor.getColumnIndex(PHONE_SOURCES));

                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(PHONE_STATE));

                contactBean.phones.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same mapping again, into CBUrlBean from the urls table.
     */
    private static void addUrlsToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(URL_TABLE, null, URL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.urls == null) contactBean.urls = new ArrayList<>();

                CBUrlBean temp = new CBUrlBean();
                temp.type = cursor.getString(cursor.getColumnIndex(URL_TYPE));
                temp.value = cursor.getString(cursor.getColumnIndex(URL_VALUE));

                String joined = cursor.getString(cursor.getColumnIndex(URL_SOURCES));
                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(URL_STATE));

                contactBean.urls.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same mapping, into CBImBean from the ims table.
     */
    private static void addImsToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(IM_TABLE, null, IM_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.ims == null) contactBean.ims = new ArrayList<>();

                CBImBean temp = new CBImBean();
                temp.type = cursor.getString(cursor.getColumnIndex(IM_TYPE));
                temp.value = cursor.getString(cursor.getColumnIndex(IM_VALUE));

                String joined = cursor.getString(cursor.getColumnIndex(IM_SOURCES));
                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(IM_STATE));

                contactBean.ims.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same mapping, into CBNoteBean from the notes table.
     */
    private static void addNotesToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(NOTE_TABLE, null, NOTE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.notes == null) contactBean.notes = new ArrayList<>();

                CBNoteBean temp = new CBNoteBean();
                temp.type = cursor.getString(cursor.getColumnIndex(NOTE_TYPE));
                temp.value = cursor.getString(cursor.getColumnIndex(NOTE_VALUE));

                String joined = cursor.getString(cursor.getColumnIndex(NOTE_SOURCES));

                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(NOTE_STATE));

                contactBean.notes.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Copies each address part column into temp.value, restores geoData from JSON, and splits
     * sources like the other child readers.
     */
    private static void addAddresesToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(ADDRESS_TABLE, null, ADDRESS_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.addresses == null) contactBean.addresses = new ArrayList<>();

                CBAddressBean temp = new CBAddressBean();
                temp.type = cursor.getString(cursor.getColumnIndex(ADDRESS_TYPE));
                temp.value.address1 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE1));
                temp.value.address2 = cursor.getString(cursor.getColumnIndex(ADDRESS_LINE2));
                temp.value.city = cursor.getString(cursor.getColumnIndex(ADDRESS_CITY));
                temp.value.stateOrProvince = cursor.getString(cursor.getColumnIndex(ADDRESS_STATE));
                temp.value.postalCode = cursor.getString(cursor.getColumnIndex(ADDRESS_ZIP));
                temp.value.countryName = cursor.getString(cursor.getColumnIndex(ADDRESS_COUNTRY));

                String addressGeo = cursor.getString(cursor.getColumnIndex(ADDRESS_GEO));
                // Skips parsing when addressGeo is NULL or empty, which is what
                // addAddressForContact leaves when the bean had no geoData.
                if (!CommonUtils.isEmpty(addressGeo))
                    temp.value.geoData = new Gson().fromJson(addressGeo, CBAddressBean.CBGeoDataBean.class);

                String joined = cursor.getString(cursor.getColumnIndex(ADDRESS_SOURCES));

                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(ADDRESS_INFO_STATE));

                contactBean.addresses.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Maps exts rows to CBExternalSourceBean with just the source id and context. These rows carry
     * no sources or state columns.
     */
    private static void addExtToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(EXT_TABLE, null, EXT_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.externalSources == null)
                    contactBean.externalSources = new ArrayList<>();

                CBExternalSourceBean temp = new CBExternalSourceBean();
                temp.externalSourceId = cursor.getString(cursor.getColumnIndex(EXT_SID));
                temp.sourceContext = cursor.getString(cursor.getColumnIndex(EXT_CTX));

                contactBean.externalSources.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * The type column holds profileType and the value column holds the url, mirroring
     * addSocialForContact.
     */
    private static void addSocialsToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(SOCIAL_TABLE, null, SOCIAL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            while (cursor.moveToNext()) {
                if (contactBean.socialProfiles == null)
                    contactBean.socialProfiles = new ArrayList<>();

                CBSocialProfileBean temp = new CBSocialProfileBean();
                temp.value.profileType = cursor.getString(cursor.getColumnIndex(SOCIAL_TYPE));
                temp.value.url = cursor.getString(cursor.getColumnIndex(SOCIAL_VALUE));
                // The bean's own type is always set to "other", whatever was stored.
                temp.type = "other";

                String joined = cursor.getString(cursor.getColumnIndex(SOCIAL_SOURCES));

                for (String source : joined.split("\\s*,\\s*"))
                    temp.sourceContexts.add(source);

                temp.state = cursor.getString(cursor.getColumnIndex(SOCIAL_STATE));

                contactBean.socialProfiles.add(temp);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Reads only the first profile row. Because profile is only created when null, values are
     * written into any profile object the bean already has.
     */
    private static void addProfileToContact(CBContactBean contactBean, int contactId) {
        CBSigCapData db = CBSigCapData.getInstance();
        SQLiteDatabase database = db.dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(PROFILE_TABLE, null, PROFILE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            if (cursor.moveToFirst()) {
                if (contactBean.profile == null) contactBean.profile = new CBProfileBean();

                contactBean.profile.birthDay = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_DATE));
                contactBean.profile.birthMonth = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_MONTH));
                contactBean.profile.birthYear = cursor.getInt(cursor.getColumnIndex(PROFILE_BIRTH_YEAR));

                String joined = cursor.getString(cursor.getColumnIndex(PROFILE_SOURCES));

                for (String source : joined.split("\\s*,\\s*"))
                    contactBean.profile.sourceContexts.add(source);

                contactBean.profile.state = cursor.getString(cursor.getColumnIndex(PROFILE_STATE));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Owns schema creation and the step-by-step upgrade. The outer class reaches it through
     * dbHelper.
     */
    private static class CBDbSQLiteOpenHelper extends SQLiteOpenHelper {
        private CBDbSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, so the plain "create table"
            // statements cannot meet existing tables. Each child table is followed by its
            // parent-id index.
            db.execSQL(CREATE_TABLE_CONTACTS);
            db.execSQL(CREATE_INDEX_CB_ID);
            db.execSQL(CREATE_INDEX_EXT_ID);

            db.execSQL(CREATE_TABLE_JOB);
            db.execSQL(CREATE_INDEX_JOB_FK);

            db.execSQL(CREATE_TABLE_EMAIL);
            db.execSQL(CREATE_INDEX_EMAIL_FK);

            db.execSQL(CREATE_TABLE_PHONE);
            db.execSQL(CREATE_INDEX_PHONE_FK);

            db.execSQL(CREATE_TABLE_IM);
            db.execSQL(CREATE_INDEX_IM_FK);

            db.execSQL(CREATE_TABLE_URL);
            db.execSQL(CREATE_INDEX_URL_FK);

            db.execSQL(CREATE_TABLE_NOTE);
            db.execSQL(CREATE_INDEX_NOTE_FK);

            db.execSQL(CREATE_TABLE_ADDRESS);
            db.execSQL(CREATE_INDEX_ADDRESS_FK);

            db.execSQL(CREATE_TABLE_EXT);
            db.execSQL(CREATE_INDEX_EXT_FK);

            db.execSQL(CREATE_TABLE_SOCIAL);
            db.execSQL(CREATE_INDEX_SOCIAL_FK);

            db.execSQL(CREATE_TABLE_PROFILE);
            db.execSQL(CREATE_INDEX_PROFILE_FK);

            // The accounts and history tables use "if not exists", unlike the contact tables.
            db.execSQL(CREATE_TABLE_ACCOUNTS);
            db.execSQL(CREATE_TABLE_ACCOUNT_HISTORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion > newVersion) {
                throw new UnsupportedOperationException("Old version on new db - BAD!");
            } else {
                // Steps through each version in turn. With oldVersion 1 and newVersion 2, the test
                // 1 < 2 passes, currentVersion becomes 2, and the version 2 step runs; the next
                // test 2 < 2 ends the loop.
                int currentVersion = oldVersion;
                while (currentVersion++ < newVersion) //loop through every version to update.
                {
                    // Adds the name-part, allNew and email-scan columns to contacts and a state
                    // column to each child table. Each add first re-reads the table's columns, so
                    // a column that is already present is left alone.
                    if (currentVersion == 2) {
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_PREFIX, "string");
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_MIDDLE_NAME, "string");
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_SUFFIX, "string");
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_NICKNAME, "string");
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_ALL_NEW, "integer");
                        addColumnIfNotExists(db, CONTACTS_TABLE_NAME, getColumnNames(db, CONTACTS_TABLE_NAME), CONTACTS_IS_EMAIL_SCAN_CONTACT, "integer");
                        addColumnIfNotExists(db, EMAIL_TABLE, getColumnNames(db, EMAIL_TABLE), EMAIL_STATE, "string");
                        addColumnIfNotExists(db, JOB_TABLE, getColumnNames(db, JOB_TABLE), JOB_STATE, "string");
                        addColumnIfNotExists(db, PHONE_TABLE, getColumnNames(db, PHONE_TABLE), PHONE_STATE, "string");
                        addColumnIfNotExists(db, IM_TABLE, getColumnNames(db, IM_TABLE), IM_STATE, "string");
                        addColumnIfNotExists(db, URL_TABLE, getColumnNames(db, URL_TABLE), URL_STATE, "string");
                        addColumnIfNotExists(db, NOTE_TABLE, getColumnNames(db, NOTE_TABLE), NOTE_STATE, "string");
                        addColumnIfNotExists(db, ADDRESS_TABLE, getColumnNames(db, ADDRESS_TABLE), ADDRESS_INFO_STATE, "string");
                        addColumnIfNotExists(db, SOCIAL_TABLE, getColumnNames(db, SOCIAL_TABLE), SOCIAL_STATE, "string");
                        addColumnIfNotExists(db, PROFILE_TABLE, getColumnNames(db, PROFILE_TABLE), PROFILE_STATE, "string");
                    }
                }
            }
        }

        /**
         * Looks the name up in the list from getColumnNames with a case-sensitive List.contains,
         * and only then issues ALTER TABLE ADD COLUMN.
         */
        private void addColumnIfNotExists(SQLiteDatabase db, String tableName, List<String> columns, String columnName, String type) {
            if (!columns.contains(columnName)) {
                String alterColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type;
                db.execSQL(alterColumn);
            }
        }

        List<String> getColumnNames(SQLiteDatabase db, String table) {
            List<String> columnNames = new ArrayList<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info( " + table + " )", null);
            try {
                if (cursor.moveToFirst()) {
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    do {
                        String name = cursor.getString(nameColumnIndex);
                        columnNames.add(name);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return columnNames;
        }
    }

    /**
     * Runs the whole batch inside one transaction. The insert helpers call getWritableDatabase
     * again and get the same cached connection, so their inserts belong to this transaction.
     */
    public void insertContacts(List<SignatureBean> contacts) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        for (SignatureBean contact : contacts) {

            // Skips signatures whose id is already stored as a syncStagingId. Earlier inserts in
            // this batch are visible on the same connection, so a repeated id later in the list is
            // skipped too.
            if (checkContactExists(contact.signatureId))
                continue;
            // Each signature that is about to be inserted is first registered with the analytics
            // data singleton.
            SalesforceAnalyticsData.getInstance().addContactId(contact.signatureId);
            insertContact(contact);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes the base contacts row and then the child rows under the new _id. Null first and last
     * names on the passed bean are replaced with "" before use.
     */
    public void insertContact(SignatureBean signatureBean) {
        if (signatureBean == null) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(CONTACTS_CB_ID, signatureBean.signatureId);
        // batchId holds the principal id, which later ties the row to its accounts row.
        values.put(CONTACT_BATCH_ID, signatureBean.externalPrincipalId);
        // Both the signature-id column and syncStagingId get signatureId, so lookups on either
        // column find this row.
        values.put(CONTACT_SYNC_STAGING_ID, signatureBean.signatureId);


        // createdOn serves twice, as the created date and as the MOST_RECENT sort date.
        values.put(CREATED_DATE, CBUtil.getMilliFromDate(signatureBean.createdOn));
        values.put(UPDATED_DATE, CBUtil.getMilliFromDate(signatureBean.updatedOn));
        values.put(CONTACTS_SUGGESTION_SORT_DATE, CBUtil.getMilliFromDate(signatureBean.createdOn));
        values.put(CONTACTS_USER_ID, "");


        // Without these, the string concatenations below would embed "null". A null first name
        // with last name "Ruiz" would give the sort key "nullruiz".
        if (signatureBean.firstName == null) {
            signatureBean.firstName = "";
        }
        if (signatureBean.lastName == null) {
            signatureBean.lastName = "";
        }

        values.put(CONTACTS_FIRST_NAME, signatureBean.firstName);
        values.put(CONTACTS_LAST_NAME, signatureBean.lastName);

        String searchKey = getSearchKeyForContact(signatureBean);
        values.put(CONTACTS_SEARCH_KEY, searchKey);

        // With first "Ana" and last "Ruiz", firstKey is "AnaRuiz" and lastKey is "RuizAna"; both
        // are lowercased before storing.
        String firstKey = signatureBean.firstName + signatureBean.lastName;
        String lastKey = signatureBean.lastName + signatureBean.firstName;

        // With a null or empty jobs list, organization and title are never put, so those columns
        // stay NULL. searchContacts reads organization through ifnull for that reason.
        if (signatureBean.jobs != null && signatureBean.jobs.size() > 0) {
            // A negative index from CBUtil means no primary job, which leads to the else branch
            // that stores "" for organization and title.
            int primaryJobIndex = CBUtil.getPrimaryJobIndexForSignature(signatureBean.jobs);
            CBContactJobBean job = null;
            if (primaryJobIndex >= 0) {
                job = signatureBean.jobs.get(primaryJobIndex).value;
            }
            if (job != null) {
                if (!CBUtil.isEmpty(job.organization)) {
                    values.put(CONTACTS_ORGANIZATION, job.organization);
                    // Uses the organization as both sort keys only when the name pair is empty.
                    // With empty names and organization "Acme", both keys become "acme".
                    if (CBUtil.isEmpty(firstKey)) {
                        firstKey = job.organization;
                        lastKey = job.organization;
                    }
                } else
                    values.put(CONTACTS_ORGANIZATION, "");

                if (!CBUtil.isEmpty(job.title))
                    values.put(CONTACTS_TITLE, job.title);
                else
                    values.put(CONTACTS_TITLE, "");
            } else {
                values.put(CONTACTS_ORGANIZATION, "");
                values.put(CONTACTS_TITLE, "");
            }
        }

        values.put(CONTACTS_SORT_KEY_FIRST, firstKey.toLowerCase());
        values.put(CONTACTS_SORT_KEY_LAST, lastKey.toLowerCase());
        values.put(CONTACTS_SUGGESTION_COUNT, 0);

        // SQLiteDatabase.insert returns the new row id as a long. It is cast to int and becomes
        // the parent key of every child row.
        int contactId = (int) db.insert(CONTACTS_TABLE_NAME, null, values);
        // Child rows written here cover jobs, emails, phones, urls, socials and addresses, each
        // through its update helper.
        updateJobsForContact(contactId, signatureBean.jobs);
        updateEmailsForContact(contactId, signatureBean.emails);
        updatePhonesForContact(contactId, signatureBean.phones);
        updateUrlsForContact(contactId, signatureBean.urls);
        updateSocialsForContact(contactId, signatureBean.socialProfiles);
        updateAddressesForContact(contactId, signatureBean.addresses);
    }

    /**
     * Inserts one job row per entry and never replaces existing rows. A null list does nothing,
     * and unlike the other kinds there is no blocked check.
     */
    public void updateJobsForContact(int contactId, ArrayList<SignatureBean.JobValue> jobs) {
        if (jobs == null) return;

        for (SignatureBean.JobValue jobValue : jobs) {
            addJobForContact(contactId, jobValue.value);
        }
    }

    /**
     * Helper method. Inserts a job row for the contact.
     */
    private void addJobForContact(int contactId, CBContactJobBean job) {
        // add the job to db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Job type, sources and state are stored empty. Only title, organization and the primary
        // flag carry data.
        ContentValues values = new ContentValues();

        values.put(JOB_CONTACT_ID, contactId);
        values.put(JOB_TYPE, "");
        values.put(JOB_TITLE, job.title);

        values.put(JOB_ORG, job.organization);
        values.put(JOB_IS_PRIMARY, job.isPrimary ? 1 : 0);

        // Not storing job sources
        values.put(JOB_STATE, "");

        db.insert(JOB_TABLE, null, values);
    }

    /**
     * Appends a row for each email that is not blocked. Blocked entries are left out of the
     * database entirely.
     */
    private void updateEmailsForContact(int contactId, ArrayList<CBEmailBean> emails) {
        if (emails == null) return;

        for (CBEmailBean current : emails) {
            if (!current.isblocked) {
                addEmailForContact(contactId, current);
            }
        }
    }

    private void addEmailForContact(int contactId, CBEmailBean email) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(EMAIL_CONTACT_ID, contactId);
        values.put(EMAIL_TYPE, email.type);
        values.put(EMAIL_VALUE, email.value);

        // Joins with "," and no spaces, so [a, b] is stored as "a,b". The reader's split pattern
        // also accepts spaces.
        values.put(EMAIL_SOURCES, StringUtils.join(email.sourceContexts, ","));

        // Replaces a null state with "" on the caller's bean as well as in the stored row.
        if (email.state == null) email.state = "";

        values.put(EMAIL_STATE, email.state);
        db.insert(EMAIL_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern as updateEmailsForContact, for phones.
     */
    private void updatePhonesForContact(int contactId, ArrayList<CBPhoneBean> phones) {
        if (phones == null) return;

        for (CBPhoneBean current : phones) {
            if (!current.isblocked) {
                addPhoneForContact(contactId, current);
            }
        }
    }

    private void addPhoneForContact(int contactId, CBPhoneBean phone) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(PHONE_CONTACT_ID, contactId);
        values.put(PHONE_TYPE, phone.type);
        values.put(PHONE_VALUE, phone.value);

        // Stored comma-joined and split back by addPhonesToContact.
        values.put(PHONE_SOURCES, StringUtils.join(phone.sourceContexts, ","));

        if (phone.state == null) phone.state = "";

        values.put(PHONE_STATE, phone.state);
        db.insert(PHONE_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern, for IMs.
     */
    private void updateImsForContact(int contactId, ArrayList<CBImBean> ims) {
        if (ims == null) return;

        for (CBImBean current : ims) {
            if (!current.isblocked) {
                addImForContact(contactId, current);
            }
        }
    }

    private void addImForContact(int contactId, CBImBean im) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(IM_CONTACT_ID, contactId);
        values.put(IM_TYPE, im.type);
        values.put(IM_VALUE, im.value);
        values.put(IM_SOURCES, StringUtils.join(im.sourceContexts, ","));

        if (im.state == null) im.state = "";

        values.put(IM_STATE, im.state);
        db.insert(IM_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern, for URLs.
     */
    private void updateUrlsForContact(int contactId, ArrayList<CBUrlBean> urls) {
        if (urls == null) return;

        for (CBUrlBean current : urls) {
            if (!current.isblocked) {
                addUrlForContact(contactId, current);
            }
        }
    }

    private void addUrlForContact(int contactId, CBUrlBean url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(URL_CONTACT_ID, contactId);

        values.put(URL_TYPE, url.type);
        values.put(URL_VALUE, url.value);

        values.put(URL_SOURCES, StringUtils.join(url.sourceContexts, ","));

        if (url.state == null) url.state = "";

        values.put(URL_STATE, url.state);
        db.insert(URL_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern, for notes.
     */
    private void updateNotesForContact(int contactId, ArrayList<CBNoteBean> notes) {
        if (notes == null) return;

        for (CBNoteBean current : notes) {
            if (!current.isblocked) {
                addNoteForContact(contactId, current);
            }
        }
    }

    private void addNoteForContact(int contactId, CBNoteBean note) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(NOTE_CONTACT_ID, contactId);

        values.put(NOTE_TYPE, note.type);
        values.put(NOTE_VALUE, note.value);

        values.put(NOTE_SOURCES, StringUtils.join(note.sourceContexts, ","));

        if (note.state == null) note.state = "";

        values.put(NOTE_STATE, note.state);
        db.insert(NOTE_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern, for addresses.
     */
    private void updateAddressesForContact(int contactId, ArrayList<CBAddressBean> addresses) {
        if (addresses == null) return;

        for (CBAddressBean current : addresses) {
            if (!current.isblocked) {
                addAddressForContact(contactId, current);
            }
        }
    }

    /**
     * Writes every address part column. geo is written only when geoData is set, so otherwise it
     * stays NULL.
     */
    private void addAddressForContact(int contactId, CBAddressBean address) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ADDRESS_CONTACT_ID, contactId);
        values.put(ADDRESS_TYPE, address.type);
        values.put(ADDRESS_LINE1, address.value.address1);
        values.put(ADDRESS_LINE2, address.value.address2);
        values.put(ADDRESS_CITY, address.value.city);
        values.put(ADDRESS_STATE, address.value.stateOrProvince);
        values.put(ADDRESS_ZIP, address.value.postalCode);
        values.put(ADDRESS_COUNTRY, address.value.countryName);

        if (address.value.geoData != null)
            values.put(ADDRESS_GEO, new Gson().toJson(address.value.geoData));

        values.put(ADDRESS_SOURCES, StringUtils.join(address.sourceContexts, ","));

        if (address.state == null) address.state = "";

        values.put(ADDRESS_INFO_STATE, address.state);
        db.insert(ADDRESS_TABLE, null, values);
    }

    /**
     * Inserts every external source, with no blocked check.
     */
    private void updateExtsForContact(int contactId, ArrayList<CBExternalSourceBean> externalSources) {
        if (externalSources == null) return;

        for (CBExternalSourceBean current : externalSources) {
            addExtForContact(contactId, current);
        }
    }

    private void addExtForContact(int contactId, CBExternalSourceBean ext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(EXT_CONTACT_ID, contactId);
        values.put(EXT_SID, ext.externalSourceId);
        values.put(EXT_CTX, ext.sourceContext);

        db.insert(EXT_TABLE, null, values);
    }

    /**
     * Same filter-then-insert pattern, for social profiles.
     */
    private void updateSocialsForContact(int contactId, ArrayList<CBSocialProfileBean> socialProfiles) {
        if (socialProfiles == null) return;

        for (CBSocialProfileBean current : socialProfiles) {
            if (!current.isblocked) {
                addSocialForContact(contactId, current);
            }
        }
    }

    /**
     * Puts profileType in the type column and url in the value column, matching how
     * addSocialsToContact reads them back.
     */
    private void addSocialForContact(int contactId, CBSocialProfileBean socialProfile) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(SOCIAL_CONTACT_ID, contactId);
        values.put(SOCIAL_TYPE, socialProfile.value.profileType);
        values.put(SOCIAL_VALUE, socialProfile.value.url);

        values.put(SOCIAL_SOURCES, StringUtils.join(socialProfile.sourceContexts, ","));

        if (socialProfile.state == null) socialProfile.state = "";
        values.put(SOCIAL_STATE, socialProfile.state);
        db.insert(SOCIAL_TABLE, null, values);
    }

    /**
     * Inserts a new profile row on each call. The reader only uses the first row per contact.
     */
    private void updateProfileForContact(int contactId, CBProfileBean profile) {
        if (profile == null) return;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(PROFILE_CONTACT_ID, contactId);

        values.put(PROFILE_BIRTH_DATE, profile.birthDay);
        values.put(PROFILE_BIRTH_MONTH, profile.birthMonth);
        values.put(PROFILE_BIRTH_YEAR, profile.birthYear);

        values.put(PROFILE_SOURCES, StringUtils.join(profile.sourceContexts, ","));

        if (profile.state == null) profile.state = "";

        values.put(PROFILE_STATE, profile.state);

        db.insert(PROFILE_TABLE, null, values);
    }

    /**
     * A match on syncStagingId counts as existing. Only the _id column is fetched, since the
     * caller just needs to know whether a row is there.
     */
    private boolean checkContactExists(String contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{String.valueOf(contactId)}, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Starts from "first last " and appends " title" and " org" for each non-null job entry. Ana
     * Ruiz with title CEO at Acme becomes "ana ruiz  ceo acme".
     */
    private String getSearchKeyForContact(SignatureBean contact) {
        StringBuilder strBuilder = new StringBuilder(contact.firstName + " " + contact.lastName + " ");
        if (contact.jobs != null) {
            for (SignatureBean.JobValue jobBean : contact.jobs) {
                if (jobBean == null) continue;
                if (jobBean.value.title != null) strBuilder.append(" ").append(jobBean.value.title);
                if (jobBean.value.organization != null) strBuilder.append(" ").append(jobBean.value.organization);
            }
        }
        return strBuilder.toString().toLowerCase();
    }

    /**
     * Lists contacts with no text filter. The caller owns the returned cursor and must close it.
     */
    public Cursor getContactList(int order, String accountContext) {
        return searchContacts(null, order, accountContext);
    }

    /**
     * Builds one SELECT whose placeholders depend on the arguments: a context placeholder when
     * filtering by account and a LIKE placeholder when query is non-null.
     */
    private Cursor searchContacts(String query, int order, String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = null;
        // MOST_RECENT sorts by newest suggestionSortDate. Every other order value sorts ascending
        // by one of the lowercase name keys.
        switch (order) {
            case CONTACTS_SORT_ORDER.MOST_RECENT:
                orderBy = CONTACTS_SUGGESTION_SORT_DATE + " DESC";
                break;
            default:
                // A preference value of 0 picks the first-name key. Any other value picks the
                // last-name key.
                orderBy = CBPreferences.getContactSortOrder() == 0 ? CONTACTS_SORT_KEY_FIRST
                        : CONTACTS_SORT_KEY_LAST;
                orderBy += " ASC";
        }

        // Filters by context only when one is given, and not in the case of exactly one account
        // (status >= 0) while some account has the reauth status. In that case contacts of any
        // context joined to an account are listed.
        boolean filterByContext = !CommonUtils.isEmpty(accountContext) && !(getAccountCount() == 1 && hasAccountStatus(SigCapManager.STATUS_REAUTH));
        // Arguments are added in the same order as their placeholders appear in the SQL: context
        // first, then the search pattern.
        List<String> args = new ArrayList<>();
        if (filterByContext) args.add(accountContext);
        // The query is lowercased to match the lowercased search key. "Ana" becomes "%ana%".
        if (query != null) args.add("%" + query.toLowerCase() + "%");

        //Method to display contacts based on signature capture context
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID
                + ", " + CONTACTS_CB_ID + ", " + CONTACT_SYNC_STAGING_ID + ", " + CONTACTS_PREFIX + ", "
                + CONTACTS_FIRST_NAME + ", " + CONTACTS_MIDDLE_NAME
                + ", " + CONTACTS_LAST_NAME + ", " + CONTACTS_SUFFIX + ", " + CONTACTS_ORGANIZATION
                + ", " + CONTACTS_SORT_KEY_FIRST + ", " + CONTACTS_SORT_KEY_LAST
                + " FROM " + CONTACTS_TABLE_NAME + " WHERE " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " in (SELECT " + EXT_TABLE
                + "." + EXT_CONTACT_ID + " FROM " + EXT_TABLE + " INNER JOIN " + ACCOUNTS_TABLE + " ON (" + EXT_TABLE
                + "." + EXT_CTX + " = " + ACCOUNTS_TABLE + "." + EXT_CTX + ") "
                + (filterByContext ?
                "WHERE " + ACCOUNTS_TABLE + "." + ACCOUNTS_STATUS + " = 1 AND " + EXT_TABLE
                        + "." + EXT_CTX + " = ? GROUP BY " + EXT_TABLE + "." + EXT_SID + ") AND " : " GROUP BY " + EXT_TABLE + "." + EXT_SID + ") AND ")
                + (query == null ? "" : CONTACTS_SEARCH_KEY + " like ? AND ")
                + "NOT (ifnull(" + CONTACTS_FIRST_NAME + ", '') = ''"
                + " AND ifnull(" + CONTACTS_LAST_NAME + ", '') ='' AND ifnull("
                + CONTACTS_ORGANIZATION + ", '') = '')"
                + " ORDER BY " + orderBy, args.toArray(new String[0]));
        // The cursor is returned open, and the caller has to close it.
        return cursor;
    }

    /**
     * Returns the external source id of the contact's android source for this device, or null.
     */
    private String getEsidFromContact(CBContactBean contact) {
        // The last matching source wins. A match needs the context "android", ignoring case, and
        // an id containing "d<" + the stored unique id + ">".
        String esid = null;
        for (CBExternalSourceBean externalSourceBean : contact.externalSources) {
            if (externalSourceBean.sourceContext.equalsIgnoreCase("android")
                    && externalSourceBean.externalSourceId.contains("d<" + CBPreferences.getUniqueId() + ">")) {
                esid = externalSourceBean.externalSourceId;
            }
        }
        return esid;
    }

    /**
     * Upserts by extId. Every call rewrites the row, resetting extCtxValue to 0 and both
     * email-scan flags to 1.
     */
    public void addAccount(CBExternalPrincipal principal, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ACCOUNTS_PRINCIPAL_ID, principal.externalPrincipalId);
        values.put(ACCOUNTS_USER_ID, principal.oAuthUserId);
        values.put(ACCOUNTS_EXT_CTX, principal.contextType);
        values.put(ACCOUNTS_TOTAL_CONTACTS, principal.totalContacts);
        values.put(ACCOUNTS_TOKEN_TYPE, principal.jobStatus);
        values.put(ACCOUNTS_EXT_CTX_VALUE, 0);
        values.put(ACCOUNTS_EMAILSCAN, 1);
        values.put(ACCOUNTS_EMAILSCAN_ENABLED, 1);
        values.put(ACCOUNTS_STATUS, status);

        // The existence check and the write run as separate statements. The update path writes
        // every column in values.
        if (isSigCapAccountExists(principal.externalPrincipalId))
            db.update(ACCOUNTS_TABLE, values, ACCOUNTS_PRINCIPAL_ID + " = ?",
                    new String[]{
                            principal.externalPrincipalId
                    });
        else
            db.insert(ACCOUNTS_TABLE, null, values);
    }

    /**
     * True when an accounts row with this extId exists.
     */
    private boolean isSigCapAccountExists(String externalPrincipalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_PRINCIPAL_ID}, ACCOUNTS_PRINCIPAL_ID
                    + " = ?", new String[]{externalPrincipalId}, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Clears accounts only. Contacts and history rows are left in place.
     */
    public void deleteAllAccounts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(ACCOUNTS_TABLE, null, null);
    }

    /**
     * Returns the context keys whose history flag is 1, as an open cursor. Rows with a NULL flag
     * are excluded.
     */
    public Cursor getAccountsInFlashback() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.rawQuery("SELECT " + ACCOUNT_HISTORY_PRINCIPAL_ID + " FROM " + ACCOUNT_HISTORY_TABLE
                + " WHERE " + ACCOUNT_FLASHBACK + " = 1", null);
    }

    /**
     * Status 1 rows only, returning their context and user id columns. The caller closes the
     * cursor.
     */
    public Cursor getConnectedAccounts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.rawQuery("SELECT " + ACCOUNTS_EXT_CTX + "," + ACCOUNTS_USER_ID + " FROM " + ACCOUNTS_TABLE
                + " WHERE " + ACCOUNTS_STATUS + " = 1", null);
    }

    /**
     * Status 2 rows, with extId added so the caller can identify each account.
     */
    public Cursor getReAuthAccounts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.rawQuery("SELECT " + ACCOUNTS_EXT_CTX + "," + ACCOUNTS_USER_ID + "," + ACCOUNTS_PRINCIPAL_ID + " FROM " + ACCOUNTS_TABLE
                + " WHERE " + ACCOUNTS_STATUS + " = 2", null);
    }

    /**
     * Collects the user id of every account, whatever its status, in table order. NULL user ids
     * come back as null entries.
     */
    public List<String> getAccounts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> accounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_USER_ID}, null, null, null, null, null);

            while (cursor.moveToNext())
                accounts.add(cursor.getString(cursor.getColumnIndex(ACCOUNTS_USER_ID)));
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return accounts;
    }

    /**
     * Returns the status of the first account with this context, or -1 when there is none. With
     * several matches the row order is unspecified, since no ORDER BY is given.
     */
    public int getAccountStatus(String externalCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int status = -1;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_STATUS}, ACCOUNTS_EXT_CTX + " = ?", new String[]{String.valueOf(externalCtx)}, null, null, null);

            if (cursor.moveToFirst())
                status = cursor.getInt(cursor.getColumnIndex(ACCOUNTS_STATUS));
            else
                status = -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return status;
    }

    /**
     * False when the context has no history row. Otherwise it is true only when the flag column
     * holds 1.
     */
    public boolean getFlashbackStatus(String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean isFlashback = true;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_FLASHBACK}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?", new String[]{accountContext}, null, null, null);

            if (cursor.moveToFirst())
                isFlashback = cursor.getInt(cursor.getColumnIndex(ACCOUNT_FLASHBACK)) == 1;
            else
                isFlashback = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return isFlashback;
    }

    /**
     * COUNT(*) always yields one row, so the result is true when at least one history row has the
     * flag set to 1.
     */
    public boolean hasFlashback() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean hasFlashback = true;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"COUNT(*)"}, ACCOUNT_FLASHBACK + " = ?", new String[]{String.valueOf(1)}, null, null, null);
            if (cursor.moveToFirst())
                hasFlashback = cursor.getInt(0) >= 1;
            else
                hasFlashback = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return hasFlashback;
    }

    /**
     * Ignores empty contexts. An existing row has only its flag changed, while a new row gets the
     * count defaults of 0.
     */
    public void updateFlashbackStatus(String externalCtx, boolean isFlashback) {
        if (CommonUtils.isEmpty(externalCtx)) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, externalCtx);
        values.put(ACCOUNT_FLASHBACK, isFlashback ? 1 : 0);

        if (isContextExistsForSavedAndIgnoreCapture(externalCtx))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{
                            externalCtx
                    });
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);
    }

    /**
     * Shared existence test for the three history upserts, so they update a row instead of
     * inserting a duplicate key.
     */
    private boolean isContextExistsForSavedAndIgnoreCapture(String externalCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_HISTORY_PRINCIPAL_ID}, ACCOUNT_HISTORY_PRINCIPAL_ID
                    + " = ?", new String[]{externalCtx}, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Index 0 is the only column selected. Empty contexts and missing rows both give false.
     */
    public boolean hasFlashbackBasedOnContext(String accountContext) {
        if (CommonUtils.isEmpty(accountContext)) return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        boolean hasFlashback = false;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_FLASHBACK}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{accountContext}, null, null, null);

            if (cursor.moveToFirst() && (cursor.getInt(0) == 1))
                hasFlashback = true;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return hasFlashback;
    }

    /**
     * Counts history rows whose flag is greater than 0. NULL flags are not counted.
     */
    public int getFlashbackAccountsCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int flashbackCount = 0;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{"COUNT(*)"}, ACCOUNT_FLASHBACK + " > 0",
                    null, null, null, null);

            if (cursor.moveToFirst())
                flashbackCount = cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return flashbackCount;
    }

    /**
     * Matches the context as a substring through LIKE, which ignores ASCII case. "ab" matches "ab"
     * and "xaby", and any % or _ in the argument act as wildcards. Accounts with a negative or
     * NULL status are not counted.
     */
    public int getAccountCountBasedOnContext(String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int accountsCount = 0;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{"COUNT(*)"}, ACCOUNTS_STATUS + " >= 0 AND "
                    + ACCOUNTS_EXT_CTX + " LIKE ?", new String[]{"%" + accountContext + "%"}, null, null, null);

            if (cursor.moveToFirst())
                accountsCount = cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return accountsCount;
    }

    /**
     * The status is an int, so only digits and a minus sign enter the SQL literal. With no
     * wildcards, LIKE '2' matches a status of exactly 2 and not 12.
     */
    public boolean hasAccountStatus(int accountStatus) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int status = 0;
        boolean hasStatus = true;
        try {

            String selectAccountStatus = "SELECT COUNT(*) FROM " + ACCOUNTS_TABLE + " WHERE "
                    + ACCOUNTS_STATUS + " LIKE '" + accountStatus + "'";

            cursor = db.rawQuery(selectAccountStatus, null);
            // A COUNT query always returns one row, so moving to it is enough before reading
            // column 0.
            cursor.moveToFirst();
            status = cursor.getInt(0);

            if (status >= 1) hasStatus = true;
            else hasStatus = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return hasStatus;
    }

    /**
     * Counts accounts with a status of 0 or more. The same count, compared with 1, decides whether
     * searchContacts filters by context.
     */
    public int getAccountCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int userAccountCount = 0;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{"COUNT(*)"}, ACCOUNTS_STATUS + " >= 0",
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                userAccountCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return userAccountCount;
    }

    /**
     * Counts contacts whose batchId matches a status 1 account. extId is the primary key, so each
     * contact joins at most one account and is counted once through getCount.
     */
    public int getContactCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int contactCount = 0;
        try {
            cursor = db.rawQuery(
                    "SELECT " + CONTACTS_TABLE_NAME + "." + CONTACTS_CB_ID + " FROM " + CONTACTS_TABLE_NAME + " INNER JOIN " + ACCOUNTS_TABLE + " ON "
                            + CONTACTS_TABLE_NAME + "." + CONTACT_BATCH_ID + " = " + ACCOUNTS_TABLE + "." + ACCOUNTS_PRINCIPAL_ID + " WHERE " + ACCOUNTS_TABLE
                            + "." + ACCOUNTS_STATUS + " = 1", null);

            if (cursor.moveToFirst())
                contactCount = cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return contactCount;
    }

    /**
     * Counts distinct contact ids, so a contact with two exts rows in the same context adds 1.
     */
    public int getContactCountBasedOnContext(String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int contactCount = 0;

        String selectCountFromCompletedAccount = "SELECT COUNT(DISTINCT "
                + EXT_TABLE + "." + EXT_CONTACT_ID
                + ") AS COUNT FROM " + CONTACTS_TABLE_NAME + " INNER JOIN " + EXT_TABLE
                + " ON " + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " = " + EXT_TABLE + "." + EXT_CONTACT_ID
                + " WHERE " + EXT_TABLE + "." + EXT_CTX + " = ?";

        try {
            cursor = db.rawQuery(selectCountFromCompletedAccount, new String[]{String.valueOf(accountContext)});

            if (cursor.moveToFirst())
                contactCount = cursor.getInt(0);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return contactCount;
    }

    /**
     * Counts status 1 accounts, binding the value as a parameter.
     */
    public int getConnectedAccountCount() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int userAccountCount = 0;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{"COUNT(*)"}, ACCOUNTS_STATUS + " = ?",
                    new String[]{String.valueOf(1)}, null, null, null);
            if (cursor.moveToFirst()) {
                userAccountCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return userAccountCount;
    }

    /**
     * Returns one row for each exts/account pairing of the contact with this signature id,
     * optionally limited to one context. args holds exactly as many values as there are
     * placeholders. The caller closes the cursor.
     */
    public Cursor getContactContextAndSyncStagingId(String contactId, String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] args = CommonUtils.isEmpty(accountContext) ? new String[]{String.valueOf(contactId)}
                : new String[]{String.valueOf(contactId), accountContext};

        //Can get list of contacts based on selected signature capture account and selected signature capture account
        Cursor cursor = db.rawQuery("SELECT " + CONTACTS_TABLE_NAME + "." + CONTACT_SYNC_STAGING_ID + ", "
                + EXT_TABLE + "." + EXT_CTX + ", " + ACCOUNTS_TABLE + "." + ACCOUNTS_STATUS + ", " + ACCOUNTS_TABLE + "." + ACCOUNTS_USER_ID
                + " FROM " + CONTACTS_TABLE_NAME + " INNER JOIN " + EXT_TABLE + " ON "
                + CONTACTS_TABLE_NAME + "." + CONTACTS_ID + " = " + EXT_TABLE + "." + EXT_CONTACT_ID + " INNER JOIN " + ACCOUNTS_TABLE + " ON "
                + EXT_TABLE + "." + EXT_CTX + " = " + ACCOUNTS_TABLE + "." + EXT_CTX + " WHERE " + CONTACTS_TABLE_NAME + "." + CONTACTS_CB_ID + " = ?"
                + (CommonUtils.isEmpty(accountContext) ? "" : " AND " + EXT_TABLE + "."
                + EXT_CTX + " = ?"), args);

        return cursor;
    }

    /**
     * Returns the _id as a string for the given syncStagingId, or "" when there is none.
     */
    public String getContactID(String staging_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{String.valueOf(staging_id)}, null, null, null);
            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndex(CONTACTS_ID));
            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Same lookup as getContactID, returning the signature-id column instead of _id.
     */
    public String getContactCBID(String staging_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_CB_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{String.valueOf(staging_id)}, null, null, null);
            if (cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndex(CONTACTS_CB_ID));

            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * The argument is matched against syncStagingId. Returns the context of the first exts row
     * joined to that contact, or "" when there is none.
     */
    public String getContextBasedOnSyncStagingId(String contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String selectSyncStagingId = "SELECT " + EXT_TABLE + "." + EXT_CTX + " FROM " +
                EXT_TABLE + " INNER JOIN " + CONTACTS_TABLE_NAME + " ON "
                + EXT_TABLE + "." + EXT_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "."
                + CONTACTS_ID + " WHERE " + CONTACTS_TABLE_NAME + "." + CONTACT_SYNC_STAGING_ID
                + " = ?";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectSyncStagingId, new String[]{String.valueOf(contactId)});
            if (cursor.moveToFirst())
                return cursor.getString(0);

            return "";
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Upserts only the saved count for the context. Empty contexts are ignored.
     */
    public void saveSigCapSavedCount(String extenalCtx, int savedCount) {
        if (CommonUtils.isEmpty(extenalCtx)) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, extenalCtx);
        values.put(ACCOUNT_CONTACTS_SAVED, savedCount);

        if (isContextExistsForSavedAndIgnoreCapture(extenalCtx))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{
                            extenalCtx
                    });
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);
    }

    /**
     * Returns 0 when the context has no history row.
     */
    public int getSigCapSavedCount(String extenalCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int savedCount = 0;
        try {

            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_CONTACTS_SAVED}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{extenalCtx}, null, null, null);
            if (cursor.moveToFirst())
                savedCount = cursor.getInt(cursor.getColumnIndex(ACCOUNT_CONTACTS_SAVED));

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return savedCount;
    }

    /**
     * Upserts only the ignored count, leaving saved and flashback as they were.
     */
    public void saveSigCapIgnoredCount(String extenalCtx, int ignoreCount) {
        if (CommonUtils.isEmpty(extenalCtx)) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(ACCOUNT_HISTORY_PRINCIPAL_ID, extenalCtx);
        values.put(ACCOUNT_CONTACTS_IGNORED, ignoreCount);

        if (isContextExistsForSavedAndIgnoreCapture(extenalCtx))
            db.update(ACCOUNT_HISTORY_TABLE, values, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{
                            extenalCtx
                    });
        else
            db.insert(ACCOUNT_HISTORY_TABLE, null, values);
    }

    /**
     * Reads every account and maps its numeric status to the text form that addAccount callers use
     * for jobStatus.
     */
    public List<CBExternalPrincipal> getPrincipals() {
        Cursor cursor = null;
        List<CBExternalPrincipal> accountPrincipals = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String getAllAccounts = "SELECT " + "*" + "  FROM " + ACCOUNTS_TABLE;

        cursor = db.rawQuery(getAllAccounts, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            try {
                do {
                    CBExternalPrincipal accountPrincipal = new CBExternalPrincipal();
                    accountPrincipal.totalContacts = cursor.getInt(cursor.getColumnIndex(ACCOUNTS_TOTAL_CONTACTS));
                    accountPrincipal.externalPrincipalId = cursor.getString(cursor.getColumnIndex(ACCOUNTS_PRINCIPAL_ID));
                    accountPrincipal.oAuthUserId = cursor.getString(cursor.getColumnIndex(ACCOUNTS_USER_ID));
                    accountPrincipal.contextType = cursor.getString(cursor.getColumnIndex(ACCOUNTS_EXT_CTX));
                    int status = cursor.getInt(cursor.getColumnIndex(ACCOUNTS_STATUS));
                    // Case labels must be distinct compile-time constants, so the three status
                    // constants differ from 0 and from each other. Any other status maps to "".
                    switch (status) {
                        case 0:
                            accountPrincipal.jobStatus = "";
                            break;
                        case SigCapManager.STATUS_CONNECTED:
                            accountPrincipal.jobStatus = "Completed";
                            break;
                        case SigCapManager.STATUS_REAUTH:
                            accountPrincipal.jobStatus = "JobFailed_NeedsReoauth";
                            break;
                        case SigCapManager.STATUS_REMOVE:
                            accountPrincipal.jobStatus = "Removed";
                            break;
                        default:
                            accountPrincipal.jobStatus = "";
                            break;
                    }
                    accountPrincipals.add(accountPrincipal);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        return accountPrincipals;
    }

    /**
     * Lists a principal's contacts by batchId, sorted like searchContacts. Contacts without a name
     * or organization are not filtered out. The caller closes the cursor.
     */
    public Cursor getSignatureList(int order, String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = null;
        switch (order) {
            case CONTACTS_SORT_ORDER.MOST_RECENT:
                orderBy = CONTACTS_SUGGESTION_SORT_DATE + " DESC";
                break;
            default:
                // These literals are the same names as CONTACTS_SORT_KEY_FIRST and
                // CONTACTS_SORT_KEY_LAST.
                orderBy = CBPreferences.getContactSortOrder() == 0 ? "sortKeyFirst"
                        : "sortKeyLast";
                orderBy += " ASC";
        }
        Cursor cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID, CONTACTS_CB_ID, CONTACT_BATCH_ID,
                        "sortKeyLast",
                        CONTACT_SYNC_STAGING_ID, CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME, "sortKeyFirst",
                        CONTACTS_ORGANIZATION},
                CONTACT_BATCH_ID + " = ?", new String[]{String.valueOf(principalId)}, null, null, orderBy);
        return cursor;
    }

    /**
     * Same columns and ordering as getSignatureList, over all contacts.
     */
    public Cursor getAllSignatures(int order) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String orderBy = null;
        switch (order) {
            case CONTACTS_SORT_ORDER.MOST_RECENT:
                orderBy = CONTACTS_SUGGESTION_SORT_DATE + " DESC";
                break;
            default:
                orderBy = CBPreferences.getContactSortOrder() == 0 ? "sortKeyFirst"
                        : "sortKeyLast";
                orderBy += " ASC";
        }
        Cursor cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID, CONTACTS_CB_ID, CONTACT_BATCH_ID,
                        "sortKeyLast",
                        CONTACT_SYNC_STAGING_ID, CONTACTS_FIRST_NAME, CONTACTS_LAST_NAME, "sortKeyFirst",
                        CONTACTS_ORGANIZATION}, null, null, null, null,
                orderBy);
        return cursor;
    }

    /**
     * Finds the contact by syncStagingId and removes it with all of its child rows. Only the first
     * match is deleted.
     */
    public void deleteSignatureById(String contextId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{contextId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int contactId = cursor.getInt(0);
                deleteContact(contactId);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Looks the contact up by signature id. With several matches, the one whose first name sorts
     * first wins; -1 when there is none.
     */
    public int getContactRowID(String contextId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACTS_CB_ID + " = ?", new String[]{String.valueOf(contextId)}, null, null, CONTACTS_FIRST_NAME);
            if (cursor.moveToFirst())
                return cursor.getInt(cursor.getColumnIndex(CONTACTS_ID));

            return -1;
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Returns null when no account has this extId. jobStatus is the server's own, as addAccount
     * stored it.
     */
    public CBExternalPrincipal getPrincipalById(String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        CBExternalPrincipal accountPrincipal = new CBExternalPrincipal();
        Cursor cursor = null;
        try {
            cursor = db.query(ACCOUNTS_TABLE, new String[]{ACCOUNTS_PRINCIPAL_ID, ACCOUNTS_USER_ID, ACCOUNTS_EXT_CTX,
                            ACCOUNTS_TOTAL_CONTACTS, ACCOUNTS_TOKEN_TYPE},
                    ACCOUNTS_PRINCIPAL_ID + " = ?", new String[]{
                            principalId
                    }, null, null, null);
            // When no row matches, the prepared bean is dropped and null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                accountPrincipal.totalContacts = cursor.getInt(cursor.getColumnIndex(ACCOUNTS_TOTAL_CONTACTS));
                accountPrincipal.externalPrincipalId = cursor.getString(cursor.getColumnIndex(ACCOUNTS_PRINCIPAL_ID));
                accountPrincipal.oAuthUserId = cursor.getString(cursor.getColumnIndex(ACCOUNTS_USER_ID));
                accountPrincipal.contextType = cursor.getString(cursor.getColumnIndex(ACCOUNTS_EXT_CTX));
                accountPrincipal.jobStatus = cursor.getString(cursor.getColumnIndex(ACCOUNTS_TOKEN_TYPE));
            } else
                accountPrincipal = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return accountPrincipal;
    }

    /**
     * Returns 0 when the context has no history row.
     */
    public int getSigCapIgnoredCount(String accountContext) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        int ignoredCount = 0;
        try {
            cursor = db.query(ACCOUNT_HISTORY_TABLE, new String[]{ACCOUNT_CONTACTS_IGNORED}, ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?",
                    new String[]{accountContext}, null, null, null);
            if (cursor.moveToFirst())
                ignoredCount = cursor.getInt(cursor.getColumnIndex(ACCOUNT_CONTACTS_IGNORED));
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return ignoredCount;
    }

    /**
     * Deletes the history row whose key equals the given string.
     */
    public void deleteAccountHistoryByPrincipalId(String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String deleteSavedIgonoredContactsSince = "DELETE FROM " + ACCOUNT_HISTORY_TABLE
                + " WHERE " + ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?";
        db.execSQL(deleteSavedIgonoredContactsSince, new Object[]{String.valueOf(principalId)});
    }

    /**
     * Deletes the contacts rows whose batchId is this principal, then its account row.
     */
    public void deleteAccountByPrincipalId(String principalId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String deleteContacts = "DELETE FROM " + CONTACTS_TABLE_NAME + " WHERE " + CONTACT_BATCH_ID
                + " = ?";
        String deleteAccount = "DELETE FROM " + ACCOUNTS_TABLE + " WHERE " + ACCOUNTS_PRINCIPAL_ID
                + " = ?";
        String[] queries = {deleteContacts, deleteAccount};
        for (String query : queries) {
            db.execSQL(query, new Object[]{String.valueOf(principalId)});
        }
    }

    /**
     * The contacts delete has to run first, because its subquery finds the ids through the exts
     * rows that the second statement removes.
     */
    public void deleteContactsBasedOnContext(String externalCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String deleteContacts = "DELETE FROM " + CONTACTS_TABLE_NAME + " WHERE " + CONTACTS_TABLE_NAME
                + "." + CONTACTS_ID + " in (SELECT " + EXT_TABLE + "." + EXT_CONTACT_ID + " FROM " +
                EXT_TABLE + " INNER JOIN " + CONTACTS_TABLE_NAME + " ON ("
                + EXT_TABLE + "." + EXT_CONTACT_ID + " = " + CONTACTS_TABLE_NAME + "."
                + CONTACTS_ID + ") WHERE " + EXT_TABLE + "." + EXT_CTX + " = ?)";

        String deleteExt = "DELETE FROM " + EXT_TABLE + " WHERE " + EXT_CTX + " = ?";

        String[] queries = {deleteContacts, deleteExt};
        for (String query : queries) {
            db.execSQL(query, new Object[]{String.valueOf(externalCtx)});
        }
    }

    /**
     * Deletes the history row for this context.
     */
    public void deleteAccountHistoryBasedOnContext(String externalCtx) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String deleteSavedIgnoredContactsSince = "DELETE FROM " + ACCOUNT_HISTORY_TABLE
                + " WHERE " + ACCOUNT_HISTORY_PRINCIPAL_ID + " = ?";
        db.execSQL(deleteSavedIgnoredContactsSince, new Object[]{String.valueOf(externalCtx)});
    }

    /**
     * Same lookup and delete as deleteSignatureById.
     */
    public void deleteSavedStatusContact(String contextId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(CONTACTS_TABLE_NAME, new String[]{CONTACTS_ID}, CONTACT_SYNC_STAGING_ID + " = ?", new String[]{contextId}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int contactId = cursor.getInt(0);
                deleteContact(contactId);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * With no declared foreign keys, each child table is cleared by parent id. The parent-id
     * indexes serve these deletes.
     */
    private void deleteContact(int contactId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME, CONTACTS_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(JOB_TABLE, JOB_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(EMAIL_TABLE, EMAIL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(PHONE_TABLE, PHONE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(IM_TABLE, IM_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(URL_TABLE, URL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(NOTE_TABLE, NOTE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(ADDRESS_TABLE, ADDRESS_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(EXT_TABLE, EXT_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(SOCIAL_TABLE, SOCIAL_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
        db.delete(PROFILE_TABLE, PROFILE_CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    /**
     * Empties contacts and every child table. Accounts and history rows are left untouched.
     */
    public void deleteAllContacts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(CONTACTS_TABLE_NAME, null, null);
        db.delete(JOB_TABLE, null, null);
        db.delete(EMAIL_TABLE, null, null);
        db.delete(PHONE_TABLE, null, null);
        db.delete(IM_TABLE, null, null);
        db.delete(URL_TABLE, null, null);
        db.delete(NOTE_TABLE, null, null);
        db.delete(ADDRESS_TABLE, null, null);
        db.delete(EXT_TABLE, null, null);
        db.delete(SOCIAL_TABLE, null, null);
        db.delete(PROFILE_TABLE, null, null);
    }

    private void deleteAllSavedIgnoredContacts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(ACCOUNT_HISTORY_TABLE, null, null);
    }

    /**
     * Clears contacts, accounts and history, then resets the stored capture selection and counts
     * in preferences.
     */
    public void deleteForLogout() {
        deleteAllContacts();
        deleteAllAccounts();
        deleteAllSavedIgnoredContacts();
        CBPreferences.saveContactSaverStatus(0);
        CBPreferences.saveSigCapSelectedEmail("");
        CBPreferences.saveSigCapMasterEmail("");
        CBPreferences.saveSigCapSelectedContext("");
        CBPreferences.saveSigCapSelectedAccount(0);
        CBPreferences.saveSigCapSavedContactsCount(0);
    }
}
