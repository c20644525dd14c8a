/*
 * Runs on-device text recognition over a bitmap and turns the recognised lines into typed ScanItem
 * results, doing all the work inside the constructor. The recognised blocks, plus a list of lines
 * sorted by height, go to a fixed sequence of field processors that fill one shared ResultData.
 * The person name is then stripped of text matching the title patterns. Leftover line text is
 * collected as unknown fields, and everything is flattened into resultList. Once construction
 * finishes, results is ready with no further calls.
 */
package com.fenbelix.imageProcessor

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.Text
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import com.fenbelix.imageProcessor.fieldsProcessors.AddressProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.CompanyNameProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.EmailProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.JobTitleProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.NumberProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.PersonNameProcessor
import com.fenbelix.imageProcessor.fieldsProcessors.WebSiteProcessor
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.SizeLine
import com.fenbetec.ScanItem
import java.util.regex.Pattern

class ImageProcessor(context: Context, bitmap: Bitmap) {

    /**
     * Filled once by prepareResult at the end of init and exposed through results.
     */
    private val resultList = ArrayList<ScanItem>()


    init {
        val resultData = ResultData()
        val textBlocks = ArrayList<TextBlock>()
        val sizeLines = ArrayList<SizeLine>()

        // The recognizer is built per instance and released right after detection, whether or not
        // it was operational; when it is not, textBlocks stays empty and every processor receives
        // empty input.
        val textRecognizer = TextRecognizer.Builder(context).build()

        if (textRecognizer.isOperational) {
            val origFrame = Frame.Builder()
                .setBitmap(bitmap)
                .build()
            val items = textRecognizer.detect(origFrame)

            // detect returns a sparse array, so blocks are read by position with valueAt rather
            // than by key.
            for (i in 0 until items.size()) {
                val item = items.valueAt(i)
                textBlocks.add(item)
            }
        }
        textRecognizer.release()

        // Each block's component lines become SizeLine entries that pair the line height with its
        // text.
        textBlocks.forEach { textBlock ->
            textBlock.components.forEach { line ->
                sizeLines.add(SizeLine(getLineHeightDiff(line), line.value))
            }
        }

        // Tallest lines come first, so processors given sizeLines see the most prominent text
        // first.
        sizeLines.sortByDescending { it.blockHeightDiff }

        // Order matters: every processor writes into the same resultData, correctPersonName must
        // follow PersonNameProcessor, and addIgnoreFields and prepareResult read every field, so
        // they run last.
        EmailProcessor(textBlocks, resultData, sizeLines)
        WebSiteProcessor(textBlocks, resultData)
        JobTitleProcessor(textBlocks, resultData)
        PersonNameProcessor(textBlocks, resultData, sizeLines)
        correctPersonName(resultData)
        CompanyNameProcessor(textBlocks, resultData, sizeLines)
        NumberProcessor(textBlocks, resultData)
        AddressProcessor(textBlocks, resultData, context)
        addIgnoreFields(resultData, sizeLines)
        prepareResult(resultData)
    }

    /**
     * Returns resultList itself as a read-only List view, not a copy.
     */
    val results: List<ScanItem>
        get() = resultList

    /**
     * Output order is fixed: name, companies, emails, web sites, numbers, department, titles,
     * unknowns, then addresses. An empty name or department is skipped; the other fields are added
     * as they stand.
     */
    private fun prepareResult(resultData: ResultData) {
        if (resultData.firstAndLastName.isNotEmpty()) {
            resultList.add(
                ScanItem(
                    resultData.firstAndLastName,
                    ScanItem.Type.OCRElementTypeFirstNameLastName
                )
            )
        }

        for (element in resultData.companies) {
            resultList.add(ScanItem(element, ScanItem.Type.OCRElementTypeCompany))
        }
        for (element in resultData.emails) {
            resultList.add(ScanItem(element, ScanItem.Type.OCRElementTypeEmailWork))
        }
        for (element in resultData.webSites) {
            resultList.add(ScanItem(element, ScanItem.Type.OCRElementTypeURL))
        }
        for (element in resultData.numbers) {
            resultList.add(ScanItem(element.number, element.type))
        }

        if (resultData.department.isNotEmpty()) {
            resultList.add(
                ScanItem(
                    resultData.department,
                    ScanItem.Type.OCRElementTypeDepartment
                )
            )
        }

        for (element in resultData.jobTitles) {
            resultList.add(ScanItem(element, ScanItem.Type.OCRElementTypeTitle))
        }

        for (element in resultData.ignores) {
            resultList.add(ScanItem(element, ScanItem.Type.OCRElementTypeUnknown))
        }

        // Each address expands to five items that share its index j; for example, the second
        // address yields address, city, state, country and zip items all tagged 1, so they can be
        // grouped again.
        for ((j, element) in resultData.addresses.withIndex()) {
            resultList.add(ScanItem(element.addressLine, ScanItem.Type.OCRElementTypeAddress, j))
            resultList.add(ScanItem(element.city, ScanItem.Type.OCRElementTypeCity, j))
            resultList.add(ScanItem(element.state, ScanItem.Type.OCRElementTypeState, j))
            resultList.add(ScanItem(element.country, ScanItem.Type.OCRElementTypeCountry, j))
            resultList.add(ScanItem(element.zipCode, ScanItem.Type.OCRElementTypeZipCode, j))
        }
    }


