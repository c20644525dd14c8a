/*
 * Gson model for one state within a Country, with name and abbreviation both defaulting to empty.
 */
package com.fenbelix.imageProcessor.results.wrapper

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class State(
    @Expose
    @SerializedName("name")
    var name : String = "",


    @Expose
    @SerializedName("abbreviation")
    var abbreviation : String = ""
)
