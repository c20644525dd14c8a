/*
 * Holds regular-expression source strings for recognizing parts of free text: phone numbers and
 * extensions, web and email addresses, address lines, state codes with postal codes, city names,
 * departments, company hints, job titles in three languages, country names and mail domains. Each
 * member is a plain String or Array<String> on a singleton, so nothing is compiled here. Every
 * array ends each entry but the last with "|", so joining its entries in order gives one
 * alternation; the long string members already are one. Only the extension patterns carry a case
 * flag, so the lowercase word lists match only lowercase text unless compiled case-insensitive.
 */
package com.fenbelix.imageProcessor

/**
 * As an object its members are built once, on first access, and shared by every caller; the vals
 * cannot be reassigned, though array elements could still be replaced in place.
 */
object Patterns {
    /**
     * In a joined alternation the leftmost start wins, and at that start the first listed entry
     * that fits. For "Call +1 (555) 010-0199" the match begins at "+", where only the
     * plus-prefixed entries 1 to 45 can start; entry 43 fits and yields "+1 (555) 010-0199". An
     * unescaped "." matches any character, so entry 34 takes "+123.555.0199", "+123-555-0199" and
     * "+123 555 0199" alike. The "+" after each group joins back-to-back repeats into one match.
     * Entry 88 has no trailing bar, which would add an empty branch matching everywhere.
     */
    val PHONE_PATTERNS = arrayOf(
        "(\\+\\d{2} \\(\\d{1}\\)\\d{3} \\d{3} \\d{3})+|",//1
        "(\\+\\d{1,3} \\d{3} \\d{7})+|",//2
        "(\\+\\d{2}-\\d{10})+|",//3
        "(\\+\\d{2} \\d{10})+|",//4
        "(\\+\\d{1} \\(\\d{3}\\) \\d{3} \\d{4})+|",//5
        "(\\+\\d{2} \\(\\d{1}\\)\\d{1} \\d{4} \\d{4})+|",//6
        "(\\+\\d{2} \\d{3} \\d{3} \\d{3})+|",//7
        "(\\+\\d{2} \\(\\d{1}\\)\\d{1} \\d{3} \\d{2} \\d{2})+|",//8
        "(\\+\\d{7} \\d{4})+|",//9
        "(\\+\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",//10
        "(\\+\\d{11})+|",//11
        "(\\+\\d{2} \\d{1} \\d{4} \\d{4})+|",//12
        "(\\+\\d{1} \\(\\d{3}\\)\\d{3} \\d{4})+|",//13
        "(\\+\\d{2} \\(\\d{1}\\) \\d{4} \\d{4})+|",//14
        "(\\+\\d{2} \\(\\d{1}\\) \\d{3} \\d{3} \\d{3})+|",//15
        "(\\+\\d{3} \\d{4} \\d{4})+|",//16
        "(\\+\\d{2}-\\d{5}-\\d{5})+|",//17
        "(\\+\\d{1}\\d{4} \\d{3} \\d{3})+|",//18
        "(\\+\\d{2} \\d{10})+|",//19
        "(\\+\\d{3} \\d{7})+|",//20
        "(\\+\\d{4} \\d{3} \\d{3})+|",//21
        "(\\+\\d{5} \\d{5})+|",//22
        "(\\+\\d{4}.\\d{3}.\\d{3})+|",//23
        "(\\+\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",//24
        "(\\+\\d{2} \\d{5} \\d{5})+|",//25
        "(\\+\\d{2} \\d{5} \\d{4})+|",//26
        "(\\+\\d{2} \\d{1} \\d{4} \\d{4})+|",//27
        "(\\+\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",//28
        "(\\+\\d{2}-\\d{2}-\\d{4} \\d{4})+|",//29
        "(\\+\\d{2}-\\d{2}-\\d{4}-\\d{4})+|",//30
        "(\\+\\d{2}-\\d{5}-\\d{5})+|",//31
        "(\\+\\d{2}.\\d{5}.\\d{5})+|",//32
        "(\\+\\d{2} \\d{5} \\d{5})+|",//33
        "(\\+\\d{3}.\\d{3}.\\d{4})+|",//34
        "(\\+\\d{4}-\\d{3}-\\d{3})+|",//35
        "(\\+\\d{3}\\/\\d{3}-\\d{4})+|",//36
        "(\\+\\d{3}-\\d{3}-\\d{4})+|",//37
        "(\\+\\d{3}/\\d{3}-\\d{4})+|",//38
        "(\\+\\d{1} \\d{4} \\d{3} \\d{3})+|",//39
        "(\\+\\(\\+\\d{2}\\) \\d{1} \\d{4} \\d{4})+|",//40
        "(\\+\\(\\+\\d{2}\\) \\d{3} \\d{3} \\d{3})+|",//41
        "(\\+\\d{2} \\d{3} \\d{2} \\d{2} \\d{2})+|",//42
        "(\\+\\d{1} \\(\\d{3}\\) \\d{3}-\\d{4})+|",//43
        "(\\+\\d{2} \\d{3} \\d{7})+|",//44
        "(\\+\\d{1}.\\d{3}.\\d{3}.\\d{4})+|",//45

        "(\\d{2} \\d{10})+|",//46
        "(\\d{3} \\d{7})+|",//47
        "(\\d{4} \\d{3} \\d{3})+|",//48
        "(\\d{5} \\d{5})+|",//49
        "(\\d{4}.\\d{3}.\\d{3})+|",//50
        "(\\d{3}.\\d{3}.\\d{4})+|",//51
        "(\\d{4}-\\d{3}-\\d{3})+|",//52
        "(\\d{3}\\/\\d{3}-\\d{4})+|",//53
        "(\\d{3}-\\d{3}-\\d{4})+|",//54
        "(\\d{3}/\\d{3}-\\d{4})+|",//55
        "(\\[\\d{3}\\]\\d{3}-\\d{4})+|",//56
        "(\\[\\d{3}\\] \\d{3}-\\d{4})+|",//57
        "(\\[\\d{3}\\]-\\d{3}-\\d{4})+|",//58
        "(\\(\\d{3}\\)-\\d{3}-\\d{4})+|",//59
        "(\\(\\d{3}\\) \\d{3}-\\d{4})+|",//60
        "(\\(\\d{3}\\)\\d{3} \\d{4})+|",//61
        "(\\(\\d{3}\\) \\d{3} \\d{4})+|",//62
        "(\\(\\d{3}\\) \\d{3}-\\d{4}x\\d{4})+|",//63
        "(\\d{3}\\) \\d{3}-\\d{4})+|",//64
        "(\\d{2}-\\d{4}-\\d{4})+|",//65

        "(\\d{2} \\d{4} \\d{4})+|",//66
        "(\\d{2} \\d{1} \\d{4} \\d{4})+|",//67
        "(\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",//68
        "(\\d{1}-\\d{3}-\\d{3}-\\d{4})+|",//69
        "(\\d{2} \\d{5} \\d{5})+|",//70
        "(\\d{2} \\d{5} \\d{4})+|",//71
        "(\\d{2} \\d{1} \\d{4} \\d{4})+|",//72
        "(\\d{2}-\\d{1}-\\d{4}-\\d{4})+|",//73
        "(\\d{2}-\\d{2}-\\d{4} \\d{4})+|",//74
        "(\\d{2}-\\d{2}-\\d{4}-\\d{4})+|",//75
        "(\\d{2}-\\d{5}-\\d{5})+|",//76
        "(\\d{2}.\\d{5}.\\d{5})+|",//77
        "(\\d{2} \\d{5} \\d{5})+|",//78

        "(\\d{4}-\\d{7})+|",//79
        "(\\d{4}-\\d{7}, \\d{7})+|",//80
        "(\\d{4}-\\d{7},\\d{7})+|",//81
        "(\\d{4} \\d{2} \\d{2} \\d{2})+|",//82
        "(\\d{2} \\d{2} \\d{2} \\d{2} \\d{2})+|",//83
        "(\\d{2}-\\d{2} \\d{2} \\d{2} \\d{2})+|",//84
        "(\\d{2} \\(\\d{1}\\) \\d{1} \\d{4} \\d{4})+|",//85
        "(\\(\\d{1}\\) \\d{3} \\d{3} \\d{3})+|",//86
        "(\\d{5} \\d{3} \\d{3})+|",//87
        "(\\(\\d{2}\\) \\d{4} \\d{4})"//88

    )
    val WEB_PATTERN =
        "(^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?$)"
    /**
     * The leading (?i) makes each entry case-insensitive, and in the joined string the first one
     * covers the rest. In "Ext 1234" the match starts at "E", which is earlier than the "x" inside
     * it, so the "Ext" entry wins. Because of the "+" after (\d{3,4}), "x 12345678" is matched
     * whole: the group first takes "1234" and then repeats on "5678", so group 2 holds only
     * "5678".
     */
    val EXTENSION_PATTERNS = arrayOf(
        "(?i)(x)\\s*(\\d{3,4})+|",
        "(?i)(xx)\\s*(\\d{3,4})+|",
        "(?i)(xxx)\\s*(\\d{3,4})+|",
        "(?i)(Ext)\\s*(\\d{3,4})+|",
        "(?i)(Ext:)\\s*(\\d{3,4})+|",
        "(?i)(Ext.)\\s*(\\d{3,4})+|",
        "(?i)(Ext,)\\s*(\\d{3,4})"
    )
    /**
     * Without the MULTILINE flag, ^ and $ mean the start and end of the whole input, so the first
     * three entries test a full line. For example, "12 Main St" fits the first, "Austin TX 78650"
     * fits the second, and "CA 94024" or "94024, CA" fit the unanchored fourth and fifth. In
     * Kotlin, "\$" puts a literal "$" into the string instead of starting a template, so it
     * reaches the regex as an end anchor. The keyword entries need a non-word character or an edge
     * on both sides, so "suite" matches in "suite 4" but not in "suites".
     */
    val ADDRESS_BLOCK_PATTERNS = arrayOf(
        "(^[0-9].*$)+|",
        "(^\\D+\\s*[A-Z]{2,3}\\s*\\d{4,9}$)+|",
        "(^?[a-z-A-Z,.]\\s*[A.-Z.]{2,3}\\s*\\d{4,6}$)+|",
        "([A-Z]{2,3}) (\\d{4,6})+|",
        "(\\d{5,8}), ([A-Z]{2})+|",
        "([A-Z]{2,3})(\\d{2}) (\\d[A-Z]{2}), ([A-Z]{2})+|",
        "(\\d+[A-Z]{2,3}) ([A-Z-a-z]{3,18})+|",
        "(?:^|\\W)street(?:\$|\\W)+|",
        "(?:^|\\W)room(?:\$|\\W)+|",
        "(?:^|\\W)floor(?:\$|\\W)+|",
        "(?:^|\\W)tower(?:\$|\\W)+|",
        "(?:^|\\W)suite(?:\$|\\W)+|",
        "(?:^|\\W)plaza(?:\$|\\W)+|",
        "(?:^|\\W)plot(?:\$|\\W)+|",
        "(?:^|\\W)plaza(?:\$|\\W)+|",
        "(?:^|\\W)avenue(?:\$|\\W)+|",
        "(?:^|\\W)lvl(?:\$|\\W)+|",
        "(?:^|\\W)box(?:\$|\\W)+|",
        "(?:^|\\W)square(?:\$|\\W)+|",
        "(?:^|\\W)level(?:\$|\\W)"
    )

