/*
 * Fills results.emails in three tiers, each tried only when the earlier tiers found nothing: raw
 * component text, then each ordered line, then each whole block, with the last two first passed
 * through prepareBlockForEmail.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns.EMAIL_PATTERNS
import com.fenbelix.imageProcessor.prepareBlockForEmail
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.SizeLine
import java.util.regex.Pattern

/**
 *  to find out email.
 */

class EmailProcessor(blocks: List<TextBlock>, results: ResultData, orderedLine: List<SizeLine>) {
    init {
        val emails = mutableSetOf<String>()
        val pattern = Pattern.compile(EMAIL_PATTERNS)
        loop@ for (block in blocks) {
            for (component in block.components) {
                val matcher = pattern.matcher(component.value)
                if (matcher.find()) {
                    // Only the first address per component is taken and lowercased; fallback
                    // matches keep their case.
                    emails.add(matcher.group().toLowerCase())
                }
            }
        }

        /**
         *  if emails is empty.
         */

        if (emails.isEmpty()) {
            for (sLine in orderedLine) {
                val matcher = pattern.matcher(sLine.lineValue.prepareBlockForEmail())
                if(matcher.find()){
                    emails.add(matcher.group())
                }
            }
        }

        if (emails.isEmpty()) {
            for (block in blocks) {
                val matcher = pattern.matcher(block.value.prepareBlockForEmail())
                if (matcher.find()) {
                    emails.add(matcher.group())
                }
            }
        }

        // Overwrites results.emails; the set drops exact duplicates.
        results.emails = emails
    }
}
