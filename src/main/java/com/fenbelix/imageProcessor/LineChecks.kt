package com.fenbelix.imageProcessor

// The plain-call forms of the String checks in Utility.kt, as isValidName(line).

fun isContainsAtTheRate(value: String) = value.isContainsAtTheRate()

fun isValidCompany(value: String) = value.isValidCompany()

fun isValidName(value: String) = value.isValidName()
