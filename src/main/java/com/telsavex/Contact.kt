package com.telsavex

/**
 * Lists start empty and are non-nullable, so iterating needs no null checks.
 */
class Contact {
    var deviceContactId: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var middleName: String = ""
    var socialNetworks: List<Bean> = ArrayList()
    var jobs: List<Job> = ArrayList()
    var phones: List<Bean> = ArrayList()
    var emails: List<Bean> = ArrayList()
    var addresses: List<Address> = ArrayList()
}
