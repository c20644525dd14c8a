/*
 * Creates a new dialog for the given context and sets the export layout as its content.
 */
package com.fenbetec;

import android.app.Dialog;
import android.content.Context;

public class ExportUtils {

    public Dialog getExportDialog(Context context, long id) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.export_dialog);
        return dialog;
    }

}
