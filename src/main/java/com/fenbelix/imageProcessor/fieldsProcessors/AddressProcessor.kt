/*
 * Pulls postal addresses out of recognized text blocks and adds them to the shared ResultData. All
 * the work runs in the constructor. It keeps the lines of each block that match the address-block
 * pattern and have no phone number or '@'. For each block it builds one AddressResult, line by
 * line, from the zip code, city and state (findZipAndCity), a street line and a country word. When
 * no country is found any other way, findZipAndCity matches the state against the
 * location_codes.json asset, which getCountriesFromAsset reads and parses.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import android.content.Context
import com.google.android.gms.vision.text.TextBlock
import com.google.gson.Gson
import com.fenbelix.imageProcessor.Patterns
import com.fenbelix.imageProcessor.isContainsAtTheRate
import com.fenbelix.imageProcessor.isValidName
import com.fenbelix.imageProcessor.toTitleCase
import com.fenbelix.imageProcessor.results.AddressResult
import com.fenbelix.imageProcessor.results.Block
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.wrapper.LocationWrapper
import com.fenbetec.CommonUtils
import java.util.Locale
import java.util.regex.Pattern

/**
 * Constructing the object has the side effect of appending to results.addresses; context is used
 * only to open the location asset.
 */
class AddressProcessor(blocks: List<TextBlock>, results: ResultData, private val context: Context) {

    private val blockPattern: Pattern
    private val addressLinePattern: Pattern
    private val cityPattern: Pattern

    init {
        val blockPatternBuilder = StringBuffer()
        // The fragments are joined with no separator, so the compiled regex is exactly their
        // concatenated text.
        for (p in Patterns.ADDRESS_BLOCK_PATTERNS) blockPatternBuilder.append(p)
        val addressLinePatternBuilder = StringBuffer()
        for (p in Patterns.ADDRESS_LINE_PATTERNS) addressLinePatternBuilder.append(p)
        // Only the block pattern ignores case; the address-line pattern is instead applied to
        // lowercased text further down.
        blockPattern = Pattern.compile(blockPatternBuilder.toString(), Pattern.CASE_INSENSITIVE)
        addressLinePattern = Pattern.compile(addressLinePatternBuilder.toString())
        cityPattern = Pattern.compile(Patterns.CITY_PATTERN)

        val addressSet = mutableSetOf<AddressResult>()
        val blockList = mutableListOf<Block>()
        for (b in blocks) {
            val blockData = Block()
            for (bc in b.components) {
                val line = bc.value.lowercase(Locale.getDefault())
                // Dots are removed only for this match; the stored line is the original bc.value
                // with its case and dots intact.
                val addressMatcher = blockPattern.matcher(line.replace(".", ""))
                if (addressMatcher.find()) {
                    val phoneBuilder = StringBuffer()
                    // The phone regex is rebuilt and recompiled for every line that passes the
                    // block match.
                    for (p in Patterns.PHONE_PATTERNS) phoneBuilder.append(p)
                    val isPhoneExisted = Pattern.compile(phoneBuilder.toString()).matcher(line).find()
                    val isEmailExisted = isContainsAtTheRate(line)
                    // A line that matches the address pattern is still dropped if it holds a phone
                    // number or an '@'.
                    if (!isPhoneExisted && !isEmailExisted) {
                        blockData.lines.add(bc.value)
                    }
                }
            }
            // Blocks with no surviving lines yield no address.
            if (blockData.lines.isNotEmpty()) blockList.add(blockData)
        }
        for (ad in blockList) {
            // A single result is shared by all lines of the block, so fields found on an earlier
            // line persist and a later line may overwrite them.
            val addressResult = AddressResult()
            for (line in ad.lines) {
                // ZipCode and city processor
                findZipAndCity(line, addressResult)

                // address processor
                if (ad.lines.size == 1) {
                    // For a one-line block, the zip, city and state already extracted are cut out
                    // before the street-line test, so only the street part is kept.
                    val lineWithoutZipAndCity = line.replace(addressResult.zipCode, "")
                        .replace(addressResult.city, "").replace(addressResult.state, "")
                    val addressLine = lineWithoutZipAndCity.lowercase(Locale.getDefault())
                    if (addressLinePattern.matcher(addressLine).find()) {
                        if (addressResult.addressLine.isEmpty()) {
                            // Keeps the text after the first colon and before the first pipe, e.g.
                            // "Addr: 12 Main St | Suite 4" gives " 12 Main St ". Without a colon,
                            // the whole start of the line is kept.
                            addressResult.addressLine = lineWithoutZipAndCity.substringAfter(":").substringBefore("|")
                        }
                    }
                } else if (ad.lines.size > 2) {
                    val addressLine = line.lowercase(Locale.getDefault())
                    if (addressLinePattern.matcher(addressLine).find()) {
                        if (addressResult.addressLine.isEmpty()) {
                            addressResult.addressLine = line.substringAfter(":").substringBefore("|")
                            // The second line is added as a continuation unless it repeats the
                            // first line or holds the zip code (the one found so far, else its own).
                            val zip = addressResult.zipCode.ifEmpty { AddressResult().also { findZipAndCity(ad.lines[1], it) }.zipCode }
                            if (!addressResult.addressLine.equals(ad.lines[1], true)
                                && (zip.isEmpty() || !ad.lines[1].contains(zip))) addressResult.addressLine += ", ${ad.lines[1]}"
                        }
                    }
                } else {
                    val addressLine = line.lowercase(Locale.getDefault())
                    if (addressLinePattern.matcher(addressLine).find()) {
                        if (addressResult.addressLine.isEmpty()) {
                            addressResult.addressLine = line.substringAfter(":").substringBefore("|")
                        }
                    }
                }

                // Country Processor
                if (addressResult.country.isEmpty()) {
                    // Each word is tested separately, and a later matching word overwrites an
                    // earlier one in the same line.
                    for (wd in line.split(" ")) {
                        val countryMatcher = Pattern.compile(Patterns.COUNTRY_TITLE).matcher(wd.lowercase(Locale.getDefault()))
                        if (countryMatcher.find()) addressResult.country = countryMatcher.group().toTitleCase()
                    }
                }

                // The same block result can be added once per line; how many entries the set keeps
                // depends on AddressResult equality.
                if (addressResult.zipCode.isNotEmpty() || addressResult.addressLine.isNotEmpty() || addressResult.city.isNotEmpty()
                    || addressResult.state.isNotEmpty() || addressResult.country.isNotEmpty()) addressSet.add(addressResult)
            }
        }
        results.addresses.addAll(addressSet)
    }

