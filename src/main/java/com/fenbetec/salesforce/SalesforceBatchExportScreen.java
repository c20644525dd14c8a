/*
 * Exports selected cards to Salesforce one card at a time and shows each card's outcome in a
 * searchable list. On first creation it replaces the manager's batch table with the passed card
 * ids, rebuilds its queue from that table, and launches SalesForceActivity for the head of the
 * queue. Each returned result is written back through updateSfBatchExportResult and the next card
 * is launched; when the queue is empty, a summary dialog appears. Tapping a row opens the review
 * screen to retry that card without advancing the queue. Ids exported successfully are collected
 * so that leaving with back can delete those cards when a preference asks for it.
 */
package com.fenbetec.salesforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.fenbetec.BizCard;
import com.fenbetec.CommonUtils;
import com.fenbetec.ParentActionBarListActivity;
import com.fenbetec.R;
import com.fenbetec.ReviewScannedDataActivity;
import com.fenbetec.SalesForceActivity;
import com.fenbetec.ScanBizCardApplication;

import java.util.ArrayList;

public class SalesforceBatchExportScreen extends ParentActionBarListActivity
{
    /**
     * Request code for the sequential export of queued cards; its results advance the queue.
     */
    public static final int REQ_BATCH_SALESFORCE = 10;
    /**
     * Request code for a single card reopened from the list; its result only updates that row.
     */
    public static final int EXPORT_TO_SALESFORCE = 11;
    
