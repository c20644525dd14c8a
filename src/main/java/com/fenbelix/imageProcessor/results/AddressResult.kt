/*
 * Holds one parsed address as mutable strings that default to empty.
 */
package com.fenbelix.imageProcessor.results

/**
 * As a data class, equal addresses collapse into one entry in a set.
 */
data class AddressResult(var addressLine: String = "", var city: String = "",
                         var state: String = "", var country: String = "",
                         var locationCode: String = "", var zipCode: String = "")
