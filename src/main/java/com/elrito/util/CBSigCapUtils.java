/*
 * Translates between integer account or network codes and their string forms for the sig-cap
 * feature. Two methods reverse-look up keys in the maps held by CBExternalPrincipalsManager, one
 * maps a domain string to a small type code, and two map account codes to display or short names.
 * The short-name mapping also accepts the codes that domainType returns, so its output can be
 * passed straight in.
 */
package com.elrito.util;

import com.elrito.core.CBExternalPrincipalsManager;

public class CBSigCapUtils {

    /**
     * Reverse lookup on SCAN: returns the first key, in keySet iteration order, whose value equals
     * the argument, or -1 when none does. The int argument is boxed to Integer for equals, so a
     * match needs a stored value equal to an Integer of that number.
     */
    public static int getKeyFromValueScan(int value) {
        for (int o : CBExternalPrincipalsManager.SCAN.keySet()) {
            if (CBExternalPrincipalsManager.SCAN.get(o).equals(value)) {
                return o;
            }
        }
        return -1;
    }

    /**
     * Same linear reverse lookup on SCAN_CONTEXT with a String value; -1 means no entry matched,
     * and with duplicate values the first key reached wins.
     */
    public static int getKeyFromValueScanContext(String value) {
        for (int o : CBExternalPrincipalsManager.SCAN_CONTEXT.keySet()) {
            if (CBExternalPrincipalsManager.SCAN_CONTEXT.get(o).equals(value)) {
                return o;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match; two different domain strings share code 2, and "unknown" or any
     * unlisted string gives 0. A String switch throws NullPointerException on a null domain.
     */
    public static int domainType(String domain) {
        switch (domain) {
            case "google":
                return 1;
            case "microsoft":
                return 2;
            case "yahoo":
                return 2;
            case "exchange":
                return 3;
            case "unknown":
            default:
                return 0;
        }
    }

    /**
     * Returns a display name for a network code, or an empty string when no case matches.
     */
    public static String accountName(int account_type) {
        String name = "";
        switch (account_type) {
            case CBExternalPrincipalsManager.NETWORK_MICROSOFT:
                name = "MicrosoftGraph";
                break;
            // Case labels must be distinct compile-time constants, so a literal equal to one of
            // the NETWORK_ constants would fail to compile. Each literal returns the base name
            // with a numeric suffix from 1 to 4.
            case 321:
                name = "MicrosoftGraph1";
                break;
            case 322:
                name = "MicrosoftGraph2";
                break;
            case 323:
                name = "MicrosoftGraph3";
                break;
            case 324:
                name = "MicrosoftGraph4";
                break;
            case CBExternalPrincipalsManager.NETWORK_EXCHANGE:
                name = "Exchange";
                break;
            case 261:
                name = "Exchange1";
                break;
            case 262:
                name = "Exchange2";
                break;
            case 263:
                name = "Exchange3";
                break;
            case 264:
                name = "Exchange4";
                break;
            case CBExternalPrincipalsManager.NETWORK_YAHOO:
                name = "Yahoo";
                break;
            case CBExternalPrincipalsManager.NETWORK_GMAIL:
                name = "Gmail";
                break;
            case 11:
                name = "Gmail1";
                break;
            case 12:
                name = "Gmail2";
                break;
            case 13:
                name = "Gmail3";
                break;
            case 14:
                name = "Gmail4";
                break;
            case CBExternalPrincipalsManager.NETWORK_TWITTER:
                name = "Twitter";
                break;
        }
        return name;
    }

    /**
     * Groups codes into short provider names and returns "none" when nothing matches. The bare
     * cases 1, 2 and 3 are the values domainType returns, so, for example, domainType's 2 lands in
     * the second group.
     */
    public static String accountNameModified(int account_type) {
        String name = "none";
        switch (account_type) {
            case 1:
            case CBExternalPrincipalsManager.NETWORK_GMAIL:
            case 11:
            case 12:
            case 13:
            case 14:
            case CBExternalPrincipalsManager.NETWORK_EMAILSCAN:
            case 201:
            case 202:
            case 203:
            case 204:
                name = "gmail";
                break;
            case 2:
            case CBExternalPrincipalsManager.NETWORK_MICROSOFT:
            case 321:
            case 322:
            case 323:
            case 324:
            case CBExternalPrincipalsManager.NETWORK_EMAILSCAN_MICROSOFT:
            case 331:
            case 332:
            case 333:
            case 334:
                name = "msgraph";
                break;
            case 3:
            case CBExternalPrincipalsManager.NETWORK_EXCHANGE:
            case 261:
            case 262:
            case 263:
            case 264:
            case CBExternalPrincipalsManager.NETWORK_EMAILSCAN_EXCHANGE:
            case 281:
            case 282:
            case 283:
            case 284:
                name = "exchange";
                break;
            case CBExternalPrincipalsManager.NETWORK_YAHOO:
                name = "yahoo";
                break;
            case CBExternalPrincipalsManager.NETWORK_TWITTER:
                name = "twitter";
                break;
        }
        return name;
    }
}