    //we can divide this into two parts. city and postal code which we get using the below regex patterns
    //states\codes with zip codes: IP, CA-94024, F-75002, IP-21454, 19132, 07102, TX 78650-0001
    val STATE_CODE_ZIP_PATTERN =
        "(?<code>\\D [A-Z-a-z,.]{2,3})\\s*(?<zip>\\d{4,7})"
    /**
     * This is the first state-code pattern without its leading "\D ", so a code at the very start
     * of the text also matches. Trace "TX 78650-0001": the class takes "TX", \s* takes the space,
     * and zip takes "78650" before stopping at "-". The previous pattern on ", CA 94024" gives
     * code ", CA", because \D takes the comma. With "CA94024", {2,3} takes "CA" because the next
     * character is a digit.
     */
    val STATE_CODE_ZIP_PATTERN2 =
        "([A-Z-a-z,.]{2,3})\\s*(?<zip>\\d{4,7})"
    /**
     * Same keyword shape as the address-block list, with "hwy", "lane" and the four compass words
     * added. It drops the state-and-postal-code shapes, so it recognizes a street line rather than
     * a line ending in a code. The first entry still needs the whole input to start with a digit,
     * as in "221 Baker Street". A word must stand alone, so "west" matches in "10 west ave" but
     * not in "western".
     */
    val ADDRESS_LINE_PATTERNS = arrayOf(
        "(^[0-9].*$)+|",
        "(?:^|\\W)street(?:\$|\\W)+|",
        "(?:^|\\W)room(?:\$|\\W)+|",
        "(?:^|\\W)hwy(?:\$|\\W)+|",
        "(?:^|\\W)floor(?:\$|\\W)+|",
        "(?:^|\\W)tower(?:\$|\\W)+|",
        "(?:^|\\W)plaza(?:\$|\\W)+|",
        "(?:^|\\W)lane(?:\$|\\W)+|",
        "(?:^|\\W)east(?:\$|\\W)+|",
        "(?:^|\\W)west(?:\$|\\W)+|",
        "(?:^|\\W)north(?:\$|\\W)+|",
        "(?:^|\\W)south(?:\$|\\W)+|",

        "(?:^|\\W)plot(?:\$|\\W)+|",
        "(?:^|\\W)plaza(?:\$|\\W)+|",
        "(?:^|\\W)avenue(?:\$|\\W)+|",
        "(?:^|\\W)lvl(?:\$|\\W)+|",
        "(?:^|\\W)box(?:\$|\\W)+|",
        "(?:^|\\W)square(?:\$|\\W)+|",
        "(?:^|\\W)level(?:\$|\\W)"
    )

