/*
 * Offers three ways to export one card, loaded in onCreate from the "card_id" extra and used by
 * every path: email, Salesforce and SugarCRM. Email is sent at once through
 * GeneralUtils.sendToFriend. SugarCRM and Salesforce start child activities under REQUEST_EXPORT.
 * A Salesforce tap with no stored access token first opens the login screen under
 * SALESFORCE_LOGIN, and only a RESULT_OK from it leads on to exportToSalesforece. A successful
 * REQUEST_EXPORT child makes this screen return RESULT_OK and close, while cancel and back return
 * RESULT_CANCELED.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardExportActivity extends ParentActionBarActivity implements
		AdapterView.OnItemClickListener {
	
	/**
	 * Card looked up from the "card_id" extra, with -1 as the fallback id; every export path reads
	 * its id or text from here.
	 */
	private BizCard card = null;
	/**
	 * Both request codes are told apart in onActivityResult: an OK export closes this screen, and
	 * an OK login goes on to the Salesforce export.
	 */
	protected static final int REQUEST_EXPORT = 1001;
	protected static final int SALESFORCE_LOGIN = 1002;
	/**
	 * Analytics events are recorded only when this equals "list_card" or "show_card", ignoring
	 * case; any other value still exports, just without the event.
	 */
	private String screenView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_export);
		
		screenView = getIntent().getStringExtra("screen_view");		
		card = BizCard.instance(getIntent().getLongExtra("card_id", -1));
		
		ListView lv = (ListView) findViewById(R.id.list);
		// Positions 0, 1 and 2 are also hard-coded in getView for the icons and in onItemClick for
		// the action, so reordering this array means changing all three places.
		String [] items = new String[] {"Email Card", "Salesforce", "SugarCRM"};
		
		MyAdapter adapter = new MyAdapter(this, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        
        LayoutInflater mInflater = LayoutInflater.from(this);
        View v = mInflater.inflate(R.layout.custom_action_bar_export, null);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.forward_export);
        TextView btn = (TextView)v.findViewById(R.id.cancel);
        btn.setVisibility(View.VISIBLE);
        btn.setText(R.string.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        });
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        	actionBar.setCustomView(v);
        	actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
        }
	}
	
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private String [] items ;

		private MyAdapter(Context context, String [] items) {
			mContext = context;
			this.items = items;
		}
		
		public int getCount() {
			return items.length;
		}

		public Object getItem(int position) {
			return items[position];
		}

		/**
		 * Every row reports id 0; onItemClick branches on position, never on this id.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled row when given one, so the icon and title are reset on every call
		 * rather than only on inflation.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
		        convertView = mInflater.inflate(R.layout.item_row, null);
			}
			Drawable icon = null;
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			switch (position) {
			case 0:
				icon = getResources().getDrawable(R.drawable.folder_email);
				break;
			case 1:
				icon = getResources().getDrawable(R.drawable.folder_salesforce);
				break;
			case 2:
				icon = getResources().getDrawable(R.drawable.folder_sugarcrm);
				break;
			}
			iv.setImageDrawable(icon);
			tv.setText(items[position]);
			convertView.setTag(position);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stays null for the email and Salesforce branches, which launch on their own, so the
		// shared launch after the switch runs only for SugarCRM.
		Intent intent = null;
		switch (position) {
		case 0:
			if(screenView.equalsIgnoreCase("list_card") || screenView.equalsIgnoreCase("show_card")) {
				JSONObject exportCardList_email_body = new JSONObject();
				try {
					exportCardList_email_body.put("ExportType", "Email");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SBCAnalytics.getInstance().addMixpanelWithParam("cardsList_exportto", exportCardList_email_body);
			}
			// Sends the email straight away and leaves this screen open, since no child result
			// comes back for it.
			GeneralUtils.sendToFriend(this, card, 
					R.string.send_to_friend_subject, card.toString(), 
					R.string.send_to_friend);
			break;
		case 1:
			// A non-empty stored token counts as logged in; null or an empty string sends the user
			// to the login screen first.
			if (SharePrefsDataProvider.getInstance().getAccessToken() != null &&
					!SharePrefsDataProvider.getInstance().getAccessToken().isEmpty()){
				exportToSalesforece();
			}else{
				Intent SalesforceLogin = new Intent(this, SalesforceLoginActivity.class);
				SalesforceLogin.putExtra("isLogin", false);
				startActivityForResult(SalesforceLogin, SALESFORCE_LOGIN);
			}
			break;
		case 2:

			if(screenView.equalsIgnoreCase("list_card") || screenView.equalsIgnoreCase("show_card")) {
				JSONObject exportCardList_excel_body = new JSONObject();
				try {
					exportCardList_excel_body.put("ExportType", "SugarCRM");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SBCAnalytics.getInstance().addMixpanelWithParam("cardsList_exportto", exportCardList_excel_body);
				JSONObject sugar_exportEvent = new JSONObject();
				try {
					sugar_exportEvent.put("count", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SBCAnalytics.getInstance().addMixpanelWithParam("sugarcrm export", sugar_exportEvent);
			}

			intent = new Intent(this, SugarActivity.class);
			break;
		}
		if (intent != null) {
			intent.putExtra("card_id",  card.getId());
			startActivityForResult(intent, REQUEST_EXPORT);	
			// Runs right after the child is started, not when it finishes, so it happens even if
			// the export is later cancelled.
			card.submitVote(1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result is ignored, so a cancelled login or export leaves the user on this
		// list.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch(requestCode) {
		case REQUEST_EXPORT:
			setResult(RESULT_OK);
			finish();
			break;
		case SALESFORCE_LOGIN:
			// Login succeeded, so the export that was held back in onItemClick now runs.
			exportToSalesforece ();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private void exportToSalesforece () {
		if(screenView.equalsIgnoreCase("list_card") || screenView.equalsIgnoreCase("show_card")) {
			JSONObject exportCardList_excel_body = new JSONObject();
			try {
				exportCardList_excel_body.put("ExportType", "Salesforce");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SBCAnalytics.getInstance().addMixpanelWithParam("cardsList_exportto", exportCardList_excel_body);
		}
		Intent intent = new Intent(this, SalesForceActivity.class);
		intent.putExtra("card_id", card.getId());
		
		ExternalAppHelper externalAppHelper = ExternalAppHelper.getInstance();
		// Extra setup happens only when the helper holds a callback URL; otherwise a plain card
		// export starts.
		if (externalAppHelper.getCallbackUrl() != null) {	//when we start in context of External salesforce app.
			// The counter is raised only while it is zero or more, so a negative value is left as
			// it is.
			if(externalAppHelper.getAllStatus() >= 0)
			{
				externalAppHelper.incAllStatus();
			}
			externalAppHelper.setHasCard(true);
			intent.putExtra("sf1_callback", true);
			intent.putExtra("sf1_post", true);
			String account_id = ExternalAppHelper.getInstance().getSalesforceAccount();
			if(account_id != null){
				intent.putExtra("account_id" , account_id);
				// Clearing the account after copying it into the intent makes it apply to this
				// export only; the next export has no account id unless one is set again.
				ExternalAppHelper.getInstance().setSalesforceAccount(null);
			}
		}

		intent.putExtra("card_id", card.getId());
		startActivityForResult(intent, REQUEST_EXPORT);
		card.submitVote(1);
	}
}
