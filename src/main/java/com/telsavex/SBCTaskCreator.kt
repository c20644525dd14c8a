/*
 * Turns the app's scanned business cards into contact records and uploads the new or changed ones
 * to a contacts endpoint in signed batches of up to 250. parseSBCContacts runs executeParsingCards
 * on the IO dispatcher. That step rebuilds the shared parsedContacts list, using content hashes
 * kept in CircleBackPreferences to leave out cards that have not changed, and then reports
 * SBC_PARSE_SUCCESS to CircleBackTasks. uploadSBCContacts reads that list, so it has to run after
 * a parse. It removes one batch, posts it through Volley, and calls itself again from the success
 * callback until the list is empty, then notifies the listener. If a request fails, forgetHashes
 * drops the hashes of everything not uploaded, so the next parse queues those cards again.
 */
package com.telsavex

import android.util.Log
import com.android.volley.Response
import com.zaldenex.nab.CircleBackPreferences
import com.zaldenex.nab.CircleBackTasks
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.fenbetec.BizCard
import com.fenbetec.BizCardName
import com.fenbetec.HttpLogHelper
import com.fenbetec.RequestLog
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.ScanItem
import com.fenbetec.VersionUtils
import com.fenbetec.util.SBCAnalytics
import com.fenbetec.util.SBCLog
import com.fenbetec.util.SBCUtil
import com.utility.md5
import com.utility.showMessage
import java.util.Calendar
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Scope whose coroutines run on the Main dispatcher under parentJob unless launch is given another
 * dispatcher. Nothing here cancels parentJob, so work started by this object lives as long as the
 * process.
 */
object SBCTaskCreator: CoroutineScope {

    // Fully qualified because com.telsavex.Job is the contact job model
    private val parentJob: CompletableJob = kotlinx.coroutines.Job()
    private val parsedContacts: MutableList<Contact> = mutableListOf()
    /**
     * App name sent in the request body when VersionUtils.isPremium() is true; the next constant
     * is used otherwise.
     */
    private const val APP_NAM_PREMIUM_OCR = "SBCPremiumOCR"
    private const val APP_NAME_LITE_OCR = "SBCLiteOCR"
    /**
     * Size of parsedContacts at the end of the last parse, reported in the completion analytics
     * event; uploading batches does not lower it.
     */
    private var totalCount: Int = 0
    /**
     * Counts successful batch responses for the toast text and is not reset here. For example, 600
     * pending contacts go out as 250, 250 and 100, and a counter that starts at 0 ends at 3.
     */
    var batch: Int = 0

    /**
     * Computed on each access, but always from the same parentJob, so every launch shares one
     * parent.
     */
    override val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main


    /**
     * This function starts parsing the SBC cards on the IO dispatcher.
     */
    fun parseSBCContacts(){
        // Parsing reads every card from the data store and reads and writes preferences once per
        // card, so it is moved off the Main dispatcher that the scope would otherwise use.
        launch(Dispatchers.IO) {
            val context = ScanBizCardApplication.getInstance()
            showMessage(context, "Start SBC Contacts Parsing..")
            // executeParsingCards locks this object, so it cannot run while uploadSBCContacts is
            // building a batch. The network request itself runs after that lock is released.
            executeParsingCards()
        }
    }