    private fun findZipAndCity(line: String, addressResult: AddressResult) {
        var lineCopy = line
        // For box lines, everything up to the first comma is dropped, e.g. "PO Box 12, Austin TX
        // 78701" becomes " Austin TX 78701". A line with no comma is left whole.
        if (lineCopy.lowercase(Locale.getDefault()).contains("box")) {
            lineCopy = lineCopy.substringAfter(",")
        }

        val matcher1 = Pattern.compile(Patterns.STATE_CODE_ZIP_PATTERN).matcher(lineCopy)
        if (matcher1.find()) {
            addressResult.zipCode = matcher1.group(2)
            // Commas are removed and the text after the first space is kept, e.g. ", TX" becomes "
            // TX" and then "TX".
            val stateName = matcher1.group(1).replace(",", "").substringAfter(" ")
            if (isValidName(stateName) && stateName.isNotEmpty()) addressResult.state = stateName
            // The country is set from the state here even when this line set no new state, so it
            // may use a state left by an earlier line.
            addressResult.country = CommonUtils.getCountryForState(addressResult.state)

            // The state is removed first so that the city search cannot return it.
            val lineWithoutState = lineCopy.replace(addressResult.state, "")

            // The city is tried in three ways in turn: the city pattern, the text before the first
            // comma, and the text between a pipe and the zip code.
            val cityMatcher = cityPattern.matcher(lineWithoutState)
            if (cityMatcher.find()) {
                val city = cityMatcher.group().replace(",", "").replace(addressResult.zipCode, "")
                if (isValidName(city) && city.isNotEmpty()) addressResult.city = city
            } else {
                val cityResult = lineWithoutState.substringBefore(",").replace(addressResult.zipCode, "")
                if (isValidName(cityResult) && cityResult.isNotEmpty()) addressResult.city = cityResult
                else {
                    val cityResult1 = lineWithoutState.substringBefore(addressResult.zipCode).substringAfter("|").replace(",", "")
                    if (isValidName(cityResult1) && cityResult1.isNotEmpty()) addressResult.city = cityResult1
                }
            }
        } else {
            val m2 = Pattern.compile(Patterns.STATE_CODE_ZIP_PATTERN2).matcher(lineCopy)
            // When the second pattern matches, the zip digits are searched only inside that match,
            // else in the whole line.
            val lineForZipCode = if (m2.find()) m2.group() else lineCopy
            val m3 = Pattern.compile(Patterns.DIGIT_ZIP).matcher(lineForZipCode)
            if (m3.find()) {
                addressResult.zipCode = m3.group()
                // The state is the text between the first comma and the zip, e.g. "Springfield,
                // Illinois 62701" gives " Illinois ", and the city gives "Springfield".
                val stateResult = lineCopy.substringAfter(",").substringBefore(addressResult.zipCode)
                if (isValidName(stateResult) && stateResult.isNotEmpty()) addressResult.state = stateResult

                // City result
                val cityResult = lineCopy.substringBefore(",").replace(addressResult.zipCode, "")
                if (isValidName(cityResult) && cityResult.isNotEmpty()) addressResult.city = cityResult
            }
        }

        // Find country using state
        if (addressResult.country.isEmpty() && addressResult.state.isNotEmpty()) {
            val stateProcessed = addressResult.state.trim()
            val countryWrapper = getCountriesFromAsset()
            for (country in countryWrapper.countries) {
                for (state in country.states) {
                    if (stateProcessed.equals(state.name, true)
                        || stateProcessed.equals(state.abbreviation, true)) addressResult.country = country.name
                }
            }
        }
    }

    /**
     * A failed read or a failed parse only prints the stack trace, and the method then returns the
     * empty default wrapper.
     */
    private fun getCountriesFromAsset(): LocationWrapper {
        var wrapper = LocationWrapper()
        try {
            val locationAsset = context.assets.open("location_codes.json").bufferedReader().use {
                it.readText()
            }
            try {
                wrapper = Gson().fromJson(locationAsset, LocationWrapper::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return wrapper
    }
}
