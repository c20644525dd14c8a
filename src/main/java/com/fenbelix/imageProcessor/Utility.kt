/*
 * Extension predicates classify short free-text strings, such as lines of contact text, as emails,
 * websites, company names, person names or phone kinds, and a few helpers normalize text for email
 * parsing. Nearly every check is a plain substring or regex test. Checks before any lowercasing
 * are case-sensitive.
 */
package com.fenbelix.imageProcessor

/**
 * Splits on single spaces only, so runs of spaces keep their empty words; "jane doe" becomes "Jane
 * Doe".
 */
fun String.toTitleCase() = split(" ").map { it.capitalize() }.joinToString(" ")

fun String.isEmail() = this.contains(".") && this.contains("@")

fun String.isWebSite() = this.contains(".") && this.contains("www")

fun String.isContainsWWW() = this.contains("www")

fun String.isContainsDot() = this.contains(".")

fun String.isContainsDotDomains() =
    this.contains(".io") || this.contains(".au") || this.contains(".us") || this.contains(".nt") || this.contains(".co")
            || this.contains(".uk") || this.contains(".in") || this.contains(".com")

fun String.isContainsAtTheRate() = this.contains("@")

fun String.isContainsColan() = this.contains(":")

fun String.isContainsComma() = this.contains(",")

fun String.isContainsDigits() = "\\d+".toRegex().containsMatchIn(this)

/**
 * The whole string must be 3 to 50 uppercase ASCII letters or colons; "CEO:" passes, "CEO Ltd"
 * fails on the space.
 */
fun String.isUpperCaseWord() = "(^[A-Z:]{3,50}$)".toRegex().containsMatchIn(this)

fun String.prepareBlockForEmail() =
    this.toLowerCase().replace("email", "").replace(":", "").replace("e-mail", "").replace(" ", "").replace("\n", "")
        .trim()

/**
 * Any listed domain fragment, digit, "@", "www" or ":" rejects, so "Acme.com" fails; length must
 * exceed 2.
 */
fun String.isValidCompany() =
    !isContainsAtTheRate() && !isContainsWWW() && !isContainsDigits() && !isContainsColan() && !isContainsDotDomains()
            && this.length > 2

/**
 * Unlike isValidCompany, domain fragments are allowed and two characters suffice.
 */
fun String.isValidName() =
    !isContainsAtTheRate() && !isContainsWWW() && !isContainsColan() && !isContainsDigits() && this.length >= 2

fun String.couldBeWebSite() = isContainsWWW() || isContainsAtTheRate() || isContainsDot()

fun String.canBePhoneNumber() = contains("tel") || contains('+')

/**
 * Short fragments such as "us" also match inside ordinary words, as in "business".
 */
fun String.isPopularDomain() = contains("twitter") || contains("facebook") || contains("gmail") || contains("yahoo")
        || contains("hotmail") || contains("zoho") || contains("outlook") || contains("yandex") || contains("inbox")
        || contains("gmx") || contains("au") || contains("io") || contains("nt") || contains("org") || contains("net")
        || contains("http") || contains("us") || contains("uk") || contains("edu") || contains("shortmail") || contains("www")


fun String.trimEmailHint() =
    this.toLowerCase().replace("email", "").replace("e", "").replace("e:", "").replace("email:", "")

/**
 * A lone 'f' qualifies, so "Ref" counts unless "office" appears.
 */
fun String.isFax() =
    (this.toLowerCase().contains('f') || this.toLowerCase().contains("fax")) && !this.toLowerCase().contains("office")

fun String.isMobile() = !this.toLowerCase().contains("office") && this.toLowerCase().contains('c') || this.toLowerCase()
    .contains("cell") || this.toLowerCase().contains('m') || this.toLowerCase().contains("mobile")

/**
 * Any 'o' qualifies, so "Phone" passes too.
 */
fun String.isWorkPhone() = this.toLowerCase().contains("main") || this.toLowerCase().contains('o') || this.toLowerCase()
    .contains("office")

fun String.isPhone() = this.toLowerCase().contains("direct") || this.toLowerCase().contains('d') || this.toLowerCase()
    .contains("phone") || this.toLowerCase().contains('p') || this.toLowerCase().contains("tel") || this.toLowerCase()
    .contains('t')
