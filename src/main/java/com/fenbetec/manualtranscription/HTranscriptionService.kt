/*
 * Downloads manually transcribed cards from the portal and merges them into the local card store,
 * with a progress notification while it runs. onStartCommand resets the counter and calls
 * queryCards, which asks for cards newer than a timestamp kept in shared preferences. When that
 * list has items, the service goes foreground, moves the stored time forward and keeps the old
 * value in previousCardsTime. It then sorts the remote ids and sends them to getCardsDetail in
 * batches of up to 100. Each detail card is appended to a local card found by web id, merged by
 * phone numbers into a card found by name and work email, or created fresh with its images. Every
 * processed card, and every id of a failed batch, raises counter under the service's lock, and
 * updateNotification stops the service once counter equals itemSize.
 */
package com.fenbetec.manualtranscription

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.fenbetec.BizCard
import com.fenbetec.BizCardDataStore
import com.fenbetec.ManualTranscriptionManager
import com.fenbetec.R
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.ScanItem
import com.fenbetec.beans.SBCPortalGetTranscribedCardDetailBean
import com.fenbetec.request.SBCPortalRequests
import com.fenbetec.util.SBCLog
import com.utility.Utility
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Only started, never bound. Its fields are written from the main-thread callback, IO coroutines
 * and the detail-request callbacks, so the counter and the completion check are updated under this
 * object's monitor.
 */
class HTranscriptionService : Service() {

    /**
     * Stays null until a non-empty list response calls startServiceAsForeground;
     * updateNotification and onDestroy skip it while it is null.
     */
    private var notificationManagerCompat: NotificationManagerCompat? = null
    /**
     * Assigned on every onStartCommand before queryCards, so every request callback that reads it
     * runs after the assignment.
     */
    lateinit var dataStore: BizCardDataStore
    /**
     * Rebuilt on each non-empty list response before any detail batch is requested; it holds the
     * column-0 ids of the selected local rows, and isCardExist scans it in order.
     */
    lateinit var savedCardsIds: ArrayList<Long>

    /**
     * Created in startServiceAsForeground and reused by updateNotification, which changes only the
     * progress value.
     */
    private lateinit var builder: NotificationCompat.Builder

    companion object {
        /**
         * One id is shared by the first notify, startForeground, the progress updates and the
         * cancel in onDestroy, so each call replaces the same notification.
         */
        private val NOTIFICATION_ID = 1
        /**
         * Shared-preferences key holding the checkpoint timestamp that queryCards sends with the
         * list request.
         */
        private val PREF_CARD_TIME = "getAllCardsTime"

        /**
         * Progress runs from PROGRESS_CURRENT up to this maximum; updateNotification converts
         * counter into a percentage of it.
         */
        private val PROGRESS_MAX = 100
        private val PROGRESS_CURRENT = 0
    }

    /**
     * Cards handled in the current run, plus every id of a failed batch. Reset to 0 on each start
     * and compared with itemSize to decide when to stop.
     */
    internal var counter = 0
    /**
     * Item count of the latest list response; the stop test in updateNotification compares counter
     * against it.
     */
    private var itemSize = 0
    /**
     * Stored card time before the latest list response advanced it.
     */
    private var previousCardsTime = 0L

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Each start intent resets counter and sends a new list request. START_STICKY asks the system
     * to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        dataStore = ScanBizCardApplication.getInstance().dataStore
        counter = 0
        queryCards()

