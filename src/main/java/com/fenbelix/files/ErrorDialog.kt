/*
 * Error dialog fragment whose only button finishes the host activity; callers create it through
 * newInstance, which stores the message in the fragment arguments so the dialog can be rebuilt
 * after the fragment is recreated.
 */
package com.fenbelix.files

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows an error message dialog.
 */
class ErrorDialog : DialogFragment() {

    /**
     * Throws a null pointer error if the arguments were never set, so create instances only
     * through newInstance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return AlertDialog.Builder(activity)
            .setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok) { _, _ -> activity!!.finish() }
            .create()
    }

    companion object {

        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(message: String): ErrorDialog {
            val dialog = ErrorDialog()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            dialog.arguments = args
            return dialog
        }

    }
}
