/*
 * Screen for backing up cards to Google Drive and restoring them. Each time the activity starts,
 * it reuses a remembered account if that account holds the Drive file scope and still matches a
 * Google account on the device; otherwise it runs the Google sign-in flow, whose result comes back
 * in onActivityResult. Once an account is known, initializeDriveClient shows the controls and the
 * stored backup email, date and size, and wires the buttons. Backup and restore both go through
 * startDriveService, which hands BackupRestoreService the account, a backup flag and, for a
 * restore, the document the user picked.
 */
package com.fenbetec.googledrive.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.googledrive.BackupRestoreService;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DriveActivity extends ParentActionBarActivity {

	/**
	 * The request codes tell the sign-in result apart from the document-picker result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
	private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;
	private Button settingsBackup;
	private Button settingsRestore;
	private TextView backupEmail;
	private TextView backupSize;
	private TextView backupDate;
	private LinearLayout driveControls;
	private GoogleSignInAccount googleSignInAccount;

	@Override
	protected void onStart() {
		super.onStart();
		// Sign-in runs on every start, not only on create, so the account is checked again each
		// time the screen returns to the foreground.
		signIn();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setActionTitle("Backup/Restore");
		driveControls = (LinearLayout) findViewById(R.id.driveControls);
		backupDate = (TextView) findViewById(R.id.backupDate);
		backupDate.setTypeface(CBFont.TYPEFACE.museoSans300());
		backupSize = (TextView) findViewById(R.id.backupSize);
		backupSize.setTypeface(CBFont.TYPEFACE.museoSans300());
		backupEmail = (TextView) findViewById(R.id.backupTitle);
		backupEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
		((TextView) findViewById(R.id.description)).setTypeface(CBFont.TYPEFACE.museoSans300());
		settingsBackup = (Button) findViewById(R.id.settingsBackup);
		settingsBackup.setTypeface(CBFont.TYPEFACE.museoSans300());
		settingsRestore = (Button) findViewById(R.id.settingsRestore);
		settingsRestore.setTypeface(CBFont.TYPEFACE.museoSans300());
		setIcon();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				// The account is read from the returned intent asynchronously. Success sets up the
				// screen; any failed task closes the activity, because no control works without an
				// account.
				GoogleSignIn.getSignedInAccountFromIntent(data)
						.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
							@Override
							public void onComplete(Task<GoogleSignInAccount> task) {
								if (task.isSuccessful()) {
									initializeDriveClient(task.getResult());
								} else {
									finish();
								}
							}
						});
				break;
			case REQUEST_CODE_OPEN_DOCUMENT:
				// A restore starts only when the picker returns OK with a non-null document Uri; a
				// cancelled pick leaves the screen as it was.
				if (resultCode == RESULT_OK && data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						startDriveService(false, uri);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void signIn() {
		Set<Scope> requiredScopes = new HashSet<>(1);
		requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
		GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
		// The remembered account is reused only when all three conditions hold: it exists, its
		// granted scopes include the Drive file scope, and its email matches a Google account on
		// the device. If any one fails, the else branch starts a fresh sign-in that asks for the
		// email and that scope.
		if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)
				&& isGoogleAccountAvailable()) {
			initializeDriveClient(signInAccount);
		} else {
			GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
					.build();
			GoogleSignInClient googleClient = GoogleSignIn.getClient(this, signInOptions);
			Intent intent = googleClient.getSignInIntent();
			startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
		}
	}

	/**
	 * Keeps the account for later service starts and saves its email as the backup email, which
	 * isGoogleAccountAvailable compares against on the next start.
	 */
	private void initializeDriveClient(GoogleSignInAccount signInAccount) {
		googleSignInAccount = signInAccount;
		driveControls.setVisibility(View.VISIBLE);
		SharePrefsDataProvider.getInstance().setBackupEmail(signInAccount.getEmail());
		long backupTimeStamp = SharePrefsDataProvider.getInstance().getBackupDate();

		// A stored timestamp of zero or less means no backup has been made, so the date reads
		// "Never" and the size line is hidden below. A positive millisecond value is formatted in
		// the US locale as month abbreviation, two-digit day, year, and 12-hour time with AM/PM.
		String backupDateString =
				backupTimeStamp > 0 ? new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(backupTimeStamp) : "Never";
		backupEmail.setText(SharePrefsDataProvider.getInstance().getBackupEmail());
		backupDate.setText(String.format(getString(R.string.backup_date), backupDateString));
		backupSize.setText(
				String.format(getString(R.string.backup_size), SharePrefsDataProvider.getInstance().getBackupSize()));
		backupSize.setVisibility(backupTimeStamp > 0 ? View.VISIBLE : View.GONE);

		settingsBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backup starts only when the data store holds at least one card; with no cards, a
				// dialog explains this instead.
				if (ScanBizCardApplication.getInstance().getDataStore().getAllCards().getCount() > 0) {
					SBCAnalytics.getInstance().addMixpanelEvent("backup pressed");
					startDriveService(true, null);
				} else {
					showNoCardsDialog();
				}
			}
		});
		settingsRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SBCAnalytics.getInstance().addMixpanelEvent("restore pressed");
				showRestoreDialog();
			}
		});
	}



	/**
	 * For a backup the service gets isBackUp true and a null uri; for a restore it gets false and
	 * the picked document. The buttons that lead here are wired only in initializeDriveClient, so
	 * googleSignInAccount is already set whenever this runs.
	 */
	private void startDriveService(boolean isBackup, Uri uri) {
		Intent i = new Intent(DriveActivity.this, BackupRestoreService.class);
		i.putExtra("isBackUp", isBackup);
		i.putExtra("googleAccount", googleSignInAccount);
		i.putExtra("uri", uri);
		startService(i);
	}

	void showNoCardsDialog() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(DriveActivity.this);
		confirm.setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		confirm.setMessage(CBFont.getMuseo300Font(R.string.no_card_message))
				.create()
				.show();
	}

	void showRestoreDialog() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(DriveActivity.this);
		confirm.setPositiveButton(CBFont.getMuseo300Font(R.string.restore), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int id) {
				// The system document picker offers any openable file of any MIME type. The chosen
				// Uri comes back under REQUEST_CODE_OPEN_DOCUMENT.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT);
			}
		});
		// A null listener means Cancel only closes the dialog.
		confirm.setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), null);

		confirm.setTitle(CBFont.getMuseo700Font(R.string.restore))
				.setMessage(CBFont.getMuseo300Font(R.string.restore_message))
				.create()
				.show();
	}

	/**
	 * Returns true only when some device account has type com.google and a name equal to the
	 * stored backup email. With no such account, or no accounts at all, it returns false, and
	 * signIn then falls back to the sign-in flow.
	 */
	private boolean isGoogleAccountAvailable() {
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			if (account.type.equals("com.google") && SharePrefsDataProvider.getInstance()
					.getBackupEmail()
					.equals(account.name)) {
				return true;
			}
		}
		return false;
	}
}
