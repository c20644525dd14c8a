/*
 * Finds phone numbers in OCR text lines and adds each one to results.numbers with a type. Lines
 * that match NUMBER_LINE_IDENTIFIER become candidates. Up to three numbers are taken from each
 * candidate by matching the combined phone regex, cutting the line after each hit and matching
 * again. An extension may be appended after a semicolon. If the phone regex finds nothing in a
 * line, the looser CAN_BE_A_NUMBER pattern is tried instead, and saveNumber picks the type from
 * the text the number came from.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns
import com.fenbelix.imageProcessor.canBePhoneNumber
import com.fenbelix.imageProcessor.isFax
import com.fenbelix.imageProcessor.isMobile
import com.fenbelix.imageProcessor.isPhone
import com.fenbelix.imageProcessor.isWorkPhone
import com.fenbelix.imageProcessor.results.NumberType
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbetec.ScanItem
import java.util.regex.Pattern

/**
 * All work happens during construction; the instance keeps no state, and its only output is what
 * it adds to results.numbers.
 */
class NumberProcessor(blocks: List<TextBlock>, results: ResultData) {

    init {
        processMobile(blocks, results)
    }

    private fun processMobile(blocks: List<TextBlock>, results: ResultData) {
        // The combined regex is the fragments joined in list order with nothing inserted between
        // them.
        val workingPatternBuffer = StringBuffer()
        for (pattern in Patterns.PHONE_PATTERNS)
            workingPatternBuffer.append(pattern)
        val extPatternBuffer = StringBuffer()
        for (pattern in Patterns.EXTENSION_PATTERNS)
            extPatternBuffer.append(pattern)
        val patExtension = Pattern.compile(extPatternBuffer.toString(), Pattern.CASE_INSENSITIVE)
        val patWorkingPhone = Pattern.compile(workingPatternBuffer.toString())
        val patPhoneExt = Pattern.compile(Patterns.DIGIT_EXT)
        val candidates = ArrayList<String>()
        val pat = Pattern.compile(Patterns.NUMBER_LINE_IDENTIFIER)

        for (block in blocks) {
            for (line in block.components) {
                if (pat.matcher(line.value).find()) {
                    candidates.add(line.value)
                }
            }
        }

        for (c in candidates) {
            var phone = ""

            val matcherWorking = patWorkingPhone.matcher(c)
            if (matcherWorking.find()) {
                phone = matcherWorking.group()
                // The extension is searched across the whole examined text, not just after the
                // number, and is skipped when that text reads as a fax. A hit turns the value into
                // number;ext, where ext is the first DIGIT_EXT match inside the extension text.
                if (!c.isFax()) {
                    val extMatcher = patExtension.matcher(c)

                    if (extMatcher.find()) {
                        val digit = patPhoneExt.matcher(extMatcher.group())
                        if (digit.find()) {
                            phone += ";${digit.group()}"
                        }
                    }
                }

                saveNumber(c, phone, results)

                // Raw number text (without extension) used to cut the line for the next search
                var finalC = matcherWorking.group()
                // Only the text after the first occurrence of the first number is searched again.
                // For a line 'A N1 B N2', the second search sees ' B N2', and saveNumber
                // classifies N2 by that remainder alone.
                val prev = c.substringAfter(finalC)
                val matcherWorking2 = patWorkingPhone.matcher(prev)
                if (matcherWorking2.find()) {
                    phone = matcherWorking2.group()
                    finalC = matcherWorking2.group()
                    if (!prev.isFax()) {
                        val extMatcher = patExtension.matcher(prev)

                        if (extMatcher.find()) {
                            val digit = patPhoneExt.matcher(extMatcher.group())
                            if (digit.find()) {
                                phone += ";${digit.group()}"
                            }
                        }
                    }

                    saveNumber(prev, phone, results)
                }

                // finalC is the second number when one was found, otherwise the first. In the
                // second case this remainder equals prev, which already failed to match, so at
                // most three numbers come from one line.
                val prevToAdditional = c.substringAfter(finalC)
                val matcherWorking3 = patWorkingPhone.matcher(prevToAdditional)
                if (matcherWorking3.find()) {
                    phone = matcherWorking3.group()
                    if (!prevToAdditional.isFax()) {
                        val extMatcher = patExtension.matcher(prevToAdditional)

                        if (extMatcher.find()) {
                            val digit = patPhoneExt.matcher(extMatcher.group())
                            if (digit.find()) {
                                phone += ";${digit.group()}"
                            }
                        }
                    }

                    saveNumber(prevToAdditional, phone, results)
                }
            }

            // The fallback runs only while phone is still empty. It matches against the line
            // lowercased with spaces removed, but classification still uses the original line.
            val clearC = c.toLowerCase().replace(" ", "")
            if (phone.isEmpty() && clearC.canBePhoneNumber()) {
                val patPhoneCandidate = Pattern.compile(Patterns.CAN_BE_A_NUMBER)
                val matcherCandidate = patPhoneCandidate.matcher(clearC)
                if (matcherCandidate.find()) {
                    if (matcherCandidate.group().length > 0)
                        saveNumber(c, matcherCandidate.group(), results)
                }
            }
        }
    }

    private fun saveNumber(candidate: String, number: String, results: ResultData) {
        // Checks run in this order and the first that passes decides the type, so text that passes
        // both isPhone and isFax is stored as a phone number; text passing none is stored as
        // other.
        if (candidate.isPhone()) {
            results.numbers.add(
                NumberType(
                    number,
                    ScanItem.Type.OCRElementTypePhoneNumber
                )
            )
        } else if (candidate.isMobile()) {
            results.numbers.add(
                NumberType(
                    number,
                    ScanItem.Type.OCRElementTypePhoneCell
                )
            )
        } else if (candidate.isWorkPhone()) {
            results.numbers.add(
                NumberType(
                    number,
                    ScanItem.Type.OCRElementTypePhoneWork
                )
            )
        } else if (candidate.isFax()) {
            results.numbers.add(
                NumberType(
                    number,
                    ScanItem.Type.OCRElementTypePhoneFax
                )
            )
        } else {
            results.numbers.add(
                NumberType(
                    number,
                    ScanItem.Type.OCRElementTypePhoneOther
                )
            )
        }
    }

}
