/*
 * Backs up the app's card data to Google Drive and restores it from a chosen backup file, running
 * as a foreground service. onStartCommand builds a Drive client from the "googleAccount" extra and
 * posts an ongoing notification. Backup then zips and uploads through BackupManager. Restore
 * copies the file from a content Uri, extracts it into a restore folder and an image folder,
 * clears existing cards and rebuilds folders and cards from the JSON. Work runs on a single-thread
 * executor and IO coroutines, progress goes through the shared notification builder, and each
 * finished path calls stopSelf.
 */
package com.fenbetec.googledrive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.OpenableColumns
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.elrito.util.CBFont
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Tasks
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.gson.Gson
import com.fenbetec.BizCardDataStore
import com.fenbetec.R
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.ScanItem
import com.fenbetec.googledrive.backup.BackupSummaryBean
import com.fenbetec.googledrive.backup.CardSummaryBean
import com.fenbetec.salesforce.SharePrefsDataProvider
import com.fenbetec.util.SBCAnalytics
import com.fenbetec.util.SBCLog

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupRestoreService : Service() {
    /**
     * Backup and restore tasks from every start command queue on this one thread, so they run one
     * after another and never overlap.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Rebuilt on every start command that carries an account; createBackup does nothing while it
     * is null.
     */
    private var driveService: Drive? = null
    private var backupZip: File? = null
    /**
     * Set by startServiceAsForeground; until then updateNotification only sends its broadcast.
     */
    private var notificationManagerCompat: NotificationManagerCompat? = null

    /**
     * Created in startServiceAsForeground and then reused, so later title and progress changes
     * build on the same notification.
     */
    private lateinit var builder: NotificationCompat.Builder

    /**
     * Reads the extras "isBackUp" (false when absent), "googleAccount" and, for restore, "uri".
     * With a null intent or no account extra the method only returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val isBackup = intent.getBooleanExtra("isBackUp", false)
            intent.getParcelableExtra<GoogleSignInAccount>("googleAccount")?.let { account ->
                val credential = GoogleAccountCredential
                    .usingOAuth2( this, setOf(DriveScopes.DRIVE_FILE))
                credential.selectedAccount = account.account

                driveService = Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    GsonFactory(),
                    credential
                )
                    .setApplicationName("FenbeTec")
                    .setRootUrl(System.getProperty("bizcard.drive.url", Drive.DEFAULT_ROOT_URL))
                    .build()


                // Going foreground first sets both the manager and the builder, which the progress
                // updates of either path rely on.
                notificationManagerCompat = startServiceAsForeground(isBackup, this)

                if (isBackup) {
                    showMessage("Backing up your data to Google Drive.")
                    createBackup()
                } else {
                    // A restore with no "uri" extra stops the service right after it went
                    // foreground.
                    intent.getParcelableExtra<Uri>("uri")?.let { uri ->
                        startRestore(uri)
                    } ?: kotlin.run {
                        this.stopSelf()
                    }
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above turns into a no-op.
        return START_STICKY
    }

    /**
     * The only caller passes this same instance as backupRestoreService.
     */
    private fun startServiceAsForeground(
        isBackUp: Boolean,
        backupRestoreService: BackupRestoreService
    ): NotificationManagerCompat {
        // Must equal the channel id used in createNotificationChannel, or the notification would
        // point at a channel that is never created.
        val channelName = "com.fenbetec.channelId"
        this.builder = NotificationCompat.Builder(this, channelName)
        this.builder.setContentTitle(
            if (isBackUp)
                "Backing Up your data..."
            else
                "Downloading file..."
        )
        builder.setSmallIcon(R.drawable.ic_sync_camera_small)
        builder.priority = NotificationCompat.PRIORITY_LOW
        builder.setOngoing(true)


        val notificationManagerCompat = NotificationManagerCompat.from(this).also {
            if(isBackUp) {
                // Only backup shows a determinate bar from 0 of 100; restore gets a bar later
                // through updateNotification.
                builder.setProgress(PROGRESS_MAX, PROGRESS_CURRENT, false)
            }

            it.notify(NOTIFICATION_ID, builder.build())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()

                // On API 26 and up the channel is created before startForeground; the data-sync
                // foreground type is passed only from API 30, with 0 below that.
                backupRestoreService.startForeground(
                    NOTIFICATION_ID, builder.build(),
                    if (Build.VERSION.SDK_INT < 30)
                        0
                    else
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )

            } else {
                // Before API 26 the service only posts the notification and never calls
                // startForeground.
                it.notify(NOTIFICATION_ID, builder.build())
            }
        }

        return notificationManagerCompat
    }

    /**
     * Every call sends the local "broadcast_mt_contact_download_complete" broadcast and then
     * reposts the notification. A value of 0 keeps the bar as it is, which executeRestore uses to
     * repost just a new title; for example 45 sets the bar to 45 of 100.
     */
    fun updateNotification(value: Int) {
        val intent = Intent("broadcast_mt_contact_download_complete")
        val localBroadcastManager = LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().applicationContext)
        localBroadcastManager.sendBroadcast(intent)
        notificationManagerCompat?.let {
            if (value != 0) {
                builder.setProgress(PROGRESS_MAX, value, false)
            }
            it.notify(NOTIFICATION_ID, builder.build())
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "com.fenbetec.channelId",
            "FenbeTec",
            NotificationManager.IMPORTANCE_LOW
        )

        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(true)
        // Waits 100 ms, vibrates 100 ms, pauses 100 ms, then vibrates 100 ms.
        channel.vibrationPattern = longArrayOf(100, 100, 100, 100)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Lets BackupManager report progress without a reference to the service; createBackup forwards
     * each value to updateNotification.
     */
    interface Updater {
        fun onUpdate(value: Int)
    }

    private fun createBackup() {
        driveService?.let { drive ->

            Tasks.call(executor) {

                // BackupManager.backup reports progress through Updater. If it returns null,
                // nothing is uploaded and the success listener reports the failure.
                val backupZip = BackupManager.backup(object : Updater {
                    override fun onUpdate(value: Int) {
                        updateNotification(value)
                    }
                })

                backupZip?.let {
                    try {
                        // The Drive copy keeps the local zip's name, is starred, and goes under
                        // "root", Drive's alias for the top of the user's My Drive; FileContent
                        // gets no MIME type.
                        val file = com.google.api.services.drive.model.File()
                        file.name = backupZip.name
                        file.starred = true
                        file.parents = listOf("root")
                        val mediaContent = FileContent(null, backupZip)
                        drive.files().create(file, mediaContent).execute()
                    } catch (e: IOException) {
                        // The service stops here and null is returned, so the success listener
                        // also reports the failure and calls stopSelf again.
                        this@BackupRestoreService.stopSelf()
                        e.printStackTrace()
                        return@call null
                    }
                }
                // The local zip is returned so the listener can read its size and time before
                // deleting it.
                return@call backupZip
            }
                .addOnSuccessListener { file ->
                    if (file == null) {
                        showMessage("Backup to Google Drive failed.")
                        this@BackupRestoreService.stopSelf()
                    }
                    file?.let{
                        val decimalFormat = DecimalFormat("#.00")
                        // Size is given in KB below 1024 KB and in MB above. For example, 512000
                        // bytes gives 500.0 KB, shown as "500.00 KB", and 3145728 bytes gives 3072
                        // KB, shown as "3.00 MB". The "#.00" pattern drops a leading zero, so 512
                        // bytes shows ".50 KB".
                        val bytes = file.length() / 1024.0
                        val backupSize =
                            if (bytes < 1024.0)
                                decimalFormat.format(bytes) + " KB"
                            else
                                decimalFormat.format(bytes / 1024) + " MB"

                        // The date is read before the delete below, since lastModified returns 0
                        // once the file is gone.
                        SharePrefsDataProvider.getInstance().setBackupDate(file.lastModified())
                        SharePrefsDataProvider.getInstance().setBackupSize(backupSize)
                        file.delete()
                        showMessage("Backup added successfully to Google Drive.")

                        this@BackupRestoreService.stopSelf()
                        SBCAnalytics.getInstance().addMixpanelEvent("backup completed")
                    }
                }
        }
    }

    private fun startRestore(uri: Uri) {
        SBCLog.d("BackupRestoreService " + uri.path)
        Tasks.call(executor) {
            // The display name becomes the local copy's name. A missing row throws IOException,
            // which ends the task before anything is copied.
            val fileName: String = contentResolver.query(uri, null, null, null, null)
                .use { cursor ->
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw IOException("Empty cursor returned for file.")
                    }
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            contentResolver.openInputStream(uri)?.use { stream ->
                try {
                    val restoreDirectory = ScanBizCardApplication.getRestoreDirectory()
                    // The folder is emptied and recreated because processBackupSummary reads every
                    // file in it, and leftovers from an earlier restore would be imported again.
                    if (restoreDirectory.exists()) {
                        BackupManager.deleteRecursive(restoreDirectory)
                        restoreDirectory.mkdirs()
                    } else {
                        restoreDirectory.mkdirs()
                    }
                    // Only the last path segment of the display name is used, so the copy lands
                    // directly in the restore folder.
                    val restoreFile = File(restoreDirectory, File(fileName).name)
                    val outputStream = FileOutputStream(restoreFile)
                    // Copies in 4 KB chunks until read returns -1.
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    while (stream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                    stream.close()
                    outputStream.close()
                    // executeRestore launches a coroutine and returns at once, so this executor
                    // task ends while extraction and import continue on IO threads.
                    executeRestore(restoreFile.path)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage(getString(R.string.problem_reading_backup))
                    this@BackupRestoreService.stopSelf()
                }
            } ?: kotlin.run {
                showMessage(getString(R.string.problem_reading_backup))
                this@BackupRestoreService.stopSelf()
            }
            // Gives Tasks.call a value; the task's result is not used.
            Unit
        }
    }

    private fun executeRestore(restoreZip: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // The title changes on the shared builder, and updateNotification(0) reposts it
            // without moving the bar.
            builder.setContentTitle("Restoring data...")
            updateNotification(0)
            // A failed extraction leaves the current cards in place.
            if (prepareFile(restoreZip)) {
                processBackupSummary()
            } else {
                showMessage(getString(R.string.problem_reading_backup))
                this@BackupRestoreService.stopSelf()
            }
        }
    }

    /**
     * Returns true only when the whole archive was extracted. The finally block deletes the
     * downloaded zip whether extraction succeeds or fails, and the outer catch turns errors from
     * opening the file into false.
     */
    private fun prepareFile(restoreZip: String): Boolean {
        try {
            val backupDataFolderPath = ScanBizCardApplication.getRestoreDirectory().path
            val imageCachePath = ScanBizCardApplication.getSDFilesDirectory().path
            val fileInputStream = FileInputStream(restoreZip)
            val zipInputStream = ZipInputStream(fileInputStream)
            try {
                // Opening the archive reads its central directory, so a cut or corrupt file fails
                // here. Existing .jpg images are removed only after that, before extraction.
                ZipFile(restoreZip).close()
                deleteCardImages()
                var zipEntry: ZipEntry
                // nextEntry returns null after the last entry, which ends the loop.
                while ((zipInputStream.nextEntry.also { zipEntry = it }) != null) {
                    // JSON summaries go to the restore folder, everything else to the image folder
                    val path =
                        if (zipEntry.name.contains(".json"))
                            backupDataFolderPath
                        else
                            imageCachePath
                    val finalFile = File(path, zipEntry.name)
                    // An entry whose name resolves outside its target folder, such as "../x.jpg",
                    // is skipped without writing anything.
                    if (!isInsideFolder(path, finalFile)) {
                        zipInputStream.closeEntry()
                        continue
                    }
                    val fileOutputStream = FileOutputStream(finalFile)
                    val bufferedOutputStream = BufferedOutputStream(fileOutputStream)
                    val bytesIn = ByteArray(1024)
                    while (true) {
                        val read = zipInputStream.read(bytesIn)
                        if (read == -1) {
                            break
                        }
                        bufferedOutputStream.write(bytesIn, 0, read)
                    }
                    // Closing the entry moves the stream to the next one.
                    zipInputStream.closeEntry()
                    bufferedOutputStream.close()
                    fileOutputStream.close()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                return false
            } finally {
                // Runs after the return in the catch as well, so the streams are closed and the
                // zip removed on both outcomes.
                zipInputStream.close()
                fileInputStream.close()
                val file = File(restoreZip)
                if (file.exists()) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator is added so a sibling such as
     * /img2/a passes neither for /img nor for the folder itself. For example, with base /data/img
     * the entry "../x" becomes /data/x and is rejected.
     */
    private fun isInsideFolder(folderPath: String, file: File): Boolean {
        val basePath = File(folderPath).canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    private fun processBackupSummary() {
        val restoreDataFolder = ScanBizCardApplication.getRestoreDirectory()
        if (restoreDataFolder.exists()) {
            // All current cards are cleared before any backup card is created, so the restore
            // replaces data rather than merging.
            clearExistingCardsData()
            val dataStore = ScanBizCardApplication.getInstance().dataStore
            // listFiles gives no set order, so backup.json may be read before or after the card
            // files.
            val fileArray = restoreDataFolder.listFiles()
            fileArray.asSequence().forEachIndexed() { filesProcessed, file ->
                if (file.name == "backup.json") {
                    for (folder in Gson().fromJson(
                        readSummary(file),
                        BackupSummaryBean::class.java
                    ).folders) {
                        // Folder ids come from the JSON and are converted with toInt before the
                        // folders are created.
                        dataStore.createNewFolder(folder.id.toInt(), folder.name, true)
                    }
                } else if (file.name.contains(".json")) {
                    val cardSummaryBean = Gson().fromJson<CardSummaryBean>(
                        readSummary(file),
                        CardSummaryBean::class.java
                    )
                    // Gson returns null for empty input, which is what readSummary gives when the
                    // file cannot be opened, so such a card is skipped.
                    if (cardSummaryBean != null) {
                        for (folderId in cardSummaryBean.folderIds) {
                            dataStore.moveCardToFolder(cardSummaryBean.id, folderId)
                        }
                        dataStore.createBizCardFromBackup(
                            cardSummaryBean.id,
                            cardSummaryBean.createdTimestamp,
                            cardSummaryBean.isFirstSide,
                            cardSummaryBean.modifiedTimestamp,
                            cardSummaryBean.otherSideId,
                            cardSummaryBean.transcriptionStatus,
                            cardSummaryBean.notes
                        )
                        for (imageItem in cardSummaryBean.items) {
                            dataStore.addCardScanItem(
                                cardSummaryBean.id, ScanItem(
                                    imageItem.text, imageItem.customLabel,
                                    imageItem.type,
                                    BackupManager.deSerializeRectangles(imageItem.rectangles),
                                    imageItem.userSaved, imageItem.confidence.toFloat(),
                                    imageItem.block, imageItem.line, imageItem.column, imageItem.position, 0
                                )
                            )
                        }
                        // The web-sync mapping is stored only for positive ids; 0 or below means
                        // no mapping.
                        if (cardSummaryBean.webSyncId > 0) {
                            dataStore.insertLocalId(
                                BizCardDataStore.WebIdObjectType.CARD,
                                cardSummaryBean.webSyncId, cardSummaryBean.id
                            )
                        }
                    }
                }
                // Progress is the file index times 100 divided by the file count, using integer
                // math. For example, index 3 of 8 files gives 37. Index 0 is skipped, and the last
                // index gives (n-1)*100/n, so the bar is just below 100 when the loop ends.
                if (filesProcessed > 0 && fileArray.isNotEmpty()) {
                    updateNotification((filesProcessed * 100 / fileArray.size))
                }
            }

            showMessage("Restore complete successfully.")
            this.stopSelf()
            SBCAnalytics.getInstance().addMixpanelEvent("restore completed")
        }
    }

    /**
     * Lines are joined without separators, which JSON accepts since newlines are only whitespace.
     * If reading fails, the text read so far is returned, and an empty string if the file never
     * opened.
     */
    private fun readSummary(file: File): String {
        var builder = StringBuilder()
        try {
            val fileInputStream = FileInputStream(file)
            val inputStreamReader = InputStreamReader(fileInputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            builder = StringBuilder()
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                builder.append(line)
            }

            fileInputStream.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return builder.toString()
    }

    private fun clearExistingCardsData() {
        ScanBizCardApplication.getInstance().dataStore.clearPreviousUserCards()
    }

    /**
     * Only names containing ".jpg" are removed; other files in the image folder stay.
     */
    private fun deleteCardImages() {
        val imageCacheFolder = ScanBizCardApplication.getSDFilesDirectory()
        if (imageCacheFolder.exists()) {
            val fileArray = imageCacheFolder.listFiles()
            for (file in fileArray) {
                if (file.name.contains(".jpg")) {
                    file.delete()
                }
            }
        }
    }



    /**
     * Callers run on the executor or IO threads, so the toast is posted on the main thread; the
     * message is styled through CBFont first.
     */
    private fun showMessage(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(
                applicationContext,
                CBFont.getMuseo300Font(message),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // Removes the progress notification when the service ends, whichever path stopped it.
        this.notificationManagerCompat?.cancel(NOTIFICATION_ID)
        super.onDestroy()

    }

    companion object {
        /**
         * Starting value of the backup progress bar.
         */
        private const val PROGRESS_CURRENT = 0
        /**
         * Maximum of the bar, so progress values are percentages.
         */
        private const val PROGRESS_MAX = 100
        /**
         * Shared by the foreground call, every update and the cancel in onDestroy, so they all act
         * on one notification.
         */
        private const val NOTIFICATION_ID = 2
    }
}
