/*
 * Downloads the language data file "<lang>.traineddata" from a base URL, which can be overridden
 * by the bizcard.langfiles.url system property, and installs it into
 * FenbeTecCore.getTessDataDir(). onPreExecute builds a cancellable progress dialog. doInBackground
 * shows that dialog once the content length is known, streams the file into an external-cache temp
 * file while publishing byte totals, copies it to the final path, and deletes the temp. Storage
 * failures surface as FileNotFoundException and show a "cannot save" toast, while other failures
 * show a connectivity toast. doneRunnable runs when the dialog closes, or from onPostExecute if
 * the dialog was never shown.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenbetec.util.SBCLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class InstallLangAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private static final String DOWNLOAD_URL_BASE = System.getProperty("bizcard.langfiles.url", "https://files-cdn.example");
	private Activity context;
	private ProgressDialog progressDialog;
	private LanguageManager languageManager = LanguageManager.getInstance();
	private Runnable doneRunnable;
	
	public InstallLangAsyncTask(Activity activity, Runnable doneRunnable){
		this.context = activity;
		this.doneRunnable = doneRunnable;
	}
	
	@Override
	protected void onPreExecute(){
		
		// The dialog is only built here; it is shown from doInBackground once the file length is
		// known.
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCancelable(true);
		this.progressDialog.setCanceledOnTouchOutside(false);
		
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Also fires on the dismiss in onPostExecute, which is how normal completion
				// reaches doneRunnable.
				doneRunnable.run();
			}
		});
		
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) makes isCancelled() true for the per-chunk check. AsyncTask then
				// skips onPostExecute, so doneRunnable is run here. Dialog.cancel also dismisses
				// the dialog, so the dismiss listener fires as well.
				cancel(true);
				doneRunnable.run();
			}
		});
		
		this.progressDialog.setOwnerActivity(context);
	}
	
	@SuppressWarnings("resource")
	@Override
	protected Boolean doInBackground(String... curLangAry) {
		String curLang = curLangAry[0];
		String langFileName = curLang + ".traineddata";

		File downloadedLanguageFile = 
			new File(FenbeTecCore.getTessDataDir(), langFileName);
		OutputStream output = null;
	
		
		
		
		try {
			URL url = new URL(String.format("%s/langfiles302/%s", 
					DOWNLOAD_URL_BASE, langFileName));
			URLConnection connection = url.openConnection();
			connection.connect();
			// This is -1 when the server sends no length, and it becomes the dialog's maximum.
			final int fileLength = connection.getContentLength();

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(
							"Downloading " + languageManager.getPrettyName(curLang) + " ..." );
					progressDialog.setMax(fileLength);
					// The dialog is shown only while the activity is alive; if it never shows,
					// onPostExecute runs doneRunnable directly.
					if(context != null && !context.isFinishing())
						progressDialog.show();
				}
			});
			
			// download the file
			InputStream input;
			try {
				input = new BufferedInputStream(url.openStream());
			} catch(FileNotFoundException e) {
				// A file missing on the server is a download error, not a storage one.
				throw new IOException(e.getMessage());
			}

			// Output stream
			final File downloadedTempFile = 
					new File(ScanBizCardApplication.getExternalCacheDirectory(), langFileName);
			output = new FileOutputStream(downloadedTempFile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// Cancellation is checked before each 1024-byte chunk; the finally block still
				// closes the output.
				if (isCancelled()) {
					return false;
				}

				total += count;
				// publishing the progress....
				publishProgress((int)total);
				// Write failures are reported as a storage problem
				try {
					output.write(data, 0, count);
				} catch(IOException e) {
					throw new FileNotFoundException(e.getMessage());
				}
			}

			output.flush();
			output.close();
			input.close();

			
			// The copy from the temp file to the final file rethrows copy errors as
			// FileNotFoundException, so they count as storage failures.
			FileInputStream inputStream = new FileInputStream(downloadedTempFile);
            
			FileOutputStream outputStream = new FileOutputStream(downloadedLanguageFile);
            try {
            	StreamUtils.pump(inputStream, outputStream);
        	} catch(IOException e) {
                throw new FileNotFoundException(e.getMessage());
        	}
	        inputStream.close();
	        outputStream.close();
	        
	        downloadedTempFile.delete();
		} 
		catch(FileNotFoundException e){
			SBCLog.e("Problem saving file to SD");
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.cannot_save_to_sd, Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		catch (Exception e) {
			SBCLog.e("Error downloading " + langFileName);
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.connectivity_error_please_fix, Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
		finally{
			GeneralUtils.closeOstream(output);
		}

		
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		 // progress[0] is the cumulative number of bytes downloaded.
		 progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Dismissing a showing dialog triggers its dismiss listener, which runs doneRunnable;
		// otherwise it is run directly. The success flag is not used, and dismiss errors are
		// swallowed.
		if(progressDialog.isShowing()){
			try{
				progressDialog.dismiss();
			}
			catch(Exception e){;}
		}
		else {
			doneRunnable.run();
		}
	}
}