    //this might be the case of city is a single word city, two word city or a unique upper case word ie - Toronto
    val CITY_PATTERN =
        "(?<city>[A-Z-a-z]+(?:[\\s-][A-Z-a-z,.]+)?)\\s*(?<zip>\\d{4,7})"
    /**
     * Needs a comma, a city made of letters, whitespace or "*" (a literal inside the class), and a
     * final comma at the very end of the input. Trace "12 Main St, Springfield,": the first comma
     * is followed by " Main St" and then needs another comma at once, which fails, so the match
     * begins at the comma before " Springfield" and city is "Springfield". A line without a
     * trailing comma never matches.
     */
    val CITY_NAME_PATTERN =
        "\\,\\s*(?<city>[A-Z-a-z\\s*]+)\\,$"

    /**
     * Finds a run of 9 to 50 characters made only of digits, separators, brackets, slashes, plus
     * signs and whitespace. Letters are not in the class, so "Tel: +1 (555) 010-0199" yields ": +1
     * (555) 010-0199", because the colon and the spaces count. Any line holding nine such
     * characters in a row counts, dates and spaced codes included.
     */
    val NUMBER_LINE_IDENTIFIER =
        "([0-9-,.:\\[\\]\\(\\)\\\\\\/+\\s*]{9,50})"

