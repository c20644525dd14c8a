/*
 * Interprets short text codes that a user types into the app, turning each into a settings change,
 * a maintenance action, a diagnostic email or a paid-version upgrade. handleTweak is the single
 * entry point: it trims the code, picks one branch by exact match or prefix, and most branches
 * either write to the application's shared preferences or call into the data store, then report
 * through an AlertDialog owned by the given Activity. Upgrade codes pass through toUserUpgrade or
 * the date-code branches into checkAndApplyUpgrade, which may consult a marker file before
 * applyUpgrade records the new version. handleCustomExportResponse parses a server reply to a
 * custom export, reports it, and can start a background icon download and feed new settings back
 * into handleTweak. The class holds no fields of its own, so all lasting state lives in shared
 * preferences, the data store and files on external storage.
 */
package com.fenbetec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.zaldenex.nab.CircleBackPreferences;
import com.zaldenex.nab.CircleBackTasks;
import com.zaldenex.nab.SmartOcrOptinActivity;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.util.SBCLog;
import com.fenbetec.websync.WebSyncManager;
import com.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class ConfigurationTweaksHandler {

	/**
	 * Serves both as the key after "var:" in a tweak and as the shared-preference key the
	 * validated address is written under.
	 */
	static final String PREF_WEBSYNC_EMAIL = "websync_email"; //$NON-NLS-1$
	
	private ConfigurationTweaksHandler() {  }
	
	/**
	 * Created eagerly when the class loads; with the private constructor this is the only
	 * instance, so every caller reaches the same object through getInstance.
	 */
	private static ConfigurationTweaksHandler instance = new ConfigurationTweaksHandler();

	public static ConfigurationTweaksHandler getInstance() {
		return instance;
	}
	
	/**
	 * Returns a whole-day count from now until the given date, truncated toward zero and then
	 * raised by one. Example: a date 36 hours ahead gives 129,600,000 ms, which divides to 1 day,
	 * so 2 is returned; a date 10 hours in the past divides to 0 and returns 1, while one 30 hours
	 * past gives -1 plus 1, so 0.
	 */
	private static int getDaysFromTodayTil(Date wrongDate) {
        Date today = new Date();
        long milliseconds = wrongDate.getTime() - today.getTime();
        int seconds = (int) (milliseconds / 1000) % 60 ;
        int minutes = (int) ((milliseconds / (1000*60)) % 60);
        int hours   = (int) ((milliseconds / (1000*60*60)) % 24);
        int days = (int) (milliseconds / (1000*60*60*24)) + 1;
        return days;
    }
	
	/**
	 * Non-String or blank input is ignored without feedback. The branches are tried in order and
	 * the first match wins, so a code beginning with "var" is never treated as an upgrade code,
	 * and the two catch-all branches at the end only see text that matched no named tweak.
	 */
	public void handleTweak(final Activity ctx, Object tweaks) {
		if(!(tweaks instanceof String)) return;
		
		String tweak = ((String)tweaks).trim();
		if(tweak.length() == 0) return;
		
		// The prefix check is case-sensitive, and the split keeps everything after the first colon
		// together, so "var:key=value" yields "var" and "key=value"; "variable" has no colon,
		// fails the length test and shows the wrong-code dialog.
		if( tweak.startsWith("var") ) { //$NON-NLS-1$
			String decoded[] = tweak.split(":", 2); //$NON-NLS-1$
			if(decoded.length < 2 || !decoded[0].equals("var")) { //$NON-NLS-1$
				showWrongCode(ctx);
			} else {
				// The limit of -1 keeps trailing empty strings, so "key=" gives an empty value; a
				// value that itself contains '=' is cut at that sign, leaving only the first piece
				// in keyValue[1].
				String keyValue[] = decoded[1].split("=", -1); //$NON-NLS-1$
				String key = keyValue[0];
				switch (key) {
				case PREF_WEBSYNC_EMAIL:
					String email = keyValue[1];
					// The address must be letter-or-digit runs joined by single '-', '_' or '.'
					// characters, then '@', a domain of the same form, and a final dot with a
					// two-to-four-letter ending; an address that fails is dropped without any
					// message.
					if( !email.matches("^[a-zA-Z0-9]+(?:[-_\\.]{1}[a-zA-Z0-9]+)*@[a-zA-Z0-9]+(?:[-_\\.]{1}[a-zA-Z0-9]+)*\\.[a-zA-Z]{2,4}$") ) { //$NON-NLS-1$
						break;
					}
					SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
					editor.putString(PREF_WEBSYNC_EMAIL, email).commit();
					// After a new address is stored, the current web-sync session is marked logged
					// out through WebSyncManager.
					WebSyncManager.getInstance().loggedOut();
					break;
				case "external_callback_settings": //$NON-NLS-1$
					// The value is split on '|'; the first part becomes the export name, the
					// second the URL and the fourth the view type, so at least four parts are
					// needed and the third is not stored. For "A|B|C|D" the name is A, the URL B
					// and the view type D.
					String parts[] = keyValue[1].split("\\|"); //$NON-NLS-1$
					SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
					prefs.edit()
						.putString("customExportName", parts[0]) //$NON-NLS-1$
						.putString("customExportUrl", parts[1]) //$NON-NLS-1$
						.putString("customExportViewtype", parts[3]) //$NON-NLS-1$
						.commit();
					break;
				default:
					showWrongCode(ctx);
					break;
				}
			}
		} else if(tweak.equals("delete_all")) { //$NON-NLS-1$
			// The contacts are only deleted once the user presses the positive button; the
			// negative button cancels the dialog and nothing changes.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Warning!").setMessage("All the contacts you created from this app are going to be deleted. Is this ok?")
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteAllScanBizContacts(ctx);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.setOwnerActivity(ctx);
			alertDialog.show();
		} else if(tweak.equals("allow_local_contacts")) { //$NON-NLS-1$
			SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
			// Stores 1 under force_local_contacts; the disallow tweak stores -1 under the same
			// key, so whichever of the two was entered last is what remains.
			editor.putInt("force_local_contacts", 1); //$NON-NLS-1$
			editor.commit();
		} else if(tweak.equals("disallow_local_contacts")) { //$NON-NLS-1$
			SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
			editor.putInt("force_local_contacts", -1); //$NON-NLS-1$
			editor.commit();
		} else if(tweak.equals("accounts")) {
			// Builds one line per device account, its name then its type separated by a space, and
			// hands the text to GeneralUtils.sendEmailToUs as the body.
			AccountManager am = AccountManager.get(ctx);
			Account[] ac = am.getAccounts();
			StringBuilder b = new StringBuilder();
			for(Account a: ac) {
				b.append(a.name);
				b.append(" "); //$NON-NLS-1$
				b.append(a.type);
				b.append("\n"); //$NON-NLS-1$
			}
			GeneralUtils.sendEmailToUs(ctx, "info@company.example", "Android Device account list", b.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        } else if(tweak.toLowerCase().startsWith("agb")) { //$NON-NLS-1$
        	toUserUpgrade(ctx, tweak, R.array.TwoWeekCodes, 14);
   		} else if(tweak.toLowerCase().startsWith("gab")) { //$NON-NLS-1$
   			toUserUpgrade(ctx, tweak, R.array.OneMonthWeekCodes, 31);
		} else if(tweak.toLowerCase().startsWith("gba")) { //$NON-NLS-1$
			toUserUpgrade(ctx, tweak, R.array.ForeverCodes, -1);
        } else if(tweak.equalsIgnoreCase("delete_null")) { //$NON-NLS-1$
        	deleteAllNullCards(ctx);
        } else if(tweak.equalsIgnoreCase("cache_on")) { //$NON-NLS-1$
        	turnCacheOn(ctx);
        } else if(tweak.equalsIgnoreCase("cache_off")) { //$NON-NLS-1$
        	turnCacheOff(ctx);
        } else if(tweak.equalsIgnoreCase("websync")) { //$NON-NLS-1$
        	// The preference is written before ManualTranscriptionSyncManager is told; cards are
        	// uploaded and then fetched only when that call returns true.
        	SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
    		editor.putBoolean("websync_isEnabled", true); //$NON-NLS-1$
    		editor.commit();
        	if (ManualTranscriptionSyncManager.setWebSyncEnabled(true)) {
        		Utility.INSTANCE.uploadCards();
        		Utility.INSTANCE.fetchCards();
        	}
        } else if(tweak.equalsIgnoreCase("websyncoff")) { //$NON-NLS-1$
        	SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
    		editor.putBoolean("websync_isEnabled", false); //$NON-NLS-1$
    		editor.commit();
        	WebSyncManager.setWebSyncEnabled(false);
        } else if(tweak.equalsIgnoreCase("db")) { //$NON-NLS-1$
        	sendDbToUs(ctx);
        } else if(tweak.equalsIgnoreCase("dupont")) { //$NON-NLS-1$
        	SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
    		editor.putBoolean("tradeshowPrefsEnabled", true); //$NON-NLS-1$
    		editor.commit();
        } else if(tweak.equalsIgnoreCase("undupont")) { //$NON-NLS-1$
        	SharedPreferences.Editor editor = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
    		editor.remove("tradeshowPrefsEnabled"); //$NON-NLS-1$
    		editor.commit();
        } else if(tweak.equalsIgnoreCase("debug database")) { //$NON-NLS-1$
        	SBCLog.p(ScanBizCardApplication.getInstance().getDataStore().debugViaConfig());
        } else if(tweak.equalsIgnoreCase("clear card time")) { //$NON-NLS-1$
        	// Both values are reset to 0 in one commit; they are two of the three values
        	// sendDbToUs reports in its email header.
        	ScanBizCardApplication.getInstance().getSharedPreferences().edit().putLong("getAllCardsTime", 0L).putLong("lastWebId", 0L).commit(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if(tweak.equalsIgnoreCase("send debug info")) { //$NON-NLS-1$
        	GeneralUtils.sendEmailToUs(ctx, "debug@company.example", "Debug Info", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        			ScanBizCardApplication.getInstance().getDataStore().debugViaConfig());
        } else if(tweak.equalsIgnoreCase("system gc")) { //$NON-NLS-1$
        	System.gc();
        } else if(tweak.equalsIgnoreCase("debug salesforce")) { //$NON-NLS-1$
        	SBCLog.p(ScanBizCardApplication.getInstance().getDataStore().debugSfViaConfig());
        } else if(tweak.equalsIgnoreCase("force message")) { //$NON-NLS-1$
        	GetMessagesManager.forceCall();
        } else if(tweak.toLowerCase().startsWith("savegray=")) { //$NON-NLS-1$
        	// With limit -1, "savegray=" splits into two strings, the second empty; only an exact
        	// "0" turns the setting off, so an empty or any other value turns it on.
        	String[] s = tweak.split("=", -1); //$NON-NLS-1$
        	if (s[1].equals("0")) { //$NON-NLS-1$
        		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("savegray", false).commit(); //$NON-NLS-1$
        	} else {
        		ScanBizCardApplication.getInstance().getSharedPreferences().edit().putBoolean("savegray", true).commit(); //$NON-NLS-1$
        	}
        } else if(tweak.equalsIgnoreCase("folder_convert")) { //$NON-NLS-1$
        	ScanBizCardApplication.getInstance().getDataStore().convertOldLinksToC2F();
        } else if(tweak.equalsIgnoreCase("smart_ocr_optin")) { //$NON-NLS-1$
        	Intent i = new Intent(ctx, SmartOcrOptinActivity.class);
        	ctx.startActivity(i);
        } else if(tweak.equalsIgnoreCase("smart_ocr_logout")) { //$NON-NLS-1$
        	CircleBackPreferences.logOut();
        } else if(tweak.equalsIgnoreCase("nab_upload") && CircleBackTasks.getInstance().ENABLE_NAB_UPLOAD) { //$NON-NLS-1$
        	CircleBackTasks.resume();
        	CircleBackTasks.getInstance().startTasks(false);
        } else if(tweak.equalsIgnoreCase("dreamforce")) { //$NON-NLS-1$
        	// Grants a 90-day upgrade directly through applyUpgrade, so neither the marker file
        	// nor the promoCode preference is touched.
        	applyUpgrade(ctx, 90);
		} else if(tweak.charAt(0) == 'p') {
			Date wrongDate = VersionUtils.dechiperRegCode(tweak.substring(1));
            if(wrongDate != null){
            	if((new Date()).before(wrongDate)) { //code still valid
            		checkAndApplyUpgrade(tweak, ctx, -1);
            	} else {
            		notifyCodeExpired(ctx);
            	}
            } else {
            	showWrongCode(ctx);
            }
		} else {
			// Any other text is decoded whole; a non-null date is turned into a day count by
			// getDaysFromTodayTil, and a positive count becomes the upgrade length, e.g. a date 36
			// hours ahead grants 2 days.
			Date wrongDate = VersionUtils.dechiperRegCode(tweak);
            if(wrongDate != null){
            	int days = getDaysFromTodayTil(wrongDate);
                if(days > 0){
                	checkAndApplyUpgrade(tweak, ctx, days);
                }else{
                	notifyCodeExpired(ctx);
                }
            } else {
            	showWrongCode(ctx);
            }
		}
	}
	
	//handles result of export
	
	void handleCustomExportResponse(Activity ctx, String response) {
		// The card id comes from the static CustomExportActivity.mCardId; a null or negative id is
		// passed on as -1, which later stops the icon from being linked to a card in the data
		// store.
		if(CustomExportActivity.mCardId != null && CustomExportActivity.mCardId.longValue() >= 0) {
			handleCustomExportResponse(ctx, CustomExportActivity.mCardId, response);
		} else {
			handleCustomExportResponse(ctx, -1L, response);
		}
	}
	
	/**
	 * Parses the reply as '&'-separated key=value pairs, e.g.
	 * "errorCode=0&message=Saved%21&recordId=42" gives three entries, and a later duplicate key
	 * replaces an earlier one. errorCode "0" means success, "1" a plain failure, and any other
	 * code is shown in the dialog title.
	 */
	void handleCustomExportResponse(final Activity ctx, final long id, String response) {
		String[] items = response.split("&"); //$NON-NLS-1$
		String[] elementParts = null;
		Map<String, String> elements = new HashMap<String, String>();
		for(String item: items) {
			elementParts = item.split("=", -1); //$NON-NLS-1$
			// The -1 limit keeps an empty value as "" for an item such as "message=", so
			// elementParts[1] exists whenever the item contains '='.
			elements.put(elementParts[0], elementParts[1]);
		}
		String errorCode = elements.get("errorCode"); //$NON-NLS-1$
		String message = null;
		try {
			// The message is URL-decoded as UTF-8, turning "Saved%21" into "Saved!"; when no
			// message key was sent, decode receives null and the resulting NullPointerException
			// leaves message null so the default text is used below.
			message = URLDecoder.decode(elements.get("message"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			message = elements.get("message"); //$NON-NLS-1$
		} catch (NullPointerException e) {
			message = null;
		}
		switch (errorCode) {
		case "0": //$NON-NLS-1$
			Toast.makeText(ctx, (message == null ? "Export successful" : message), Toast.LENGTH_LONG).show(); //$NON-NLS-1$
			String recordId = elements.get("recordId"); //$NON-NLS-1$
			String iconUrl = elements.get("iconUrl"); //$NON-NLS-1$
			if(iconUrl != null) {
				// The recordId and icon URL are stored only for a real card id, but the icon
				// download starts either way once iconUrl is present.
				if(id >= 0) {
					ScanBizCardApplication.getInstance().getDataStore().insertCustomExport(id, recordId, iconUrl);
				}
				new CustomIconAsyncTask(id).execute(iconUrl);
			}
			if(!CommonUtils.isEmpty(elements.get("newExternalSettings"))) { //$NON-NLS-1$
				// New settings from the server go through the same
				// "var:external_callback_settings" path a user could type, so they must follow its
				// four-part '|' format.
				handleTweak(ctx,"var:external_callback_settings="+elements.get("newExternalSettings")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// On success the Activity is finished right after the toast and task are started; both
			// error paths instead finish it when the dialog's close button is pressed.
			ctx.finish();
			break;
		case "1": //$NON-NLS-1$
			customExportErrorMessage(ctx, (message == null ? "Export failed" : message)).show(); //$NON-NLS-1$
			break;
		default:
			customExportErrorMessage(ctx, errorCode, message).show();
		}
	}
	
	/**
	 * Runs the icon download off the main thread; mCardId chooses which card's next icon index the
	 * image is saved under.
	 */
	private class CustomIconAsyncTask extends AsyncTask<String, Integer, Void> {
		private long mCardId;
		
		CustomIconAsyncTask(long cardId) {
			mCardId = cardId;
		}
		
        protected Void doInBackground(String... items) {
    		URL url;
    		try {
    			url = new URL(items[0]);
    		} catch (MalformedURLException e) {
    			SBCLog.e("MalformedURLException", e); //$NON-NLS-1$
    			return null;
    		}
            // A negative index from the data store means no file is written; on an IOException
            // while downloading or saving, the data-store entry for that URL string is removed.
            long iconIndex = ScanBizCardApplication.getInstance().getDataStore().getNextCustomIconIndex(mCardId);
            if(iconIndex >= 0){
        		try {
        			saveImageFromUrl(url, iconIndex);
        		} catch(IOException e) { 
        			SBCLog.e("IOException obtaining custom icon, removing DB entry", e); //$NON-NLS-1$
        			ScanBizCardApplication.getInstance().getDataStore().removeCustomIcon(items[0]);
        		}
            }
            return null;
        }
	}
	
	/**
	 * Reads the whole response one byte at a time into a growable buffer starting at 5000 bytes,
	 * then writes it in one call to a file named by the decimal index in the external icons
	 * directory, e.g. index 7 becomes file "7", replacing any file already there. A failure to
	 * close the output stream is logged and ignored, but read and write failures propagate to the
	 * caller.
	 */
	private void saveImageFromUrl(URL imageUrl, long iconIndex) throws IOException {
        InputStream is = (InputStream) imageUrl.getContent();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayBuffer buffer = new ByteArrayBuffer(5000);
        int current = 0;
        while((current = bis.read()) != -1){
               buffer.append((byte)current);
        }        
        FileOutputStream fos = new FileOutputStream(new File(ScanBizCardApplication.getExternalIconsDirectory(), iconIndex + ""));  //$NON-NLS-1$
        fos.write(buffer.toByteArray());
        fos.flush();
        try {
        	fos.close();
        } catch (IOException e) {
        	SBCLog.e("Ignoring IOException from closing FileOutputStream", e); //$NON-NLS-1$
        }
    }
	
	/**
	 * The neutral close button finishes the Activity, so dismissing an export error also leaves
	 * the export screen; the caller must call show() on the returned builder.
	 */
	private AlertDialog.Builder customExportErrorMessage(final Activity ctx, String message) {
		return new AlertDialog.Builder(ctx).setTitle(R.string.error).setMessage(message)
		.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ctx.finish();
			}
		});
	}
	
	/**
	 * Reuses the plain error builder and replaces its title with the error string plus the code,
	 * e.g. errorCode "7" yields a title ending in "-7".
	 */
	private AlertDialog.Builder customExportErrorMessage(final Activity ctx, String errorCode, String message) {
		return customExportErrorMessage(ctx, message)
				.setTitle(ctx.getString(R.string.error) + "-" + errorCode); //$NON-NLS-1$
	}
	
	/**
	 * Defaults to true, so the cache counts as on until the cache_off tweak has stored false.
	 */
	public boolean getWebSyncCache() {
		return ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("websyncCacheOn", true); //$NON-NLS-1$
	}
	
	private void turnCacheOn(Activity ctx) {
		SharedPreferences.Editor pref = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		pref.putBoolean("websyncCacheOn", true); //$NON-NLS-1$
		pref.commit();
		AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage("WebSync cache is on").setNeutralButton(R.string.ok, null).create();
        dialog.setOwnerActivity(ctx);
        dialog.show();
	}
	
	private void turnCacheOff(Activity ctx) {
		SharedPreferences.Editor pref = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
		pref.putBoolean("websyncCacheOn", false); //$NON-NLS-1$
		pref.commit();
		AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage("WebSync cache is off").setNeutralButton(R.string.ok, null).create();
        dialog.setOwnerActivity(ctx);
        dialog.show();
	}
	
	/**
	 * Shows a dialog only; nothing is written, so the user can retype the code.
	 */
	private void showWrongCode(Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Error");  //$NON-NLS-1$
		builder.setMessage("Invalid code! Please check for typos.").setNeutralButton(R.string.ok, null); //$NON-NLS-1$
		AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(ctx);
        dialog.show();
	}

	/**
	 * Gathers diagnostics into one email: a copy of the database in the external cache directory,
	 * a text file listing the files directory, and a body with three sync values and every shared
	 * preference. Write failures are logged and the email is still sent.
	 */
	void sendDbToUs(final Activity ctx) {
    	InputStream is = ScanBizCardApplication.getInstance().getDataStore().getDBfile();
		File dbFile = new File(ScanBizCardApplication.getExternalCacheDirectory(), "db"); //$NON-NLS-1$
		dbFile.deleteOnExit();
		// When the data store returns no stream, no copy is made, but dbFile is still placed in
		// the attachment array below.
		if(is != null){
			try {
				FileOutputStream outfs = new FileOutputStream(dbFile);
				StreamUtils.pump(is, outfs);
				is.close();
				outfs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		StringBuilder header = new StringBuilder(); /*delineate and add general information*/
		SharedPreferences prefs = ScanBizCardApplication.getInstance().getSharedPreferences();
		// Each value defaults to -1, so a -1 in the report means the key was never stored.
		header.append("folderTimeStamp=").append(prefs.getLong("folderTimeStamp", -1)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append('\n').append("getAllCardsTime=").append(prefs.getLong("getAllCardsTime", -1)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		.append('\n').append("lastWebId=").append(prefs.getLong("lastWebId", -1)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		StringBuilder fileList = new StringBuilder();
		File sd = ScanBizCardApplication.getSDFilesDirectory();
		String [] list = sd.list();
		File fl = new File(ScanBizCardApplication.getExternalCacheDirectory(), "fileList.txt"); //$NON-NLS-1$
		fl.deleteOnExit();
		// A null list means the directory could not be listed; then no file list is written,
		// although fl is still attached below.
		if(list != null){
			header.append("\nList of files in directory \"files\" is being attached\n"); //$NON-NLS-1$
			for(String s : list){
				fileList.append(s).append("\n"); //$NON-NLS-1$
			}
			try {
				FileOutputStream fos = new FileOutputStream(fl);
				fos.write(fileList.toString().getBytes());
				try {
					fos.close();
				} catch (IOException ioex){
					SBCLog.e("IOException closing fos", ioex); //$NON-NLS-1$
				}
			} catch (FileNotFoundException e) {
				SBCLog.e("FileNotFoundException during sendDbToUs", e); //$NON-NLS-1$
			} catch (IOException e) {
				SBCLog.e("IOException during sendDbToUs", e); //$NON-NLS-1$
			}
		} else {
			header.append("\nList of files was null, nothing to attach"); //$NON-NLS-1$
		}
		//store preferences
		header.append("\nList of shared preferences:\n"); //$NON-NLS-1$
		Map<String,?> keys = prefs.getAll();
		 
		for(String s: keys.keySet()) {
			Object obj = keys.get(s);
			// Each line reads "key--\tvalue" using the value's toString, so numbers, booleans and
			// sets appear in their default text form.
			header.append(s).append("--\t").append(obj.toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// attachments: log files, then the file list, then the database
		File[] logFiles = SBCLog.getLogFiles();
		// Two slots follow the log files: fl goes second to last and dbFile last, e.g. three log
		// files give a five-element array with fl at index 3 and dbFile at index 4.
		File[] attach = new File[logFiles.length+2];
		System.arraycopy(logFiles, 0, attach, 0, logFiles.length);
		attach[attach.length-1] = dbFile;
		attach[attach.length-2] = fl;
		
		// The recipient is chosen by VersionUtils.isEnterpriseUser.
		String email = VersionUtils.isEnterpriseUser()? "enterprise@helpdesk.example":"support@company.example"; //$NON-NLS-1$ //$NON-NLS-2$
		GeneralUtils.sendEmailToUs(ctx, email, "Android SBC Database", header.toString(), attach); //$NON-NLS-1$
	}
	
	/**
	 * Drops the three-letter prefix and lowercases the rest, then looks for an exact match in the
	 * string-array resource; e.g. "AGBxy12" is checked as "xy12". Entries are not lowercased, so
	 * an entry with capital letters can never match. On a match the whole original code, prefix
	 * included, is passed on; otherwise the invalid-code dialog is shown.
	 */
	private void toUserUpgrade(Activity ctx, String code, int priceListResourceId, int upgradePeriod) {
		Resources res = ctx.getResources(); 
   			String[] ForeverCodes = res.getStringArray(priceListResourceId); 
   			String rawCode = code.substring(3).toLowerCase();
   			
   			for(String s: ForeverCodes){
   				if(s.equals(rawCode)){
   					checkAndApplyUpgrade(code, ctx, upgradePeriod);
   					return;
   				}
   			}
   			notifyWrongCode(ctx);
	}

	private void notifyCodeExpired(Activity ctx) {
		notifyError(ctx, "Your code has expired!."); //$NON-NLS-1$
	}
	private void notifyWrongCode(Activity ctx) {
		notifyError(ctx, "This code is invalid."); //$NON-NLS-1$
	}
	/**
	 * Shared by the expired and invalid messages; the dialog has only an OK button with no action.
	 */
	private void notifyError(Activity ctx, String message) {
		Dialog alertDialog = new AlertDialog.Builder(ctx).
		setTitle("Sorry!"). //$NON-NLS-1$
		setMessage(message).
		setNeutralButton(R.string.ok, null).create();
		alertDialog.setOwnerActivity(ctx);
		alertDialog.show();
	}

	/**
	 * A numDays of -1 skips the used-code check, so only timed codes consult the marker file. On
	 * success the upgrade is applied, the code is stored with sendPromoCode set,
	 * GetMessagesManager is forced to call, and the Activity is finished; a used code only shows a
	 * dialog.
	 */
	private void checkAndApplyUpgrade(String code, Activity ctx, int numDays) {
		if(numDays >= 0 && !isCodeOk(code)){
			tellUserCodeIsUsed(ctx);
		} else {
			applyUpgrade(ctx, numDays);
			SharedPreferences.Editor srv = ScanBizCardApplication.getInstance().getSharedPreferences().edit();
			srv.putString("promoCode", code); //$NON-NLS-1$
			srv.putBoolean("sendPromoCode", true); //$NON-NLS-1$
			srv.commit();
			GetMessagesManager.forceCall();
			ctx.finish();
		}	   
	}

	/**
	 * Returns true only when the "upgraded" marker file is absent from the persistent files
	 * directory, and tries to create the file in every case, so the first timed code passes and
	 * later ones are refused while the file exists. If creation fails, the stack trace is printed
	 * and the result still stands.
	 */
	private boolean isCodeOk(String code) {
		File file = ScanBizCardApplication.getPersistentSDFilesDirectory();
		
		File controlFile = new File(file,"upgraded"); //$NON-NLS-1$
		boolean result = !controlFile.isFile();
		try {
			controlFile.createNewFile();  //touch file
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private void tellUserCodeIsUsed(Activity ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Sorry!").//$NON-NLS-1$
		setMessage("This code was already used. You can't use the same code twice.").setNeutralButton(R.string.ok, null); //$NON-NLS-1$
		AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(ctx);
        dialog.show();
	}

	private void applyUpgrade(Activity ctx, int numDays){
		String message = "Your version is upgraded"; //$NON-NLS-1$
		// -1 marks a permanent upgrade; any other value is added as days to the current date, e.g.
		// 14 yields an end date two weeks ahead, shown with the default pattern of
		// SimpleDateFormat.
		if(numDays == -1){
			VersionUtils.setUpgradeForever();
		} else {			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, numDays);
			VersionUtils.setUpgradeDate(cal.getTime());
			
			SimpleDateFormat sdf = new SimpleDateFormat();
			message = "Your version is upgraded until " + sdf.format(cal.getTime()); //$NON-NLS-1$
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Congratulations!").//$NON-NLS-1$
		setMessage(message).setNeutralButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(ctx);
        dialog.show();
	}
	
	/**
	 * Walks every data-store item, and for each card with a linked contact URI deletes that
	 * contact through the content resolver and clears the link; cards without a link are skipped
	 * and not counted. The cursor is closed in finally even if a delete throws.
	 */
	private void deleteAllScanBizContacts(Activity ctx) {
		Cursor c = ScanBizCardApplication.getInstance().getDataStore().getAllItems();
		int deleteCounter = 0;
		try {
			if(c.moveToFirst()) {
				int colIdIndex = c.getColumnIndex("_id"); //$NON-NLS-1$
				do {
					BizCard temp = BizCard.instance(c.getLong(colIdIndex));
					Uri contactId = temp.getContactId();
					if(contactId != null) {
						ScanBizCardApplication.getInstance().getContentResolver().delete(contactId, null, null);
						temp.setContactId(null);
						deleteCounter++;
					}
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Done").setMessage("Deleted " + deleteCounter + " items").setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setOwnerActivity(ctx);
		alertDialog.show();
	}
	
    /**
     * Deletes every raw contact on the device whose account type and account name are both null,
     * not only those this app created, and reports the count returned by the content resolver.
     */
    private void deleteAllNullCards(Activity ctx) {
    	int result = ctx.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "account_type IS NULL AND account_name IS NULL", null);  //$NON-NLS-1$
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Done").setMessage("Deleted " + result + " null contacts").setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setOwnerActivity(ctx);
		alertDialog.show();
    }

}
