/*
 * Turns a user-typed server address into a full REST endpoint URL, and builds a map of field names
 * to values from a scanned business card and its other side. refineUrl works only on the string:
 * it adds a scheme, drops a trailing file name other than rest.php, and fills in the missing
 * service, version and rest.php parts. getValues reads the other side first and the card itself
 * second into one shared map. Later puts overwrite earlier ones, so the card's own values win
 * wherever both sides supply the same key. Each side goes through the same three passes: generic
 * fields, then work address, then home address.
 */
package com.fenbetec.sugar;

import android.net.Uri;

import com.fenbetec.BizCard;
import com.fenbetec.CommonUtils;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.UriUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SugarUtils {

    public static String refineUrl(String url) {
        // corner cases:
        //   www.sugarcrm.com/crm/
        //   www.sugarcrm.com/crm/index.php
        //   www.sugarcrm.com/crm/rest.php
        //   www.sugarcrm.com/crm/service/v4/soap.php
        //   www.sugarcrm.com/crm/service/v4/rest.php
        //   www.sugarcrm.com/crm/service/v4.1/soap.php
        //   www.sugarcrm.com/crm/service/v4.1/rest.php

        String[] versions = { "v2", "v2_1", "v3", "v3_1", "v4", "v4_1" };

        // add a scheme if the input has none
        Uri uri = Uri.parse(url);
        if ((uri.getScheme() == null) || (uri.getScheme().length() == 0)) {
            url = "http://" + url;
        }
        // Re-parse so that the path and authority come from the URL with its scheme.
        uri = Uri.parse(url);

        // check to see if the path is empty, as in http://www.sugarcrm.com
        String path = uri.getPath();
        // A bare host returns at once with the newest version path. Later branches default to v4
        // instead.
        if ((path == null) || (path.length() == 0) || path.equals("/")) {
            url = UriUtils.appendWithSlash(url, "service/v4_1/rest.php");
            return url;
        }
        // The last segment is checked for a dot to decide whether it names a file.
        String filename = uri.getLastPathSegment();

        // keep a trailing rest.php, but strip off any other file name, such as index.html
        if (!filename.toLowerCase().equals("rest.php") && filename.contains(".")) {
            // Rebuilds the path from every segment except the last one, the file name.
            String newPath = "";

            // A path starting with "/" splits with an empty first element, so "/crm/index.php"
            // gives ["", "crm", "index.php"]. Only "" and "crm" are appended.
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) {
                boolean commit = (i < parts.length - 1);
                if (commit) {
                    // Note: do not commit our filename
                    newPath = UriUtils.appendWithSlash(newPath, parts[i]);
                }
            }

            // The URL is rebuilt from scheme, encoded authority (host and any port) and the
            // trimmed path only, so any query or fragment of the input is dropped here.
            url = uri.getScheme() + "://" + UriUtils.appendWithSlash(uri.getEncodedAuthority(), newPath);

            // Re-parse so the service, version and rest.php checks below look at the path without
            // the file name.
            uri = Uri.parse(url);
            path = uri.getPath();
        }

        // Default rest.php directory is "service"
        // ex: http://www.sugarcrm.com/crm/service/v2/rest.php
        boolean bService = false;
        // The match is a case-insensitive substring test, so "service" anywhere in the path
        // counts, including inside a longer segment.
        if (path.toLowerCase().contains("service")) {
            bService = true;
        }

        // Check to see whether the url contains the version number
        boolean bVersion = false;
        // Substring matches are OR-ed across all versions. For example, "v2" also matches a path
        // holding "v2_1", so the order of the array does not matter.
        for (String version : versions) {
            bVersion |= path.toLowerCase().contains(version);
        }

        // If the url lacks rest.php, complete the missing parts of the service path
        if (!path.toLowerCase().contains("rest.php")) {
            // Service with version: only "rest.php" is added. Service without version:
            // "v4/rest.php" is added. Neither: "service/v4/rest.php" is added. A version without
            // "service" leaves the URL as it is.
            if (bVersion) {
                if (bService) {
                    url = UriUtils.appendWithSlash(url, "rest.php");
                }
            } else {
                if (bService) {
                    url = UriUtils.appendWithSlash(url, "v4/rest.php");
                } else {
                    url = UriUtils.appendWithSlash(url, "service/v4/rest.php");
                }
            }
        }

        // If the path already held rest.php, only the scheme and file-name steps above have
        // changed the input.
        return url;
    }

    /**
     * Returns keys only for fields that were found, except first_name and last_name, which are
     * always put. Both sides run the same generic, work and home passes, each with its own local
     * flags. Because the card's passes run last on the shared map, its values replace the other
     * side's for the same key. Other-side keys the card does not set stay in the result.
     */
    static Map<String, String> getValues(long bizCardId) {
        Map<String, String> m = new HashMap<>();
        BizCard bc = BizCard.instance(bizCardId);

        // These empty defaults are the name fallbacks when there is no other side.
        String biz_first_name = "", biz_last_name = "";

        BizCard otherSideBC=null;
        // A null id means the card has no other side, and the whole other-side block is skipped.
        Long otherSideId = ScanBizCardApplication.getInstance().getDataStore().getOtherSideId(bizCardId);
        if (otherSideId != null) {
            otherSideBC = BizCard.instance(otherSideId);
            // The other side's names are only fallbacks. They are used when the card's own name
            // parts are empty.
            biz_first_name = otherSideBC.getBizCardName().firstName;
            biz_last_name = otherSideBC.getBizCardName().lastName;

            // The other side's note is kept only if the card itself has no non-empty note, since
            // the later put replaces it.
            String description = otherSideBC.getManualNote();
            if (description != null && !description.equals("")) {
                m.put("description", description);
            }

            List<ScanItem> scans = otherSideBC.getScannedItems();

            // Set when any unlabeled address part is seen. It decides whether work address parts
            // go to the alt_ or primary_ keys.
            boolean has_label = false;
            // First pass: unlabeled address parts and contact fields. If a type appears twice, the
            // later scan overwrites the earlier value.
            for (ScanItem scan: scans ) {
                // Items with no type carry no field and are skipped in every pass.
                if (scan.getType() == null) continue;
                switch (scan.getType()) {
                    case OCRElementTypeAddress:
                        m.put("primary_address_street", scan.getData());
                        has_label = true;
                        break;
                    case OCRElementTypeCity:
                        m.put("primary_address_city", scan.getData());
                        has_label = true;
                        break;
                    case OCRElementTypeState:
                        m.put("primary_address_state", scan.getData());
                        has_label = true;
                        break;
                    case OCRElementTypeZipCode:
                        m.put("primary_address_postalcode", scan.getData());
                        has_label = true;
                        break;
                    case OCRElementTypeCountry:
                        m.put("primary_address_country", scan.getData());
                        has_label = true;
                        break;
                    case OCRElementTypeEmailAddress:
                        m.put("email", scan.getData());
                        break;
                    case OCRElementTypeTitle:
                        m.put("title", scan.getData());
                        break;
                    case OCRElementTypeDepartment:
                        m.put("department", scan.getData());
                        break;
                    case OCRElementTypeCompany:
                        m.put("account_name", scan.getData());
                        break;
                    case OCRElementTypeEmailWork:
                        m.put("email2", scan.getData());
                        break;
                    case OCRElementTypeEmailHome:
                        m.put("email3", scan.getData());
                        break;
                    case OCRElementTypePhoneWork:
                        m.put("phone_work", scan.getData());
                        break;
                    case OCRElementTypePhoneCell:
                        m.put("phone_mobile", scan.getData());
                        break;
                    case OCRElementTypePhoneFax:
                        m.put("phone_fax", scan.getData());
                        break;
                    case OCRElementTypeURL:
                        m.put("website", scan.getData());
                        break;
                    case OCRElementTypeTwitter:
                        m.put("twitter", scan.getData());
                        break;
                }
            }

            // The work-address pass is a separate loop because it needs has_label from the
            // complete first pass. A work part listed before a generic address would otherwise be
            // misplaced.
            boolean has_work_address = false;
            boolean alt_address_populated = false;
            for (ScanItem scan: scans ) {
                if (scan.getType() == null) continue;
                switch (scan.getType()) {
                    case OCRElementTypeAddressWork:
                        // Example: a generic Address "1 Main St" and an AddressWork "2 Oak Ave"
                        // give primary_address_street "1 Main St" and alt_address_street "2 Oak
                        // Ave".
                        if (has_label) {
                            m.put("alt_address_street", scan.getData());
                            alt_address_populated = true;
                        }
                        else {
                            m.put("primary_address_street", scan.getData());
                            has_work_address = true;
                        }
                        break;
                    case OCRElementTypeCityWork:
                        if (has_label) {
                            m.put("alt_address_city", scan.getData());
                            alt_address_populated = true;
                        }
                        else {
                            m.put("primary_address_city", scan.getData());
                            has_work_address = true;
                        }
                        break;
                    case OCRElementTypeStateWork:
                        if (has_label) {
                            m.put("alt_address_state", scan.getData());
                            alt_address_populated = true;
                        }
                        else {
                            m.put("primary_address_state", scan.getData());
                            has_work_address = true;
                        }
                        break;
                    case OCRElementTypeZipCodeWork:
                        if (has_label) {
                            m.put("alt_address_postalcode", scan.getData());
                            alt_address_populated = true;
                        }
                        else {
                            m.put("primary_address_postalcode", scan.getData());
                            has_work_address = true;
                        }
                        break;
                    case OCRElementTypeCountryWork:
                        if (has_label) {
                            m.put("alt_address_country", scan.getData());
                            alt_address_populated = true;
                        }
                        else {
                            m.put("primary_address_country", scan.getData());
                            has_work_address = true;
                        }
                        break;
                }
            }
            // A generic address fills the primary slots just as an unlabeled-side work address
            // does. Either one pushes home parts into alt.
            has_work_address |= has_label;
            // Once any work part has taken an alt_ key, home parts are skipped entirely, so they
            // cannot overwrite that alt address.
            if (!alt_address_populated) {
                for (ScanItem scan : scans) {
                    if (scan.getType() == null) continue;
                    switch (scan.getType()) {
                        case OCRElementTypeAddressHome:
                            // Example: a card with only home parts gets them as primary_ keys. A
                            // card with a work or generic address gets them as alt_ keys.
                            if (has_work_address) {
                                m.put("alt_address_street", scan.getData());
                            } else {
                                m.put("primary_address_street", scan.getData());
                            }
                            break;
                        case OCRElementTypeCityHome:
                            if (has_work_address) {
                                m.put("alt_address_city", scan.getData());
                            } else {
                                m.put("primary_address_city", scan.getData());
                            }
                            break;
                        case OCRElementTypeStateHome:
                            if (has_work_address) {
                                m.put("alt_address_state", scan.getData());
                            } else {
                                m.put("primary_address_state", scan.getData());
                            }
                            break;
                        case OCRElementTypeZipCodeHome:
                            if (has_work_address) {
                                m.put("alt_address_postalcode", scan.getData());
                            } else {
                                m.put("primary_address_postalcode", scan.getData());
                            }
                            break;
                        case OCRElementTypeCountryHome:
                            if (has_work_address) {
                                m.put("alt_address_country", scan.getData());
                            } else {
                                m.put("primary_address_country", scan.getData());
                            }
                            break;
                    }
                }
            }
            // no specified "work" phone type; try to detect
            if (!m.containsKey("phone_work")) {
                // Phones are read from getPhones rather than the scanned-items list used above.
                for (ScanItem scan: otherSideBC.getPhones()) {
                    if ((scan.getType() == ScanItem.Type.OCRElementTypePhoneHome)
                            || (scan.getType() == ScanItem.Type.OCRElementTypePhoneOther)
                            || (scan.getType() == ScanItem.Type.OCRElementTypePhoneNumber)) {
                        // Runs only when no work phone was scanned. Of several matching phones,
                        // the last one is kept.
                        m.put("phone_work", scan.getData());
                    }
                }
            }
        }

        // The card's own name wins when CommonUtils.isEmpty says it is not empty. Otherwise the
        // other side's name is used, or "" when there is no other side.
        m.put("first_name", !CommonUtils.isEmpty(bc.getBizCardName().firstName) ?  bc.getBizCardName().firstName : biz_first_name);
        m.put("last_name", !CommonUtils.isEmpty(bc.getBizCardName().lastName) ? bc.getBizCardName().lastName : biz_last_name);

        // Put after the other side's note, so the card's own non-empty note replaces it.
        String description = bc.getManualNote();
        if (description != null && !description.equals("")) {
            m.put("description", description);
        }

        // The card's passes use fresh flags. A generic address found only on the other side does
        // not push this card's work parts into alt_. Any alt_ or primary_ values from the other
        // side stay unless a key is put again here.
        List<ScanItem> scans = bc.getScannedItems();

        // Same meaning as on the other side: any unlabeled address part on this card routes its
        // work parts to alt_ keys.
        boolean has_label = false;
        for (ScanItem scan: scans ) {
            if (scan.getType() == null) continue;
            switch (scan.getType()) {
                case OCRElementTypeAddress:
                    m.put("primary_address_street", scan.getData());
                    has_label = true;
                    break;
                case OCRElementTypeCity:
                    m.put("primary_address_city", scan.getData());
                    has_label = true;
                    break;
                case OCRElementTypeState:
                    m.put("primary_address_state", scan.getData());
                    has_label = true;
                    break;
                case OCRElementTypeZipCode:
                    m.put("primary_address_postalcode", scan.getData());
                    has_label = true;
                    break;
                case OCRElementTypeCountry:
                    m.put("primary_address_country", scan.getData());
                    has_label = true;
                    break;
                case OCRElementTypeEmailAddress:
                    m.put("email", scan.getData());
                    break;
                case OCRElementTypeTitle:
                    m.put("title", scan.getData());
                    break;
                case OCRElementTypeDepartment:
                    m.put("department", scan.getData());
                    break;
                case OCRElementTypeCompany:
                    m.put("account_name", scan.getData());
                    break;
                case OCRElementTypeEmailWork:
                    m.put("email2", scan.getData());
                    break;
                case OCRElementTypeEmailHome:
                    m.put("email3", scan.getData());
                    break;
                case OCRElementTypePhoneWork:
                    m.put("phone_work", scan.getData());
                    break;
                case OCRElementTypePhoneCell:
                    m.put("phone_mobile", scan.getData());
                    break;
                case OCRElementTypePhoneFax:
                    m.put("phone_fax", scan.getData());
                    break;
                case OCRElementTypeURL:
                    m.put("website", scan.getData());
                    break;
                case OCRElementTypeTwitter:
                    m.put("twitter", scan.getData());
            }
        }

        // Recomputed from this card only, in a second loop for the same ordering reason as on the
        // other side.
        boolean has_work_address = false;
        boolean alt_address_populated = false;
        for (ScanItem scan: scans ) {
            if (scan.getType() == null) continue;
            switch (scan.getType()) {
                case OCRElementTypeAddressWork:
                    // Example: a Zip "12345" and a ZipCodeWork "67890" on this card give
                    // primary_address_postalcode "12345" and alt_address_postalcode "67890".
                    if (has_label) {
                        m.put("alt_address_street", scan.getData());
                        alt_address_populated = true;
                    }
                    else {
                        m.put("primary_address_street", scan.getData());
                        has_work_address = true;
                    }
                    break;
                case OCRElementTypeCityWork:
                    if (has_label) {
                        m.put("alt_address_city", scan.getData());
                        alt_address_populated = true;
                    }
                    else {
                        m.put("primary_address_city", scan.getData());
                        has_work_address = true;
                    }
                    break;
                case OCRElementTypeStateWork:
                    if (has_label) {
                        m.put("alt_address_state", scan.getData());
                        alt_address_populated = true;
                    }
                    else {
                        m.put("primary_address_state", scan.getData());
                        has_work_address = true;
                    }
                    break;
                case OCRElementTypeZipCodeWork:
                    if (has_label) {
                        m.put("alt_address_postalcode", scan.getData());
                        alt_address_populated = true;
                    }
                    else {
                        m.put("primary_address_postalcode", scan.getData());
                        has_work_address = true;
                    }
                    break;
                case OCRElementTypeCountryWork:
                    if (has_label) {
                        m.put("alt_address_country", scan.getData());
                        alt_address_populated = true;
                    }
                    else {
                        m.put("primary_address_country", scan.getData());
                        has_work_address = true;
                    }
                    break;
            }
        }
        // As on the other side, a generic address counts as occupying the primary slots for the
        // home pass.
        has_work_address |= has_label;
        // A work part placed in alt_ on this card blocks all of this card's home parts.
        if (!alt_address_populated) {
            for (ScanItem scan : scans) {
                if (scan.getType() == null) continue;
                switch (scan.getType()) {
                    case OCRElementTypeAddressHome:
                        // Home parts fill alt_ when this card has a generic or work address, and
                        // primary_ when it has neither.
                        if (has_work_address) {
                            m.put("alt_address_street", scan.getData());
                        } else {
                            m.put("primary_address_street", scan.getData());
                        }
                        break;
                    case OCRElementTypeCityHome:
                        if (has_work_address) {
                            m.put("alt_address_city", scan.getData());
                        } else {
                            m.put("primary_address_city", scan.getData());
                        }
                        break;
                    case OCRElementTypeStateHome:
                        if (has_work_address) {
                            m.put("alt_address_state", scan.getData());
                        } else {
                            m.put("primary_address_state", scan.getData());
                        }
                        break;
                    case OCRElementTypeZipCodeHome:
                        if (has_work_address) {
                            m.put("alt_address_postalcode", scan.getData());
                        } else {
                            m.put("primary_address_postalcode", scan.getData());
                        }
                        break;
                    case OCRElementTypeCountryHome:
                        if (has_work_address) {
                            m.put("alt_address_country", scan.getData());
                        } else {
                            m.put("primary_address_country", scan.getData());
                        }
                        break;
                }
            }
        }
        // no specified "work" phone type; try to detect
        if (!m.containsKey("phone_work")) {
            // As on the other side, the last matching phone wins.
            for (ScanItem scan: bc.getPhones()) {
                // The map is shared, so a phone_work found on the other side, scanned or detected,
                // also skips this detection for the card itself.
                if ((scan.getType() == ScanItem.Type.OCRElementTypePhoneHome)
                        || (scan.getType() == ScanItem.Type.OCRElementTypePhoneOther)
                        || (scan.getType() == ScanItem.Type.OCRElementTypePhoneNumber)) {
                    m.put("phone_work", scan.getData());
                }
            }
        }

        // The caller receives a new HashMap on each call, and its keys are the field names used in
        // the puts above.
        return m;
    }
}