    /**
     * This function creates SBC parsed contacts data to a JSON object and
     * then creates a Volley's request for the NabUploadRequest. The upload
     * request is added to requestQueue.
     *
     * In response of upload API the data is again pass to the same function
     * to form next batch just to ensure that all the parsed data must be
     * uploaded to the server.
     */
    @Synchronized
    fun uploadSBCContacts(sbcTaskListener: SBCTaskListener){
        Log.e("LogTAG", "in uploadSBCContacts and batch is :" + batch)
        // An empty list, either from the start or because nothing changed since the last parse,
        // goes to the else branch and reports success without sending anything.
        if(!parsedContacts.isNullOrEmpty()) {
            Log.e("LogTAG", "in uploadSBCContacts and parsedcontacts is not empty:")
            // Copies the first 250 pending contacts, in parse order, into a separate list so the
            // batch stays intact after it is removed from parsedContacts.
            val contactList: MutableList<Contact> = parsedContacts.take(250).toMutableList()

            if (parsedContacts.size >= contactList.size) {
                // The batch leaves the pending list before it is sent, so when the response
                // arrives an empty list means this was the last batch. If the request fails, the
                // stored hashes of these and the still pending contacts are dropped instead.
                parsedContacts.removeAll(contactList)
            }

            // Current time in whole seconds, for example 12,345,678 ms becomes 12,345. The same
            // value is passed to getHmac and sent as serverTime, so the signature and the time
            // header come from one reading.
            val currentEpochTime = (Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis) / 1000
            val signature = NabTaskCreator.getHmac("/contacts", currentEpochTime)
            val appName: String = if(VersionUtils.isPremium()) APP_NAM_PREMIUM_OCR else APP_NAME_LITE_OCR

            // The request body holds the app name and this batch's contacts only.
            val requestModel = NabRequestBean(appName)
            requestModel.contacts.addAll(contactList)
            val gson = GsonBuilder().disableHtmlEscaping().create()
            val jsonStr = gson?.toJson(requestModel, NabRequestBean::class.java)
            Log.e("LogTAG", "in uploadSBCContacts parsedcontacts request json model is : " + jsonStr)
            // The JSONObject constructor throws JSONException if the string is not valid JSON, and
            // nothing here catches it.
            val postModel: JSONObject = JSONObject(jsonStr)
            Log.e("LogTAG", "in uploadSBCContacts parsedcontacts request json postmodel is : " + postModel)
            val serverTime: String = currentEpochTime.toString()

            // Success callback. It logs the request and response, then decides from parsedContacts
            // whether this was the final batch, which works because the batch was removed before
            // sending. A null response does nothing, so the chain stops without calling the
            // listener.
            val userObject = Response.Listener<JSONObject> { response ->
                if (response != null) {
                    Log.e("LogTAG", "in uploadSBCContacts parsedcontacts response json postmodel is : " + response)
                    val requestLog = RequestLog()
                    requestLog.setmUrl(System.getProperty("bizcard.contacts.url", "https://contacts.example//contacts"))
                    requestLog.setResponse(response.toString())
                    requestLog.setBody(postModel.toString())
                    HttpLogHelper.getInstance().writeLogs(requestLog)

                    // An empty pending list means this response belongs to the last batch. The
                    // code then reports totalCount to analytics, shows the final toast and calls
                    // onSuccess once.
                    if(parsedContacts.isNullOrEmpty()){
                        val eventPropertiesUpdate = JSONObject()
                        try{
                            // put with an Int value does not normally throw here; if it did, the
                            // catch only prints, and the event is still sent with whatever
                            // properties it holds.
                            eventPropertiesUpdate.put("uploaded contacts", totalCount)
                        }catch (e: JSONException){
                            e.printStackTrace()

                        }
                        SBCAnalytics.getInstance().addMixpanelWithParam("new sbc contacts upload completed", eventPropertiesUpdate)
                        val context = ScanBizCardApplication.getInstance()
                        // ++batch increments before the text is built. contactList.size is the
                        // size of the final batch, so with 600 contacts the toast shows Cards =
                        // 100.
                        showMessage(context, "Batch = ${++batch} Cards = ${contactList.size}  All SBC Contacts uploaded !")
                        SBCLog.e( " NabUploadRequest SBC Upload Completed...")
                        sbcTaskListener.onSuccess()

                    } else {
                        val context = ScanBizCardApplication.getInstance()
                        showMessage(context, "Batch = ${++batch} Cards = ${contactList.size} SBC Contacts Uploaded..")
                        // The next batch starts from this callback after the previous call has
                        // already returned, so the call stack does not grow with the number of
                        // batches.
                        SBCTaskCreator.uploadSBCContacts(sbcTaskListener)
                    }
                }
            }

            // On failure the chain stops here and sbcTaskListener is not called. The contacts not
            // uploaded are queued again by the next parse, and the failure goes to CircleBackTasks.
            val userErrorObject = Response.ErrorListener { _ ->
                SBCLog.e("NabUploadRequest failure...")
                // Forgets the hashes of the failed batch together with every contact still
                // pending. For example, with 600 parsed and the second request failing, 250 + 100
                // = 350 hashes are removed, and the first batch's 250 stay stored because that
                // batch was uploaded.
                forgetHashes(contactList + parsedContacts)
                CircleBackTasks.getInstance().handleCode(CircleBackTasks.CODE.SBC_UPLOAD_FAIL)
            }

            // The signature and serverTime computed above go with the JSON body, and the two
            // listeners decide whether the chain continues.
            val nabUploadRequest = NabUploadRequest(
                    System.getProperty("bizcard.contacts.url", "https://contacts.example//contacts"),
                    signature,
                    serverTime,
                    postModel,
                    userObject,
                    userErrorObject)

            // Queuing is asynchronous, so this method returns, and releases its lock, before the
            // response arrives.
            SBCUtil.getRequestQueue().add(nabUploadRequest)
        } else {
            val context = ScanBizCardApplication.getInstance()
            showMessage(context, "SBC List is empty")
            sbcTaskListener.onSuccess()
        }
    }

