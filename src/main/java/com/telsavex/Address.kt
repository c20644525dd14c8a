/*
 * Mutable address record whose fields all default to empty, except type, which defaults to "work".
 */
package com.telsavex

class Address {
    var street1: String = ""
    var street2: String = ""
    var postalCode: String = ""
    var city: String = ""
    var geographicArea: String = ""
    var country: String = ""
    var type: String = "work" //default "work" ex. Cell
}
