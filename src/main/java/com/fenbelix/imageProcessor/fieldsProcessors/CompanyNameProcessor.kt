/*
 * Picks a company name for a scanned card and stores it, with any department, in the shared
 * ResultData during construction. Sources are tried in a fixed order, and each later step runs
 * only while the company set is still empty: lines with company hint words, then the first or
 * second ordered line, then words that echo an email domain or a website name, and finally the
 * email domain itself. It reads results.emails, webSites and firstAndLastName when built, so the
 * fallbacks act only if those are already filled.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import android.util.Log
import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns.COMPANY_HINT_PATTERNS
import com.fenbelix.imageProcessor.Patterns.COMPANY_TO_IGNORE
import com.fenbelix.imageProcessor.Patterns.DEPARTMENT_PATTERNS
import com.fenbelix.imageProcessor.Patterns.EMAIL_PATTERNS
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_ENGLISH
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_FRENCH
import com.fenbelix.imageProcessor.Patterns.JOB_TITLE_ITALIAN
import com.fenbelix.imageProcessor.Patterns.WEB_PATTERN
import com.fenbelix.imageProcessor.isPopularDomain
import com.fenbelix.imageProcessor.isContainsAtTheRate
import com.fenbelix.imageProcessor.isValidCompany
import com.fenbelix.imageProcessor.isValidName
import com.fenbelix.imageProcessor.toTitleCase
import com.fenbelix.imageProcessor.results.ResultData
import com.fenbelix.imageProcessor.results.SizeLine
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.regex.Pattern

class CompanyNameProcessor(blocks: List<TextBlock>, results: ResultData, orderedLine: List<SizeLine>) {

    /**
     * Uses the raw concatenation of the three title constants, without the standalone-word
     * wrapping built in init, so a title found anywhere inside the line counts; a zero-length
     * match does not.
     */
    private fun isTitle(line: String): Boolean {
        val jobTitlePattern = JOB_TITLE_ENGLISH + JOB_TITLE_ITALIAN + JOB_TITLE_FRENCH
        val matcherJobTitle = Pattern.compile(jobTitlePattern).matcher(line.toLowerCase().trim())
        return matcherJobTitle.find() && matcherJobTitle.group().isNotEmpty()
    }

    /**
     * Takes the first letter and each letter after a space, then strips spaces. "&", "of" and
     * "and" are removed as substrings, not whole words. Example: "Bank of America" becomes "bank
     * america", giving "B A" and then "BA". The loop stops one short of the end so index + 1 stays
     * in range, and text that is empty after removal gives an empty string.
     */
    private fun getInitials(line: String): String {
        val text = line.toLowerCase().replace("&", "").replace("of", "").replace("and", "")
        val str = StringBuilder()
        if (text.isNotEmpty()) {
            str.append(text[0].toUpperCase())
            for (index in 1 until text.length - 1) {
                if (text[index] == ' ') {
                    str.append(text[index + 1].toUpperCase())
                }
            }
        }
        val abbreviation = str.toString()
        Log.d("Print..........", "abbreviation ${abbreviation.replace(" ", "")}")
        return abbreviation.replace(" ", "")
    }

    init {
        val stringBuilder = StringBuffer()
        // Items are joined with nothing between them, so any alternation must already be inside
        // the items.
        for (item in COMPANY_HINT_PATTERNS) {
            stringBuilder.append(item)
        }

        val department = StringBuffer()
        for (item in DEPARTMENT_PATTERNS) {
            department.append(item)
        }

        val pattern = Pattern.compile(WEB_PATTERN)
        val jobTitlePattern = JOB_TITLE_ENGLISH + JOB_TITLE_FRENCH + JOB_TITLE_ITALIAN

        var jobHint = ""
        val listJobHint = jobTitlePattern.split("|")
        val patterns = ArrayList<String>()

        // Each title must stand alone, bounded by the start or end of the line or by a non-word
        // character. Example: "ceo|cto" becomes "(?:^|\W)ceo(?:$|\W)+|(?:^|\W)cto(?:$|\W)+|".
        for (v in listJobHint) {
            val value = "(?:^|\\W)" + v.trim() + "(?:$|\\W)+|"
            patterns.add(value)
        }

        val stringBuilderJobTitle = StringBuffer()
        for (item in patterns) {
            stringBuilderJobTitle.append(item)
        }

        jobHint = stringBuilderJobTitle.toString()
        // Cutting the last "+|" removes the trailing empty alternative, which would match every
        // line.
        jobHint = jobHint.substringBeforeLast("+|")

        val companies: MutableSet<String> = LinkedHashSet()
        val emails = results.emails
        val webSites = results.webSites

        val patternCompany = Pattern.compile(stringBuilder.toString())
        val patternDepartment = Pattern.compile(department.toString())
        val patternEmail = Pattern.compile(EMAIL_PATTERNS)
        val patternCompanyToIgnore = Pattern.compile(COMPANY_TO_IGNORE)
        val patternJobTitle = Pattern.compile(jobHint)

        // One space-joined text per block, later searched for lines whose initials spell a short
        // email domain.
        val list = LinkedHashSet<String>()
        val stringBuilderCompany = java.lang.StringBuilder()

        loop1@ for (block in blocks) {
            stringBuilderCompany.clear()
            for (component in block.components) {
                stringBuilderCompany.append(component.value.trim() + " ")

                val line = component.value.toLowerCase()
                val matcher = patternCompany.matcher(line)
                val matcherEmail = patternEmail.matcher(line)
                val matcherJobTitle = patternJobTitle.matcher(line.trim())
                // A line counts only when it has a company hint and has neither an email address
                // nor a standalone job title.
                if (matcher.find() && !matcherEmail.find() &&  !matcherJobTitle.find()) {
                    val group = matcher.group()
                    if (line.contains(group)) {
                        companies.add(line.toTitleCase())
                    }
                }
            }
            list.add(stringBuilderCompany.toString())
        }

        // Needs more than two ordered lines. If the first line holds the person's name, only the
        // second line is tried, and a title there adds nothing.
        if (companies.isEmpty() && orderedLine.size > 2) {
            val firstLine = orderedLine.first().lineValue
            if (results.firstAndLastName.isNotEmpty() && firstLine.contains(results.firstAndLastName)
                && isValidCompany(orderedLine[1].lineValue)
            ) {
                if (!isTitle(orderedLine[1].lineValue)) companies.add(orderedLine[1].lineValue)
            } else if (isValidCompany(firstLine) && (results.firstAndLastName.isEmpty() || !firstLine.contains(results.firstAndLastName))
                && !isTitle(firstLine)
            ) {
                companies.add(firstLine)
            }
        }

        if (companies.isEmpty()) {
            for (email in emails) {
                val domain = email.substringAfter("@").substringBefore(".").toLowerCase()
                loop1@ for (block in blocks) {
                    for (component in block.components) {
                        val value = component.value.toLowerCase()
                        for (item in value.split(" ")) {
                            val item1 = item.replace(",", "").replace(".", "").trim()

                            val matcherCompanyToIgnore = patternCompanyToIgnore.matcher(domain)
                            val matcherWebAddress = pattern.matcher(value)

                            // && binds tighter than ||, so the popular-domain, ignore-list and web
                            // checks guard only the word-contains-domain case. A word found inside
                            // the domain needs only more than two characters, e.g. "acme" within
                            // "acmegroup".
                            if ((domain.contains(item1)
                                        || item1.contains(domain) && !domain.isPopularDomain()
                                && !matcherCompanyToIgnore.find() && !matcherWebAddress.find()) && item1.length > 2
                            ) {
                                // The whole component text is kept as-is, and the isEmpty check
                                // keeps only the first hit across all emails.
                                if (component.value.isValidName() && companies.isEmpty()) {
                                    companies.add(component.value)
                                }
                            }
                        }
                    }

                }
            }
        }

        // If company is still empty
        if (companies.isEmpty()) {
            for (site in webSites) {
                val webAddress = site.toLowerCase()
                val initialWebAddress = webAddress.replace("www.", "").substringBefore(".")
                loop1@ for (block in blocks) {
                    for (component in block.components) {
                        val value = component.value.toLowerCase()
                        for (item in value.split(" ")) {
                            val item1 = item.replace(",", "").replace(".", "").trim()

                            val matcherCompanyToIgnore =
                                patternCompanyToIgnore.matcher(initialWebAddress)
                            val matcherWebAddress = pattern.matcher(value)

                            // if the word matches the first part of the website address
                            if ((initialWebAddress.contains(item1)
                                        || item1.contains(initialWebAddress)
                                && !initialWebAddress.isPopularDomain() && !matcherCompanyToIgnore.find()
                                && !matcherWebAddress.find()
                                && !value.isContainsAtTheRate()) && item1.length > 2 && component.value.isValidName() && companies.isEmpty() && (results.firstAndLastName.equals(
                                    component.value,
                                    true
                                )).not()
                            ) {
                                // As in the email pass, the web, "@" and ignore checks guard only
                                // the word-contains-site case. Length, valid name, empty set and
                                // not-the-person's-name apply to every match.
                                companies.add(component.value)
                            }
                        }
                    }
                }
            }
        }

        // if still company is Empty
        if (companies.isEmpty()) {
            for (email in emails) {
                val domain = email.substringAfter("@").substringBefore(".").toLowerCase()
                val matcherCompanyToIgnore = patternCompanyToIgnore.matcher(domain)

                // There is no per-email empty check here, so with several emails, each qualifying
                // domain longer than four letters is added.
                if (!domain.isPopularDomain() && !matcherCompanyToIgnore.find()) {
                    if (domain.length > 4) {
                        companies.add(domain.toTitleCase())
                    } else {
                        // Short domains are treated as acronyms. Example: "ibm" is compared as
                        // "IBM" with the initials of each ordered line, then of each block text,
                        // and the domain itself is used only if neither matches.
                        for (sLine in orderedLine) {
                            if (domain.toUpperCase() == getInitials(sLine.lineValue)) {
                                companies.add(sLine.lineValue.toTitleCase())
                            }
                        }
                        // fetch company from list.
                        if (companies.isEmpty()) {
                            for (line in list) {
                                if (domain.toUpperCase() == getInitials(line)) companies.add(line.toTitleCase())
                            }
                        }
                        // Fall back to the domain itself.
                        if (companies.isEmpty()) {
                            companies.add(domain.toTitleCase())
                        }
                    }
                }
            }
        }

        // Check for department matching.
        orderedLine.forEach {
            // Runs whether or not a company was found. The first match sets results.department to
            // the text before its first comma, and later matching lines go to results.ignores.
            val matcherDepartment = patternDepartment.matcher(it.lineValue.toLowerCase())
            if (matcherDepartment.find() && matcherDepartment.group().isNotEmpty()) {
                if (results.department.isEmpty()) results.department =
                    it.lineValue.substringBefore(",")
                else {
                    results.ignores.add(it.lineValue)
                }
            }
        }

        results.companies = companies

    }


}
