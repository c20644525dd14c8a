/*
 * Exports a batch of cards, whose ids come in the "cardIds" extra, to Salesforce or to a CSV file.
 * The lite edition lists only Salesforce; other editions list Salesforce and Excel. The Salesforce
 * option needs a premium build and the advanced-feature flag before it opens the batch export
 * screen; otherwise an alert is shown. The Excel option builds a 36-column CSV from each card's
 * name, scanned items, websites, addresses, notes and creation date, then shares it through a
 * FileProvider URI. The exportResult flag, set by an OK REQUEST_EXPORT result, decides whether
 * cancel and back report RESULT_OK or RESULT_CANCELED.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import androidx.core.content.FileProvider;

import com.fenbetec.salesforce.SalesforceBatchExportScreen;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;
import com.ui.SBCDialogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardExportBatchActivity extends ParentActionBarActivity implements
AdapterView.OnItemClickListener {

	protected static final int REQUEST_EXPORT = 1001;
	private ArrayList<Long> selectedCards = null;
	private String folderName;

	/**
	 * Once set true by an OK REQUEST_EXPORT result it is never reset, so the screen reports
	 * success on exit even if later actions are cancelled.
	 */
	private boolean exportResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_export);

		// List of card ids, shared by both export paths; its order is the row order of the CSV.
		selectedCards = (ArrayList<Long>) getIntent().getSerializableExtra("cardIds");
		folderName = getIntent().getStringExtra("folder_name");

		ListView lv = (ListView) findViewById(R.id.list);
		String [] items ;
		String edition = VersionUtils.getEdition();
		// In the lite edition the list has one row, so position 1 and the Excel branch in
		// onItemClick cannot be reached.
		if(edition.equalsIgnoreCase(ScanBizCardApplication.getInstance().getString(R.string.lite_edition))){
			items = new String[] {"Salesforce"};			
		} else {
			items = new String[] {"Salesforce", "Excel"};			
		} 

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
				setResult(exportResult ? RESULT_OK : RESULT_CANCELED);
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
		 * Every row reports id 0; onItemClick branches on position only.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				convertView = mInflater.inflate(R.layout.item_row, null);
			}
			Drawable icon = null;
			ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
			TextView tv = (TextView) convertView.findViewById(R.id.title);
			// Positions must match the items array from onCreate: 0 is Salesforce, 1 is Excel.
			switch (position) {
			case 0:
				icon = getResources().getDrawable(R.drawable.folder_salesforce);
				break;

			case 1:
				icon = getResources().getDrawable(R.drawable.icon_excel);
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
		switch (position) {
		case 0:
			prepBatchSalesforceExport();
			break;
		case 1:
			// The file is written and the share chooser started before the two analytics events
			// are recorded; the events are recorded even when writing fails, because that failure
			// is caught inside.
			prepBatchExcelExport();
			JSONObject exportExcel_header_body = new JSONObject();
			try {
				exportExcel_header_body.put("action", "export to excel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SBCAnalytics.getInstance().addMixpanelWithParam("export to csv", exportExcel_header_body);
			JSONObject exportCardList_excel_body = new JSONObject();
			try {
				exportCardList_excel_body.put("ExportType", "Excel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SBCAnalytics.getInstance().addMixpanelWithParam("transcriptioncardslist_exportto", exportCardList_excel_body);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch(requestCode) {
		case REQUEST_EXPORT:
			exportResult = true;
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(exportResult ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}

	private void prepBatchSalesforceExport () {
		// Non-premium builds and builds without the advanced-feature flag get the same alert; an
		// empty selection passes both checks and does nothing.
		if(VersionUtils.isPremium()){
			if(SharePrefsDataProvider.getInstance().getCanUseAdvancedFeatures()){
				if(selectedCards.size() > 0){
					JSONObject exportCardList_excel_body = new JSONObject();
					try {
						exportCardList_excel_body.put("ExportType", "Salesforce");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SBCAnalytics.getInstance().addMixpanelWithParam("cardsList_exportto", exportCardList_excel_body);
					Intent intent =  new Intent(this, SalesforceBatchExportScreen.class);
					intent.putExtra("cardIds", selectedCards);
					// Started without a request code, so this child never reaches onActivityResult
					// and never sets exportResult.
					startActivity(intent);
				}
			}else{
				SBCDialogFactory.INSTANCE.showAlertDialog(this,getResources().getString(R.string.sf_batch_export_msg), null);
			}
		}else{
			SBCDialogFactory.INSTANCE.showAlertDialog(this,getResources().getString(R.string.sf_batch_export_msg), null);
		}

	}

	/**
	 * Writes the selected cards to fenbetec.csv in the app's files directory, replacing any
	 * earlier file, then sends it with ACTION_SEND. On IOException the error is only logged and
	 * nothing is sent.
	 */
	private void prepBatchExcelExport () {
		try {
			File root = ScanBizCardApplication.getSDFilesDirectory();
			if (!root.exists()) {
				root.mkdirs();
			}
			String FILENAME = "fenbetec.csv";
			File file = new File (root, FILENAME);
			FileOutputStream f = new FileOutputStream(file);
			OutputStreamWriter fout = new OutputStreamWriter(f);




			// Header row of 36 columns: 14 contact fields, four address groups of 5 columns each,
			// then Notes and Date Created. Each data row below must write fields in this exact
			// order.
			fout.append("First Name");
			fout.append(",");
			fout.append("Last Name");
			fout.append(",");
			fout.append("Company");
			fout.append(",");
			fout.append("Department");
			fout.append(",");
			fout.append("Job Title");
			fout.append(",");
			fout.append("Phone");
			fout.append(",");
			fout.append("Other Phone");
			fout.append(",");
			fout.append("Business Phone");
			fout.append(",");
			fout.append("Home Phone");
			fout.append(",");
			fout.append("Mobile Phone");
			fout.append(",");
			fout.append("Business Fax");
			fout.append(",");
			fout.append("E-mail Address");
			fout.append(",");
			fout.append("Web Page");
			fout.append(",");
			fout.append("Web Page 2");
			fout.append(",");
			fout.append("Business Address");
			fout.append(",");
			fout.append("Business City");
			fout.append(",");
			fout.append("Business State");
			fout.append(",");
			fout.append("Business Postal Code");
			fout.append(",");
			fout.append("Business Country");
			fout.append(",");
			fout.append("Address 2");
			fout.append(",");
			fout.append("City 2");
			fout.append(",");
			fout.append("State 2");
			fout.append(",");
			fout.append("Zip 2");
			fout.append(",");
			fout.append("Country 2");
			fout.append(",");
			fout.append("Address 3");
			fout.append(",");
			fout.append("City 3");
			fout.append(",");
			fout.append("State 3");
			fout.append(",");
			fout.append("Zip 3");
			fout.append(",");
			fout.append("Country 3");
			fout.append(",");
			fout.append("Address 4");
			fout.append(",");
			fout.append("City 4");
			fout.append(",");
			fout.append("State 4");
			fout.append(",");
			fout.append("Zip 4");
			fout.append(",");
			fout.append("Country 4");
			fout.append(",");
			fout.append("Notes");
			fout.append(",");
			fout.append("Date Created");


			for (long eachCard : selectedCards) {
				// Each row starts with a newline instead of ending with one, so the header has no
				// blank line after it and the file has no trailing newline.
				fout.append("\n");

				BizCard card = BizCard.instance(eachCard);
				String firstName = "";
				String lastName = "";
				String company = "";
				String department = "";
				String title = "";
				String phone = "";
				String otherPhone = "";
				String businessPhone = "";
				String homePhone = "";
				String cellPhone = "";
				String faxPhone = "";
				String email = "";
				String webSite1 = "";
				String webSite2 = "";
				String notes = "";
				String dateCreated = "";

				// Four address groups of address, city, state, zip and country, which match the
				// four address blocks in the header; unfilled cells stay empty strings.
				String [][] addresses = { {"","","","",""},{"","","","",""},{"","","","",""},{"","","","",""} };

				if(!CommonUtils.isEmpty(card.getBizCardName().getFirstName())){
					firstName = csvString(card.getBizCardName().getFirstName());
				}
				if(!CommonUtils.isEmpty(card.getBizCardName().getLastName())){
					lastName = csvString(card.getBizCardName().getLastName());
				}
				if(!CommonUtils.isEmpty(card.getNotes())){
					notes = csvString(card.getNotes());
				}
				Date dbDate = card.getCreationDate();
				// Formats as a two-digit day, an English short month name and a two-digit year; a
				// null creation date leaves the column empty.
				SimpleDateFormat format = new SimpleDateFormat(
						"dd-MMM-yy", Locale.US);
				if (dbDate != null) {
					dateCreated = format.format(dbDate);
				}

				List<String> ws = card.getWebsites();
				// Only the first two websites are exported; a card with three or more loses the
				// rest, and one with none leaves both columns empty.
				if (ws.size() > 1){
					webSite1 = csvString(ws.get(0));
					webSite2 = csvString(ws.get(1));
				}else if (ws.size() > 0){
					webSite1 = csvString(ws.get(0));
				}


				// Index of the address group being filled; it grows by one for each value list in
				// the card's address map.
				int record = 0;
				try {
					// A card with more than four address groups throws on index 4, which the catch
					// below absorbs, so the row keeps the first four groups and the remaining
					// groups are skipped.
					for (ArrayList<ScanItem> sis : card.getAddresses().values()) {
						for (ScanItem si : sis) {
							switch (si.getType()) {
							case OCRElementTypeAddress :
								addresses[record][0] = csvString(si.getData());
								break;
							case OCRElementTypeCity:
								addresses[record][1] = csvString(si.getData());
								break;
							case OCRElementTypeState:
								addresses[record][2] = csvString(si.getData());
								break;
							case OCRElementTypeZipCode:
								addresses[record][3] = csvString(si.getData());
								break;
							case OCRElementTypeCountry:
								addresses[record][4] = csvString(si.getData());
								break;
							}
						}
						record++;
					}
				} catch (Exception e){
					e.printStackTrace();
				}


				// If a card has several items of the same type, the last one read wins, since each
				// case simply overwrites its variable.
				for (ScanItem si : card.getScannedItems()) {
					if(si.getType() != null) {
						switch(si.getType()) {
						case OCRElementTypeTitle:
							title = csvString(si.getData());
							break;
						case OCRElementTypeCompany:
							//Company
							company = csvString(si.getData());
							break;
						case OCRElementTypePhoneWork:
							//Phone Work
							businessPhone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypeEmailWork:
							//Email Work
							email = csvString(si.getData());
							break;
						case OCRElementTypePhoneHome:
							//Phone Home
							homePhone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypePhoneCell:
							//Phone Cell
							cellPhone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypePhoneOther:
							//Phone Other
							otherPhone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypePhoneFax:
							//Phone Fax
							faxPhone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypePhoneNumber:
							//Phone Number
							phone = csvString(si.getData()).replace("+", "(+)");
							break;
						case OCRElementTypeDepartment:
							department = csvString(si.getData());
							break;
						default:
							break;
						}
					}
				}


				// Fields written here must follow the header order: 14 contact fields, each
				// followed by a comma.
				fout.append(firstName);
				fout.append(",");
				fout.append(lastName);
				fout.append(",");
				fout.append(company);
				fout.append(",");
				fout.append(department);
				fout.append(",");
				fout.append(title);
				fout.append(",");
				fout.append(phone);
				fout.append(",");
				fout.append(otherPhone);
				fout.append(",");
				fout.append(businessPhone);
				fout.append(",");
				fout.append(homePhone);
				fout.append(",");
				fout.append(cellPhone);
				fout.append(",");
				fout.append(faxPhone);
				fout.append(",");
				fout.append(email);
				fout.append(",");
				fout.append(webSite1);
				fout.append(",");
				fout.append(webSite2);
				fout.append(",");

				// Writes all 20 address cells, each followed by a comma, so Notes lands in column
				// 35 and Date Created in column 36.
				for (int i=0; i<addresses.length; i++) {
					for (int j=0; j<addresses[i].length; j++) {
						fout.append(addresses[i][j]);
						fout.append(",");
					}
				}
				fout.append(notes);
				fout.append(",");
				// The date is the only field written without quotes, and it is the last field, so
				// no comma follows it.
				fout.append(dateCreated);
			}

			// The writer is flushed and closed before the URI is built, so the shared file is
			// complete; an IOException before this point skips the share.
			fout.flush();
			fout.close();
			// The authority string must match the FileProvider declared for the app, or
			// getUriForFile throws.
			Uri u2 = FileProvider.getUriForFile(this, "com.fenbetec.provider", file);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FenbeTec Contacts (" + folderName +")");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "[Created by FenbeTec for the Android - https://www.app-vendor.example/apps/]");
			sendIntent.putExtra(Intent.EXTRA_STREAM, u2);
			sendIntent.setType("text/html");
			startActivity(sendIntent);


		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Quotes a CSV field, doubling any embedded quotes.
	private String csvString (String value) {
		// Example: He said "hi" becomes "He said ""hi""" with the outer quotes added.
		return "\"" + (value == null ? null : value.replace("\"", "\"\"")) + "\"";
	}



}
