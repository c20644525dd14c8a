/*
 * Finds job titles by testing each word of each recognised line against a standalone-word title
 * regex and, on a hit, keeping that line's text in results.jobTitles. The first block with a hit
 * becomes results.nameBlock when none is set. It reads results.firstAndLastName to strip the
 * person's name from the kept text.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_ENGLISH
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_FRENCH
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_ITALIAN
import com.fenbelix.imageProcessor.isContainsDigits
import com.fenbelix.imageProcessor.isValidName
import com.fenbelix.imageProcessor.toTitleCase
import com.fenbelix.imageProcessor.results.ResultData
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Class to find out job title.
 *
 */

class JobTitleProcessor(blocks: List<TextBlock>, results: ResultData) {

    init {
        val jobTitlePattern = JOB_TITLE_ENGLISH + JOB_TITLE_FRENCH + JOB_TITLE_ITALIAN
        val listJobHint = jobTitlePattern.split("|")
        val patterns = ArrayList<String>()

        for (v in listJobHint) {
            // Each alternative must match as a standalone term; dropping the final "+|" below
            // removes the empty alternative that would match anything.
            val value = "(?:^|\\W)" + v.trim() + "(?:$|\\W)+|"
            patterns.add(value)
        }
        val stringBuilderJobTitle = StringBuffer()
        for (item in patterns) {
            stringBuilderJobTitle.append(item)
        }

        var jobHint = stringBuilderJobTitle.toString()
        jobHint = jobHint.substringBeforeLast("+|")

        val pattern = Pattern.compile(jobHint)
        val jobTitles = mutableSetOf<String>()

        for (block in blocks) {
            for (component in block.components) {
                val value = component.value.toLowerCase()
                for (item in value.split(" ")) {
                    // Commas and periods are stripped so "manager," still matches.
                    val item1 = item.replace(",", "").replace(".", "").trim()

                    val matcherJobPosition = pattern.matcher(item1.trim())

                    // The matched word must pass isValidName, and any line containing a digit is
                    // skipped.
                    if (matcherJobPosition.find() && matcherJobPosition.group()
                            .isNotEmpty() &&
                        matcherJobPosition.group().isValidName() &&
                        matcherJobPosition.group().isNotEmpty() && !component.value.isContainsDigits()
                    ) {

                        if (results.nameBlock == null) {
                            results.nameBlock = block
                        }
                        // Keeps text after the first colon, or the whole line when there is none.
                        // Example: "Title: Sales Director" leaves " sales director", which is
                        // trimmed and title-cased below.
                        val name = component.value.substringAfter(":").toLowerCase()
                        jobTitles.add(
                            name
                                .replace(results.firstAndLastName.toLowerCase(), "")
                                .replace("|", "")
                                .replace(",", "").trim().toTitleCase()
                        )

                    }
                }
            }
        }
        results.jobTitles = jobTitles
    }
}
