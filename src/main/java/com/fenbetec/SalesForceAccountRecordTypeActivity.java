/*
 * Runs after the user picks a record type from a list passed in by the export. The choice is
 * stored in the shared preferences, and then a dialog asks for the new account's name. That name
 * either fills first and last name (person account) or is added as a new account name (business
 * account). If any account field for the resolved record type has its prompt flag set,
 * SalesForceAccountRequiredFieldsActivity is started and its result is relayed. Otherwise the
 * contact info, both response maps and the id to update go straight back with RESULT_OK. Back and
 * the dialog's cancel button both end the screen with RESULT_CANCELED.
 */
package com.fenbetec;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.beans.RecordTypeBean;
import com.fenbetec.salesforce.ContactInfo;
import com.fenbetec.salesforce.SalesForceManager;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The record type of a new account, when the export creates one: picking one stores it as the
 * account record type and asks for the new account's name (first and last name for a person
 * account), then for the account fields to prompt. Returns the contact data to the export.
 */
public class SalesForceAccountRecordTypeActivity extends ParentActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for SalesForceAccountRequiredFieldsActivity, checked in onActivityResult.
     */
    private static final int REQUEST_SF_REQUIRED_FIELDS = 1002;
    private SalesForceManager mSalesforceManager = new SalesForceManager(SharePrefsDataProvider.getInstance());
    private ContactInfo mContactInfo;
    /**
     * The custom field answers for the export and for the account are passed through unchanged to
     * the next screen or to the result.
     */
    private HashMap<String, String> customFieldResponses, customFieldResponsesForAcc;
    private String idToUpdate;
    private long cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_export);
        cardId = getIntent().getLongExtra("card_id", -1);
        // The extras are cast unchecked, so the export must put these exact serializable types
        // under these keys.
        ArrayList<RecordTypeBean> list = (ArrayList<RecordTypeBean>) getIntent().getSerializableExtra("record_type_list");
        mContactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
        customFieldResponses = (HashMap<String, String>) getIntent().getSerializableExtra("responses");
        customFieldResponsesForAcc = (HashMap<String, String>) getIntent().getSerializableExtra("responses_for_account");
        idToUpdate = getIntent().getStringExtra("id_to_update");

        ListView listView = findViewById(R.id.list);
        // The list reuses the record type adapter from SalesForceRecordTypeActivity.
        listView.setAdapter(new SalesForceRecordTypeActivity.RecordTypeAdapter(this, list));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        View actionBarview = LayoutInflater.from(this).inflate(R.layout.custom_action_bar_export, null);
        ImageView back = (ImageView) actionBarview.findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back cancels the whole step, and no contact data is returned.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((TextView) actionBarview.findViewById(R.id.title)).setText(R.string.sf_record_type_title);
        ActionBar mActionbar = getSupportActionBar();
        if (null != mActionbar) {
            mActionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionbar.setCustomView(actionBarview);
            mActionbar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_color)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked record type is stored before the name dialog opens, so it stays stored even
        // if the user then cancels.
        RecordTypeBean bean = (RecordTypeBean) parent.getItemAtPosition(position);
        SharePrefsDataProvider provider = SharePrefsDataProvider.getInstance();
        provider.setSfAccountRecordTypeId(bean.recordTypeId);
        provider.setSfAccountRecordTypeName(bean.recordTypeName);
        // A person account is marked in the contact info, and its record type id goes in with the
        // additional fields.
        boolean personAccount = "PersonAccount".equals(bean.objectType);
        if (personAccount) {
            // a new person account is created, so nothing is updated
            idToUpdate = null;
            mContactInfo.isPersonAccount = true;
            mContactInfo.additionalFields.put("RecordTypeId", bean.recordTypeId);
        }
        showNewAccountDialog(personAccount);
    }

    private void showNewAccountDialog(final boolean personAccount) {
        final View layout = getLayoutInflater().inflate(R.layout.salesforce_account_creation, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.export_into_new_account_title).setView(layout).show();
        final EditText accountName = (EditText) layout.findViewById(R.id.account_name_input);
        BizCard card = BizCard.instance(cardId);
        // The field is prefilled with the name as on the card for a person account, and with the
        // card's company otherwise.
        accountName.setText(personAccount ? card.getNameAsOnCard() : card.getCompany());
        layout.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = accountName.getText().toString().trim();
                if (personAccount) {
                    // first and last of at least two words
                    String[] names = name.split(" ");
                    if (names.length < 2) {
                        Toast.makeText(SalesForceAccountRecordTypeActivity.this, "Please enter account first and last name followed by space", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mContactInfo.firstName = names[0];
                    mContactInfo.lastName = names[names.length - 1];
                } else {
                    mContactInfo.additionalFields.put("newAccountName", name);
                }
                dialog.dismiss();
                // true means a new business account and false means a person account.
                processFieldsForAccount(!personAccount);
            }
        });
    }

    /** Asks for the account fields to prompt, if any; otherwise returns to the export. */
    private void processFieldsForAccount(boolean newBusinessAccount) {
        // The default record type for the object is tried first, falling back to the one stored in
        // onItemClick.
        String recordTypeId = SharePrefsDataProvider.getInstance().getDefRecordTypeID(newBusinessAccount ? "Account" : "PersonAccount");
        if (CommonUtils.isEmpty(recordTypeId))
            recordTypeId = SharePrefsDataProvider.getInstance().getSfAccountRecordTypeId();
        List<BizCardDataStore.SalesforceField> fields = newBusinessAccount
                ? mSalesforceManager.getSalesforceFieldsForBusinessAccount2(recordTypeId)
                : mSalesforceManager.getSalesforceFieldsForPersonAccountToPrompt(recordTypeId);
        // A single field with its prompt flag set is enough to open the prompt screen. An empty
        // field list returns to the export at once.
        boolean prompt = false;
        for (BizCardDataStore.SalesforceField field : fields) {
            prompt |= field.prompt;
        }
        if (prompt) {
            Intent intent = new Intent(this, SalesForceAccountRequiredFieldsActivity.class);
            intent.putExtra("card_id", cardId);
            intent.putExtra("contact_info", mContactInfo);
            intent.putExtra("responses", customFieldResponses);
            intent.putExtra("responses_for_account", customFieldResponsesForAcc);
            // The export's mode flags go along, so the prompt screen can apply the same settings.
            intent.putExtra("export_type", getIntent().getStringExtra("export_type"));
            intent.putExtra("silent_mode", getIntent().getBooleanExtra("silent_mode", false));
            intent.putExtra("check_export_type", getIntent().getBooleanExtra("check_export_type", false));
            intent.putExtra("new_account", newBusinessAccount);
            intent.putExtra("id_to_update", idToUpdate);
            startActivityForResult(intent, REQUEST_SF_REQUIRED_FIELDS);
        } else {
            Intent intent = new Intent();
            intent.putExtra("contact_info", mContactInfo);
            intent.putExtra("responses", customFieldResponses);
            intent.putExtra("responses_for_account", customFieldResponsesForAcc);
            intent.putExtra("id_to_update", idToUpdate);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the required fields request is handled here. On RESULT_OK its four extras are
        // copied into this screen's result. Any other result cancels. Either way the screen
        // finishes, which passes the outcome back to the export.
        if (requestCode == REQUEST_SF_REQUIRED_FIELDS) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("contact_info", data.getSerializableExtra("contact_info"));
                intent.putExtra("responses", data.getSerializableExtra("responses"));
                intent.putExtra("responses_for_account", data.getSerializableExtra("responses_for_account"));
                intent.putExtra("id_to_update", data.getStringExtra("id_to_update"));
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
