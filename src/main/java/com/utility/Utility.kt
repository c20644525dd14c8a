/*
 * Turns stored business cards into display lists and Android contacts, and runs small app-wide
 * chores around them. getListWithHeaders and searchFromCards sort or filter BizCard lists, and the
 * first of them inserts header cards before letter groups. insertCardIntoAddressBook has
 * createContactEntry and the type-mapping helpers build one batch of contact-provider inserts,
 * then opens the new contact for editing. saveLastUpdateDate and isDayComplete share a stored day
 * string. scheduleJob and unScheduleJob set or cancel the same repeating alarm for HTJobService,
 * and the remaining helpers start a service or launch background work without waiting for it.
 */
package com.utility

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.ContactsContract

import com.domain.htjobScheduler.HTJobService
import com.fenbetec.BizCard
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.ScanItem
import com.fenbetec.manualtranscription.HTranscriptionService
import com.fenbetec.request.SBCPortalRequests
import com.fenbetec.salesforce.SharePrefsDataProvider
import com.fenbetec.util.SBCLog
import com.utility.glide.ImageLoader

import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Utility {


    /**
     * Sort types 0/1 order by name ascending/descending, 2/3 by creation date, 4/5 by company, and
     * any other value falls back to name ascending. Only the name and company sorts get letter
     * headers. Example, sortType 1 with names Bob, alice, Ann: the case-sensitive descending sort
     * gives alice, Bob, Ann, and the reversed alphabet gives header B, Bob, header A, alice, Ann.
     */
    fun getListWithHeaders(
        cards: List<BizCard>,
        sortType: Int,
    ): List<BizCard> {

        //This function will return the list with headers after insert header into correct position.
        val bizCards: MutableList<BizCard> = ArrayList()
        // Kotlin's sortedBy is stable and compares strings case-sensitively, so lowercase keys
        // sort after all uppercase ones; the later grouping by letter ignores case.
        val results: List<BizCard> = when (sortType) {
            0 -> cards.sortedBy { it.nameAsOnCard }
            1 -> cards.sortedByDescending { it.nameAsOnCard }
            2 -> cards.sortedBy { it.creationDate }
            3 -> cards.sortedByDescending { it.creationDate }
            4 -> cards.sortedBy { it.company }
            5 -> cards.sortedByDescending { it.company }
            else -> cards.sortedBy { it.nameAsOnCard }
        }
        // The letter order sets the order of the groups. A card whose key starts with a character
        // outside this list, such as a digit, falls into no group and is not returned by the name
        // or company sorts.
        val arrayList = arrayListOf(
            "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "Ñ",
            "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"
        )
        // Reversing the alphabet for the descending sorts keeps the groups in the same direction
        // as the sort inside each group.
        if (sortType == 1 || sortType == 5) {
            arrayList.reverse()
        }
        var header: BizCard
        // The date sorts get no headers. Existing header cards are dropped so a list that already
        // holds headers can be passed in again.
        if (!(sortType == 0 || sortType == 1 || sortType == 4 || sortType == 5)) {
            bizCards.addAll(results.filter { it.isHeader == false })
        } else {
            for (i: String in arrayList) {
                // filter keeps the order of the sorted list, so cards inside a group stay in sort
                // order. The key is company for sort types 4/5 and nameAsOnCard otherwise.
                val startWith: List<BizCard> = results.filter {
                    it.let { card ->
                        (if (sortType == 4 || sortType == 5) card.company.startsWith(
                            i,
                            ignoreCase = true
                        )
                        else card.nameAsOnCard.startsWith(i, ignoreCase = true))
                    }
                }
                // A header is added only for a non-empty group, so letters with no cards leave no
                // empty section.
                if (startWith.isNotEmpty()) {
                    header = BizCard(true, i)
                    bizCards.add(header)
                }
                bizCards.addAll(startWith)
            }
            // Cards with an empty key go last, under a "#" header.
            val hashCards: List<BizCard> = results.filter {
                it.let { card ->
                    (if (sortType == 4 || sortType == 5) card.company.isEmpty()
                            && !card.isHeader
                    else card.nameAsOnCard.isEmpty()
                            && card.isHeader == false)
                }
            }
            if (hashCards.isNotEmpty()) {
                header = BizCard(true, "#")
                bizCards.add(header)
            }
            bizCards.addAll(hashCards)
        }
        return bizCards
    }

    /**
     * Keeps non-header cards whose name, company or job title contains searchKey, ignoring case,
     * in their input order. An empty searchKey matches every non-header card, because contains("")
     * is true.
     */
    fun searchFromCards(cards: List<BizCard>,searchKey:String):List<BizCard> {

        val bizCards: MutableList<BizCard> = ArrayList()
     val searchCards =  cards.filter { it.isHeader==false && ( it.nameAsOnCard.contains(searchKey, ignoreCase = true)
                ||  it.company.contains(searchKey, ignoreCase = true) ||
                    it.jobTitle.contains(searchKey, ignoreCase = true) ) }
        bizCards.addAll(searchCards)
        return bizCards

    }

    /**
     * If the contact batch fails, createContactEntry returns null and no editor is opened.
     */
    fun insertCardIntoAddressBook(context: Context, cardId: Long) {
        val newContactUri = createContactEntry(context,cardId) ?: return
        // ACTION_EDIT on the new raw contact's URI opens the system editor so the user can review
        // the contact before keeping it.
        val intent = Intent(Intent.ACTION_EDIT).apply {
            setData(newContactUri)
        }

        context.startActivity(intent)

    }

    /**
     * Builds one contact-provider batch. Index 0 inserts a raw contact with no account, and every
     * Data insert points back to it through withValueBackReference(RAW_CONTACT_ID, 0), so that
     * operation must stay first in the list. Returns the raw contact URI, or null if applyBatch
     * throws.
     */
    private fun createContactEntry(context: Context, cardId: Long): Uri? {
        val operations = arrayListOf<ContentProviderOperation>()
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build())
        val bizCard = BizCard.instance(cardId)
        val name = BizCard.instance(cardId).getBizCardName()
        // Each call starts a fresh Data insert builder already linked to the raw contact at batch
        // index 0.
        val newInsertOperation = {
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(
                ContactsContract.Data.RAW_CONTACT_ID, 0)
        }
        // Blank name parts become empty strings after trimming, and a null part also becomes an
        // empty string.
        operations.add(newInsertOperation()
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, (name.displayName?.trim() ?: ""))
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, (name.lastName?.trim() ?: ""))
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, (name.firstName?.trim() ?: "")) .build())
        //Notes
        operations.add(
            newInsertOperation().withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, bizCard.notes)
                .build())


       //Phones and emails
        val scanItems =bizCard.scannedItems
        // Despite its name, this list holds the six phone kinds as well as the three email kinds.
        // Only these types get a Phone or Email row.
        val allowedEmails = listOf(
            ScanItem.Type.OCRElementTypePhoneNumber, ScanItem.Type.OCRElementTypePhoneHome,
            ScanItem.Type.OCRElementTypePhoneWork, ScanItem.Type.OCRElementTypePhoneCell,
            ScanItem.Type.OCRElementTypePhoneFax,  ScanItem.Type.OCRElementTypePhoneOther ,
        ScanItem.Type.OCRElementTypeEmailAddress, ScanItem.Type.OCRElementTypeEmailWork,
            ScanItem.Type.OCRElementTypeEmailHome)
        for (scanItem in    scanItems)   {
            if (!allowedEmails.contains(scanItem.type)) {
                continue
            }

            // Every type in the list above has an entry in getConactsDataType and
            // getContactsMetaType, so the non-null assertions hold for items that pass the filter.
            scanItem.type?.let {
                operations.add(
                    newInsertOperation().withValue(
                        ContactsContract.Data.MIMETYPE,
                        getContactsMimeType(it)
                    )
                        .withValue(getConactsDataType(it)!!, scanItem.data)
                        .withValue(getContactsMetaType(it)!!, (getContactsType(it)))
                        .build()
                )
            }

        }


        //JobExperiance
        val jobExperiance = newInsertOperation().withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
        ).withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, bizCard.company)

       // Only the first title item is used, and the break stops later ones from replacing it. The
       // department loop below works the same way.
       for(scanItem in scanItems){
           if(scanItem.type==ScanItem.Type.OCRElementTypeTitle){
                jobExperiance.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, scanItem.data)
               break
           }
       }
        for(scanItem in scanItems){
            if(scanItem.type==ScanItem.Type.OCRElementTypeDepartment){
                jobExperiance.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, scanItem.data)
                break
            }
        }


    // The organization row is added even when neither a title nor a department was found, so the
    // card's company is always written.
    operations.add(jobExperiance.build())
   // WebSite
        scanItems.forEach { scanItem ->
            if(!scanItem.type.isUrl()){
                return@forEach
            }
            // Each URL item becomes its own Website row, so a card with two URLs gives two rows.
            newInsertOperation()
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.URL, scanItem.data).build().let {
                   operations.add(it)
                }
        }

        //Address
        val address = newInsertOperation().withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
        )
         // Street items are collected and joined after the loop. A later city, postcode, country
         // or region item overwrites an earlier one, because withValue on the same key replaces
         // the value.
         val streets = arrayListOf<ScanItem>()
        scanItems.forEach { scanItem->
            when(scanItem.type){

              // Home, work and plain variants all go into the same single postal row.
              ScanItem.Type.OCRElementTypeAddress,
              ScanItem.Type.OCRElementTypeAddressHome,
              ScanItem.Type.OCRElementTypeAddressWork->{
                  streets.add(scanItem)
              }

              ScanItem.Type.OCRElementTypeCity,
              ScanItem.Type.OCRElementTypeCityHome,
              ScanItem.Type.OCRElementTypeCityWork->{
                  address.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, scanItem.data)
              }
              ScanItem.Type.OCRElementTypeZipCode,
              ScanItem.Type.OCRElementTypeZipCodeHome,
              ScanItem.Type.OCRElementTypeZipCodeWork->{
                  address.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, scanItem.data)
              }
              ScanItem.Type.OCRElementTypeCountry,
              ScanItem.Type.OCRElementTypeCountryHome,
              ScanItem.Type.OCRElementTypeCountryWork->{
                  address.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, scanItem.data)
              }
              ScanItem.Type.OCRElementTypeState,
              ScanItem.Type.OCRElementTypeStateHome,
              ScanItem.Type.OCRElementTypeStateWork,
              ScanItem.Type.OCRElementTypeStateCodeUS->{
                  address.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, scanItem.data)
              }
              else->{

              }

          }

       }



        // STREET is written only when at least one street item exists.
        if(streets.isNotEmpty()){
            val street = combineStreets(streets)
            address.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)
        }


        // The postal row is added even when the card has no address items.
        operations.add(address.build())

        // When a card image exists, it is compressed to JPEG at quality 50 and stored as the
        // contact photo.
        bizCard.cardImage?.let { bitmap ->
            ByteArrayOutputStream().let {
                bitmap.compress(Bitmap.CompressFormat.JPEG,50,it)
                newInsertOperation()
                    .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, it.toByteArray())
                    .build().let { operation ->
                        operations.add(operation)
                    }
            }
        }


        return try {
            // The first result matches the raw contact insert at index 0, and its URI identifies
            // the new contact. Any exception from the batch is logged and turned into null.
            val result = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)[0]
            result.uri
        } catch (ex: Exception) {
            SBCLog.i("Error to Save contacts: $ex")
            null
        }

    }

    /**
     * Joins the data of the street items with newlines and adds no trailing newline, for example
     * "12 Main St" and "Suite 4" become "12 Main St\nSuite 4". The flag skips the separator before
     * the first entry.
     */
    private fun combineStreets(streets: List<ScanItem>): String {
        val builder = StringBuilder()
       var isInitialUsed = false
        streets.forEach {

            if(!isInitialUsed) {
                isInitialUsed =true
            }else {
                builder.append( "\n")
            }

            builder.append(it.data)

        }

        return builder.toString()
    }

    /**
     * Gives the Phone item type for the six phone kinds and the Email item type for the three
     * email kinds, otherwise null.
     */
    private fun getContactsMimeType(scanItemType: ScanItem.Type) = when (scanItemType) {
        ScanItem.Type.OCRElementTypePhoneNumber -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypePhoneHome -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypePhoneWork -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypePhoneCell -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypePhoneFax -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypePhoneOther -> ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE

        ScanItem.Type.OCRElementTypeEmailAddress -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypeEmailHome -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        ScanItem.Type.OCRElementTypeEmailWork -> ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        else -> null
    }

    /**
     * Gives the column that holds the phone or email kind, matching the MIME type chosen by
     * getContactsMimeType.
     */
    private fun getContactsMetaType(scanItemType: ScanItem.Type) : String?{
        return when(scanItemType){
            ScanItem.Type.OCRElementTypePhoneNumber -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypePhoneHome -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypePhoneWork -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypePhoneCell -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypePhoneFax -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypePhoneOther -> ContactsContract.CommonDataKinds.Phone.TYPE
            ScanItem.Type.OCRElementTypeEmailAddress -> ContactsContract.CommonDataKinds.Email.TYPE
            ScanItem.Type.OCRElementTypeEmailHome -> ContactsContract.CommonDataKinds.Email.TYPE
            ScanItem.Type.OCRElementTypeEmailWork -> ContactsContract.CommonDataKinds.Email.TYPE
            else -> null
        }

    }
    /**
     * Gives the column that holds the number or the address itself, or null for types outside the
     * phone and email kinds.
     */
    private fun getConactsDataType(scanItemType: ScanItem.Type) : String? {
        return when(scanItemType){
            ScanItem.Type.OCRElementTypePhoneNumber -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypePhoneHome -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypePhoneWork -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypePhoneCell -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypePhoneFax -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypePhoneOther -> ContactsContract.CommonDataKinds.Phone.NUMBER
            ScanItem.Type.OCRElementTypeEmailAddress -> ContactsContract.CommonDataKinds.Email.ADDRESS
            ScanItem.Type.OCRElementTypeEmailHome -> ContactsContract.CommonDataKinds.Email.ADDRESS
            ScanItem.Type.OCRElementTypeEmailWork -> ContactsContract.CommonDataKinds.Email.ADDRESS
            else -> null
        }
    }

    // Contact type values keyed by the ordinal of the scanned item type
    private fun getContactsType(scanItemType: ScanItem.Type): Int?{

        // Depends on the declaration order of ScanItem.Type, so reordering that enum changes which
        // value is stored. A type with no entry yields null.
        return when(scanItemType.ordinal){
            6 -> 2
            3 -> 3
            4 -> 1
            5 -> 3
            7 -> 4
            8 -> 7
            9, 10 -> 2
            11 -> 1
            else -> null
        }
        
    }



    /**
     * Stores only the day in MM-dd-yyyy form with a US locale, so isDayComplete compares whole
     * days.
     */
    fun saveLastUpdateDate(){
        val lastUpdateDate = Date()
        val df = SimpleDateFormat("MM-dd-yyyy",Locale.US)
        val dateFormat = df.format(lastUpdateDate)
        SharePrefsDataProvider.getInstance().setLastUpdateDAte(dateFormat)
    }


    /**
     * Both dates are parsed from the same day-only format, so each is midnight of its day. Saved
     * 03-04-2024 and today 03-05-2024 gives true, while the same day gives false. An unparseable
     * stored value throws ParseException, which is treated as a completed day.
     */
    fun isDayComplete():Boolean{
        val df = SimpleDateFormat("MM-dd-yyyy",Locale.US)
        return try {
           val savedDate = df.parse(SharePrefsDataProvider.getInstance().lastUpdateDate)
            val currentDate = df.parse(df.format(Date()))
            currentDate.after(savedDate)
        } catch (ex: ParseException) {
            true
        }
    }

    // Schedule Job
    fun scheduleJob() {
        // From Android 12 (API 31) a PendingIntent must declare whether it is mutable, and earlier
        // versions get no extra flag.
        val pendingImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        val cards =
            ScanBizCardApplication.getInstance().dataStore.numberOfTranscriptionPendingCards
        val context = ScanBizCardApplication.getInstance().applicationContext
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, HTJobService::class.java)
        // Request code 0 with the same explicit intent gives a PendingIntent that matches the one
        // built in unScheduleJob, so either method can cancel this alarm.
        val pendingIntent =
            PendingIntent.getService(context, 0, intent, pendingImmutable)
        // While pending transcription cards exist, the service fires now and then every five
        // minutes of elapsed realtime, waking the device. When none are left, the alarm is
        // cancelled.
        if (cards > 0) {
            alarm.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                (5 * 60 * 1000).toLong(), pendingIntent
            ) // 5*60*1000 = 5min
            SBCLog.d("Human Transcription Scheduler Scheduled....")
        } else {
            SBCLog.d("Human Transcription Unscheduled....")
            alarm.cancel(pendingIntent)
        }
    }

    // Unschedule Job
    fun unScheduleJob() {
        // Must build the same intent, request code and flags as scheduleJob so the cancel matches
        // the alarm set there.
        val pendingImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }
        SBCLog.d("Human Transcription Unscheduled....")


        val context = ScanBizCardApplication.getInstance().applicationContext
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, HTJobService::class.java)
        val pendingIntent =
            PendingIntent.getService(context, 0, intent, pendingImmutable)

        alarm.cancel(pendingIntent)
    }

    fun fetchCards() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, and the check runs later on that thread.
        val handler = Handler()
        handler.post {
            val context = ScanBizCardApplication.getInstance().applicationContext
            // The service is started unless it is already running in the foreground. A
            // background-running instance is started again.
            if (!isServiceRunningForeground(context)) {
                context.startService(Intent(context, HTranscriptionService::class.java))
            }

        }
    }


    /**
     * Returns the foreground flag of the first running-service entry whose class matches, and
     * false when there is no ActivityManager or no match.
     */
    private fun isServiceRunningForeground(mContext: Context): Boolean {
        val activityManager =
            mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (HTranscriptionService::class.java.name == service.service.className) {
                return service.foreground
            }
        }
        return false
    }

    fun  uploadCards(){
        // A new IO-dispatcher scope is made per call and not tied to any lifecycle. The caller
        // gets no result, and the work continues after this returns.
        CoroutineScope(Dispatchers.IO).launch{
            SBCPortalRequests.updateCards()

        }
    }

    /**
     * Image creation for the given key runs on the IO dispatcher without blocking or informing the
     * caller.
     */
    fun createImagesFromUrls(key: Long,url:String){
        CoroutineScope(Dispatchers.IO).launch {
            ImageLoader.createImagesFromUrl(key, url)

        }
    }

    /**
     * A null old note returns the new note unchanged. If the old note already contains the new
     * one, including an empty new note, the old note is kept. Otherwise "Met at expo " and "Call
     * Monday" become "Met at expo\n#######\nCall Monday".
     */
    fun getMergedNote(oldNote: String?, newNote: String):String{
      if(oldNote==null)return newNote
      if(oldNote.contains(newNote))return oldNote

     return  oldNote.trim()+"\n" + "#######"+"\n" + newNote.trim()
    }

}
