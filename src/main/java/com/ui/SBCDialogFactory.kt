/*
 * Builds two custom dialogs from the same alert_dialog_layout: a single-button alert and a Yes/No
 * prompt. Each dialog finds the message, ok and (for the prompt) cancel views by id, sets the
 * message through CBFont and wires the buttons to a DialogListener.
 */
package com.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.elrito.util.CBFont
import com.fenbetec.R

object SBCDialogFactory {

    fun showAlertDialog(context: Context, message: String, dialogListener: DialogListener?){
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside taps are ignored, so the dialog closes only through its
        // buttons.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.alert_dialog_layout)
        val tvMessage = dialog.findViewById<View>(R.id.message) as TextView
        val ok = dialog.findViewById<View>(R.id.ok) as TextView
        tvMessage.text = CBFont.getMuseo300Font(message)

        ok.setOnClickListener {
            dialog.dismiss()
            // The listener is optional here; with null the button only dismisses.
            dialogListener?.ok()
        }
        dialog.show()
    }

    fun showBatchExitDialog(context: Context, message: String, dialogListener: DialogListener){
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.alert_dialog_layout)
        val tvMessage = dialog.findViewById<View>(R.id.message) as TextView
        val yes = dialog.findViewById<View>(R.id.ok) as TextView
        val no = dialog.findViewById<View>(R.id.cancel) as TextView
        yes.text = "Yes"
        no.text = "No"
        // Only this dialog makes the cancel view visible; the alert never touches it.
        no.visibility = View.VISIBLE
            
        tvMessage.text = CBFont.getMuseo300Font(message)

        yes.setOnClickListener {
            dialogListener.ok()
            dialog.dismiss()
        }
        no.setOnClickListener {
            dialogListener.cancel()
            dialog.dismiss()
        }
        dialog.show()
    }
}
