/*
 * Gson root model whose countries list holds Country entries, and is empty when none are given.
 */
package com.fenbelix.imageProcessor.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LocationWrapper(
    @Expose
    @SerializedName("countries")
    var countries: ArrayList<Country> = ArrayList<Country>()
)
