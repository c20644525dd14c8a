/*
 * Builds a zipped backup of the card database. A staging directory is wiped and refilled with
 * backup.json (creation time, card count and folders), then a pretty-printed JSON file per card
 * (metadata, folder ids, sugar export and scanned text items) and a copy of the card's jpg when it
 * exists. zipBackup then packs that directory into a date-named archive in filesDir, and the
 * staging directory is deleted. Two fields carry results between steps: writeBackupToLocalStorage
 * sets stagingFailed on a write error, and zipBackup sets zipFile, or clears it when zipping
 * fails. backup must reset the flag first and read both only after zipping.
 */
package com.fenbetec.googledrive

import com.google.gson.GsonBuilder
import com.fenbetec.ScanBizCardApplication
import com.fenbetec.googledrive.backup.BackupSummaryBean
import com.fenbetec.googledrive.backup.CardSummaryBean
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

object BackupManager : CoroutineScope
{
    private val job = Job()
    // The getter joins the single shared job with Dispatchers.IO each time the scope's context is
    // read.
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    @Throws(IOException::class)
    fun copyFile(sourceFile: File?, destFile: File)
    {
        if (!destFile.exists())
        {
            destFile.createNewFile()

            var source: FileChannel? = null
            var destination: FileChannel? = null

            try
            {
                source = FileInputStream(sourceFile).channel
                destination = FileOutputStream(destFile).channel
                // Transfers the whole source in one call, from position 0 for source.size() bytes:
                // a 50,000-byte jpg gives bytes 0 to 49,999.
                destination!!.transferFrom(source!!, 0, source.size())
            }
            finally
            {
                if (source != null)
                {
                    source.close()
                }
                if (destination != null)
                {
                    destination!!.close()
                }
            }
        }
    }

    // Path of the last archive zipBackup built, or null after a zip failure; backup returns it.
    internal var zipFile: File? = null

