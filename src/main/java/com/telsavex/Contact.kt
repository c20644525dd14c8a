/*
 * Contact record with name parts, a device contact id, and lists of jobs, addresses and Bean
 * phone, email and social entries, each starting empty.
 */
package com.telsavex

class Contact {
    var deviceContactId: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var middleName: String = ""
    var socialNetworks: MutableList<Bean> = ArrayList()
    var jobs: MutableList<Job> = ArrayList()
    var phones: MutableList<Bean> = ArrayList()
    var emails: MutableList<Bean> = ArrayList()
    var addresses: MutableList<Address> = ArrayList()
}
