/*
 * Picks a person's full name from OCR text and stores it in results.firstAndLastName, which ends
 * up empty if nothing qualifies. Four strategies run in order, and each runs only while the name
 * is still empty. The first matches words against the local parts of e-mails already in
 * results.emails. The second takes the tallest line of results.nameBlock, the third looks for
 * e-mail-like tokens in orderedLine, and the fourth inspects entries 1 and 2 of orderedLine.
 * Because results.emails and results.nameBlock are read, they need to be filled before
 * construction.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import com.google.android.gms.vision.text.Text
import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns
import com.fenbelix.imageProcessor.isContainsAtTheRate
import com.fenbelix.imageProcessor.isContainsDigits
import com.fenbelix.imageProcessor.isContainsDot
import com.fenbelix.imageProcessor.isContainsDotDomains
import com.fenbelix.imageProcessor.isValidName
import com.fenbelix.imageProcessor.trimEmailHint
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.SizeLine
import java.util.regex.Pattern

class PersonNameProcessor(
    blocks: List<TextBlock>,
    results: ResultData,
    orderedLine: List<SizeLine>,
) {

    init {
        var firstAndLastName = ""
        val candidates = mutableSetOf<String>()
        // The three title lists are joined end to end and split on '|', so each piece is one
        // title. Each title is wrapped so it matches only when bounded by a non-word character or
        // the string edge.
        val titler = (Patterns.JOB_TITLE_ENGLISH + Patterns.JOB_TITLE_FRENCH + Patterns.JOB_TITLE_ITALIAN).split("|")
        val titlePatterns: ArrayList<String> = ArrayList()
        for (title in titler) {
            titlePatterns.add("(?:^|\\W)" + title.trim() + "(?:\$|\\W)+|")
        }
        val workingBuffer = StringBuffer()
        for (openPattern in titlePatterns) {
            workingBuffer.append(openPattern)
        }
        val titleCandidates = workingBuffer.toString()
        // Dropping the trailing '+|' keeps the alternation from ending in an empty branch, which
        // would let find() succeed on every line and reject every name.
        val patTitle = Pattern.compile(titleCandidates.substringBeforeLast("+|"))

        for (e in results.emails) {
            val emailLocalPart = e.substringBefore("@").toLowerCase()
            for (block in blocks) {
                for (line in block.components) {
                    val clearCandidate = line.value.toLowerCase()
                    val candidateWords =
                        clearCandidate.split(" ")
                    for (wordCandidate in candidateWords) {
                        val clearWord = wordCandidate
                            .replace(",", "")
                            .replace(".", "").trim()
                        val matcherTitle = patTitle.matcher(
                            clearCandidate.replace("-", "")
                                .replace("(", "")
                                .replace(")", "")
                                .replace(",", "")
                                .replace(".", "").trim()
                        )
                        // The word and the e-mail local part must contain one another. For local
                        // part 'jsmith' and line 'John Smith', the word 'smith' (five characters)
                        // qualifies, and the line is taken if it passes isValidName and holds no
                        // job title. Empty words from double spaces pass the contains test but
                        // fail the length check.
                        if (emailLocalPart.contains(clearWord) || (clearWord.contains(
                                emailLocalPart
                            ) && clearCandidate.isContainsAtTheRate())
                        ) {
                            if (clearWord.length > 2 && line.value.isValidName() && firstAndLastName.isEmpty() && !matcherTitle.find()) {
                                firstAndLastName = line.value.substringBefore(",")
                                    .substringBefore("|")
                            }
                        }
                    }
                }
            }
        }

        if (firstAndLastName.isEmpty() && results.nameBlock != null) {
            val linesByHeight: MutableList<SizeLine> = mutableListOf()
            results.nameBlock?.components?.forEach { line ->
                linesByHeight.add(SizeLine(line.getLineHeightDiff(), line.value))
            }
            // Only the tallest line of the name block is tried; if it fails isValidName, this
            // strategy yields nothing.
            val orderedLines = linesByHeight.sortedByDescending { it.blockHeightDiff }
            if (orderedLines[0].lineValue.isValidName()) {
                firstAndLastName = orderedLines[0].lineValue
            }
        }

        if (firstAndLastName.isEmpty()) {
            for (line in orderedLine) {
                val lineValue = line.lineValue
                // Candidates are single tokens with an '@' or a dot, longer than four characters
                // and free of digits.
                if ((lineValue.isContainsAtTheRate() || lineValue.isContainsDot()) &&
                    lineValue.length > 4 &&
                    !lineValue.isContainsDigits() &&
                    !lineValue.contains(" ")
                ) {
                    candidates.add(lineValue)
                }
            }

            for (c in candidates) {
                if (c.isContainsAtTheRate()) {
                    // The part before '@' is compared with every lowercased word of every line in
                    // both directions. The first line that has such a word longer than two
                    // characters and valid, and that itself passes isValidName, becomes the name.
                    val emailCandidate = c.substringBefore("@").trim()
                    for (block in blocks) {
                        for (line in block.components) {
                            val value = line.value
                            val clearCandidate = value.toLowerCase()
                            val candidateWords =
                                clearCandidate.split(" ").filter {
                                    emailCandidate.contains(it) || it.contains(emailCandidate)
                                }
                            for (wordCandidate in candidateWords) {
                                if (wordCandidate.length > 2 && wordCandidate.isValidName()) {
                                    if (line.value.isValidName() && firstAndLastName.isEmpty()) {
                                        firstAndLastName = line.value
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only entries 1 and 2 are examined, and the size check keeps index 2 in range. The first
        // entry passing isValidName decides the outcome, and the loop then breaks.
        if (firstAndLastName.isEmpty() && orderedLine.size > 2) {
            for (i in 1..2) {
                if (orderedLine[i].lineValue.isValidName()) {
                    val orderedLineValue = orderedLine[i].lineValue
                    if (orderedLineValue.isContainsDotDomains()) {
                        val matcherE = Pattern.compile(Patterns.STARTS_WITH_E).matcher(orderedLineValue)
                        var emailPrefix = ""
                        // If STARTS_WITH_E does not match, emailPrefix stays empty. Every word
                        // contains the empty string, so getResultFromEmailPrefix then returns the
                        // first line with any valid word longer than two characters.
                        if (matcherE.find()) {
                            val clearValue = orderedLineValue.trimEmailHint()
                            emailPrefix = clearValue.substringBefore(".")
                            if (results.emails.isEmpty())
                                // The cleaned value becomes the only e-mail, and only when none
                                // had been found before.
                                results.emails = mutableSetOf(clearValue)
                        }

                        firstAndLastName = getResultFromEmailPrefix(blocks, emailPrefix)
                        break
                    } else if (orderedLineValue.contains(" ")) {
                        firstAndLastName = orderedLineValue
                        break
                    } else {
                        // This loop has no break, so the last line with a space, no digits and no
                        // '@' wins.
                        for (line in orderedLine) {
                            if (line.lineValue.contains(" ") && !line.lineValue.isContainsDigits() && !line.lineValue.isContainsAtTheRate()) {
                                firstAndLastName = line.lineValue
                            }
                        }
                        break
                    }
                }
            }
        }

        results.firstAndLastName = firstAndLastName
    }

    private fun getResultFromEmailPrefix(blocks: List<TextBlock>, emailPrefix: String): String {
        for (block in blocks) {
            for (line in block.components) {
                val clearCandidate = line.value.toLowerCase()
                val candidateWords = clearCandidate.split(" ")
                for (wordCandidate in candidateWords) {
                    val clearWord = wordCandidate
                        .replace(",", "")
                        .replace(".", "").trim()
                    // The two-way contains test runs on words stripped of commas and periods. The
                    // returned line is cut at its first comma, then at its first pipe.
                    if (emailPrefix.contains(clearWord) || clearWord.contains(emailPrefix)) {
                        if (clearWord.length > 2 && clearWord.isValidName())
                            return line.value.substringBefore(",").substringBefore("|")
                    }
                }
            }
        }

        return ""
    }

    // Vertical extent of the line: lowest bottom corner minus highest top corner
    private fun Text.getLineHeightDiff(): Int {
        val leftTopPoint = cornerPoints[0]
        val leftBottomPoint = cornerPoints[3]
        val rightTopPoint = cornerPoints[1]
        val rightBottomPoint = cornerPoints[2]

        val maxYPoint = if (leftBottomPoint.y > rightBottomPoint.y) {
            leftBottomPoint.y
        } else {
            rightBottomPoint.y
        }
        val minYPoint = if (leftTopPoint.y > rightTopPoint.y) {
            rightTopPoint.y
        } else {
            leftTopPoint.y
        }
        // For top corners at y 10 and 12 and bottom corners at y 40 and 38, the result is 40 - 10
        // = 30.
        return maxYPoint - minYPoint
    }

}