    // Blocks the caller until the archive is written. It returns zipFile as set by zipBackup, or
    // null when a staged file could not be written or the archive could not be zipped.
    fun backup(updater: BackupRestoreService.Updater): File?
    {
       // The value of the block's last expression becomes backup's return value.
       return runBlocking(Dispatchers.IO)
        {
            val backupDir = ScanBizCardApplication.getBackupDirectory()
            // Cleared on each run so a write failure from an earlier backup cannot make this one
            // return null.
            stagingFailed = false

            // Old staging files are deleted first so they cannot end up in the new archive; mkdirs
            // runs in both branches.
            if (backupDir.exists())
            {
                deleteRecursive(backupDir)
                backupDir.mkdirs()
            }
            else
            {
                backupDir.mkdirs()
            }

            val dataStore = ScanBizCardApplication.getInstance().dataStore

            val allItems = dataStore.allItems

            val summary = BackupSummaryBean()
            summary.createdOn = System.currentTimeMillis()
            summary.count = dataStore.numberOfCards.toLong()

            val folders = dataStore.folders
            // A null folders cursor skips the loop. Each row adds one folder with its _id and
            // name, and the cursor is closed afterwards.
            while (folders != null && folders.moveToNext())
            {
                val folder = BackupSummaryBean.Folders()
                folder.id = folders.getLong(folders.getColumnIndex("_id"))
                folder.name = folders.getString(folders.getColumnIndex("name"))
                summary.folders.add(folder)
            }
            folders?.close()

            // disableHtmlEscaping keeps characters such as < and & literal in names instead of
            // writing them as unicode escapes.
            val summaryJson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(summary)
            writeBackupToLocalStorage(backupDir.path, "backup.json", summaryJson)

            // i counts the cards handled so far and drives the progress percentage below.
            var i = 0
            while (allItems != null && allItems.moveToNext())
            {
                i++
                val cardSummaryBean = CardSummaryBean()
                val id = allItems.getLong(allItems.getColumnIndex("_id"))
                cardSummaryBean.id = id
                cardSummaryBean.modifiedTimestamp = allItems.getLong(allItems.getColumnIndex("modtimestamp"))
                cardSummaryBean.createdTimestamp =
                        allItems.getLong(allItems.getColumnIndex("timestamp"))
                cardSummaryBean.otherSideId = allItems.getLong(allItems.getColumnIndex("id_of_other_side"))
                // The flag is stored as an int, and only the value 1 maps to true.
                cardSummaryBean.isFirstSide = allItems.getInt(allItems.getColumnIndex("is_first_side")) == 1
                cardSummaryBean.webSyncId = dataStore.getWebId(id)
                cardSummaryBean.transcriptionStatus = allItems.getInt(allItems.getColumnIndex("manual_status"))
                cardSummaryBean.notes = allItems.getString(allItems.getColumnIndex("notes"))
                val foldersByCard = dataStore.getFoldersByCard(id)
                val list = ArrayList<Long>()
                // Collects every folder id linked to the card; a null or empty cursor leaves the
                // list empty.
                while (foldersByCard != null && foldersByCard.moveToNext())
                {
                    val folderId =
                            foldersByCard.getLong(foldersByCard.getColumnIndex("folderId"))
                    list.add(folderId)
                }
                foldersByCard?.close()

                cardSummaryBean.folderIds = list

                val sugarExported = dataStore.isSugarExported(id)
                // An export entry is added only for cards marked as sugar-exported, typed "sugar"
                // with the id and type from the data store.
                if (sugarExported)
                {
                    val export = CardSummaryBean.Exports()
                    export.exportType = "sugar"
                    export.id = dataStore.getSugarId(id)
                    export.value = dataStore.getSugarType(id)
                    cardSummaryBean.exports.add(export)
                }
                var scanItem = dataStore.getCardScanItems(id)
                // Each scan item becomes one Items entry; its rectangles go through
                // serializeRectangles and its confidence is widened to a double.
                for (point in scanItem)
                {
                    val items = CardSummaryBean.Items()
                    items.text = point.data
                    items.rectangles = serializeRectangles(point.rects)
                    items.confidence = point.confidence.toDouble()
                    items.type = point.rawType
                    items.column = point.column
                    items.line = point.line
                    items.position = point.position
                    items.block = point.block
                    items.customLabel = point.customLabel
                    items.userSaved = point.isUserValidated
                    cardSummaryBean.items.add(items)
                }
                // serializeSpecialFloatingPointValues lets Gson write NaN or Infinity confidences,
                // which it would otherwise reject with an exception.
                val json = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeSpecialFloatingPointValues().create().toJson(cardSummaryBean)

                // Files are named after the card id: card 42 gives 42.json here and 42.jpg below.
                writeBackupToLocalStorage(backupDir.path, id.toString() + ".json", json)

                try
                {
                    val s = id.toString() + ".jpg"
                    // The image is looked for under files/ in external storage, and a missing
                    // image is skipped. A copy error is only printed and does not set
                    // stagingFailed.
                    val sourceFile = File(ScanBizCardApplication.getExternalStorageDirectory(), "/files/$s")
                    val destFile = File(ScanBizCardApplication.getBackupDirectory(), s)
                    if (sourceFile.exists())
                    {
                        copyFile(sourceFile, destFile)
                    }
                }
                catch (e: IOException)
                {
                    e.printStackTrace()
                }

                // Integer percentage: the 3rd of 8 cards reports 3 * 100 / 8 = 37. The check on
                // count keeps the division away from zero.
                if (i > 0 && allItems.count > 0)
                {
                    updater.onUpdate(i * 100 / allItems.count)
                }
            }
            allItems?.close()
            // Runs only after every staged file is written and the cursor is closed; then only the
            // archive remains.
            zipBackup()
            if (backupDir.exists())
            {
                deleteRecursive(backupDir)
            }

            // When any staged file failed to write, the finished archive is deleted and null
            // returned; otherwise zipFile is returned, which is already null if zipping failed.
            if (stagingFailed) { zipFile?.delete(); null } else zipFile
        }
    }

    // Written by writeBackupToLocalStorage and read once at the end of backup.
    private var stagingFailed = false

    // Write errors are printed and mark the backup as failed, so backup returns null.
    internal fun writeBackupToLocalStorage(path: String, fileName: String, json: String)
    {
        try
        {
            // An existing file of the same name is overwritten; the JSON is written as UTF-8
            // bytes.
            val file = File(path, fileName)
            val stream = FileOutputStream(file)
            stream.write(json.toByteArray())
            stream.close()
        }
        catch (e: IOException)
        {
            e.printStackTrace()
            stagingFailed = true
        }
    }