        return Service.START_STICKY
    }

    /**
     * Builds an ongoing low-priority notification at 0 of 100 and posts it. From API 26 it creates
     * the channel and calls startForeground, passing the data-sync type from API 30 (R) and 0
     * below that. Below API 26 it posts the notification a second time instead. The returned
     * manager is stored by queryCards and later gates progress updates.
     */
    private fun startServiceAsForeground(service: HTranscriptionService): NotificationManagerCompat {
        builder = NotificationCompat.Builder(this, "com.fenbetec.channelId").apply {
            setContentTitle("Syncing...")
            setSmallIcon(R.drawable.ic_sync_camera_small)
            priority = NotificationCompat.PRIORITY_LOW
            setOngoing(true)
        }

        val notificationManagerCompat = NotificationManagerCompat.from(this)

        builder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false)
        notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())

        // NotificationChannel exists only from API 26, so the channel setup and the foreground
        // call are limited to that level.
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel()

            service.startForeground(NOTIFICATION_ID, builder.build(), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            })
        } else {
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())
        }

        return notificationManagerCompat
    }

    /**
     * Called once per processed card and once per failed batch, always inside synchronized on the
     * service. It sends a local broadcast, updates the progress bar and finishes the run when
     * counter reaches itemSize.
     */
    internal fun updateNotification() {
        val intent = Intent("broadcast_mt_contact_download_complete")
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().applicationContext)
                .sendBroadcast(intent)

        // Integer percentage with a guard against dividing by zero. Example: 37 of 250 cards gives
        // 3700 / 250 = 14; the fraction is truncated.
        val progress = if (counter > 0 && itemSize > 0) counter * 100 / itemSize else 0

        // Progress is shown only after the service has gone foreground and stored its manager.
        notificationManagerCompat?.let {
            builder.setProgress(PROGRESS_MAX, progress, false)
            it.notify(NOTIFICATION_ID, builder.build())
        }

        // The test is exact equality. Example: 250 ids sent as batches of 100, 100 and 50 reach
        // 250 only after the last card. A failed batch adds its full size, so the total can still
        // land on itemSize. On completion the code flags new transcriptions, schedules a job and
        // stops the service.
        if (counter == itemSize) {
            ManualTranscriptionManager.getInstance().setNewTranscriptions(true)
            Utility.scheduleJob()
            stopSelf()
        }
    }

    /**
     * The id must match the one given to the builder in startServiceAsForeground. The channel uses
     * low importance, a public lockscreen and a vibration pattern. The platform accepts repeated
     * creation of an existing channel id, so calling this on every run is allowed.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel("com.fenbetec.channelId", "FenbeTec", NotificationManager.IMPORTANCE_LOW).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            vibrationPattern = longArrayOf(100, 100, 100, 100)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Sends the stored checkpoint (0 before any run) and handles the list on success. On error the
     * service simply stops.
     */
    private fun queryCards() {
        SBCPortalRequests.getTranscribedCards(getCardsTime(),
                { response ->
                    itemSize = response.items.size
                    // An empty list stops the service before it goes foreground and before the
                    // stored time or the credits change.
                    if (itemSize == 0) {
                        stopSelf()
                        return@getTranscribedCards
                    }

                    // The service goes foreground only once there is work to do.
                    notificationManagerCompat = startServiceAsForeground(this@HTranscriptionService)

                    // The new checkpoint is the first item's timestamp. The old value is kept
                    // first so that a failed detail batch can restore it.
                    val time = response.items[0].timestamp
                    previousCardsTime = getCardsTime()
                    setCardsTime(time)

                    // The account credit total from the list response is passed to the shared
                    // manager before any detail request.
                    ManualTranscriptionManager.getInstance().setCredits(response.totalCredit)

                    // The cursor scan and sorting run on IO through async. The batching loop then
                    // runs on Main after await, so savedCardsIds is filled before any batch is
                    // requested.
                    CoroutineScope(Dispatchers.Main).launch {
                        val deferred = async(Dispatchers.IO) {
                            val counterArray = ArrayList<Long>()

                            SBCLog.d("HTService................async run")
                            val cursor = dataStore.allItems

                            // remember local cards whose column 15 is non-zero, used by isCardExist
                            savedCardsIds = ArrayList()
                            // moveToNext before do-while visits every row exactly once; an empty
                            // cursor leaves savedCardsIds empty.
                            if (cursor.moveToNext()) {
                                do {
                                    if (cursor.getLong(15) != 0L) {
                                        savedCardsIds.add(cursor.getLong(0))
                                    }
                                } while (cursor.moveToNext())
                            }
                            // The cursor is closed as soon as the scan ends, before the ids are
                            // sorted.
                            cursor.close()

                            // Remote ids arrive as strings and are parsed to Long to build the
                            // list that is split into batches.
                            for (i in response.items) {
                                val cardId = i.cardId.toLong()
                                counterArray.add(cardId)
                            }

                            // Ascending sort, so batches go out in id order and duplicate ids sit
                            // next to each other.
                            counterArray.sort()

                            return@async counterArray
                        }

                        val counterArray = deferred.await()

                        // request card details in batches of 100
                        while (counterArray.size != 0) {
                            SBCLog.d("HTService................hit loop")
                            // At most 100 ids per request. Example: 250 ids give batches of 100,
                            // 100 and 50, which means three getCardsDetail calls.
                            val counterArray1 = counterArray.take(100).toTypedArray()

                            getCardsDetail(counterArray1)
                            // removeAll drops every copy of each sent id from the list; the loop
                            // ends when the list is empty.
                            counterArray.removeAll(counterArray1)
                        }
                    }
                },
                { error ->
                    // A failed list request ends this run; the next start queries again.
                    stopSelf()
                })
    }

    /**
     * Requests the details for one batch. On success each returned card is handled on an IO
     * coroutine, and counter goes up once per card. On error the checkpoint is set back and the
     * whole batch counts as done, so the stop test can still be met.
     */
    internal fun getCardsDetail(counterArray: Array<Long>) {
        SBCPortalRequests.getTranscribedCardsDetail(counterArray.toLongArray(),
                { response ->
                    val cardsResponseList = response.cards
                    // A null or empty card list stops the service at once, without raising counter
                    // for this batch.
                    if (cardsResponseList == null || cardsResponseList.isEmpty()) {
                        stopSelf()
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            for (j in response.cards) {
                                // Looks up the local card mapped to this web card id; a value
                                // above 0 means a local card is already linked.
                                var cardId = dataStore.getLocalId(BizCardDataStore.WebIdObjectType.CARD, j.cardId)
                                // The folder name "badges", in any case, selects the badge path:
                                // create flag true, status 14 and a badge status. Every other
                                // folder uses status 3.
                                if ((j.folderName != null) && j.folderName.equals("badges", ignoreCase = true)) {
                                    if (cardId > 0) {
                                        appendExistingCard(cardId, j, true)
                                    } else {
                                        // The server upload date becomes the card's date; without
                                        // one, the current time is used.
                                        val date = if (j.uploadDate != null) Date(j.uploadDate) else Date()
                                        cardId = dataStore.createNewBizcard(date, true, true)

                                        // Front and back images are requested for the new card;
                                        // downloadImage ignores null names.
                                        downloadImage(cardId, j.s3ImageUrl)
                                        downloadImage(cardId, j.backSideImages3ImageUrl)

                                        createNewCard(cardId, j, true)
                                        // After createNewCard, the badge status is also set to 14
                                        // through the separate setBadgeStatus call.
                                        dataStore.setBadgeStatus(cardId, 14)
                                    }
                                } else {
                                    if (cardId > 0) {
                                        appendExistingCard(cardId, j, false)
                                    } else {
                                        // No web-id link exists, so the code looks for a saved
                                        // card with the same full name and work email. On a match,
                                        // only the phone numbers are merged into it and no new
                                        // card is made.
                                        val updater = isCardExist(j)
                                        if (updater.isExist) {
                                            updatePhoneNumbers(updater.id, j)
                                        } else {
                                            val date = if (j.uploadDate != null) Date(j.uploadDate) else Date()
                                            cardId = dataStore.createNewBizcard(date, true, false)

                                            downloadImage(cardId, j.s3ImageUrl)
                                            downloadImage(cardId, j.backSideImages3ImageUrl)

                                            createNewCard(cardId, j, false)
                                        }
                                    }
                                }

                                // The increment and the completion check run together under the
                                // service monitor. Otherwise coroutines from several batches, or
                                // an error callback, could interleave between the counter update
                                // and the equality test.
                                synchronized(this@HTranscriptionService) {
                                    counter++
                                    updateNotification()
                                }
                            }
                        }
                    }
                },
                { error ->
                    setCardsTime(previousCardsTime)
                    // The checkpoint goes back to its value before this run, so the next list
                    // request covers these cards again. The batch's ids are counted as done.
                    synchronized(this@HTranscriptionService) {
                        counter += counterArray.size
                        updateNotification()
                    }
                })
    }

    /**
     * Finds a saved card whose first stored full name and first stored work email match the
     * contact, ignoring case. It returns an Updater with isExist false and id -1 when nothing
     * matches.
     */
    internal fun isCardExist(j: SBCPortalGetTranscribedCardDetailBean.Card): Updater {
        val updater = Updater()

        val fullName = j.contactJson.firstName + " " + j.contactJson.lastName

        // If the contact has several work emails, the last one wins. With none, the value stays
        // empty and can match only an empty stored email.
        var emailWork: String? = ""
        for (i in 0 until j.contactJson.emails.size) {
            if (j.contactJson.emails[i].type.equals("work", ignoreCase = true)) {
                emailWork = j.contactJson.emails[i].value
            }
        }

        // Linear scan over savedCardsIds that stops at the first match, with four card-data
        // lookups for each saved card that passes the null checks.
        for (i in savedCardsIds.indices) {
            // A null lookup skips only this saved card.
            if (dataStore.getCardData_(savedCardsIds[i], ScanItem.Type.OCRElementTypeFirstNameLastName) == null) continue

            if (dataStore.getCardData_(savedCardsIds[i], ScanItem.Type.OCRElementTypeEmailWork) == null) continue

            val nameArray = dataStore.getCardData_(savedCardsIds[i], ScanItem.Type.OCRElementTypeFirstNameLastName)
            val emailArray = dataStore.getCardData_(savedCardsIds[i], ScanItem.Type.OCRElementTypeEmailWork)

            if (emailWork != null && nameArray.isNotEmpty() && emailArray.isNotEmpty()) {
                if ((emailWork.equals(emailArray[0], ignoreCase = true)
                                && fullName.equals(nameArray[0], ignoreCase = true))) {
                    updater.isExist = true
                    updater.id = savedCardsIds[i]
                    break
                }
            }
        }

        return updater
    }

    /**
     * Result holder for isCardExist: isExist says whether a match was found and id holds the
     * matching local card id.
     */
    class Updater {
        var isExist = false
        var id: Long = -1
    }

    /**
     * Rebuilds the contact fields of a card already linked by web id. The items are gathered into
     * one list and given to the card in a single setScannedItems call, unlike createNewCard, which
     * adds them one by one. Status 14 or 3 is set before the items.
     */
    internal fun appendExistingCard(bizCardId: Long, j: SBCPortalGetTranscribedCardDetailBean.Card, isBadge: Boolean) {
        val bizCard = BizCard.instance(bizCardId)

        val scanItems = ArrayList<ScanItem>()
        var firstName = j.contactJson.firstName
        // The first name gets a trailing space so that fullName joins with one space. Example:
        // "Jo" and "Doe" give "Jo Doe", and only "Doe" gives "Doe"; the first-name item itself is
        // stored as "Jo ".
        if (firstName != null && !firstName.isEmpty()) {
            firstName = "$firstName "
        } else {
            firstName = ""
        }

        var lastName = if (j.contactJson.lastName.isNullOrEmpty()) "" else j.contactJson.lastName
        val fullName = firstName + lastName

        if (firstName.isNotEmpty()) {
            scanItems.add(ScanItem(firstName, ScanItem.Type.OCRElementTypeFirstName))
        }

        if (lastName.isNotEmpty()) {
            scanItems.add(ScanItem(lastName, ScanItem.Type.OCRElementTypeLastName))
        }

        if (fullName.isNotEmpty()) {
            scanItems.add(ScanItem(fullName, ScanItem.Type.OCRElementTypeFirstNameLastName))
        }

        // A non-empty API note is merged with the card's stored notes through getMergedNote; a
        // null or empty note leaves the stored notes untouched.
        var apiNotes = j.contactJson.note
        if (apiNotes != null && apiNotes.isNotEmpty()) {
            val dbNotes = bizCard.notes
            apiNotes = Utility.getMergedNote(dbNotes, apiNotes)
            bizCard.notes = apiNotes
        }

        // Titles, companies, departments and URLs are copied without a null check on the value,
        // unlike the same loops in createNewCard.
        for (scanItemTitle in j.contactJson.titles) {
            val scanItem = ScanItem(scanItemTitle.value, ScanItem.Type.OCRElementTypeTitle)
            scanItems.add(scanItem)
        }

        for (scanItemCompany in j.contactJson.companyNames) {
            val scanItem = ScanItem(scanItemCompany.value, ScanItem.Type.OCRElementTypeCompany)
            scanItems.add(scanItem)
        }

        for (scanItemDepartment in j.contactJson.departments) {
            val scanItem = ScanItem(scanItemDepartment.value, ScanItem.Type.OCRElementTypeDepartment)
            scanItems.add(scanItem)
        }

        for (scanItemEmail in j.contactJson.emails) {
            // Only "work" and "home" emails are kept; other types are dropped.
            when (scanItemEmail.type.lowercase(Locale.getDefault())) {
                "work" -> {
                    val scanItem = ScanItem(scanItemEmail.value, ScanItem.Type.OCRElementTypeEmailWork)
                    scanItems.add(scanItem)
                }
                "home" -> {
                    val scanItem = ScanItem(scanItemEmail.value, ScanItem.Type.OCRElementTypeEmailHome)
                    scanItems.add(scanItem)
                }
            }
        }

        for (scanItemUrl in j.contactJson.urls) {
            val scanItem = ScanItem(scanItemUrl.value, ScanItem.Type.OCRElementTypeURL)
            scanItems.add(scanItem)
        }

        for (scanItemPhone in j.contactJson.phones) {
            // Only the five listed phone types are kept; any other type is skipped.
            when (scanItemPhone.type.lowercase(Locale.getDefault())) {
                "mobile" -> {
                    val scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneCell)
                    scanItems.add(scanItem)
                }
                "fax" -> {
                    val scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneFax)
                    scanItems.add(scanItem)
                }
                "home" -> {
                    val scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneHome)
                    scanItems.add(scanItem)
                }
                "work" -> {
                    val scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneWork)
                    scanItems.add(scanItem)
                }
                "other" -> {
                    val scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneOther)
                    scanItems.add(scanItem)
                }
            }
        }

        for (address in j.contactJson.addresses) {
            // Work addresses use index 0 and home addresses index 1 as the third ScanItem
            // argument, with matching work and home element types.
            when (address.addressType.lowercase(Locale.getDefault())) {
                "work" -> {
                    var streetOne = address.streetOne
                    // The street parts are joined with ", ". Example: "1 Main St", empty and
                    // "Suite 2" give "1 Main St, Suite 2". When the third part is empty the result
                    // ends in ", ".
                    streetOne = if (streetOne != null && !streetOne.isEmpty()) "$streetOne, " else ""

                    var streetTwo = address.streetTwo
                    streetTwo = if (streetTwo != null && !streetTwo.isEmpty()) "$streetTwo, " else ""

                    var streetThree = if (address.streetThree.isNullOrEmpty()) "" else address.streetThree

                    val fullAddress = streetOne + streetTwo + streetThree
                    // The combined street item is added even when all three parts are empty; the
                    // city, state, country and zip code are added only when non-empty.
                    scanItems.add(ScanItem(fullAddress, ScanItem.Type.OCRElementTypeAddress, 0))

                    if (!address.city.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.city, ScanItem.Type.OCRElementTypeCity, 0))
                    }

                    if (!address.state.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.state, ScanItem.Type.OCRElementTypeState, 0))
                    }

                    if (!address.country.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.country, ScanItem.Type.OCRElementTypeCountry, 0))
                    }

                    if (!address.zipCode.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.zipCode, ScanItem.Type.OCRElementTypeZipCode, 0))
                    }
                }
                "home" -> {
                    var streetOne = address.streetOne
                    streetOne = if (streetOne != null && !streetOne.isEmpty()) "$streetOne, " else ""

                    var streetTwo = address.streetTwo
                    streetTwo = if (streetTwo != null && !streetTwo.isEmpty()) "$streetTwo, " else ""

                    var streetThree = if (address.streetThree.isNullOrEmpty()) "" else address.streetThree

                    val fullAddress = streetOne + streetTwo + streetThree
                    scanItems.add(ScanItem(fullAddress, ScanItem.Type.OCRElementTypeAddressHome, 1))

                    if (!address.city.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.city, ScanItem.Type.OCRElementTypeCityHome, 1))
                    }

                    if (!address.state.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.state, ScanItem.Type.OCRElementTypeStateHome, 1))
                    }

                    if (!address.country.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.country, ScanItem.Type.OCRElementTypeCountryHome, 1))
                    }

                    if (!address.zipCode.isNullOrEmpty()) {
                        scanItems.add(ScanItem(address.zipCode, ScanItem.Type.OCRElementTypeZipCodeHome, 1))
                    }
                }
            }
        }

        for (social in j.contactJson.socialMedias) {
            // Entries with a null type or an empty value are skipped. Only LinkedIn, Skype and
            // Twitter are mapped.
            if (social.type != null && social.value != null && !social.value.isEmpty()) {
                when (social.type.lowercase(Locale.getDefault())) {
                    "linkedin" -> {
                        val scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeLinkedin)
                        scanItems.add(scanItem)
                    }
                    "skype" -> {
                        val scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeSkype)
                        scanItems.add(scanItem)
                    }
                    "twitter" -> {
                        val scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeTwitter)
                        scanItems.add(scanItem)
                    }
                }
            }
        }

        // The server upload date replaces the card's time only when it is present.
        if (j.uploadDate != null) {
            val date = Date(j.uploadDate)
            dataStore.updateCardTime(bizCardId, date)
        }

        bizCard.setManualTranscriptionStatus(if (isBadge) 14 else 3)
        bizCard.setScannedItems(scanItems, false)
    }

    /**
     * Used for a saved card matched by name and email. It adds each phone of a known type only if
     * that type has no stored value equal to it, ignoring case, and leaves every other field
     * unchanged.
     */
    internal fun updatePhoneNumbers(bizCardId: Long, j: SBCPortalGetTranscribedCardDetailBean.Card) {
        var scanItem: ScanItem

        for (scanItemPhone in j.contactJson.phones) {
            // Types outside the five mapped ones skip to the next phone through continue.
            val type = when (scanItemPhone.type.lowercase(Locale.getDefault())) {
                "mobile" -> ScanItem.Type.OCRElementTypePhoneCell
                "fax" -> ScanItem.Type.OCRElementTypePhoneFax
                "other" -> ScanItem.Type.OCRElementTypePhoneOther
                "home" -> ScanItem.Type.OCRElementTypePhoneHome
                "work" -> ScanItem.Type.OCRElementTypePhoneWork
                else -> continue
            }

            // The stored values of the same phone type are the only ones compared, so the same
            // number under another type is still added.
            val dbPhoneList = dataStore.getCardData_(bizCardId, type)
            scanItem = ScanItem(scanItemPhone.value, type)

            // The value is added once unless a stored phone of this type already equals it.
            if (dbPhoneList.none { it.equals(scanItemPhone.value, ignoreCase = true) }) {
                dataStore.addCardScanItem(bizCardId, scanItem)
            }
        }

        // The matched card's time is moved to the server upload date when one is given.
        if (j.uploadDate != null) {
            val date = Date(j.uploadDate)
            dataStore.updateCardTime(bizCardId, date)
        }
    }

    /**
     * Fills a card created just before with every contact field, each written through its own
     * addCardScanItem call. Null values are skipped in the list loops, then the web-id link and
     * the transcription status are written.
     */
    internal fun createNewCard(cardId: Long, j: SBCPortalGetTranscribedCardDetailBean.Card, isBadge: Boolean) {
        var scanItem: ScanItem

        var firstName = j.contactJson.firstName
        firstName = if (firstName != null && !firstName.isEmpty()) "$firstName " else ""

        var lastName = if (j.contactJson.lastName.isNullOrEmpty()) "" else j.contactJson.lastName
        val fullName = firstName + lastName

        if (firstName.isNotEmpty()) {
            scanItem = ScanItem(firstName, ScanItem.Type.OCRElementTypeFirstName)
            dataStore.addCardScanItem(cardId, scanItem)
        }

        if (lastName.isNotEmpty()) {
            scanItem = ScanItem(lastName, ScanItem.Type.OCRElementTypeLastName)
            dataStore.addCardScanItem(cardId, scanItem)
        }

        if (fullName.isNotEmpty()) {
            scanItem = ScanItem(fullName, ScanItem.Type.OCRElementTypeFirstNameLastName)
            dataStore.addCardScanItem(cardId, scanItem)
        }

        // get json note object
        var apiNotes = j.contactJson.note
        if (apiNotes != null && apiNotes.isNotEmpty()) {
            // The note is merged with whatever notes the new card already holds before it is saved
            // back.
            val bizCard = BizCard.instance(cardId)
            val dbNotes = BizCard.instance(cardId).notes
            apiNotes = Utility.getMergedNote(dbNotes, apiNotes)
            bizCard.notes = apiNotes
        }

        for (scanItemTitle in j.contactJson.titles) {
            if (scanItemTitle.value != null) {
                scanItem = ScanItem(scanItemTitle.value, ScanItem.Type.OCRElementTypeTitle)
                dataStore.addCardScanItem(cardId, scanItem)
            }
        }

        for (scanItemCompany in j.contactJson.companyNames) {
            if (scanItemCompany.value != null) {
                scanItem = ScanItem(scanItemCompany.value, ScanItem.Type.OCRElementTypeCompany)
                dataStore.addCardScanItem(cardId, scanItem)
            }
        }

        for (scanItemDepartment in j.contactJson.departments) {
            if (scanItemDepartment.value != null) {
                scanItem = ScanItem(scanItemDepartment.value, ScanItem.Type.OCRElementTypeDepartment)
                dataStore.addCardScanItem(cardId, scanItem)
            }
        }

        for (scanItemEmail in j.contactJson.emails) {
            if (scanItemEmail.type != null && scanItemEmail.value != null) {
                when (scanItemEmail.type.lowercase(Locale.getDefault())) {
                    "work" -> {
                        scanItem = ScanItem(scanItemEmail.value, ScanItem.Type.OCRElementTypeEmailWork)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "home" -> {
                        scanItem = ScanItem(scanItemEmail.value, ScanItem.Type.OCRElementTypeEmailHome)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                }
            }
        }

        for (scanItemUrl in j.contactJson.urls) {
            if (scanItemUrl.value != null) {
                scanItem = ScanItem(scanItemUrl.value, ScanItem.Type.OCRElementTypeURL)
                dataStore.addCardScanItem(cardId, scanItem)
            }
        }

        for (scanItemPhone in j.contactJson.phones) {
            if (scanItemPhone.type != null && scanItemPhone.value != null) {
                when (scanItemPhone.type.lowercase(Locale.getDefault())) {
                    "mobile" -> {
                        scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneCell)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "fax" -> {
                        scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneFax)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "home" -> {
                        scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneHome)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "work" -> {
                        scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneWork)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "other" -> {
                        scanItem = ScanItem(scanItemPhone.value, ScanItem.Type.OCRElementTypePhoneOther)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                }
            }
        }

        for (address in j.contactJson.addresses) {
            if (address.addressType != null) {
                when (address.addressType.lowercase(Locale.getDefault())) {
                    "work" -> {
                        var streetOne = address.streetOne
                        streetOne = if (streetOne != null && !streetOne.isEmpty()) "$streetOne, " else ""

                        var streetTwo = address.streetTwo
                        streetTwo = if (streetTwo != null && !streetTwo.isEmpty()) "$streetTwo, " else ""

                        var streetThree = if (address.streetThree.isNullOrEmpty()) "" else address.streetThree

                        val fullAddress = streetOne + streetTwo + streetThree
                        scanItem = ScanItem(fullAddress, ScanItem.Type.OCRElementTypeAddress, 0)
                        dataStore.addCardScanItem(cardId, scanItem)

                        if (!address.city.isNullOrEmpty()) {
                            scanItem = ScanItem(address.city, ScanItem.Type.OCRElementTypeCity, 0)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.state.isNullOrEmpty()) {
                            scanItem = ScanItem(address.state, ScanItem.Type.OCRElementTypeState, 0)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.country.isNullOrEmpty()) {
                            scanItem = ScanItem(address.country, ScanItem.Type.OCRElementTypeCountry, 0)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.zipCode.isNullOrEmpty()) {
                            scanItem = ScanItem(address.zipCode, ScanItem.Type.OCRElementTypeZipCode, 0)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }
                    }
                    "home" -> {
                        var streetOne = address.streetOne
                        streetOne = if (streetOne != null && !streetOne.isEmpty()) "$streetOne, " else ""

                        var streetTwo = address.streetTwo
                        streetTwo = if (streetTwo != null && !streetTwo.isEmpty()) "$streetTwo, " else ""

                        var streetThree = if (address.streetThree.isNullOrEmpty()) "" else address.streetThree

                        val fullAddress = streetOne + streetTwo + streetThree
                        scanItem = ScanItem(fullAddress, ScanItem.Type.OCRElementTypeAddressHome, 1)
                        dataStore.addCardScanItem(cardId, scanItem)

                        if (!address.city.isNullOrEmpty()) {
                            scanItem = ScanItem(address.city, ScanItem.Type.OCRElementTypeCityHome, 1)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.state.isNullOrEmpty()) {
                            scanItem = ScanItem(address.state, ScanItem.Type.OCRElementTypeStateHome, 1)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.country.isNullOrEmpty()) {
                            scanItem = ScanItem(address.country, ScanItem.Type.OCRElementTypeCountryHome, 1)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }

                        if (!address.zipCode.isNullOrEmpty()) {
                            scanItem = ScanItem(address.zipCode, ScanItem.Type.OCRElementTypeZipCodeHome, 1)
                            dataStore.addCardScanItem(cardId, scanItem)
                        }
                    }
                }
            }
        }

        for (social in j.contactJson.socialMedias) {
            if (social.type != null && social.value != null && !social.value.isEmpty()) {
                when (social.type.lowercase(Locale.getDefault())) {
                    "linkedin" -> {
                        scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeLinkedin)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "skype" -> {
                        scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeSkype)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                    "twitter" -> {
                        scanItem = ScanItem(social.value, ScanItem.Type.OCRElementTypeTwitter)
                        dataStore.addCardScanItem(cardId, scanItem)
                    }
                }
            }
        }

        // Only cards whose state is not "TRANSCRIBED" get a web-id link here, so in later runs
        // getLocalId finds only those.
        if (j.state != "TRANSCRIBED") {
            dataStore.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, j.cardId, cardId)
        }

        // Badge cards get status 14 and all others status 3, the same values appendExistingCard
        // uses.
        val status = if (isBadge) 14 else 3
        dataStore.setManualTranscriptionStatus(cardId, status, true, true)
    }

    /**
     * Returns 0 when the key has never been written, so the first list request starts from 0.
     */
    private fun getCardsTime(): Long {
        val mySharedPreferences = ScanBizCardApplication.getInstance().sharedPreferences
        return mySharedPreferences.getLong(PREF_CARD_TIME, 0)
    }

    /**
     * apply() writes asynchronously; a read on the same preferences object right after still sees
     * the new value.
     */
    private fun setCardsTime(time: Long) {
        val mySharedPreferences = ScanBizCardApplication.getInstance().sharedPreferences
        mySharedPreferences.edit().putLong(PREF_CARD_TIME, time).apply()
    }

    /**
     * A null image name skips the request; otherwise the fetch is tied to the local card id.
     */
    internal fun downloadImage(cardId: Long, imgName: String?) {
        if (imgName != null) {
            SBCPortalRequests.fetchImage(cardId, imgName)
        }
    }

    /**
     * Removes the progress notification if one was posted, then lets the base class finish the
     * teardown.
     */
    override fun onDestroy() {
        notificationManagerCompat?.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }
}
