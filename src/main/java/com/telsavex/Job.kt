/*
 * Title, department and company for one Contact job, each defaulting to empty.
 */
package com.telsavex

class Job {
    var title: String = ""
    var department: String = ""
    var company: String = ""
}
