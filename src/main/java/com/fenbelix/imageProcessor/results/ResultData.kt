/*
 * Gathers the fields extracted from one scan into a single mutable record whose fields all default
 * to empty.
 */
package com.fenbelix.imageProcessor.results

import com.google.android.gms.vision.text.TextBlock

/**
 * NumberType is not a data class, so it compares by identity, and equal numbers remain separate
 * entries in numbers.
 */
data class ResultData (var firstAndLastName: String = "",
                  var companies: Set<String> = emptySet(),
                  var jobTitles: Set<String> =  emptySet(),
                  var addresses: MutableSet<AddressResult> = mutableSetOf(),
                  var emails: Set<String> = emptySet(),
                  var webSites: Set<String> = emptySet(),
                  var ignores: MutableSet<String> = mutableSetOf(),
                  var numbers: MutableSet<NumberType> = mutableSetOf(),
                  var nameBlock: TextBlock? = null, // Name이 있는 Block을 저장함.
                  var department: String = ""
)
