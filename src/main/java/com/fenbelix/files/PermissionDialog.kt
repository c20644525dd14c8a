/*
 * Confirmation dialog meant to be shown as a child of another fragment. OK asks that parent
 * fragment to request the CAMERA permission with REQUEST_CAMERA_PERMISSION, so the answer reaches
 * the parent's permission callback. Cancel finishes the parent's activity.
 */
package com.fenbelix.files

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.fenbelix.REQUEST_CAMERA_PERMISSION
import com.fenbetec.R

/**
 * Shows OK/Cancel confirmation dialog about camera permission.
 */
class PermissionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage(R.string.request_permission)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                parentFragment!!.requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION
                )
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> parentFragment!!.activity?.finish() }
            .create()
    }

}