    // Names the archive with an eight-digit year-month-day stamp in the default locale, so a
    // second backup on the same day replaces the first. On IOException the partial archive is
    // deleted and zipFile set to null.
    internal fun zipBackup()
    {
        try
        {
            val c = Calendar.getInstance()
            val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            val formattedDate = simpleDateFormat.format(c.time)

            val backupDir = ScanBizCardApplication.getBackupDirectory()
            zipFile = File(ScanBizCardApplication.getInstance().filesDir, "sbc_backup_$formattedDate.sbcbackup")

            if (zipFile!!.exists())
            {
                zipFile!!.delete()
            }

            val outputStream = FileOutputStream(zipFile)
            val zipOutputStream = ZipOutputStream(outputStream)
            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // file stream.
            addDir(backupDir, zipOutputStream)
            zipOutputStream.close()
        }
        catch (e: IOException)
        {
            e.printStackTrace()
            zipFile?.delete()
            zipFile = null
        }
    }

    // Children are deleted first because File.delete fails on a non-empty directory; the final
    // delete removes the file or the now-empty directory.
    fun deleteRecursive(fileOrDirectory: File)
    {
        if (fileOrDirectory.isDirectory)
        {
            for (child in fileOrDirectory.listFiles())
            {
                deleteRecursive(child)
            }
        }
        fileOrDirectory.delete()
    }

    // Copies x, y, width and height of each Rect as doubles in input order; an empty list gives an
    // empty result.
    internal fun serializeRectangles(rects: List<com.fenbetec.Rect>): ArrayList<CardSummaryBean.Rectangles>
    {
        val list = java.util.ArrayList<CardSummaryBean.Rectangles>()
        for (rect in rects)
        {
            val rectangles = CardSummaryBean.Rectangles()
            rectangles.x = rect.x.toDouble()
            rectangles.y = rect.y.toDouble()
            rectangles.width = rect.width.toDouble()
            rectangles.height = rect.height.toDouble()
            list.add(rectangles)
        }
        return list
    }

    // Writes one line per rectangle as "x y width height". toInt truncates toward zero, so 10.7,
    // 5.0, 100.0 and 20.2 become "10 5 100 20". An empty list gives an empty string.
    fun deSerializeRectangles(rectangles: ArrayList<CardSummaryBean.Rectangles>): String
    {
        val builder = StringBuilder()
        for (rect in rectangles)
        {
            builder.append(rect.x.toInt())
            builder.append(" ")

            builder.append(rect.y.toInt())
            builder.append(" ")

            builder.append(rect.width.toInt())
            builder.append(" ")

            builder.append(rect.height.toInt())
            builder.append("\n")
        }
        return builder.toString()
    }

    // Walks the staging directory one level deep. Plain files become entries named by file name,
    // and files inside a subdirectory become entries prefixed with that directory's name. Each
    // file is copied in 1024-byte chunks until read reports end of stream, and an IOException is
    // passed on to zipBackup.
    private fun addDir(dirObj: File, out: ZipOutputStream)
    {
        try
        {
            val files = dirObj.listFiles()
            val tmpBuf = ByteArray(1024)

            for (file in files)
            {
                if (!file.isDirectory)
                {
                    val input = FileInputStream(file)
                    out.putNextEntry(ZipEntry(file.name))
                    while (true)
                    {
                        val len = input.read(tmpBuf)
                        if (len <= 0)
                            break

                        out.write(tmpBuf, 0, len)
                    }
                    input.close()
                }
                else
                {
                    var path = file.name
                    // Adds the separator so that "images" and "a.jpg" form the entry
                    // "images/a.jpg"; zip entry names use "/".
                    if (!path.endsWith("/"))
                    {
                        path = "$path/"
                    }
                    val innerFiles = file.list()
                    for (innerFile in innerFiles)
                    {
                        val innerInput = FileInputStream(file.path + File.separator + innerFile)
                        out.putNextEntry(ZipEntry(path + innerFile))
                        while (true)
                        {
                            val len = innerInput.read(tmpBuf)
                            if (len <= 0)
                                break

                            out.write(tmpBuf, 0, len)
                        }
                        innerInput.close()
                    }
                }
            }
            // putNextEntry closes the previous entry by itself, so only the last entry still needs
            // closing here.
            out.closeEntry()
        }
        catch (e: IOException)
        {
            throw e
        }
    }

}