    /**
     * Each word must be bounded by a non-word character or an edge, so "medical" matches in
     * "medical centre" but not in "biomedical". All entries are lowercase, and the last has no
     * trailing bar, so the joined alternation has no empty branch.
     */
    val DEPARTMENT_PATTERNS = arrayOf(
        "(?:^|\\W)department(?:\$|\\W)+|",
        "(?:^|\\W)medical(?:\$|\\W)+|",
        "(?:^|\\W)technical(?:\$|\\W)+|",
        "(?:^|\\W)financial(?:\$|\\W)+|",
        "(?:^|\\W)investment(?:\$|\\W)+|",
        "(?:^|\\W)trade(?:\$|\\W)+|",
        "(?:^|\\W)services(?:\$|\\W)+|",
        "(?:^|\\W)school(?:\$|\\W)"
    )

    /**
     * Boundaries decide short tokens: "inc." matches because "." is a non-word character, but
     * "incorporated" does not match "inc". "lp" does not match inside "llp", because the "l"
     * before it is a word character. The "llp" entry covers that word.
     */
    val COMPANY_HINT_PATTERNS = arrayOf(
        "(?:^|\\W)council(?:\$|\\W)+|",
        "(?:^|\\W)inc(?:\$|\\W)+|",
        "(?:^|\\W)corporation(?:\$|\\W)+|",
        "(?:^|\\W)contractor(?:\$|\\W)+|",
        "(?:^|\\W)analytics(?:\$|\\W)+|",
        "(?:^|\\W)pvt(?:\$|\\W)+|",
        "(?:^|\\W)ltd(?:\$|\\W)+|",
        "(?:^|\\W)limited(?:\$|\\W)+|",
        "(?:^|\\W)builders(?:\$|\\W)+|",
        "(?:^|\\W)llc(?:\$|\\W)+|",
        "(?:^|\\W)lp(?:\$|\\W)+|",
        "(?:^|\\W)llp(?:\$|\\W)+|",
        "(?:^|\\W)solutions(?:\$|\\W)+|",
        "(?:^|\\W)incorporation(?:\$|\\W)"
    )
    /**
     * Digits, "+", parentheses and square brackets only, with no spaces or dashes. So
     * "+15550100199" matches as one 12-character run. "555-010-0199" never matches, because its
     * longest run is four characters. A run longer than 20 is cut at 20 by the greedy count.
     */
    val CAN_BE_A_NUMBER =
        "([0-9+\\(\\)\\[\\]]{9,20})"
    /**
     * Greedy and unanchored: "ZIP 94024-1234" yields "94024", and "123456789" yields "1234567"
     * first, with the remaining "89" too short for a second match.
     */
    val DIGIT_ZIP =
        "(\\d{4,7})"
    /**
     * In "ext 123456" the greedy count takes "12345" and leaves "6". A three-digit run such as
     * "204" is the shortest it accepts.
     */
    val DIGIT_EXT =
        "(\\d{3,5})"

