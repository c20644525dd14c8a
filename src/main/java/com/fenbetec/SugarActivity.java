/*
 * Runs the export of one business card to SugarCRM as a chain of checks. onCreate reads the card
 * id and requires a last name on the card or its other side. process then rejects restricted
 * versions and cards already exported, and checkLogin either continues or starts
 * SugarLoginActivity. A successful login runs SugarData, which refreshes the cached module fields
 * and users and then re-enters checkLogin. From there checkAccounts and checkCampaigns may open
 * query dialogs or fall through to export, whose background task sends the card with the beans
 * gathered in mBeans.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.fenbetec.billing.BillingManager;
import com.fenbetec.billing.BillingProvider;
import com.fenbetec.billing.InAppViewController;
import com.fenbetec.sugar.SugarBean;
import com.fenbetec.sugar.SugarCore;
import com.fenbetec.sugar.SugarCrmException;
import com.fenbetec.sugar.SugarInfo;
import com.fenbetec.util.SBCLog;

import java.util.ArrayList;
import java.util.List;

public class SugarActivity extends ParentActivity implements BillingProvider {
	/**
	 * Card being exported; -1 when the launching Intent carried no "card_id" extra.
	 */
	private long mCardId;
    /**
     * Request code that ties onActivityResult back to the SugarLoginActivity launch.
     */
    private static final int REQ_LOGIN = 1;
    /**
     * Shared by SugarData and ExportAsyncTask; each task sets it in onPreExecute and dismisses it
     * in onPostExecute.
     */
    private ProgressDialog mProgressDialog;
    private SugarCore mCore = SugarCore.getInstance();
    /**
     * Beans appended through addBean and sent together with the card by ExportAsyncTask.
     */
    private List<SugarBean> mBeans = new ArrayList<>();

    private BillingManager mBillingManager;
    private InAppViewController mViewController;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mCardId = intent.getLongExtra("card_id", -1);
        
        mViewController = new InAppViewController();
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());

        // The other side is looked up only when the card exists and reports an id for it, so both
        // lookups tolerate missing data.
        BizCard card = BizCard.instance(mCardId);
        Long otherSideId = card != null ? card.getOtherSideId() : null;
        BizCard otherSide = otherSideId != null ? BizCard.instance(otherSideId) : null;

        if (card != null) {
            // The export is blocked only when neither side has a last name; a missing other side
            // counts as having none, so a card without a surname and without an other side gets
            // the dialog.
            if (CommonUtils.isEmpty(card.getBizCardName().lastName) && (otherSide == null || CommonUtils.isEmpty(otherSide.getBizCardName().lastName))) {
            	showLastNameDialog();
            } else {
            	process();
            }
        } else {
            // A null card, including the -1 default id, ends the activity at once.
            SBCLog.wtf("SugarActivity called with no extra card_id");
            finish();
        }
    }

    private void process() {
    	// Order matters: the version restriction is checked first, then an earlier export recorded
    	// by ExportAsyncTask, and only then login.
    	if (VersionUtils.isSugarRestricted()) {
    		DialogUtils.exportRestrictedDialog(this, R.string.dialog_res_title, R.string.dialog_res_sugar).show();
    	} else if (ScanBizCardApplication.getInstance().getDataStore().isSugarExported(mCardId)) {
    		showDuplicate();
    	} else {
	    	checkLogin();
    	}
    }

    public void checkLogin() {
        // Without saved login info the flow pauses here and resumes in onActivityResult.
        if (SugarCore.isLoginInfoSaved()) {
            checkAccounts();
        } else {
            Intent loginIntent = new Intent(this, SugarLoginActivity.class);
            startActivityForResult(loginIntent, REQ_LOGIN);
        }
    }

    public void checkAccounts() {
    	// The Accounts query is offered only for the Contacts export type; any other type skips
    	// straight to the campaigns check.
    	if (mCore.getExportType().equals("Contacts")) {
	       	boolean ac = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("sugarAccounts", false); 
	    	if (ac) {
		        FragmentTransaction ft = getFragmentManager().beginTransaction();
		        SugarQueryDialogFragment dialogFragment = new SugarQueryDialogFragment();
		        Bundle extras = new Bundle();
		        extras.putLong("card_id", mCardId);
		        extras.putString("module", "Accounts");
		        dialogFragment.setArguments(extras);
		        // Once a query dialog is added, this method returns and the chain goes no further
		        // by itself; nothing here calls checkCampaigns or export afterwards.
		        ft.add(dialogFragment, null);
		        ft.commit();
	    	} else {
	    		checkCampaigns();
	    	}
    	} else {
    		checkCampaigns();
    	}
    }

    public void checkCampaigns() {
       	// Same pattern as checkAccounts, keyed on "sugarCampaigns"; with the flag unset the card
       	// is exported directly.
       	boolean c = ScanBizCardApplication.getInstance().getSharedPreferences().getBoolean("sugarCampaigns", false); 
       	if (c) {
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        SugarQueryDialogFragment dialogFragment = new SugarQueryDialogFragment();
	        Bundle extras = new Bundle();
	        extras.putLong("card_id", mCardId);
	        extras.putString("module", "Campaigns");
	        dialogFragment.setArguments(extras);
	        ft.add(dialogFragment, null);
	        ft.commit();
       	} else {
       		export();
       	}
    }

    public void export() {
    	new ExportAsyncTask().execute();
    }

    public void addBean(SugarBean bean) {
    	mBeans.add(bean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
            // The extras are tested in order; a RESULT_OK Intent with none of them leaves the
            // activity open with nothing shown.
            if (intent.hasExtra("sessionId")) {
                new SugarData().execute();
            } else if (intent.hasExtra("loginFailed")) {
                loginFailed();
            } else if (intent.hasExtra("connectionFailed")) {
                connectionFailed();
            }
        } else if (requestCode == REQ_LOGIN && resultCode == RESULT_CANCELED) {
            // Backing out of the login screen ends the whole export.
            finish();
        }
    }

    private void loginFailed() {
        logoutAndShowDialog(R.string.sugar_loginfailed_title, R.string.sugar_loginfailed_msg);
    }

    private void connectionFailed() {
        logoutAndShowDialog(R.string.sugar_confailed_title, R.string.sugar_confailed_msg);
    }

    private void exportFailed() {
    	SBCLog.d("SugarCRM export failed, device model: " + GeneralUtils.getDeviceModel());
         logoutAndShowDialog(R.string.sugar_exportfailed_title, R.string.sugar_exportfailed_msg);
    }

    /**
     * Clearing the saved login first means the next export attempt goes through the login screen
     * again. Both cancelling and Close finish this activity.
     */
    private void logoutAndShowDialog(final int titleId, final int messageId) {
        SugarCore.clearLoginInfo();

        new AlertDialog.Builder(this)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            })
            .setTitle(titleId)
            .setMessage(messageId)
            .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .show();            
    }

    @Override
	public void onBackPressed() {
    	backPressed();
	}

    private void backPressed() {
    	// Reports RESULT_CANCELED to the caller instead of the default outcome.
    	setResult(RESULT_CANCELED, new Intent());
		finish();
    }

    private class SugarData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(SugarActivity.this, "Loading SugarCRM Settings", getString(R.string.please_wait));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// All three cached tables are emptied before any refill, so a failure partway
				// leaves them partly filled rather than holding old data.
				ScanBizCardApplication.getInstance().getDataStore().clearSugarFields();
				ScanBizCardApplication.getInstance().getDataStore().clearSugarUsers();
				ScanBizCardApplication.getInstance().getDataStore().clearSugarFieldValues();
				
				com.fenbetec.sugar.Module m = SugarCore.getInstance().getModuleFields("Campaigns");
				ScanBizCardApplication.getInstance().getDataStore().insertSugarFields(m.getModuleName(), m.getModuleFields());

				m = SugarCore.getInstance().getModuleFields("Accounts");
				ScanBizCardApplication.getInstance().getDataStore().insertSugarFields(m.getModuleName(), m.getModuleFields());

				int resultCount = 0;
				// Paging starts at offset "0".
				String nextOffset = "0";
				do {
					SugarInfo[] users = null;
					// Fetches one page of Users starting at nextOffset; each page is stored before
					// the next request.
					users = SugarCore.getInstance().getEntryList("Users", null, null, nextOffset, null, null, null, "0");		
					ScanBizCardApplication.getInstance().getDataStore().insertSugarUsers(users);
					// Only the first record of a page supplies the paging values; an empty page
					// sets the count to 0 and ends the loop, while any positive count requests
					// again from the reported next offset.
					resultCount = users.length > 0 ? users[0].getResultCount() : 0;
					nextOffset = users.length > 0 ? users[0].getNextOffset() : "0";
				} while (resultCount > 0);
				
			} catch (SugarCrmException e) {
				e.printStackTrace();
			}
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Re-enters the chain; when login info is saved, it moves on to checkAccounts.
			checkLogin();
		}
    }
    
    private class ExportAsyncTask extends AsyncTask<Void, Integer, String> {

    	@Override
		protected void onPreExecute() {
 			mProgressDialog = ProgressDialog.show(SugarActivity.this, getString(R.string.sugar_export_title), getString(R.string.please_wait));
    	}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread; a null id signals failure.
			return SugarCore.getInstance().setEntryCard(mCardId, mBeans);
		}

		@Override
		protected void onPostExecute(String id) {
			DialogUtils.dismissProgressDialog(mProgressDialog);
			if (id == null) {
				// A failure also clears the saved login through logoutAndShowDialog.
				exportFailed();
			} else {
				VersionUtils.incSugarUsage();
				// Recording the export with the current "sugarExportType" (default "Leads") is
				// what makes process show the duplicate dialog on a later attempt.
				ScanBizCardApplication.getInstance().getDataStore().insertSugarExport(mCardId, id, ScanBizCardApplication.getInstance().getSharedPreferences().getString("sugarExportType", "Leads"));
				ScanBizCardApplication.getInstance().getDataStore().setCardDirty(mCardId, true);
				Toast.makeText(SugarActivity.this, R.string.export_success, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK, new Intent());
				finish();
			}
		}    	
    }
    
    private void showLastNameDialog() {
    	DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialogInterface, int which) {
    			// The dialog is not cancelable, so OK is its only way out, and that ends the
    			// activity.
    			if (which == DialogInterface.BUTTON_POSITIVE) {
    				dialogInterface.dismiss();
    				finish();
    			}
    		}
    	};
    	new AlertDialog.Builder(this)
    	.setMessage("The SugarCRM export can't be performed without Lastname")
    	.setPositiveButton(R.string.ok, cl).setCancelable(false)
    	.show();
    }


    private void showDuplicate() {
    	DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialogInterface, int which) {
    			if (which == DialogInterface.BUTTON_POSITIVE) {
    				dialogInterface.dismiss();
    				finish();
    			}
    		}
    	};
    	// Same non-cancelable OK-then-finish pattern as the last-name dialog.
    	new AlertDialog.Builder(this)
    	.setMessage("The Contact has been already exported to SugarCRM")
    	.setPositiveButton(R.string.ok, cl).setCancelable(false)
    	.show();

    }

	@Override
	public BillingManager getBillingManager() {
		return mBillingManager;
	}

	@Override
	public boolean isPremiumPurchased() {
		// Premium state comes from the view controller whose update listener was passed to the
		// BillingManager in onCreate.
		return mViewController.isPremiumPurchased();
	}
}