    /**
     * This function parses the cards and saves each card's data into a Contact object
     * with its deviceContactId.
     * Multiple jobs or multiple addresses in a single contact are grouped by their block id,
     * so there is one map for jobs and one for addresses where the key is the block id and
     * the value is the job or address collected for that block.
     * Once all the items of a card are checked, the collected jobs and addresses are added
     * to the contact, and the contact is added into parsedContacts unless its hash is unchanged.
     */
    @Synchronized
    internal fun executeParsingCards(){
        // Card ids to convert. A null result yields no contacts, but the parse still ends by
        // reporting success.
        val scanCardsMap: List<Long>? = ScanBizCardApplication.getInstance().dataStore.allCardsIdExceptHT
        // Each parse replaces the pending list rather than adding to it, so contacts left over
        // from an earlier parse are dropped.
        parsedContacts.clear()
        if(scanCardsMap != null) {
            for (i in scanCardsMap) {
                // Ids that do not resolve to a card are skipped.
                val bizCard: BizCard? = BizCard.instance(i)
                if(bizCard != null) {
                    val scanItems: MutableList<ScanItem>?
                    if (bizCard.otherSideId != null)
                        scanItems = bizCard.scannedItemsFromBothSides
                    else
                        scanItems = bizCard.scannedItems

                    // A card with no items produces no contact, and its stored hash is left as it
                    // was.
                    if (!scanItems.isNullOrEmpty()) {
                        val contact: Contact = Contact()
                        // The card id becomes deviceContactId as a string and is parsed back to
                        // Long as the hash key in isCardSame and forgetHashes.
                        contact.deviceContactId = i.toString()

                        // Keyed by item.block, so every item that shares a block fills fields of
                        // the same Job or Address. mutableMapOf keeps insertion order, which fixes
                        // the order of jobs and addresses in the contact and in its hash.
                        var jobMap: MutableMap<Any, Job>  = mutableMapOf()
                        var addressMap: MutableMap<Any, Address>  = mutableMapOf()


                        for (item in scanItems) {
                            if (item != null) {
                                when (item.type) {
                                    // Starts from the trimmed first and last names, then overrides
                                    // them when the display name splits on single spaces into more
                                    // than two parts. For example, "Anna Maria de Souza" gives
                                    // first Anna, middle "Maria de", last Souza. A double space
                                    // yields an empty part, so "Anna  Lee" has three parts and an
                                    // empty middle name.
                                    ScanItem.Type.OCRElementTypeFirstNameLastName -> {
                                        val bizName: BizCardName = bizCard.bizCardName
                                        var firstName = bizName.firstName.trim()
                                        var lastName = bizName.lastName.trim()
                                        var middleName = ""

                                        val displayName: String = bizName.displayName
                                        val fullName: List<String> = displayName.trim().split(" ")

                                        if (fullName.size > 2) {
                                            firstName = fullName[0]
                                            lastName = fullName[fullName.size - 1]
                                            middleName = fullName.slice(1..fullName.size - 2).joinToString(" ")
                                        }

                                        contact.firstName = firstName
                                        contact.lastName = lastName
                                        contact.middleName = middleName
                                    }

                                    ScanItem.Type.OCRElementTypeCompany -> {

                                        // When a block already has a Job, the company is set on
                                        // that object; otherwise a new Job is started for the
                                        // block. A second company item in the same block
                                        // overwrites the first.
                                        if (jobMap.containsKey(item.block)) {
                                            jobMap[item.block]?.let {
                                                it.company = item.data
                                                val replaceExisting = jobMap.put(item.block, it)
                                            }
                                        } else {
                                            val newJob: Job = Job()
                                            newJob.company = item.data
                                            jobMap.put(item.block, newJob)
                                        }
                                    }

                                    // Title goes into the same per-block Job as company and
                                    // department, under the same rule that the last item in a
                                    // block wins.
                                    ScanItem.Type.OCRElementTypeTitle -> {
                                        if (jobMap.containsKey(item.block)) {
                                            jobMap[item.block]?.let {
                                                it.title = item.data
                                                val replaceExisting = jobMap.put(item.block, it)
                                            }
                                        } else {
                                            val newJob: Job = Job()
                                            newJob.title = item.data
                                            jobMap.put(item.block, newJob)
                                        }
                                    }

                                    // Department follows the same per-block rule as company and
                                    // title.
                                    ScanItem.Type.OCRElementTypeDepartment -> {
                                        if (jobMap.containsKey(item.block)) {
                                            jobMap[item.block]?.let {
                                                it.department = item.data
                                                val replaceExisting = jobMap.put(item.block, it)
                                            }
                                        } else {
                                            val newJob: Job = Job()
                                            newJob.department = item.data
                                            jobMap.put(item.block, newJob)
                                        }
                                    }

                                    // Every phone item adds a separate entry with a type label.
                                    // Nothing is merged, so duplicate numbers stay.
                                    ScanItem.Type.OCRElementTypePhoneCell -> {
                                        val phone: Bean = Bean()
                                        phone.value = item.data
                                        phone.type = "mobile"
                                        contact.phones.add(phone)
                                    }

                                    // Both of these item types are labelled "other".
                                    ScanItem.Type.OCRElementTypePhoneOther, ScanItem.Type.OCRElementTypePhoneNumber -> {
                                        val phone: Bean = Bean()
                                        phone.value = item.data
                                        phone.type = "other"
                                        contact.phones.add(phone)
                                    }

                                    ScanItem.Type.OCRElementTypePhoneWork -> {
                                        val phone: Bean = Bean()
                                        phone.value = item.data
                                        phone.type = "work"
                                        contact.phones.add(phone)
                                    }

                                    ScanItem.Type.OCRElementTypePhoneHome -> {
                                        val phone: Bean = Bean()
                                        phone.value = item.data
                                        phone.type = "home"
                                        contact.phones.add(phone)
                                    }

                                    ScanItem.Type.OCRElementTypePhoneFax -> {
                                        val phone: Bean = Bean()
                                        phone.value = item.data
                                        phone.type = "fax"
                                        contact.phones.add(phone)
                                    }

                                    // Emails, like phones, are added one per item, with the item
                                    // type mapped to a label.
                                    ScanItem.Type.OCRElementTypeEmailWork -> {
                                        val email: Bean = Bean()
                                        email.value = item.data
                                        email.type = "work"
                                        contact.emails.add(email)
                                    }

                                    ScanItem.Type.OCRElementTypeEmailHome -> {
                                        val email: Bean = Bean()
                                        email.value = item.data
                                        email.type = "home"
                                        contact.emails.add(email)
                                    }

                                    // The plain email type gets the label "other".
                                    ScanItem.Type.OCRElementTypeEmailAddress -> {
                                        val email: Bean = Bean()
                                        email.value = item.data
                                        email.type = "other"
                                        contact.emails.add(email)
                                    }

                                    // Skype, Twitter and LinkedIn items each become a social
                                    // network entry labelled by service.
                                    ScanItem.Type.OCRElementTypeSkype -> {
                                        val socialNetwork: Bean = Bean()
                                        socialNetwork.value = item.data
                                        socialNetwork.type = "skype"
                                        contact.socialNetworks.add(socialNetwork)
                                    }

                                    ScanItem.Type.OCRElementTypeTwitter -> {
                                        val socialNetwork: Bean = Bean()
                                        socialNetwork.value = item.data
                                        socialNetwork.type = "twitter"
                                        contact.socialNetworks.add(socialNetwork)
                                    }

                                    ScanItem.Type.OCRElementTypeLinkedin -> {
                                        val socialNetwork: Bean = Bean()
                                        socialNetwork.value = item.data
                                        socialNetwork.type = "linkedin"
                                        contact.socialNetworks.add(socialNetwork)
                                    }
                                    // Work, home and plain address lines all fill street1 of the
                                    // block's Address. This code sets no type on the Address, so
                                    // only the block keeps the parts of one address together.
                                    ScanItem.Type.OCRElementTypeAddressWork, ScanItem.Type.OCRElementTypeAddressHome, ScanItem.Type.OCRElementTypeAddress -> {
                                        if (addressMap.containsKey(item.block)) {
                                            addressMap[item.block]?.let {
                                                it.street1 = item.data
                                                val replaceExisting = addressMap.put(item.block, it)
                                            }
                                        } else {
                                            val newAddress: Address = Address()
                                            newAddress.street1 = item.data
                                            addressMap.put(item.block, newAddress)
                                        }
                                    }
                                    // City follows the same per-block rule, regardless of work,
                                    // home or plain type.
                                    ScanItem.Type.OCRElementTypeCityWork, ScanItem.Type.OCRElementTypeCityHome, ScanItem.Type.OCRElementTypeCity -> {
                                        if (addressMap.containsKey(item.block)) {
                                            addressMap[item.block]?.let {
                                                it.city = item.data
                                                val replaceExisting = addressMap.put(item.block, it)
                                            }
                                        } else {
                                            val newAddress: Address = Address()
                                            newAddress.city = item.data
                                            addressMap.put(item.block, newAddress)
                                        }
                                    }

                                    // State values are stored as geographicArea of the block's
                                    // Address.
                                    ScanItem.Type.OCRElementTypeStateWork, ScanItem.Type.OCRElementTypeStateHome, ScanItem.Type.OCRElementTypeState -> {
                                        if (addressMap.containsKey(item.block)) {
                                            addressMap[item.block]?.let {
                                                it.geographicArea = item.data
                                                val replaceExisting = addressMap.put(item.block, it)
                                            }
                                        } else {
                                            val newAddress: Address = Address()
                                            newAddress.geographicArea = item.data
                                            addressMap.put(item.block, newAddress)
                                        }
                                    }

                                    // Country follows the same per-block rule.
                                    ScanItem.Type.OCRElementTypeCountryWork, ScanItem.Type.OCRElementTypeCountryHome, ScanItem.Type.OCRElementTypeCountry -> {
                                        if (addressMap.containsKey(item.block)) {
                                            addressMap[item.block]?.let {
                                                it.country = item.data
                                                val replaceExisting = addressMap.put(item.block, it)
                                            }
                                        } else {
                                            val newAddress: Address = Address()
                                            newAddress.country = item.data
                                            addressMap.put(item.block, newAddress)
                                        }
                                    }

                                    // Zip code values go into postalCode of the block's Address.
                                    ScanItem.Type.OCRElementTypeZipCodeWork, ScanItem.Type.OCRElementTypeZipCodeHome, ScanItem.Type.OCRElementTypeZipCode -> {
                                        if (addressMap.containsKey(item.block)) {
                                            addressMap[item.block]?.let {
                                                it.postalCode = item.data
                                                val replaceExisting = addressMap.put(item.block, it)
                                            }
                                        } else {
                                            val newAddress: Address = Address()
                                            newAddress.postalCode = item.data
                                            addressMap.put(item.block, newAddress)
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        // Jobs and addresses are attached only after all items are read, so each
                        // block adds exactly one object.
                        contact.jobs.addAll(jobMap.values)
                        contact.addresses.addAll(addressMap.values)

                        // isCardSame also stores the new hash, so a card is marked as seen during
                        // the parse, before any upload. Only new or changed cards are queued.
                        if(!isCardSame(contact)) parsedContacts.add(contact)
                    }
                }
            }
        }
        totalCount = parsedContacts.size
        Log.e("LogTAG", "in parseSBCContacts method in sbtaskcretor and size is  :" + parsedContacts.size)

        // Reported after every parse, including one that queued no contacts.
        CircleBackTasks.getInstance().handleCode(CircleBackTasks.CODE.SBC_PARSE_SUCCESS)
    }


    /**
     * This function creates the hash of each contact parsed data and checks if the same hash
     * is already stored for the contact. A new or changed hash is stored.
     */

    private fun isCardSame(contact: Contact): Boolean{

        val key: Long = contact.deviceContactId.toLong()
        val cardRawHash: String = getCardHash(contact)

        val sbcRawHashesMap: String? = CircleBackPreferences.getSBCRawHashesMap()

        // With nothing stored yet, a map holding only this card is saved, and the card counts as
        // new. Later cards in the same parse read back the map written here.
        if(sbcRawHashesMap.isNullOrEmpty()){
            val newMap: HashMap<Long, String> = HashMap()
            newMap.put(key, cardRawHash)
            // Gson writes the Long keys as JSON strings, for example {"42":"..."}. The TypeToken
            // below turns them back into Long.
            val sbcRawHashesJson: String = Gson().toJson(newMap, HashMap::class.java)
            CircleBackPreferences.setSBCRawHashesMap(sbcRawHashesJson)
            return false
        } else {
            val gson = Gson()
            // The full generic type is needed because a raw HashMap would read the keys back as
            // strings, and containsKey with a Long key would then never match.
            val type = object : TypeToken<HashMap<Long, String>>() {}.type
            val rawHashesMap: HashMap<Long, String> = gson.fromJson(sbcRawHashesMap, type)

            if(rawHashesMap.containsKey(key)){
                // An unchanged hash returns true and writes nothing.
                if(cardRawHash == rawHashesMap.get(key)) return true
                else {
                    // A changed hash replaces the stored one, and the whole map is written back.
                    rawHashesMap.put(key, cardRawHash)
                    val sbcRawHashesJson: String = Gson().toJson(rawHashesMap, HashMap::class.java)
                    CircleBackPreferences.setSBCRawHashesMap(sbcRawHashesJson)
                }
            } else {
                // A card seen for the first time gets its hash added and the whole map saved.
                rawHashesMap.put(key, cardRawHash)
                val sbcRawHashesJson: String = Gson().toJson(rawHashesMap, HashMap::class.java)
                CircleBackPreferences.setSBCRawHashesMap(sbcRawHashesJson)
            }
        }
        return false
    }

    /**
     * Drops the stored hashes of contacts that were not uploaded, so the next parse queues them
     * again.
     */
    private fun forgetHashes(contacts: List<Contact>) {
        val sbcRawHashesMap: String? = CircleBackPreferences.getSBCRawHashesMap()
        // With nothing stored there is nothing to forget.
        if (sbcRawHashesMap.isNullOrEmpty()) return
        val type = object : TypeToken<HashMap<Long, String>>() {}.type
        val rawHashesMap: HashMap<Long, String> = Gson().fromJson(sbcRawHashesMap, type)
        // Keys that are not in the map are ignored.
        for (contact in contacts) rawHashesMap.remove(contact.deviceContactId.toLong())
        // The map is written back even if no key was removed.
        CircleBackPreferences.setSBCRawHashesMap(Gson().toJson(rawHashesMap, HashMap::class.java))
    }

    /**
     * Joins the contact's fields in a fixed order with no separators and hashes the result.
     * Reordering phones or emails therefore changes the hash, and a null field is appended as the
     * text "null".
     */
    private fun getCardHash(contact: Contact): String{
        val stringBuilder: StringBuilder = StringBuilder()
        stringBuilder.append(contact.deviceContactId)
        stringBuilder.append(contact.firstName)
        stringBuilder.append(contact.lastName)
        stringBuilder.append(contact.middleName)

        for (job in contact.jobs){
            stringBuilder.append(job.company)
            stringBuilder.append(job.department)
            stringBuilder.append(job.title)
        }

        for (email in contact.emails){
            stringBuilder.append(email.type)
            stringBuilder.append(email.value)
        }

        for (phone in contact.phones){
            stringBuilder.append(phone.type)
            stringBuilder.append(phone.value)
        }

        for (socialNetwork in contact.socialNetworks){
            stringBuilder.append(socialNetwork.type)
            stringBuilder.append(socialNetwork.value)
        }

        for (address in contact.addresses){
            stringBuilder.append(address.street1)
            stringBuilder.append(address.street2)
            stringBuilder.append(address.postalCode)
            stringBuilder.append(address.city)
            stringBuilder.append(address.geographicArea)
            stringBuilder.append(address.country)
            stringBuilder.append(address.type)
        }

        // Lowercasing and removing spaces before md5 means that changes only in case or spacing
        // count as the same card. For example, "Acme Corp" and "ACMECORP" give equal hashes.
        return stringBuilder.toString().toLowerCase().replace(" ", "").md5()
    }

    /**
     * onSuccess is called once when all batches are uploaded or when nothing was pending. It is
     * never called after a failed request, which is reported to CircleBackTasks instead.
     */
    interface SBCTaskListener {
        fun onSuccess()
    }

}