    /**
     * The ^ with .* takes the whole input from its first character, so "Email: a" and "email" both
     * match, and a string whose first character is a space does not.
     */
    val STARTS_WITH_E =
        "(^[e,E].*)"
    val EMAIL_PATTERNS =
        "(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))"

    /**
     * One lowercase alternation with no group or word boundaries, so a name can also match inside
     * a longer word. At one start the first listed name that fits wins. That is why "nigeria",
     * "dominican republic" and "congo democratic republic" come before their shorter prefixes;
     * "nigeria" then returns the full word rather than "niger".
     */
    val COUNTRY_TITLE =
        "afghanistan|aland islands" +
                "|albania|algeria|american samoa|andorra|angola|anguilla" +
                "|antarctica|antigua and barbuda|argentina|armenia|aruba|ascension island" +
                "|australia|austria|azerbaijan|bahamas|bahrain|barbados|bangladesh|belarus" +
                "|belgium|belize|benin|bermuda|bhutan|botswana|bolivia|bosnia and herzegovina" +
                "|bouvet island|brazil|british indian ocean territory|brunei darussalam" +
                "|bulgaria|burkina faso|burundi|cambodia|cameroon|canada|cape verde" +
                "|cayman islands|central african republic|chad|chile|china|christmas island" +
                "|cocos islands|colombia|comoros|congo democratic republic|congo|cook islands" +
                "|costa rica|cote d'ivoire|croatia|cuba|cyprus|czech republic|denmark|djibouti" +
                "|dominican republic|dominica|east timor|ecuador|egypt|el salvador" +
                "|equatorial guinea|eritrea|estonia|ethiopia|falkland islands" +
                "|faroe islands|fiji|finland|france|french guiana|french polynesia" +
                "|french southern territories|macedonia|gabon|gambia|georgia|germany" +
                "|ghana|gibraltar|greece|greenland|grenada|guadeloupe|guam|guatemala" +
                "|guernsey|guinea|guyana|haiti|heard and mcdonald islands|honduras" +
                "|hong kong|hungary|iceland|india|indonesia|iran|iraq|ireland|israel" +
                "|isle of man|italy|jersey|jamaica|japan|jordan|republic of kazakhstan" +
                "|kenya|kiribati|north korea|south korea|kosovo|kuwait|kyrgyzstan|laos" +
                "|latvia|lebanon|liechtenstein|liberia|libya|lesotho|lithuania" +
                "|luxembourg|macau|madagascar|malawi|malaysia|maldives|mali|malta" +
                "|marshall islands|martinique|mauritania|mauritius|mayotte|mexico" +
                "|micronesia|moldova|monaco|montenegro|montserrat|morocco|mozambique" +
                "|myanmar|namibia|nauru|nepal|netherlands|netherlands antilles|new caledonia" +
                "|new zealand|nicaragua|nigeria|niger|norfolk island|northern mariana islands" +
                "|norway|oman|pakistan|palau|palestinian territory|panama|papua new guinea" +
                "|paraguay|peru|philippines|pitcairn|poland|portugal|puerto rico" +
                "|qatar|reunion|romania|russian federation|rwanda|saint kitts and nevis" +
                "|saint lucia|saint vincent & the grenadines|samoa|san marino|sao tome and principe" +
                "|saudi arabia|senegal|serbia|seychelles|sierra leone|singapore|slovenia" +
                "|slovak republic|solomon islands|somalia|south africa|spain|sri lanka" +
                "|st. helena|st. pierre and miquelon|sudan|suriname|svalbard & jan mayen islands" +
                "|swaziland|sweden|switzerland|syria|taiwan|tajikistan|tanzania|thailand|togo" +
                "|tokelau|tonga|trinidad and tobago|tunisia|turkey|turkmenistan|turks and caicos islands" +
                "|tuvalu|uganda|ukraine|united arab emirates|united kingdom|united states"+
                "|us minor outlying islands" +
                "|uruguay|uzbekistan|vanuatu|vatican|venezuela|vietnam|british virgin islands" +
                "|virgin islands (u.s.)|wallis and futuna islands|western sahara|yemen" +
                "|zambia|zimbabwe"