    /**
     * Removes text matching the joined title patterns from the name. The match runs on the
     * lowercased, trimmed name, and the stored name becomes lowercase only when a match is found.
     * For example, if "director" matched in "Jane Doe Director", the stored name would become
     * "jane doe".
     */
    private fun correctPersonName(resultData: ResultData) {
        // The three pattern strings are joined by plain concatenation into one regex source.
        var patternStr = ""
        patternStr += Patterns.JOB_TITLE_ENGLISH
        patternStr += Patterns.JOB_TITLE_FRENCH
        patternStr += Patterns.JOB_TITLE_ITALIAN

        val pattern = Pattern.compile(patternStr)
        val name = resultData.firstAndLastName.toLowerCase().trim()
        val matcher = pattern.matcher(name)
        if (matcher.find()) {
            if (matcher.group().isNotEmpty()) {
                resultData.firstAndLastName = name.replace(matcher.group(), "").trim()
            }
        }
    }

    /**
     * Gives the height of a recognised line in pixels, taken as the y distance from the first
     * corner point to the fourth; for example, corner y values 40 and 72 give 32.
     */
    private fun getLineHeightDiff(line: Text): Int {
        val points = line.cornerPoints
        val p1 = points[0]
        val p2 = points[3]

        return p2.y.toInt() - p1.y.toInt()
    }

    /**
     * Collects leftover text as unknown fields. Each line, tallest first, is lowercased and
     * stripped of every value already assigned to a field, then of dots, and is kept only when
     * more than two characters remain. For example, "Acme Inc. Sales" with company "acme inc"
     * leaves ". sales", then "sales", which is kept.
     */
    private fun addIgnoreFields(resultData: ResultData, sortedList: List<SizeLine>) {
        for (line in sortedList) {
            var str = line.lineValue.toLowerCase()
            str =
                str.replace(resultData.firstAndLastName.toLowerCase(), "").trim()
            str =
                str.replace(resultData.department.toLowerCase(), "").trim()
            str =
                str.replace(resultData.department.toLowerCase(), "").trim()

            // Number strings are removed as they stand, without lowercasing.
            for (phoneNumber in resultData.numbers) {
                str =
                    str.replace(phoneNumber.number, "").trim()
            }

            for (jobTitle in resultData.jobTitles) {
                str =
                    str.replace(jobTitle.toLowerCase(), "").trim()
            }

            for (webSite in resultData.webSites) {
                str =
                    str.replace(webSite.toLowerCase(), "").trim()
            }

            for (email in resultData.emails) {
                str =
                    str.replace(email.toLowerCase(), "").trim()
            }

            for (company in resultData.companies) {
                str =
                    str.replace(company.toLowerCase(), "").trim()
            }

            for (address in resultData.addresses) {
                str =
                    str.replace(address.addressLine.toLowerCase(), "").trim()
                str =
                    str.replace(address.city.toLowerCase(), "").trim()
                str =
                    str.replace(address.state.toLowerCase(), "").trim()
                str =
                    str.replace(address.zipCode.toLowerCase(), "").trim()
                str =
                    str.replace(address.country.toLowerCase(), "").trim()
                str =
                    str.replace(address.locationCode.toLowerCase(), "").trim()
            }

            str = str.replace(".", "").trim()

            if (str.length > 2) {
                resultData.ignores.add(str)
            }
        }
    }


}
