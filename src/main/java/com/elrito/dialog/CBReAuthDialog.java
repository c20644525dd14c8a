/*
 * Shows a non-cancelable re-authorization dialog for one account and, on reconnect, opens the
 * account's network detail screen. show builds the dialog, settles the account (the given email,
 * or else the userID of the first row from getReAuthAccounts), fills the message with it, and
 * wires two buttons. The reconnect listener queries the same accounts again, finds the row whose
 * userID matches, loads that row's principal and starts ManageNetworkDetailActivity for a result.
 * The account lives in a static field that the listener reads at click time, so a later show call
 * changes which account an earlier open dialog acts on.
 */
package com.elrito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrito.ManageNetworkDetailActivity;
import com.elrito.SigCapAccountEmailActivity;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.data.CBSigCapData;
import com.elrito.util.CBFont;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;

public class CBReAuthDialog {

    /**
     * Static, so shared by every dialog; written by show and read by the reconnect listener when
     * it runs.
     */
    private static String reAuthAccount;

    public static void show(final Activity context, String accountEmail) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_reauth_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Not cancelable: back press and outside touch leave it open, so only the two buttons
        // close it.
        dialog.setCancelable(false);

        reAuthAccount = accountEmail;

        Cursor accountsCursor = null;
        try {
            // Only when no email was passed is the account picked from storage; an empty cursor
            // leaves the value as passed.
            if (CommonUtils.isEmpty(reAuthAccount)) {
                accountsCursor = CBSigCapData.getInstance().getReAuthAccounts();
                if (accountsCursor != null && accountsCursor.moveToFirst()) {
                    reAuthAccount = accountsCursor.getString(accountsCursor.getColumnIndex("userID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (accountsCursor != null && !accountsCursor.isClosed()) {
                accountsCursor.close();
            }
        }

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView description = (TextView) dialog.findViewById(R.id.description);
        // The account fills the format string; a null account is formatted as the text "null".
        description.setText(String.format(context.getString(R.string.dashboard_emsig_reauth), reAuthAccount));
        description.setTypeface(CBFont.TYPEFACE.museoSans300());

        Button reConnect = (Button) dialog.findViewById(R.id.reconnect_button);
        reConnect.setTypeface(CBFont.TYPEFACE.museoSans500());
        reConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismissed before the lookup, so the dialog closes even if no row matches or the
                // query throws.
                dialog.dismiss();
                Cursor cursor = null;
                try {
                    cursor = CBSigCapData.getInstance().getReAuthAccounts();
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            if (reAuthAccount.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("userID")))) {
                                // The principal opened is the one of the matched row.
                                CBExternalPrincipal newPrincipal = CBSigCapData.getInstance().getPrincipalById(cursor.getString(cursor.getColumnIndex("extId")));
                                if (newPrincipal != null) {
                                    // Static flag set before the activity is started.
                                    SigCapAccountEmailActivity.optionType = "reauth_dashboard";
                                    Intent intent = new Intent(context, ManageNetworkDetailActivity.class);
                                    intent.putExtra("contextType", newPrincipal.contextType);
                                    intent.putExtra("email", newPrincipal.oAuthUserId);
                                    intent.putExtra("principalId", newPrincipal.externalPrincipalId);
                                    intent.putExtra("accessToken", newPrincipal.jobStatus);
                                    // Started from the activity, so the result comes back to its
                                    // onActivityResult with request code 100.
                                    context.startActivityForResult(intent, 100);
                                }
                                // Always true here, so the loop stops at the first matching row
                                // and at most one activity starts per click.
                                if (reAuthAccount.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("userID")))) {
                                    break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });


        Button close = (Button) dialog.findViewById(R.id.dialog_close);
        close.setTypeface(CBFont.TYPEFACE.museoSans500());
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Showing a dialog over a finishing activity is skipped, since its window may already be
        // going away.
        if (!context.isFinishing()) {
            dialog.show();
        }
    }


}