    /**
     * Opens the review screen for the tapped row; a row whose result is 0 also passes its stored
     * message so the error can be shown there.
     */
    AdapterView.OnItemClickListener onItemClickLis = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor c = (Cursor) parent.getItemAtPosition(position);
            long cardId = c.getLong(c.getColumnIndex("card_id"));
            Intent reviewIntent = new Intent(SalesforceBatchExportScreen.this, ReviewScannedDataActivity.class);
            reviewIntent.putExtra("card_id", cardId);
            reviewIntent.putExtra("sf_export", "sf_export");
            reviewIntent.putExtra("batch_export", true);
            int result = c.getInt(c.getColumnIndex("result"));
            if (result == 0) {
            	String msg = c.getString(c.getColumnIndex("message"));
            	reviewIntent.putExtra("message", msg);
            }
            startActivityForResult(reviewIntent, EXPORT_TO_SALESFORCE);
        }
    };
    
    private SalesForceManager mSfMgr = null;
    /**
     * Queue of card ids still to export; the head is removed as each export starts. It is saved in
     * the instance state so a recreated screen continues the same queue.
     */
    private ArrayList<Long> cardIds = null;
    /**
     * Ids reported with RESULT_OK; onBackPressed deletes these cards when the preference is set.
     */
    private ArrayList<Long> exportedCardIds = new ArrayList<Long>();
    /**
     * Taken from the export_esc extra; when true, each success also counts a signature export and
     * no cards are deleted on back.
     */
    private boolean escExport = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initializeActionBar(true);
        setActionTitle(getString(R.string.sf_batch_export));
        setContentView(R.layout.layout_batch_export);
        
        mSfMgr = new SalesForceManager(SharePrefsDataProvider.getInstance());
        
        cardIds = (ArrayList<Long>) getIntent().getSerializableExtra("cardIds");
        escExport = getIntent().getBooleanExtra("export_esc", false);
        
        // Read all the details and show in list view.
        Cursor c = mSfMgr.getSfBatchExportCards();
        // A flags value of 1 is CursorAdapter's auto-requery option.
        MyCursorAdapter adapter = new MyCursorAdapter(this, R.layout.layout_batch_export_item_view, c, 1);
        getListView().setAdapter(adapter);
        
        EditText searchBox = (EditText) findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				String term = s.toString();
        		// An emptied search box shows all rows again instead of searching for an empty
        		// term.
        		if (!CommonUtils.isEmpty(term)) {
        			search(term);
        		} else {
        			reloadList();
        		}
			}
		});
        
        getListView().setOnItemClickListener(onItemClickLis);
        
        // Only a fresh start runs the export; after recreation the queue and exported ids come
        // from the bundle, so cards already sent are not sent again.
        if (savedInstanceState == null) {
            startBatchExport();
        } else {
            cardIds = (ArrayList<Long>) savedInstanceState.getSerializable("cardIds");
            exportedCardIds = (ArrayList<Long>) savedInstanceState.getSerializable("exportedCardIds");
        }
    }
    
    /**
     * Rebuilds the queue from the stored batch rows rather than the passed list, so the export
     * order matches the row order of the table, then starts the first export.
     */
    private void startBatchExport()
    {
        // Remove existing salesforce export cards
        mSfMgr.clearSfBatchExportCards();
        
        // Add the new selected cards to sf batch export
        mSfMgr.addSfBatchExportDetails(cardIds);
        
        //Trigger the batch export
        cardIds.clear();
        Cursor c = mSfMgr.getSfBatchExportCards();
        while (c.moveToNext()) {
            long cardId = c.getLong(c.getColumnIndex("card_id"));
            cardIds.add(cardId);
        }
        
        nextSalesforceExport();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cardIds", cardIds);
        outState.putSerializable("exportedCardIds", exportedCardIds);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and RESULT_FIRST_USER count as finished exports; any other result code
        // for this request leaves the queue where it is and launches no further card.
        if (requestCode == REQ_BATCH_SALESFORCE && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER)) {
            int result = 0;
            String msg = null;
            if (resultCode == Activity.RESULT_OK) {
            	if (escExport)
            		SalesforceAnalyticsData.getInstance().addSignaturesExported();
                exportedCardIds.add(data.getLongExtra("card_id", -1));
                result = 1;
                msg = "Successfully Exported.";
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                result = 0;
                // The failure text arrives in the result extra and is stored as the row's message.
                msg = data.getStringExtra("result");
            }
            
            mSfMgr.updateSfBatchExportResult(result, msg, data.getLongExtra("card_id", -1));
            nextSalesforceExport();
        } else if (requestCode == EXPORT_TO_SALESFORCE) {
        	if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
        		int result = 0;
	            String msg = null;
	            if (resultCode == Activity.RESULT_OK) {
	            	if (escExport)
	            		SalesforceAnalyticsData.getInstance().addSignaturesExported();
	                exportedCardIds.add(data.getLongExtra("card_id", -1));
	                result = 1;
	                msg = "Contact successfully Exported.";
	            } else if (resultCode == Activity.RESULT_FIRST_USER) {
	                result = 0;
	                msg = data.getStringExtra("result");
	            }

	            mSfMgr.updateSfBatchExportResult(result, msg, data.getLongExtra("card_id", -1));
	            reloadList();
        	} else if (resultCode == Activity.RESULT_CANCELED) {
        		// A cancelled retry only redraws the list so the row shows its stored state.
        		reloadList();
        	}
        } 

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences spref = ScanBizCardApplication.getInstance().getSharedPreferences();
        boolean deleteCardsAfterExport = spref.getBoolean("fenbetec__Delete_Scanned_Cards_After_Export__c", false); 
        for(Long id : exportedCardIds) {
            long cardId = id;
            if(deleteCardsAfterExport && !escExport && !BizCard.instance(cardId).isESCCard())
                ScanBizCardApplication.getInstance().getDataStore().deleteCard(cardId);            
        }
    }
    
    /**
     * Starts the export of the queue's head, removing it first so the next returning result moves
     * on to the following id. An empty queue, or a negative id at the head, ends the batch with a
     * refreshed list and the summary dialog.
     */
    private void nextSalesforceExport()
    {
        Long cardId = null;
        if (!cardIds.isEmpty()) {
            cardId = cardIds.get(0);
        }
        
        if (cardId != null && cardId >= 0) {
            cardIds.remove(0);
            Intent sfIntent = new Intent(SalesforceBatchExportScreen.this, SalesForceActivity.class);
            sfIntent.putExtra("card_id", cardId);
            // hide_success_model is forwarded from this screen's own intent and defaults to false.
            sfIntent.putExtra("hide_success_model", getIntent().getBooleanExtra("hide_success_model", false));
            sfIntent.putExtra("export_esc", escExport);
            sfIntent.putExtra("batch_export", true);
            startActivityForResult(sfIntent, REQ_BATCH_SALESFORCE);
        } else {
            reloadList();
            showBatchExportResultDialog();
        }
    }
    
    /**
     * changeCursor swaps in a fresh query of all batch rows and closes the previous cursor.
     */
    private void reloadList()
    {
        MyCursorAdapter adapter = (MyCursorAdapter) getListView().getAdapter();
        Cursor c = mSfMgr.getSfBatchExportCards();
        adapter.changeCursor(c);
    }
    
    /**
     * Same as reloadList, but the rows are filtered by the manager's search on query.
     */
    private void search(String query){

    	MyCursorAdapter adapter = (MyCursorAdapter) getListView().getAdapter();
        Cursor c = mSfMgr.getSfBatchExportCards(query);
        adapter.changeCursor(c);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each batch row to the card's name, company, result message and image, loading the card
     * by the row's card_id.
     */
    class MyCursorAdapter extends ResourceCursorAdapter
    {

        MyCursorAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            
            int cardId = cursor.getInt(cursor.getColumnIndex("card_id"));
            BizCard card = BizCard.instance(cardId);
            
            ((TextView) view.findViewById(R.id.lblName)).setText(card.getNameAsOnCard());
            ((TextView) view.findViewById(R.id.lblCompany)).setText(card.getCompany());
            
            int result = cursor.getInt(cursor.getColumnIndex("result"));
            TextView txtView = (TextView) view.findViewById(R.id.lblMsg);
            txtView.setText(cursor.getString(cursor.getColumnIndex("message")));
            // Result 1 shows the message in the action bar colour; every other value shows it in
            // red.
            txtView.setTextColor(result == 1 ? getResources().getColor(R.color.actionbar_color) : Color.RED);
            
            ImageView imgCard = (ImageView) view.findViewById(R.id.cardImg);
            // ESC cards show no image.
            imgCard.setImageBitmap(card.isESCCard()?null:card.getCardImage());
        }
    }

    
    /**
     * Tallies the whole batch table, counting result 1 as success and every other value as failed.
     * Example: results 1, 1, 0 give "2 cards successfully exported" on one line and "1 card not
     * exported due to errors" on the next. With no rows the message is empty.
     */
    private void showBatchExportResultDialog()
    {
        Cursor c = mSfMgr.getSfBatchExportCards();
        int success = 0;
        int failed = 0;
        while (c.moveToNext()) {
            int result = c.getInt(c.getColumnIndex("result"));
            if (result == 1) {
                ++success;
            }else{
            	++failed;
            }
        }
        
        c.close();
        
        StringBuilder sb = new StringBuilder();
        
        if (success > 0) {
            sb.append(success).append(success > 1 ? " cards" : " card").append(" successfully exported").append("\n");
        }
        if (failed > 0) {
            sb.append(failed).append(failed > 1 ? " cards" : " card").append(" not exported due to errors");
        }
        

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Export Complete");
        builder.setMessage(sb.toString())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

}