    /**
     * Entries may contain spaces, as in "project estimator", so the text must keep single spaces.
     * Alternation returns the first listed entry that fits at the leftmost start, so "team leader"
     * yields "lead", because "lead" is listed before "leader". Short entries such as "vp", "md" or
     * "coo" have no boundaries and so match inside longer words.
     */
    val JOB_TITLE_ENGLISH =
        "minister|svp|general|" +
                "diplomate|assemblymember|" +
                "coo|foreman|" +
                "technician|sergeant|" +
                "senator|planner|" +
                "dean|detective|" +
                "dentist|vp|" +
                "liaison|evp|" +
                "scientist|inspector|" +
                "advisory|" +
                "md|buyer|" +
                "nurse|physician|" +
                "analyst|chancellor|" +
                "practitioner|realtor|" +
                "advisor|adviser|" +
                "coordinator|receptionist|" +
                "coach|representative|" +
                "secretary|partner|" +
                "project estimator|assistant|" +
                "junior|adviser|" +
                "leed|consultant|" +
                "superintendent|supervisor|" +
                "vice|supervisor|" +
                "recruiter|doctor|" +
                "presenter|planer|painter|" +
                "monitor|marketeer|" +
                "investor|inventor|" +
                "mentor|importer|" +
                "illustrator|illusionist|" +
                "financier|farmer|" +
                "expert|engineer|" +
                "employer|educator|" +
                "dealer|customer|" +
                "co-owner|president|" +
                "manager|professor|" +
                "director|head|" +
                "chief|associate|" +
                "lead|leader|" +
                "chairman|executive|" +
                "treasurer|editor|" +
                "founder|co-founder|" +
                "officer|strategist|" +
                "designer|marketing|" +
                "technical|board member|" +
                "operating|deputy|" +
                "lawyexxr|artist|" +
                "programmer|senior|" +
                "researcher|principle|" +
                "principal|accountant|" +
                "account manager|acoustics|" +
                "actor|additive|" +
                "admin|commissioner|" +
                "owner|lecturer|" +
                "administrator|campaigner|" +
                "bookkeeper|barber|" +
                "auditor|attorney|" +
                "architect|anchor|" +
                "agent|trainer|" +
                "trainee|trader|" +
                "volunteer|teacher|" +
                "support|specialist|" +
                "advocate|salesman|" +
                "sales manager|administrative"
    /**
     * Mostly lowercase, but "Vice" and "Monitor" are capitalized, so without a case-insensitive
     * flag they match only with that capital. Several terms are run together without spaces, as in
     * "responsabilecommerciale", and match only text written that way.
     */
    val JOB_TITLE_ITALIAN =
        "rappresentante|segretaria|" +
                "partner|assoc|" +
                "adviser|consulente|" +
                "sovrintendente|supervisore|" +
                "Vice|supervisore|" +
                "reclutatore|medico|" +
                "presentatore|pialla|pittore|" +
                "Monitor|marketeer|" +
                "investitori|inventore|" +
                "mentore|importatore|" +
                "illustratore|illusionista|" +
                "finanziere|contadino|" +
                "esperto|ingegnere|" +
                "datoredilavoro|educatore|" +
                "rivenditore|clienti|" +
                "co-proprietario|presidente|" +
                "direttore|professore|" +
                "direttore|testa|" +
                "chief|associato|" +
                "piombo|presidente|" +
                "esecutivo|tesoriere|" +
                "editore|fondatore|" +
                "co-fondatore|ceo|" +
                "cmo|membro|" +
                "ufficiale|deputato|" +
                "avvocato|artista|" +
                "programmatore|senior|" +
                "ricercatore|principio|" +
                "contabile|accountmanager|" +
                "acustica|attore|" +
                "additivo|admin|" +
                "commissario|proprietario|" +
                "amministratore|attivista|" +
                "contabile|contabile|barbiere|" +
                "revisorecontabile|avvocato|" +
                "architetto|ancora|" +
                "agente|istruttore|" +
                "apprendista|commerciante|" +
                "volontario|insegnante|" +
                "supporto|specialista|" +
                "avvocato|commesso|" +
                "responsabilecommerciale|amministrativo"


    /**
     * Accented letters are literal, so "president" without the accent does not match "président".
     * Under a plain case-insensitive flag, only ASCII letters fold; matching "É" against "é" also
     * needs Unicode case folding.
     */
    val JOB_TITLE_FRENCH =
        "représentant|secrétaire|" +
                "partenaire|conseiller|" +
                "conseiller|surintendant|" +
                "superviseur|vice|" +
                "superviseur|recruteur|" +
                "médecin|présentateur|" +
                "planificateur|peintre|" +
                "moniteur|acheteur|" +
                "investisseur|mentor|" +
                "importateur|illustrateur|" +
                "illusionniste|financier|" +
                "agriculteur|expert|" +
                "ingénieur|employeur|" +
                "éducateur|vendeur|" +
                "copropriétaire|président|" +
                "directeur|professeur|" +
                "directeur|chef|" +
                "associé|directeur|" +
                "président|cadre|" +
                "trésorier|rédacteur|" +
                "fondateur|co-fondateur|" +
                "directeurgénéral|cmo|" +
                "membre|officier|" +
                "député|avocat|" +
                "artiste|programmeur|" +
                "chercheur|principe|" +
                "comptable|directeurdecomptes|" +
                "acoustique|acteur|" +
                "additif|administrateur|" +
                "propriétaire|administrateur|" +
                "agentdecampagne|comptable|" +
                "coiffeur|auditeur|" +
                "avocat|architecte|" +
                "ancre|agent|" +
                "formateur|stagiaire|" +
                "trader|bénévole|" +
                "enseignant|soutien|" +
                "spécialiste|avocat|" +
                "vendeur|directeurdesventes|" +
                "administratif"

