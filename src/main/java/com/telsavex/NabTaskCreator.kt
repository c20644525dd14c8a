/*
 * Contact sync runs in two stages that share state in this object. executeParsingContacts reads
 * the address book, hashes each contact and queues those whose hash differs from the stored one in
 * parsedContacts and parsedHashes. uploadContacts then drains that queue in batches, chaining the
 * next batch from the previous batch's success listener. storeHashes saves each acknowledged
 * batch's hashes, so the next parse skips those contacts. Both stages are synchronized on this
 * object.
 */
package com.telsavex

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.android.volley.Response
import com.elrito.CBConfig
import com.fenbetec.HttpLogHelper
import com.fenbetec.RequestLog
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.VersionUtils
import com.fenbetec.util.SBCLog
import com.fenbetec.util.SBCUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.utility.md5
import com.zaldenex.nab.CircleBackPreferences
import com.zaldenex.nab.CircleBackTasks
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The address-book (NAB) side of the contacts service: fetches this device's user id, parses the
 * address book into contacts and uploads the new or changed ones in batches of 250. Requests are
 * signed with getHmac, which SBCTaskCreator uses too.
 */
object NabTaskCreator : CoroutineScope {

    // Fully qualified because com.telsavex.Job is the contact job model
    private val parentJob: CompletableJob = kotlinx.coroutines.Job()
    /**
     * Filled by executeParsingContacts and drained from the front by uploadContacts.
     */
    private val parsedContacts: MutableList<Contact> = mutableListOf()
    /**
     * Raw contact id to the hash computed in the latest parse. Upload does not clear it;
     * storeHashes reads it.
     */
    private val parsedHashes: MutableMap<Long, String> = mutableMapOf()
    private const val APP_NAM_PREMIUM_OCR = "SBCPremiumOCR"
    private const val APP_NAME_LITE_OCR = "SBCLiteOCR"
    private const val BATCH_SIZE = 250
    private val PROJECTION = arrayOf(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,
            Data.DATA4, Data.DATA5, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10)

    /** The NAB service; the system property points it at another server. */
    private val NAB_URL: String = System.getProperty("bizcard.nab.url", CBConfig.NAB_HOST)

