/*
 * Collects website addresses into results.webSites by matching WEB_PATTERN against each lowercased
 * line. Only the first hit per line is kept, in a set, so repeats collapse.
 */
package com.fenbelix.imageProcessor.fieldsProcessors

import com.google.android.gms.vision.text.TextBlock
import com.fenbelix.imageProcessor.Patterns
import com.fenbelix.imageProcessor.results.ResultData
import java.util.regex.Pattern

class WebSiteProcessor(blocks: List<TextBlock>, results: ResultData) {

    init {
        val webSites = mutableSetOf<String>()

        val patWeb = Pattern.compile(Patterns.WEB_PATTERN)
        for (block in blocks) {
            for (line in block.components) {
                val matcher = patWeb.matcher(line.value.toLowerCase())
                if (matcher.find()) {
                    webSites.add(matcher.group())
                }
            }
        }

        // This fallback runs only when no line matched. Block text with spaces and newlines
        // removed can rejoin an address split across lines, and the emptiness check skips every
        // block after the first one that yields a match.
        for (block in blocks) {
            if (webSites.isEmpty()) {
                val cleanBlockValue = block.value.replace(" ", "").replace("\n", "").trim().toLowerCase()
                val matcher = patWeb.matcher(cleanBlockValue)
                if (matcher.find()) {
                    webSites.add(matcher.group())
                }
            }
        }

        results.webSites = webSites
    }

}
