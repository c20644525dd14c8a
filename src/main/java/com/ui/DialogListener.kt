/*
 * Callback pair for a dialog's confirm and decline buttons, used by SBCDialogFactory.
 */
package com.ui

interface DialogListener {

    fun ok()
    fun cancel()
}
