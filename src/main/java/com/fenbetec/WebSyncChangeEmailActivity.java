/*
 * Lets the user enter a new WebSync email. The button handler checks the text against an email
 * pattern and shows an alert when it doesn't match. Otherwise it stores the email under
 * "websync_email", marks WebSync as logged out and closes the screen.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenbetec.websync.WebSyncManager;

public class WebSyncChangeEmailActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.websync_change_email);

        findViewById(R.id.change_email_button).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick( View v ){
                onChangeEmail();
            }
        });
    }
    
    private void onChangeEmail(){
        
        String email = ((EditText)findViewById(R.id.change_email_text)).getText().toString();
        
        // The pattern needs alphanumeric runs joined by single -, _, . or + characters before the
        // @, then a domain of runs joined by -, _ or ., then a final dot with two or more letters.
        if( !email.matches("^[a-zA-Z0-9]+(?:[-_\\.+]{1}[a-zA-Z0-9]+)*@[a-zA-Z0-9]+(?:[-_\\.]{1}[a-zA-Z0-9]+)*\\.[a-zA-Z]{2,}$") ){
            
            new AlertDialog.Builder(this)
                .setTitle("Invalid Email Address")
                .setMessage("Please enter a valid email address.")
                .setNeutralButton(R.string.ok, null)
                .show();
        }
        else{
            
            // commit() writes the preference synchronously, so the new email is stored before the
            // logout and finish calls run.
            ScanBizCardApplication.getInstance().getSharedPreferences().edit().putString("websync_email", email).commit();

            // log out after the email has changed
            WebSyncManager.getInstance().loggedOut();

            finish();
        }
    }
}
