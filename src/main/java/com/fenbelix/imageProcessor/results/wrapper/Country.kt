/*
 * Gson model for one country: name and abbreviation default to empty, and states holds its nested
 * State entries.
 */
package com.fenbelix.imageProcessor.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Country(
    @Expose
    @SerializedName("name")
    var name : String = "",


    @Expose
    @SerializedName("abbreviation")
    var abbreviation : String = "",


    @Expose
    @SerializedName("states")
    var states: ArrayList<State> = ArrayList<State>()
)