    /**
     * Main is the default, and parseNabContacts switches to IO for its launch.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main

    /**
     * Asks the service for this device's user id, stores it and then calls callback. On a failed
     * request the callback is not called.
     */
    fun fetchUserId(callback: Runnable) {
        // Seconds since the epoch. The same number is signed by getHmac and sent as a string with
        // the request, so the two agree.
        val currentEpochTime = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis) / 1000
        val postModel = JSONObject(GsonBuilder().disableHtmlEscaping().create().toJson(NabHeader(appName())))
        val userIdListener = Response.Listener<JSONObject> { response ->
            val userId = response?.optString("userId").orEmpty()
            // A null response or a missing key gives "", and then the callback is not run.
            if (userId.isNotEmpty()) {
                CircleBackPreferences.setTelsaVexUserId(userId)
                callback.run()
            } else {
                SBCLog.e("NabUserIdRequest gave no user id")
            }
        }
        val userIdErrorListener = Response.ErrorListener { _ ->
            SBCLog.e("NabUserIdRequest failure...")
        }
        SBCUtil.getRequestQueue().add(NabUserIdRequest(NAB_URL + "users", getHmac("/users", currentEpochTime),
                currentEpochTime.toString(), postModel, userIdListener, userIdErrorListener))
    }

    /**
     * Parses the address book on the IO dispatcher (only for users who opted in, as in the old
     * flow), then reports NAB_PARSE_SUCCESS.
     */
    fun parseNabContacts() {
        launch(Dispatchers.IO) {
            executeParsingContacts()
        }
    }

    /**
     * Queues the contacts whose hash differs from the one stored at their last upload.
     */
    @Synchronized
    internal fun executeParsingContacts() {
        parsedContacts.clear()
        parsedHashes.clear()
        // Without opt-in the queue stays empty but success is still reported, so uploadContacts
        // then calls its callback at once.
        if (CircleBackPreferences.getOptin()) {
            // A contact with no stored hash compares null against its new hash, so every new
            // contact is queued.
            val storedHashes = readHashes()
            // If an exception is thrown partway through, the contacts queued so far stay queued
            // and success is still reported.
            try {
                for (contact in readAddressBook()) {
                    // The hash covers the whole JSON of the contact, so a change in any field
                    // queues it again.
                    val hash = Gson().toJson(contact).md5()
                    val id = contact.deviceContactId.toLong()
                    if (storedHashes[id] != hash) {
                        parsedContacts.add(contact)
                        parsedHashes[id] = hash
                    }
                }
            } catch (e: Exception) {
                SBCLog.e("Error reading the address book", e)
            }
        }
        // The code is reported whether or not reading the address book failed.
        CircleBackTasks.getInstance().handleCode(CircleBackTasks.CODE.NAB_PARSE_SUCCESS)
    }

    /**
     * Uploads the queued contacts one batch at a time; each batch's hashes are stored when the
     * server acknowledges it. callback is called after the last batch, or at once when nothing is
     * queued; a failed request ends the chain without it and is reported to CircleBackTasks.
     */
    @Synchronized
    fun uploadContacts(callback: Runnable) {
        if (parsedContacts.isEmpty()) {
            callback.run()
            return
        }
        // For example, 600 queued contacts go as batches of 250, 250 and 100; the next call finds
        // the queue empty and runs callback.
        val contactList: List<Contact> = parsedContacts.take(BATCH_SIZE)
        // The batch leaves the queue before the request is sent. If the request fails, its hashes
        // are not stored, so the next parse queues those contacts again.
        parsedContacts.subList(0, contactList.size).clear()

        val currentEpochTime = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis) / 1000
        val requestModel = NabRequestBean(appName())
        requestModel.contacts.addAll(contactList)
        val postModel = JSONObject(GsonBuilder().disableHtmlEscaping().create().toJson(requestModel, NabRequestBean::class.java))
        val url = NAB_URL + "contacts"

        // A null response stores nothing and ends the chain without calling callback.
        val uploadListener = Response.Listener<JSONObject> { response ->
            if (response != null) {
                val requestLog = RequestLog()
                requestLog.setmUrl(url)
                requestLog.setResponse(response.toString())
                requestLog.setBody(postModel.toString())
                HttpLogHelper.getInstance().writeLogs(requestLog)
                storeHashes(contactList)
                // Runs from the response listener, not on the caller's stack, and takes the next
                // batch.
                uploadContacts(callback)
            }
        }
        // The remaining queue stays as it is; callback is not called.
        val uploadErrorListener = Response.ErrorListener { _ ->
            SBCLog.e("NabUploadRequest failure...")
            CircleBackTasks.getInstance().handleCode(CircleBackTasks.CODE.UPLOAD_FAIL)
        }
        SBCUtil.getRequestQueue().add(NabUploadRequest(url, getHmac("/contacts", currentEpochTime),
                currentEpochTime.toString(), postModel, uploadListener, uploadErrorListener))
    }

    /**
     * The Authorization value for a request to path signed at epochSeconds: "HMACSHA256 " and the
     * hex HMAC-SHA256, keyed with the app's HMAC key, of "path\nhex(SHA-256("{}"))\nepochSeconds",
     * the scheme of the app's other HMAC-signed requests (they also hash the literal "{}").
     */
    fun getHmac(path: String, epochSeconds: Long): String {
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest("{}".toByteArray(Charsets.US_ASCII)))
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(CBConfig.HMAC_KEY.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
        // For example, getHmac("/contacts", 1000) signs the text "/contacts\n", then the body
        // hash, then "\n1000".
        return "HMACSHA256 " + hex(mac.doFinal("$path\n$bodyHash\n$epochSeconds".toByteArray(Charsets.US_ASCII)))
    }

    /**
     * toString(16) drops leading zeros, and padStart puts them back to two characters per byte:
     * bytes 0x00 0x0f give 15, then "f", then "000f". A SHA-256 digest always gives 64 characters.
     */
    private fun hex(bytes: ByteArray): String = BigInteger(1, bytes).toString(16).padStart(bytes.size * 2, '0')

    /**
     * This name goes in both the user-id request and each upload batch.
     */
    private fun appName(): String = if (VersionUtils.isPremium()) APP_NAM_PREMIUM_OCR else APP_NAME_LITE_OCR

    /** One Contact per raw contact not deleted, deviceContactId being the raw contact id. */
    private fun readAddressBook(): Collection<Contact> {
        // Rows come sorted by raw contact id and then data id, so both the contact order and the
        // order of each contact's lists are stable between runs. Keeping that order keeps the
        // hashes stable.
        val contacts = LinkedHashMap<Long, Contact>()
        val resolver = ScanBizCardApplication.getInstance().contentResolver
        val rawIds = HashSet<Long>()
        // If the query returns null, the set stays empty and every data row below is skipped.
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID), RawContacts.DELETED + " = 0", null, null)?.use { raw ->
            while (raw.moveToNext()) rawIds.add(raw.getLong(0))
        }
        val cursor = resolver.query(Data.CONTENT_URI, PROJECTION, null, null,
                Data.RAW_CONTACT_ID + ", " + Data._ID) ?: return contacts.values
        cursor.use { c ->
            while (c.moveToNext()) {
                val rawId = c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID))
                // Rows of deleted raw contacts are skipped.
                if (rawId !in rawIds) continue
                // The first row of a raw contact creates its Contact.
                val contact = contacts.getOrPut(rawId) { Contact().apply { deviceContactId = rawId.toString() } }
                // Other mime types are ignored. If there are several name rows, the last one wins.
                when (c.text(Data.MIMETYPE)) {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        contact.firstName = c.text(CommonDataKinds.StructuredName.GIVEN_NAME)
                        contact.middleName = c.text(CommonDataKinds.StructuredName.MIDDLE_NAME)
                        contact.lastName = c.text(CommonDataKinds.StructuredName.FAMILY_NAME)
                    }
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> contact.jobs.add(Job().apply {
                        company = c.text(CommonDataKinds.Organization.COMPANY)
                        title = c.text(CommonDataKinds.Organization.TITLE)
                        department = c.text(CommonDataKinds.Organization.DEPARTMENT)
                    })
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> contact.phones.add(Bean().apply {
                        value = c.text(CommonDataKinds.Phone.NUMBER)
                        // An empty or non-numeric type gives null and so "other".
                        type = when (c.text(CommonDataKinds.Phone.TYPE).toIntOrNull()) {
                            CommonDataKinds.Phone.TYPE_MOBILE -> "mobile"
                            CommonDataKinds.Phone.TYPE_WORK -> "work"
                            CommonDataKinds.Phone.TYPE_HOME -> "home"
                            CommonDataKinds.Phone.TYPE_FAX_WORK, CommonDataKinds.Phone.TYPE_FAX_HOME -> "fax"
                            else -> "other"
                        }
                    })
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> contact.emails.add(Bean().apply {
                        value = c.text(CommonDataKinds.Email.ADDRESS)
                        type = when (c.text(CommonDataKinds.Email.TYPE).toIntOrNull()) {
                            CommonDataKinds.Email.TYPE_WORK -> "work"
                            CommonDataKinds.Email.TYPE_HOME -> "home"
                            else -> "other"
                        }
                    })
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> contact.addresses.add(Address().apply {
                        street1 = c.text(CommonDataKinds.StructuredPostal.STREET)
                        postalCode = c.text(CommonDataKinds.StructuredPostal.POSTCODE)
                        city = c.text(CommonDataKinds.StructuredPostal.CITY)
                        geographicArea = c.text(CommonDataKinds.StructuredPostal.REGION)
                        country = c.text(CommonDataKinds.StructuredPostal.COUNTRY)
                        // Only the home kind sets type; any other kind leaves type as Address sets
                        // it.
                        if (c.text(CommonDataKinds.StructuredPostal.TYPE).toIntOrNull()
                                == CommonDataKinds.StructuredPostal.TYPE_HOME) type = "home"
                    })
                    CommonDataKinds.Im.CONTENT_ITEM_TYPE -> {
                        // Only Skype IM rows are kept.
                        if (c.text(CommonDataKinds.Im.PROTOCOL).toIntOrNull() == CommonDataKinds.Im.PROTOCOL_SKYPE) {
                            contact.socialNetworks.add(Bean().apply {
                                value = c.text(CommonDataKinds.Im.DATA)
                                type = "skype"
                            })
                        }
                    }
                }
            }
        }
        return contacts.values
    }

    /** A column's text, "" when the row or the cursor lacks it. */
    private fun Cursor.text(column: String): String {
        val index = getColumnIndex(column)
        // Trimming means changes in surrounding whitespace alone do not change a contact's hash.
        return if (index < 0 || isNull(index)) "" else getString(index).trim()
    }

    private fun readHashes(): HashMap<Long, String> {
        val json = CircleBackPreferences.getNabRawHashesMap()
        // With nothing stored, every contact counts as new.
        if (json.isNullOrEmpty()) return HashMap()
        // The TypeToken makes Gson turn the JSON's string keys back into Long.
        return Gson().fromJson(json, object : TypeToken<HashMap<Long, String>>() {}.type)
    }

    @Synchronized
    private fun storeHashes(uploaded: List<Contact>) {
        // The stored map is re-read and only this batch's ids are merged in, so hashes from
        // earlier batches and untouched contacts remain.
        val hashes = readHashes()
        for (contact in uploaded) {
            val id = contact.deviceContactId.toLong()
            // An id missing from parsedHashes, for example after a newer parse cleared it, keeps
            // its old stored hash.
            parsedHashes[id]?.let { hashes[id] = it }
        }
        CircleBackPreferences.setNabRawHashesMap(Gson().toJson(hashes))
    }
}
