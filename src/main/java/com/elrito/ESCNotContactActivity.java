/*
 * Screen where the user picks one of five reasons why a captured item is not a contact and submits
 * it. Taps on the five reason rows keep at most one selected, and the submit button is enabled
 * only while a row is selected. Submitting builds a DeleteAndBlackList request from
 * CBSigCapManager.batchId, the CONTACT_SYNC_STAGING_ID intent extra and the chosen reason, then
 * posts it through CBSigCapRequests. The success and error listeners read the same per-item status
 * list. For each successful item they raise the ignored count of its context and delete the saved
 * status, then optionally open the thank-you screen and return RESULT_OK to the caller.
 */
package com.elrito;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CSSyncStagingDeleteStatusBean;
import com.elrito.bean.CSSyncStagingDeleteStatusListBean;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenbetec.CommonUtils;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESCNotContactActivity extends ParentActionBarActivity {

	public static final int CODE =  1003;

	ArrayList<TextView> items  = new ArrayList<>();
	Button submitButton;
	/**
	 * Index into items of the highlighted reason, or -1 when none is selected; onCreate sets it to
	 * -1 before the submit listener is installed.
	 */
	int selectedItem;
	private ProgressDialog pDialog = null;
	/**
	 * Set in ignoreCaptures and later read by thankYouOrFinish, so it holds the text of the last
	 * reason submitted.
	 */
	private String reason="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_esc_not_contact);
		setActionTitle(getResources().getString(R.string.pref_esc_not_a_contact_title));
		setIcon();

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each tag is set to the same number as the row's position in items, because rows
				// are added in tag order 0 to 4.
				int pos = (int) view.getTag();

				// Tapping the row that is already selected clears it and disables submit, so the
				// selection toggles.
				if(selectedItem == pos) {
					TextView textView = items.get(selectedItem);
					textView.setTextColor(getResources().getColor(R.color.colorBlackAlmost));
					textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

					selectedItem =-1;
					submitButton.setEnabled(false);
				}
				else {
					// Clears the old highlight before moving it. For example, with row 2 selected,
					// tapping row 4 resets row 2, turns row 4 teal with a check mark and sets
					// selectedItem to 4.
					if(selectedItem != -1) {
						TextView textView = items.get(selectedItem);
						textView.setTextColor(getResources().getColor(R.color.colorBlackAlmost));
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

					TextView textView = items.get(pos);
					textView.setTextColor(getResources().getColor(R.color.colorTeal));
					textView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_check_teal_small, 0);
					selectedItem = pos;
					submitButton.setEnabled(true);
				}

			}
		};


		TextView tv = (TextView) findViewById(R.id.esc_not_contact_title);
		tv.setTypeface(CBFont.TYPEFACE.museoSans500());

		tv = (TextView) findViewById(R.id.esc_not_contact_item_0);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300());
		tv.setOnClickListener(onClickListener);
		tv.setTag(0);
		items.add(tv);

		tv = (TextView) findViewById(R.id.esc_not_contact_item_1);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300());
		tv.setOnClickListener(onClickListener);
		tv.setTag(1);
		items.add(tv);

		tv = (TextView) findViewById(R.id.esc_not_contact_item_2);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300());
		tv.setOnClickListener(onClickListener);
		tv.setTag(2);
		items.add(tv);

		tv = (TextView) findViewById(R.id.esc_not_contact_item_3);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300());
		tv.setOnClickListener(onClickListener);
		tv.setTag(3);
		items.add(tv);

		tv = (TextView) findViewById(R.id.esc_not_contact_item_4);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300());
		tv.setOnClickListener(onClickListener);
		tv.setTag(4);
		items.add(tv);

		tv = (TextView) findViewById(R.id.esc_not_contact_additional_comments);
		tv.setTypeface(CBFont.TYPEFACE.museoSans300Italic());

		submitButton = (Button) findViewById(R.id.esc_not_contact_submit);
		submitButton.setTypeface(CBFont.TYPEFACE.museoSans300());

		tv = (TextView) findViewById(R.id.esc_not_contact_footer);
		tv.setTypeface(CBFont.TYPEFACE.museoSans500());

		EditText editText = (EditText) findViewById(R.id.esc_not_contact_comments);
		editText.setTypeface(CBFont.TYPEFACE.museoSans300());


		// Starting at -1 means the first tap takes the else branch and finds no previous row to
		// reset.
		selectedItem = -1;
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(selectedItem >= 0) {
					ignoreCaptures(selectedItem);
				}
			}
		});

	}

	private void ignoreCaptures(int pos){
		// Blocks repeat taps while the request is built; it is made clickable again only if
		// building the JSON throws.
		submitButton.setClickable(false);
		String contactSyncStaging = getIntent().getStringExtra("CONTACT_SYNC_STAGING_ID");

		JSONObject json = new JSONObject();
		try {
			json.put("batchId", CBSigCapManager.batchId);
			json.put("operation", "DeleteAndBlackList");

			JSONArray array = new JSONArray();
			JSONObject reasonObj = new JSONObject();
			// The reason is sent as its display text from resources, not as its index.
			reason = getResources().getString(stringForPos(pos));
			reasonObj.put("description", reason);
			reasonObj.put("syncStagingId", contactSyncStaging);
			array.put(reasonObj);
			json.put("syncStagingList", array);

			// The progress dialog goes up before the request is posted, and showDialog keeps the
			// button unclickable until a listener calls showDialog(false).
			showDialog(true);
			ignoreCapturedContacts(json);

		} catch (Exception e) {
			Log.d(CBConfig.APPTAG, e.toString());
			submitButton.setClickable(true);
		}
	}

	private void ignoreCapturedContacts (JSONObject object) {
		CBSigCapRequests.postSyncStagingIgnore(object, new Response.Listener<CSSyncStagingDeleteStatusListBean>() {
			@Override
			public void onResponse(CSSyncStagingDeleteStatusListBean response) {
				// An empty status list counts as a failure: the user sees an error toast and the
				// dialog is dismissed, which makes submit clickable again, and the screen stays
				// open.
				if (response.syncStagingStatusList.size() == 0) {
					Toast.makeText(ESCNotContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
					showDialog(false);
					return;
				}

				for (CSSyncStagingDeleteStatusBean bean : response.syncStagingStatusList) {
					// Items the server did not accept are skipped, so they leave the ignored
					// counts and saved statuses unchanged.
					if (!bean.success) {
						continue;
					}

					String executorId = CBSigCapData.getInstance().getContextBasedOnSyncStagingId(bean.syncStagingId);
					if (!CommonUtils.isEmpty(executorId)) {
						// Read-modify-write increment of the stored count for this context, for
						// example 3 becomes 4. It runs only when a context was found for the sync
						// staging id.
						CBSigCapData.getInstance().saveSigCapIgnoredCount(executorId,CBSigCapData.getInstance().getSigCapIgnoredCount(executorId) + 1);
					}

					CBSigCapData.getInstance().deleteSavedStatusContact(bean.syncStagingId);
				}
				thankYouOrFinish();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// With no network response the body stays "", which Gson parses to null; that null
				// is caught by the check below. A body with an item list is handled just like a
				// success.
				String json = "";
				NetworkResponse networkResponse = error.networkResponse;
				CSSyncStagingDeleteStatusListBean response;
				try {
					if (networkResponse != null) {
						json = new String(networkResponse.data, StandardCharsets.UTF_8);
					}
					response = new Gson().fromJson(json, CSSyncStagingDeleteStatusListBean.class);
				} catch (JsonSyntaxException | NullPointerException ex) {
					Toast.makeText(ESCNotContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
					showDialog(false);
					return;
				}

				if (response == null || response.syncStagingStatusList.size() == 0) {
					Toast.makeText(ESCNotContactActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
					showDialog(false);
					return;
				}

				// Same per-item handling as the success listener, so items the server marks
				// successful are counted and removed even when the overall reply is an error.
				for (CSSyncStagingDeleteStatusBean bean : response.syncStagingStatusList) {
					if (!bean.success) {
						continue;
					}

					String executorId = CBSigCapData.getInstance().getContextBasedOnSyncStagingId(bean.syncStagingId);
					if (!CommonUtils.isEmpty(executorId)) {
						CBSigCapData.getInstance().saveSigCapIgnoredCount(executorId,CBSigCapData.getInstance().getSigCapIgnoredCount(executorId) + 1);
					}

					CBSigCapData.getInstance().deleteSavedStatusContact(bean.syncStagingId);
				}
				thankYouOrFinish();
			}
		});
	}


	/**
	 * A dialog is created only when none exists, and dismissed only when it is showing. The
	 * button's clickable state always follows the show flag.
	 */
	private void showDialog(boolean show){
		submitButton.setClickable(!show);
		if(show && pDialog == null) {
			pDialog = ProgressDialog.show(this,"", CBFont.getMuseo300Font(R.string.loading));
		}
		else{
			if(!show  && pDialog!= null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the thank-you screen closes this screen too and passes RESULT_OK
		// on; any other result leaves it open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private void thankYouOrFinish() {

		showDialog(false);
		// RESULT_OK is set before branching, so the caller gets it whether the thank-you screen
		// appears or the activity finishes at once.
		setResult(RESULT_OK);

		HashMap<String, String> esc_not_contact_submit = new HashMap<>();
		esc_not_contact_submit.put("type","not a contact submit");
		esc_not_contact_submit.put("reason", reason.toLowerCase());

		if(CBPreferences.getEscShowThankYou()) {
			// Request code 1 brings the thank-you result back through onActivityResult above.
			startActivityForResult(new Intent(this, ESCProblemThankYouActivity.class), 1);
		}
		else {
			finish();
		}
	}


	/**
	 * Maps a row index to its reason string; any value outside 0 to 3, not only 4, falls through
	 * to the last reason.
	 */
	private int stringForPos(int pos) {
		switch (pos) {
			case 0:
				return R.string.esc_not_contact_item_0;
			case 1:
				return R.string.esc_not_contact_item_1;
			case 2:
				return R.string.esc_not_contact_item_2;
			case 3:
				return R.string.esc_not_contact_item_3;
			case 4:
			default:
				return R.string.esc_not_contact_item_4;
		}
	}
}
