/*
 * Value and type pair that Contact uses for phones, emails and social networks.
 */
package com.telsavex

class Bean {
    var value: String = ""
    var type: String = ""
}
