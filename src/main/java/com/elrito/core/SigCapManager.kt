/*
 * Rebuilds the stored email-scan account list from a list of principals, then calls
 * CBSigCapManager.fetchUpdatesFromServer. Only principals whose contextType contains "emailscan",
 * ignoring case, are kept, such as the three CONTEXT_TYPE values; each is stored with a status
 * rolled up from hasPendingDelete and jobStatus.
 */
package com.elrito.core

import com.elrito.bean.CBExternalPrincipal
import com.elrito.data.CBSigCapData

object SigCapManager {

    const val CONTEXT_TYPE_EXCHANGE = "EmailScanExchange"
    const val CONTEXT_TYPE_GMAIL = "EmailScanGmail"
    const val CONTEXT_TYPE_MICROSOFT = "EmailScanMicrosoftGraph"

    /*
    Status rolled up from jobStatus and hasPendingDelete
     */
    const val STATUS_CONNECTED = 1
    const val STATUS_REAUTH = 2
    const val STATUS_REMOVE = 3

    fun savePrincipals(principals: List<CBExternalPrincipal>) {
        // Runs before the loop, so the accounts stored after this call come only from this list.
        CBSigCapData.getInstance().deleteAllAccounts()
        for (principal in principals) {
            if (principal.contextType.toLowerCase().contains("emailscan")) {
                // A pending delete wins over any jobStatus: for example, true with "Running" gives
                // 3. An unknown jobStatus gives 0, which matches no STATUS constant.
                val status = when {
                    principal.hasPendingDelete -> STATUS_REMOVE
                    "JobFailed_NeedsReoauth" == principal.jobStatus -> STATUS_REAUTH
                    "Completed" == principal.jobStatus || "Running" == principal.jobStatus -> STATUS_CONNECTED
                    else -> 0
                }
                CBSigCapData.getInstance().addAccount(principal, status)
            }
        }

        // Runs even when no principal matched.
        CBSigCapManager.fetchUpdatesFromServer()
    }

    interface ResponseListener {
        fun fetched()
        fun error()
    }
}