    val COMPANY_TO_IGNORE =
        "012.net.il|126.com|163.com" +
                "|1and1.com|acsalaska.net|adelphia.net|aim.com" +
                "|airmail.net|alaska.net|alice.it|alltel.blackberry.com" +
                "|alltel.net|ameritech.net|aol.co|aol.com" +
                "|archstonemail.com|arnet.com.ar|attbi.com|att-mail.com" +
                "|att.blackberry.net|att.net|att.yahoo.com" +
                "|attmail.com|atuonline.net|bell.blackberry.net" +
                "|bellatlantic.net|bellnet.ca|bellsouth.net|bigpond.com" +
                "|bigpond.net.au|blackberry.net|bluelight.net" +
                "|bluewin.ch|blueyonder.co.uk|bt.com|btinternet.com" +
                "|cableone.net|caramail.com|cavtel.net|central.cox.net" +
                "|centurylink.net|centurytel.net|charter.net" +
                "|charterinternet.com|choiceonemail.com|citlink.net" +
                "|clds.net|clearchannel.com|clearwire.net|coastalnow.net" +
                "|cochill.net|comast.net|comcast.net|compaq.net" +
                "|compuserve.com|concast.net|concentric.net|coqui.net" +
                "|cox.net|craigslist.org|cs.com|cswnet.com" +
                "|ctc.net|cypresscommunications.net|dbmail.com" +
                "|desksms.appspotchat.com|directnic.com|dishmail.net" +
                "|docomo.ne.jp|earthlink.com|earthlink.net" +
                "|east.cox.net|emadisonriver.com|emadisonriver.net" +
                "|email.com|email.it|email.msn.com" +
                "|emailworx.net|embargmail.com|embarq.com" +
                "|embarqmail.com|emirates.net.ae|epix.net" +
                "|erols.com|eudoramail.com|excite.com" +
                "|facebook.com|facebookmail.com|fastmail.fm" +
                "|fibertel.com.ar|flash.net|free.fr" +
                "|freemail.hu|freeserve.co.uk|frontier.com" +
                "|frontiernet.net|fsmail.net|fuse.net" +
                "|gallatinriver.net|gmail.com|games.com" +
                "|gci.net|gmail.co|gmail.com" +
                "|gmail.net|gmaill.com|gmal.com" +
                "|gmil.com|gmx.com|gmx.de" +
                "|gmx.fr|gmx.net|gobrainstorm.net" +
                "|godaddy.com|googlegroups.com|googlemail.com" +
                "|grics.net|gte.net|gulftel.com|gvni.com" +
                "|hanmail.net|hetnet.nl|home.com|home.nl" +
                "|hotmai.com|hotmail.be|hotmail.ca" +
                "|hotmail.co|hotmail.co.id|hotmail.co.il" +
                "|hotmail.co.in|hotmail.co.jp|hotmail.co.nz" +
                "|hotmail.co.uk|hotmail.com|hotmail.com.ar" +
                "|hotmail.com.br|hotmail.com.co|hotmail.com.mx" +
                "|hotmail.com.sg|hotmail.com.tr|hotmail.de" +
                "|hotmail.dk|hotmail.es|hotmail.fi" +
                "|hotmail.fr|hotmail.gr|hotmail.ie" +
                "|hotmail.it|hotmail.my|hotmail.nl" +
                "|hotmail.no|hotmail.org|hotmail.ph" +
                "|hotmail.ru|hotmail.se|hotmail.sg" +
                "|hotmal.com|hughes.net|hush.com" +
                "|hushmail.com|icloud.com|ig.com.br" +
                "|imail.org|iname.com|inbox.com" +
                "|indeedemail.com|insight.com|insightbb.com" +
                "|isp.netscape.com|ix.netcom.com|juno.com" +
                "|katamail.com|laposte.net|latinmail.com" +
                "|lavabit.com|libero.it|live.be" +
                "|live.ca|live.co.uk|live.com" +
                "|live.com.ar|live.com.mx|live.de" +
                "|live.fr|live.it|live.nl" +
                "|localnet.com|love.com|lycos.com" +
                "|m.evernote.com|mac.com|madisonriver.biz" +
                "|mail.com|mail.mil|mail.ru" +
                "|mail.yahoo.com|mailcity.com|mailhec.net" +
                "|mchsi.com|me.com|mebtel.net" +
                "|megapathdsl.net|mindspring.com|mixmail.com" +
                "|mosquitonet.com|mpowercom.net|msn.com" +
                "|mweb.co.za|myairmail.com|mypixmessages.com" +
                "|myself.com|nctv.com|necoxmail.com" +
                "|netcom.com|netscape.net|netzero.com" +
                "|netzero.net|neuf.fr|newnorth.net" +
                "|nextel.blackberry.net|ntlworld.com|nvbell.net" +
                "|o2.co.uk|onemain.com|online.de" +
                "|onmicrosoft.com|operamail.com|optimum.net" +
                "|optonline.net|optusnet.com.au|orange.fr" +
                "|orange.net|outlook.com|pacbell.net" +
                "|pacific.net.sg|pacifier.com|peoplepc.com" +
                "|pipeline.com|planet.nl|pobox.com" +
                "|prodigy.net|prodigy.net.mx|prtc.net" +
                "|q.com|qmail.com|qq.com" +
                "|qwest.net|rambler.ru|rcn.com" +
                "|reagan.com|rediffmail.com|rediffmailpro.com" +
                "|registerapi.com|reply.craigslist.org|reply.facebook.com" +
                "|roadrunner.com|rocketmail.com|rogers.blackberry.net" +
                "|rogers.com|rr.com|safe-mail.net" +
                "|sbcglobal.net|sccoast.net|sci-us.com" +
                "|seanet.com|seznam.cz|sfr.fr" +
                "|shaw.ca|sina.com|singnet.com.sg" +
                "|sky.com|skynet.be|snet.net" +
                "|sonic.net|speakeasy.net|speedy.com.ar" +
                "|sprint.blackberry.com|sprint.blackberry.net|sprint.com" +
                "|sprintmail.com|sprintpcs.com|sprynet.com" +
                "|starpower.net|surewest.net|swbell.net" +
                "|sympatico.ca|t-online.de|talk.google.com" +
                "|talktalk.co.uk|telenet.be|telkomsa.net" +
                "|telus.blackberry.net|telus.com|telus.net" +
                "|terra.com.br|tin.it|tiscali.co.uk" +
                "|tiscali.it|tmo.blackberry.net|tmomail.net" +
                "|tvcablenet.be|twcable.com|txt.voice.google.com" +
                "|uol.com.br|usa.net|valornet.com" +
                "|verizon.net|virgilio.it|virgin.net" +
                "|virginmedia.com|vnet.net|voo.be" +
                "|vtext.com|vzw.blackberry.com|vzw.blackberry.net" +
                "|wanadoo.co.uk|wanadoo.fr|wans.net" +
                "|web.de|webtv.net|west.cox.net" +
                "|wildak.net|wildblue.net|windowslive.com" +
                "|windstream.net|worldnet.att.net|wow.com" +
                "|wp.pl|xs4all.nl|xtra.co.nz" +
                "|y7mail.com|yahoo.ca|yahoo.co.id" +
                "|yahoo.co.in|yahoo.co.uk|yahoo.com" +
                "|yahoo.com.ar|yahoo.com.au|yahoo.com.br" +
                "|yahoo.com.cn|yahoo.com.co|yahoo.com.hk" +
                "|yahoo.com.in|yahoo.com.mx|yahoo.com.my" +
                "|yahoo.com.ph|yahoo.com.sg|yahoo.com.tr" +
                "|yahoo.com.tw|yahoo.com.ve|yahoo.com.vn" +
                "|yahoo.de|yahoo.es|yahoo.fr" +
                "|yahoo.in|yahoo.it|yahoogroups.com" +
                "|yandex.ru|ygm.com|ymail.com" +
                "|zianet.com|ziggo.nl|zoho.com" +
                "|btconnect.com|nhs.net|cantv.net" +
                "|us.com|vzwpix.com" +
                "|mcd.com|vresp.com" +
                "|midco.net|telefonica.net" +
                "|vsnl.net|consolidated.net" +
                "|chartermi.net|myway.com|stanfordalumni.org" +
                "|ssmb.com|kindle.com" +
                "|talk21.com|appspotmail.com" +
                "|in.com|plus.com"
}
