/*
 * Lets the user review and edit one signature-capture contact, then save it both to the server and
 * as a new local business card. onCreate loads the contact bean using the id passed in the intent.
 * It then builds one vertical list in _scrollContent: for each of the company, phone, email,
 * website, address, messenger and social sections, a header, one editable row per shown item, and
 * an add-new row. Every text watcher, spinner listener, delete button and add button writes
 * straight into the shared contactBean and sets _dirty. The Done action sends the staging id to
 * the server, and only on success writes the bean through saveSBCContact. It then either finishes
 * or starts the export screen, in which case finishing waits for onActivityResult.
 */
package com.elrito;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.CBEmailBean;
import com.elrito.bean.CBImBean;
import com.elrito.bean.CBPhoneBean;
import com.elrito.bean.CBSocialProfileBean;
import com.elrito.bean.CBUrlBean;
import com.elrito.bean.SignatureIdsBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.elrito.widgets.CBSpinnerAdapter;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;
import com.fenbetec.SalesForceActivity;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Has no list adapter: every header, item row and add-new row is a plain child of _scrollContent.
 * Positions are therefore child indices, which insertion, deletion and setPrimaryJob all depend
 * on, and the fields below are shared by all row builders and their listeners.
 */
public class SigCapEditActivity extends AppCompatActivity {
    /**
     * Holds every row of the screen in display order. Its child indices are where add buttons
     * insert rows, where delete handlers read positions, and how setPrimaryJob finds job rows
     * after the company header.
     */
    private LinearLayout _scrollContent;
    /**
     * Index of the next child to read back after an inflate that appends to _scrollContent. Only
     * rows appended while onCreate builds the screen advance it. Rows inserted later by add
     * buttons use addView with an explicit index and leave it unchanged.
     */
    private int _children;
    /**
     * Holds -1 when the intent carries no contact id extra, because that is the default passed to
     * getIntExtra.
     */
    private int _contactId;
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_CONTACT_SYNC_STAGING_ID = "CONTACT_SYNC_STAGING_ID";
    private int undoPos;
    private Object undoObject;
    private View undoView;
    /**
     * The staging id from the intent. It is the only id sent to saveSignatures, is stamped onto
     * contactBean, is the key for deleting the local signature, and is used to look up the card
     * row id for the export screen.
     */
    private String _syncStagingId;
    /**
     * Shown while the save request runs; both response callbacks dismiss it only if it is still
     * showing.
     */
    private ProgressDialog progressDialog = null;
    public static final int CONTACT_EDIT_CODE = 2;
    /**
     * The single bean that every row edits in place. Add handlers append to its lists and delete
     * handlers remove from them, so at save time its lists match the screen, plus any null or
     * blocked entries that got no row.
     */
    private CBContactBean contactBean;
    private View companyHeaderView = null;
    /**
     * Per-section counts of spinner selection callbacks. A Spinner reports its first selection
     * through onItemSelected once it is laid out, so the first callbacks for rows built at load
     * are not user edits. Each listener sets _dirty only when its counter exceeds the list size
     * minus one. With 2 phones, the two load-time callbacks see counts 0 and 1, neither above 1;
     * the next pick sees 2 and marks the contact dirty.
     */
    private int countCompany = 0, countPhones = 0, countEmails = 0, countWebsites = 0, countAddress = 0, countIms = 0, countSocials = 0;
    /**
     * Source-context tag added to each phone, email, website, address, messenger or social item
     * created through an add-new button; new job beans get no tag.
     */
    private static final String USER_ENTERED = "UserEntered";
    /**
     * Set by any text change, any spinner pick after the load-time callbacks, and any add or
     * delete. Every setText at load runs before its watcher is attached, so only edits set it.
     * onKeyDown reads it to choose between finishing at once and asking to discard.
     */
    private boolean _dirty = false;
    /**
     * Reused for the first-name and last-name fields to give each its own top margin.
     */
    RelativeLayout.LayoutParams layoutParams;

    /**
     * Request code for the export screen started by saveSFCaptures; onActivityResult matches it to
     * finish this screen.
     */
    private static final int REQUESTCODE_SALESFORCE_EXPORT = 100;


    /**
     * Steps run in a fixed order. The layout must be set before any findViewById, and the sections
     * must be appended top to bottom while _children counts them. setPrimaryJob relies on job rows
     * sitting right after companyHeaderView, which this order sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _contactId = getIntent().getIntExtra(KEY_CONTACT_ID, -1);
        _syncStagingId = getIntent().getStringExtra(KEY_CONTACT_SYNC_STAGING_ID);

        // Loads the contact to edit. A bean whose first name is null is treated as nothing to
        // edit, and finish() is requested.
        contactBean = CBSigCapData.getContact(_contactId);
        if (contactBean.firstName == null) {
            finish();
        }

        setContentView(R.layout.activity_contact_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Builds the Done label with three spans that each cover the whole string: a bold
            // typeface, an absolute size of 12dp converted to pixels, and a white color with
            // alpha.
            String done = getResources().getString(R.string.done);
            SpannableString s = new SpannableString(done);
            s.setSpan(new CBFont(CBFont.TYPEFACE.museoSans700()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new AbsoluteSizeSpan(CBUtil.convertDpToPixels(12f, this)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorWhiteAlpha)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Swaps the default title for a custom layout. With DISPLAY_SHOW_CUSTOM as the only
            // display option, the standard title and home items are hidden, so the custom view is
            // all the bar shows.
            actionBar.setCustomView(R.layout.actionbar_custom);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setTitle("");
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.custom_title_text);
            title.setText(s);
            ImageButton doneIcon = (ImageButton) actionBar.getCustomView().findViewById(R.id.custom_done_button);
            // The secondary text view in the custom bar is made visible and given a lighter weight
            // of the same typeface; no click handler is attached to it here.
            TextView esc = (TextView) actionBar.getCustomView().findViewById(R.id.custom_title_esc);
            esc.setTypeface(CBFont.TYPEFACE.museoSans500());
            esc.setVisibility(View.VISIBLE);

            // Shared by the done icon and the title label, so tapping either one saves. It sends
            // the staging id to the server first. The bean is written locally only in the success
            // callback, so a network error leaves the local store untouched and the screen open
            // for another try.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last two arguments are indeterminate=false and cancelable=false, so the
                    // user cannot dismiss the dialog while the request runs.
                    progressDialog = ProgressDialog.show(SigCapEditActivity.this, "", CBFont.getMuseo300Font(R.string.saving_contact), false, false);
                    // Wraps this contact's staging id as the only entry in the signature id list
                    // sent to the server.
                    final SignatureIdsBean signatureIdsBean = new SignatureIdsBean();
                    signatureIdsBean.signatureIds.add(_syncStagingId);
                    CBSigCapRequests.saveSignatures(signatureIdsBean, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Writes the edited bean to the local card store as a new card. The
                            // returned card id is not kept; the export path looks up its own id
                            // through getContactRowID.
                            saveSBCContact(contactBean);
                            // Adds one to the stored count of saved contacts, one per successful
                            // save from this screen.
                            CBPreferences.saveSigCapSavedContactsCount(CBPreferences.getSigCapSavedContactsCount() + 1);
                            // Removes the local staging signature now that the server has accepted
                            // it.
                            CBSigCapData.getInstance().deleteSignatureById(_syncStagingId);
                            CBSigCapData.getInstance().deleteSignatureById(_syncStagingId);
                            // Plural suffix for the message: empty for one id, "s" for more. The
                            // list built above always holds exactly one id, so the toast shows
                            // count 1 with no suffix.
                            String text = signatureIdsBean.signatureIds.size() > 1 ? "s" : "";
                            // The suffix is formatted into the saved_contacts string, and the
                            // count is put in front when the toast text is built.
                            text = String.format(getString(R.string.saved_contacts), text);
                            Toast.makeText(SigCapEditActivity.this, signatureIdsBean.signatureIds.size() + " " + CBFont.getMuseo300Font(text), Toast.LENGTH_LONG).show();
                            // The dialog is dismissed before this screen either finishes or starts
                            // the export screen.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            //Checking SFLicense

                            if (SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus()
                                    && SharePrefsDataProvider.getInstance().getESCAutoExportSF()) {
                                // Auto-export runs only when both the enterprise license flag and
                                // the auto-export preference are true. In that case this screen
                                // stays open until onActivityResult sets the result and finishes.
                                saveSFCaptures();
                            } else {
                                // Without auto-export the caller gets RESULT_OK right away.
                                setResult(RESULT_OK);
                                finish();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the dialog is dismissed and an error toast is shown.
                            // Nothing is saved and the screen stays open, so Done can be tapped
                            // again.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            Toast.makeText(SigCapEditActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_LONG).show();
                        }
                    });

                }
            };
            // Both views share the one listener, so their behavior cannot drift apart.
            doneIcon.setOnClickListener(onClickListener);
            title.setOnClickListener(onClickListener);


        }

        // First-name field. setMargins takes raw pixels, so the 30 here is pixels, not dp. The
        // input type capitalizes each word.
        EditText textview = (EditText) findViewById(R.id.firstname);
        layoutParams = (RelativeLayout.LayoutParams) textview.getLayoutParams();
        layoutParams.setMargins(0, 30, 0, 0);
        textview.setLayoutParams(layoutParams);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The text is set before the watcher is attached, so loading the name does not mark the
        // contact dirty. After that, every edit is copied back into contactBean.firstName.
        textview.setText(contactBean.firstName);
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                contactBean.firstName = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Last-name field, bound the same way as the first name but with a 10-pixel top margin.
        textview = (EditText) findViewById(R.id.lastname);
        layoutParams = (RelativeLayout.LayoutParams) textview.getLayoutParams();
        layoutParams.setMargins(0, 10, 0, 0);
        textview.setLayoutParams(layoutParams);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText(contactBean.lastName);
        textview.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                contactBean.lastName = s.toString();
                _dirty = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // The picture views in the layout are hidden; no code in this screen sets a photo or
        // avatar.
        findViewById(R.id.avatar).setVisibility(View.GONE);
        findViewById(R.id.photo).setVisibility(View.GONE);
        findViewById(R.id.avatar_text).setVisibility(View.GONE);

        // Stamps the staging id from the intent onto the bean being edited.
        contactBean.syncStagingId = _syncStagingId;


        // _children starts at 1 because one child is taken to come before the first header
        // appended below. If that changes, every read-back by index would land on the wrong row.
        _scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
        _children = 1;

        // The company header is kept because setPrimaryJob finds job rows as the children right
        // after it.
        companyHeaderView = inflateHeaderRow(R.string.title_company_caps);
        if (contactBean.jobs != null) {
            // Null job entries get no row. The location -1 means the row is appended and read back
            // through _children.
            for (CBContactJobBean contactJobBean : contactBean.jobs) {
                if (contactJobBean == null)
                    continue;
                inflateJobRow(contactJobBean, -1);
            }
        }
        // The add-new row goes after the load-time rows. Its current index is where its button
        // inserts new rows, so they land just above it.
        inflateAddNewJobRow();

        // Phone section: header, one row per shown phone, then the add-new row. The website,
        // address, messenger and social sections below follow the same pattern.
        inflateHeaderRow(R.string.phone_caps);
        if (contactBean.phones != null) {
            for (CBPhoneBean phoneBean : contactBean.phones) {
                // Values that are null or blocked get no row. They stay in contactBean's lists,
                // though, so saveSBCContact skips null and blocked phones, emails and websites.
                if (phoneBean.value == null || phoneBean.isblocked == true)
                    continue;
                inflatePhoneRow(phoneBean, -1);
            }
        }
        inflateAddNewPhoneRow();

        inflateHeaderRow(R.string.email_caps);
        if (contactBean.emails != null) {
            for (CBEmailBean emailBean : contactBean.emails) {
                if (emailBean.value == null || emailBean.isblocked == true)
                    continue;
                inflateEmailRow(emailBean, -1);
            }
        }
        inflateAddNewEmailRow();

        inflateHeaderRow(R.string.website_caps);
        if (contactBean.urls != null) {
            for (CBUrlBean urlBean : contactBean.urls) {
                if (urlBean.value == null || urlBean.isblocked == true)
                    continue;
                inflateWebsiteRow(urlBean, -1);
            }
        }
        inflateAddNewWebsiteRow();

        // Addresses with a null value or a blocked flag get no row. saveSBCContact checks address
        // entries only for a null value, so a blocked address left in the list is still written.
        inflateHeaderRow(R.string.address_caps);
        if (contactBean.addresses != null) {
            for (CBAddressBean addressBean : contactBean.addresses) {
                if (addressBean.value == null || addressBean.isblocked == true)
                    continue;
                inflateAddressRow(addressBean, -1);
            }
        }
        inflateAddNewAddressRow();

        // Messenger rows edit contactBean.ims, but saveSBCContact writes no messenger items to the
        // card store.
        inflateHeaderRow(R.string.messenger_caps);
        if (contactBean.ims != null) {
            for (CBImBean imBean : contactBean.ims) {
                if (imBean.value == null || imBean.isblocked == true)
                    continue;
                inflateMessengerRow(imBean, -1);
            }
        }
        inflateAddNewMessengerRow();

        inflateHeaderRow(R.string.social_caps);
        if (contactBean.socialProfiles != null) {
            for (CBSocialProfileBean socialProfileBean : contactBean.socialProfiles) {
                if (socialProfileBean.value == null || socialProfileBean.isblocked == true)
                    continue;
                inflateSocialRow(socialProfileBean, -1);
            }
        }
        inflateAddNewSocialRow();
        // Each row builder asks for focus on its first field, so without this the last row built
        // would keep it. Focus is moved back to the first name.
        findViewById(R.id.firstname).requestFocus();
        findViewById(R.id.firstname).requestFocusFromTouch();
    }

    /**
     * Inflating with a parent appends the header to _scrollContent and returns the parent, not the
     * new row. The row is therefore read back at index _children, which is then advanced. This
     * only finds the right child while every earlier child was counted.
     */
    private View inflateHeaderRow(int stringRef) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_details_header, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);
        TextView t = (TextView) v.findViewById(R.id.header);
        t.setTypeface(CBFont.TYPEFACE.museoSans700());
        t.setText(getResources().getString(stringRef));
        return v;
    }

    /**
     * Builds one job row bound to job, whose fields are updated in place. A negative location
     * appends the row during onCreate and reads it back through _children. Otherwise the row is
     * inflated detached and inserted at that index, which is how the add-new button places it
     * above itself without touching _children.
     */
    private View inflateJobRow(final CBContactJobBean job, int location) {

        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_job, _scrollContent);

            v = _scrollContent.getChildAt(_children++);
        } else {
            // Inflating with a null parent drops the layout_ attributes of the row's root, so
            // addView gives the row the container's default layout params instead.
            v = _inflater.inflate(R.layout.row_contact_edit_job, null);
            _scrollContent.addView(v, location);
        }

        EditText textview = (EditText) v.findViewById(R.id.title);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // A null title or organization shows as an empty field, and the hint then tells the user
        // what to type.
        textview.setText((job.title != null) ? job.title : "");
        textview.setHint(getResources().getString(R.string.title));
        // Focus moves to the new row's title, so a row added by the add button is ready for
        // typing.
        textview.requestFocus();
        textview.requestFocusFromTouch();
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                job.title = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // Held in a final local so the delete and spinner listeners can look up the row's current
        // index when they run, not when they are created.
        final View row = v;
        textview = (EditText) v.findViewById(R.id.edittext);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText((job.organization != null) ? job.organization : "");
        textview.setHint(getResources().getString(R.string.company));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                job.organization = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index is read before removal. The job is dropped from the bean and its row
                // from the container, so a later save leaves it out.
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = job;
                contactBean.jobs.remove(job);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });


        // Position 0 in job_array means primary. A job starts at 0 if isPrimary is true and at 1
        // otherwise, but a list of one job is forced to 0. For example, one job with isPrimary
        // false gives trueResId 1, but since the size is not over 1 the selection is 0. The
        // load-time callback then sets isPrimary to true.
        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.job_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int trueResId = (job != null && job.isPrimary) ? 0 : 1;
        int selection = (contactBean.jobs == null || contactBean.jobs.size() > 1) ? trueResId : 0;
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                job.isPrimary = (position == 0);
                if (position == 0)
                    setPrimaryJob(_scrollContent.indexOfChild(row));
                // Like the other counters, this skips dirtying for the first jobs.size()
                // callbacks, which come from the initial layout of the job rows.
                if (countCompany > contactBean.jobs.size() - 1) {
                    _dirty = true;
                }
                countCompany++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Visits the jobs.size() children just after the company header and sets each spinner other
     * than the one at currentPositon to position 1. For example, with the header at index 1, three
     * jobs at 2 to 4 and currentPositon 3, the rows at 2 and 4 are set to 1. Children that are
     * null or have no spinner are skipped.
     */
    private void setPrimaryJob(int currentPositon) {
        int companyBoundIndex = _scrollContent.indexOfChild(companyHeaderView);

        // With no job list there are no job rows to update.
        if (contactBean.jobs == null)
            return;

        int numOfJobs = contactBean.jobs.size();

        for (int x = 1; x <= numOfJobs; x++) {
            View v = _scrollContent.getChildAt(companyBoundIndex + x);
            if (v != null) {
                if (companyBoundIndex + x != currentPositon) {
                    Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
                    if (spinner != null) {
                        spinner.setSelection(1);
                    }
                }
            }
        }

    }

    /**
     * Appends the job section's add-new row. On click, the button's parent is taken as the row, so
     * the button must be a direct child of that layout's root. The row's current index is read, a
     * new empty job is appended to the bean (creating the list if needed), and its row is inserted
     * at that index, which pushes the add row down so it stays last.
     */
    private View inflateAddNewJobRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        final Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.jobs == null)
                    contactBean.jobs = new ArrayList<CBContactJobBean>();

                CBContactJobBean b = new CBContactJobBean();
                contactBean.jobs.add(b);

                // get(size - 1) is the bean just added, so the new row edits the same object that
                // sits in the list.
                inflateJobRow(contactBean.jobs.get(contactBean.jobs.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds a phone row in the same two modes as inflateJobRow: append during load or insert at
     * location. The input type brings up the phone keypad.
     */
    private View inflatePhoneRow(final CBPhoneBean phone, int location) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(v, location);
        }

        EditText editText = (EditText) v.findViewById(R.id.edittext);
        editText.setTypeface(CBFont.TYPEFACE.museoSans300());
        // A new phone's value may be null; a TextView shows null as empty text. The watcher writes
        // every edit back to phone.value.
        editText.setText(phone.value);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint(getResources().getString(R.string.phone));
        editText.requestFocus();
        editText.requestFocusFromTouch();
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                phone.value = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        final View row = v;

        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remembers the row, its index and the bean, then drops the phone from both the
                // bean and the screen.
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = phone;
                contactBean.phones.remove(phone);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        // The lookup upper-cases the stored type, and the listener stores the chosen entry in
        // lower case. The bean therefore keeps lower-case types such as "work", "work fax" and
        // "work mobile", which saveSBCContact switches on. A null type starts at position 0, and
        // the load-time callback then writes that entry into phone.type.
        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.phone_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int selection = phone.type != null ? spinnerAdapter.getPosition(phone.type.toUpperCase()) : 0;
        spinnerView.setSelection(selection);

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                phone.type = pos.toLowerCase();
                // Skips dirtying for the first phones.size() callbacks; see the counters field for
                // a worked example.
                if (countPhones > contactBean.phones.size() - 1) {
                    _dirty = true;
                }
                countPhones++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Appends the phone add-new row. A click inserts a new USER_ENTERED-tagged phone at the add
     * row's current index, so it appears as the last phone.
     */
    private View inflateAddNewPhoneRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.phones == null)
                    contactBean.phones = new ArrayList<CBPhoneBean>();

                CBPhoneBean p = new CBPhoneBean();
                p.sourceContexts.add(USER_ENTERED);
                contactBean.phones.add(p);

                inflatePhoneRow(contactBean.phones.get(contactBean.phones.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds an email row the same way as a phone row, using the email-address text input type.
     */
    private View inflateEmailRow(final CBEmailBean email, int location) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(v, location);
        }

        final View row = v;
        EditText editText = (EditText) v.findViewById(R.id.edittext);
        editText.setTypeface(CBFont.TYPEFACE.museoSans300());
        editText.setText(email.value);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setHint(getResources().getString(R.string.email));
        editText.requestFocus();
        editText.requestFocusFromTouch();
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                email.value = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = email;
                contactBean.emails.remove(email);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        // Types come from email_type_array. saveSBCContact writes only emails whose stored type is
        // "work", so entries with any other type stay in the bean but are not written to the card.
        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int selection = email.type != null ? spinnerAdapter.getPosition(email.type.toUpperCase()) : 0;
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                email.type = pos.toLowerCase();
                // Skips dirtying for the first emails.size() callbacks, which come from the
                // load-time layout.
                if (countEmails > contactBean.emails.size() - 1) {
                    _dirty = true;
                }
                countEmails++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Appends the email add-new row. A click appends a USER_ENTERED-tagged email to the bean and
     * inserts its row above the add row.
     */
    private View inflateAddNewEmailRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.emails == null)
                    contactBean.emails = new ArrayList<CBEmailBean>();

                CBEmailBean e = new CBEmailBean();
                e.sourceContexts.add(USER_ENTERED);
                contactBean.emails.add(e);

                inflateEmailRow(contactBean.emails.get(contactBean.emails.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds a website row. No input type is set, so the field keeps whatever the row layout
     * declares.
     */
    private View inflateWebsiteRow(final CBUrlBean url, int location) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(v, location);
        }

        final View row = v;
        EditText editText = (EditText) v.findViewById(R.id.edittext);
        editText.setTypeface(CBFont.TYPEFACE.museoSans300());
        editText.setText(url.value);
        editText.setHint(getResources().getString(R.string.website));
        editText.requestFocus();
        editText.requestFocusFromTouch();
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                url.value = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = url;
                contactBean.urls.remove(url);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        // The spinner uses email_type_array as it stands. saveSBCContact writes a website only
        // when its stored type is "work".
        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.email_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int selection = url.type != null ? spinnerAdapter.getPosition(url.type.toUpperCase()) : 0;
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                url.type = pos.toLowerCase();
                if (countWebsites > contactBean.urls.size() - 1) {
                    _dirty = true;
                }
                countWebsites++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Appends the website add-new row. A click creates the list if it is null, adds a
     * USER_ENTERED-tagged url and inserts its row above the add row.
     */
    private View inflateAddNewWebsiteRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.urls == null)
                    contactBean.urls = new ArrayList<CBUrlBean>();

                CBUrlBean l = new CBUrlBean();
                l.sourceContexts.add(USER_ENTERED);
                contactBean.urls.add(l);

                inflateWebsiteRow(contactBean.urls.get(contactBean.urls.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds an address row with six fields, each bound to one part of address.value. Only the
     * first street field takes focus.
     */
    private View inflateAddressRow(final CBAddressBean address, int location) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_address, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_address, null);
            _scrollContent.addView(v, location);
        }

        EditText textview = (EditText) v.findViewById(R.id.street1);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Each field shows an empty string for a null part, and its watcher writes back the same
        // part, here address1.
        textview.setText((address.value.address1 != null) ? address.value.address1 : "");
        textview.setHint(getResources().getString(R.string.street));
        textview.requestFocus();
        textview.requestFocusFromTouch();
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.address1 = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        textview = (EditText) v.findViewById(R.id.street2);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // The second street field uses the same street hint as the first.
        textview.setText((address.value.address2 != null) ? address.value.address2 : "");
        textview.setHint(getResources().getString(R.string.street));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.address2 = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        textview = (EditText) v.findViewById(R.id.city);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText((address.value.city != null) ? address.value.city : "");
        textview.setHint(getResources().getString(R.string.city));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.city = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        textview = (EditText) v.findViewById(R.id.state);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText((address.value.stateOrProvince != null) ? address.value.stateOrProvince : "");
        textview.setHint(getResources().getString(R.string.state));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.stateOrProvince = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        // The postal code uses a general text keyboard with word capitals, not a numeric one, so
        // codes containing letters can be typed.
        textview = (EditText) v.findViewById(R.id.zip);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText((address.value.postalCode != null) ? address.value.postalCode : "");
        textview.setHint(getResources().getString(R.string.zip));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.postalCode = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        textview = (EditText) v.findViewById(R.id.country);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText((address.value.countryName != null) ? address.value.countryName : "");
        textview.setHint(getResources().getString(R.string.country));
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                address.value.countryName = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The address type list comes from info_type_array, and the chosen entry is stored
        // lower-cased in address.type. saveSBCContact does not read address.type.
        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.info_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int selection = address.type != null ? spinnerAdapter.getPosition(address.type.toUpperCase()) : 0;
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                address.type = pos.toLowerCase();
                // Skips dirtying for the first addresses.size() callbacks, which come from the
                // load-time layout.
                if (countAddress > contactBean.addresses.size() - 1) {
                    _dirty = true;
                }
                countAddress++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final View row = v;

        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captures the position before removal, then drops the address from the bean and
                // its row from the screen.
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = address;
                contactBean.addresses.remove(address);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        return v;
    }

    /**
     * Appends the address add-new row. A click appends a USER_ENTERED-tagged address and inserts
     * its row at the add row's index.
     */
    private View inflateAddNewAddressRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.addresses == null)
                    contactBean.addresses = new ArrayList<CBAddressBean>();

                CBAddressBean a = new CBAddressBean();
                a.sourceContexts.add(USER_ENTERED);
                contactBean.addresses.add(a);

                inflateAddressRow(contactBean.addresses.get(contactBean.addresses.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds a messenger row in the same append-or-insert way as the other rows. Its type uses
     * im_type_array and is stored lower-cased in im.type.
     */
    private View inflateMessengerRow(final CBImBean im, int location) {

        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(v, location);
        }

        final View row = v;
        EditText textview = (EditText) v.findViewById(R.id.edittext);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText(im.value);
        textview.setHint(getResources().getString(R.string.messenger));
        textview.requestFocus();
        textview.requestFocusFromTouch();
        textview.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                im.value = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = im;
                contactBean.ims.remove(im);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.im_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        int selection = im.type != null ? spinnerAdapter.getPosition(im.type.toUpperCase()) : 0;
        spinnerView.setSelection(selection);

        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                im.type = pos.toLowerCase();
                // Skips dirtying for the first ims.size() callbacks, which come from the load-time
                // layout.
                if (countIms > contactBean.ims.size() - 1) {
                    _dirty = true;
                }
                countIms++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Appends the messenger add-new row. A click creates the list if needed, adds a tagged entry
     * and inserts its row above the add row.
     */
    private View inflateAddNewMessengerRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.ims == null)
                    contactBean.ims = new ArrayList<CBImBean>();

                CBImBean i = new CBImBean();
                i.sourceContexts.add(USER_ENTERED);
                contactBean.ims.add(i);

                inflateMessengerRow(contactBean.ims.get(contactBean.ims.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Builds a social-profile row. Unlike the other sections, text and type both live inside
     * sp.value: the field edits value.url and the spinner edits value.profileType.
     */
    private View inflateSocialRow(final CBSocialProfileBean sp, int location) {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v;
        if (location < 0) {
            _inflater.inflate(R.layout.row_contact_edit_text_dropdown, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = _inflater.inflate(R.layout.row_contact_edit_text_dropdown, null);
            _scrollContent.addView(v, location);
        }

        final View row = v;
        EditText textview = (EditText) v.findViewById(R.id.edittext);
        textview.setTypeface(CBFont.TYPEFACE.museoSans300());
        textview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textview.setText(sp.value.url);
        textview.setHint(getResources().getString(R.string.social));
        textview.requestFocus();
        textview.requestFocusFromTouch();
        textview.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                sp.value.url = s.toString();
                _dirty = true;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoPos = _scrollContent.indexOfChild(row);
                undoView = row;
                undoObject = sp;
                contactBean.socialProfiles.remove(sp);
                _scrollContent.removeView(row);
                _scrollContent.requestLayout();
                _dirty = true;
            }

        });

        Spinner spinnerView = (Spinner) v.findViewById(R.id.spinner);
        CBSpinnerAdapter spinnerAdapter = CBSpinnerAdapter.createFromResource(this, R.array.social_type_array, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(spinnerAdapter);
        // The stored profile type is upper-cased for the lookup and stored lower-cased on pick.
        // saveSBCContact compares it to Skype, Twitter and Linkedin ignoring case, so the casing
        // does not affect that match.
        int selection = sp.value.profileType != null ? spinnerAdapter.getPosition(sp.value.profileType.toUpperCase()) : 0;
        spinnerView.setSelection(selection);
        spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String pos = (String) parent.getItemAtPosition(position);
                sp.value.profileType = pos.toLowerCase();
                // Skips dirtying for the first socialProfiles.size() callbacks, which come from
                // the load-time layout.
                if (countSocials > contactBean.socialProfiles.size() - 1) {
                    _dirty = true;
                }
                countSocials++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return v;
    }

    /**
     * Appends the social add-new row. A click appends a USER_ENTERED-tagged profile and inserts
     * its row at the add row's index.
     */
    private View inflateAddNewSocialRow() {
        LayoutInflater _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(R.layout.row_contact_edit_add, _scrollContent);
        View v = _scrollContent.getChildAt(_children++);

        Button b = ((Button) v.findViewById(R.id.addnew));
        b.setTypeface(CBFont.TYPEFACE.museoSans300());
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _dirty = true;
                View row = (View) v.getParent();
                int index = _scrollContent.indexOfChild(row);

                if (contactBean.socialProfiles == null)
                    contactBean.socialProfiles = new ArrayList<CBSocialProfileBean>();

                CBSocialProfileBean i = new CBSocialProfileBean();
                i.sourceContexts.add(USER_ENTERED);
                contactBean.socialProfiles.add(i);

                inflateSocialRow(contactBean.socialProfiles.get(contactBean.socialProfiles.size() - 1), index);
            }

        });

        return v;
    }

    /**
     * Copies the bean into the local card store as a new card and returns the card id, or -1 for a
     * null bean. It creates an empty card and adds one scan item per non-empty field with a
     * matching element type. Items go in this order: name, jobs, emails, websites, phones,
     * addresses, social profiles. Finally the card is moved to folder 997.
     */
    private long saveSBCContact(CBContactBean contactBean) {
        if(contactBean == null)
            return -1;
        BizCardDataStore ds = ScanBizCardApplication.getInstance().getDataStore();
        long newBizcardId = ds.createNewBizcard();
        // The full name from getName becomes a single first-name-last-name item, and only when it
        // is not empty.
        if (!CommonUtils.isEmpty(contactBean.getName())) {
            ds.addCardScanItem(newBizcardId, new ScanItem(contactBean.getName(), ScanItem.Type.OCRElementTypeFirstNameLastName));
        }

        // Each job adds its title and its organization as separate items; empty ones are skipped,
        // so a job with both fields blank adds nothing.
        if (contactBean.jobs != null && contactBean.jobs.size() > 0) {
            for (CBContactJobBean contactJobBean : contactBean.jobs) {
                if (!CommonUtils.isEmpty(contactJobBean.title)) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(contactJobBean.title, ScanItem.Type.OCRElementTypeTitle));
                }
                if (!CommonUtils.isEmpty(contactJobBean.organization)) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(contactJobBean.organization, ScanItem.Type.OCRElementTypeCompany));
                }
            }
        }

        // Emails with a null value or a blocked flag are skipped. Of the rest, only type "work" is
        // written as a work email; any other type adds nothing.
        if (contactBean.emails != null && contactBean.emails.size() > 0) {
            for (CBEmailBean email : contactBean.emails) {
                if (email.value == null || email.isblocked == true)
                    continue;
                switch (email.type) {
                    case "work":
                        ds.addCardScanItem(newBizcardId, new ScanItem(email.value, ScanItem.Type.OCRElementTypeEmailWork));
                        break;

                }
            }
        }

        // Websites follow the same rule: skip null or blocked, and write only those of type "work"
        // as URL items.
        if (contactBean.urls != null && contactBean.urls.size() > 0) {
            for (CBUrlBean url : contactBean.urls) {
                if (url.value == null || url.isblocked == true)
                    continue;
                switch (url.type) {
                    case "work":
                        ds.addCardScanItem(newBizcardId, new ScanItem(url.value, ScanItem.Type.OCRElementTypeURL));
                        break;

                }
            }
        }

        // Maps phone types to element types: "work" to work phone, "work fax" to fax, "work
        // mobile" to cell, and any other type to the other-phone type. For example, a "home" phone
        // is saved as other.
        if (contactBean.phones != null && contactBean.phones.size() > 0) {
            for (CBPhoneBean phone : contactBean.phones) {
                if (phone.value == null || phone.isblocked == true)
                    continue;
                switch (phone.type) {
                    case "work":
                        ds.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneWork));
                        break;
                    case "work fax":
                        ds.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneFax));
                        break;
                    case "work mobile":
                        ds.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneCell));
                        break;
                    default:
                        ds.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneOther));
                        break;
                }
            }
        }
        if (contactBean.addresses != null && contactBean.addresses.size() > 0) {
            for (CBAddressBean address : contactBean.addresses) {
                if (address.value == null)
                    continue;
                // Joins the two street lines with a comma. For example, "1 Main St" and "Suite 4"
                // become "1 Main St, Suite 4". The street item is added even when the result is
                // empty.
                String addressStr = "";
                if (!CommonUtils.isEmpty(address.value.address1)) {
                    addressStr += address.value.address1 + ", ";
                }
                if (!CommonUtils.isEmpty(address.value.address2)) {
                    addressStr += address.value.address2;
                }
                // Every part of one address is tagged with that address's position in the list, as
                // returned by indexOf.
                ds.addCardScanItem(newBizcardId, new ScanItem(addressStr, ScanItem.Type.OCRElementTypeAddress, contactBean.addresses.indexOf(address)));

                if (!CommonUtils.isEmpty(address.value.city)) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(address.value.city, ScanItem.Type.OCRElementTypeCity, contactBean.addresses.indexOf(address)));
                }
                // state stays empty unless a province or state was entered, so the country lookup
                // below runs only when a state exists.
                String state = "";
                if (!CommonUtils.isEmpty(address.value.stateOrProvince)) {
                    state = address.value.stateOrProvince;
                    ds.addCardScanItem(newBizcardId, new ScanItem(state, ScanItem.Type.OCRElementTypeState, contactBean.addresses.indexOf(address)));
                }
                if (!CommonUtils.isEmpty(address.value.postalCode)) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(address.value.postalCode, ScanItem.Type.OCRElementTypeZipCode, contactBean.addresses.indexOf(address)));
                }
                // With no country but a state present, the country is derived from the state
                // through getCountryForState. If both are empty, no country item is written.
                String country = address.value.countryName;
                if (CommonUtils.isEmpty(country) && !CommonUtils.isEmpty(state)) {
                    country = CommonUtils.getCountryForState(state);
                }
                if (!CommonUtils.isEmpty(country)) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(country, ScanItem.Type.OCRElementTypeCountry, contactBean.addresses.indexOf(address)));
                }
            }
        }
        // Skips profiles with a null value or type, and writes only the three types matched
        // ignoring case; any other profile type adds nothing.
        if (contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 0) {
            for (CBSocialProfileBean socialProfileBean : contactBean.socialProfiles) {
                if (socialProfileBean.value == null || socialProfileBean.value.profileType == null)
                    continue;
                if (socialProfileBean.value.profileType.equalsIgnoreCase("Skype")) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(socialProfileBean.value.url, ScanItem.Type.OCRElementTypeSkype));
                } else if (socialProfileBean.value.profileType.equalsIgnoreCase("Twitter")) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(socialProfileBean.value.url, ScanItem.Type.OCRElementTypeTwitter));
                } else if (socialProfileBean.value.profileType.equalsIgnoreCase("Linkedin")) {
                    ds.addCardScanItem(newBizcardId, new ScanItem(socialProfileBean.value.url, ScanItem.Type.OCRElementTypeLinkedin));
                }
            }
        }
        // Every card saved from this screen is moved to folder 997 before its id is returned.
        ds.moveCardToFolder(newBizcardId, 997L);
        return newBizcardId;
    }

    /**
     * Starts the export screen for a result, passing the card row id looked up by the staging id
     * plus two boolean flags. If building or starting the intent throws, the exception is only
     * logged; setResult and finish do not run, and the screen stays open.
     */
    private void saveSFCaptures() {
        try {
            Intent sfIntent = new Intent(this, SalesForceActivity.class);
            sfIntent.putExtra(
                    "card_id",
                    CBSigCapData.getInstance().getContactRowID(
                            _syncStagingId));
            sfIntent.putExtra("export_esc", true);
            sfIntent.putExtra("hide_success_model", true);

            startActivityForResult(sfIntent, REQUESTCODE_SALESFORCE_EXPORT);

        } catch (Exception e) {
            Log.d("log.sigcapture", e.toString());
        }
    }

    /**
     * Consumes the Back key. A contact with edits asks whether to discard them; an unchanged one
     * finishes at once without setting a result, so the caller sees RESULT_CANCELED. Other keys go
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_dirty) {
                showDiscardAlert();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Discard posts finish() 100 ms later on a Handler bound to the thread that handled the click.
     * Cancel does nothing, and the dialog simply closes with the edits kept.
     */
    private void showDiscardAlert() {
        new AlertDialog.Builder(this)
                .setPositiveButton(CBFont.getMuseo300Font(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 100);
                    }
                })
                .setNegativeButton(CBFont.getMuseo300Font(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setTitle(CBFont.getMuseo700Font(R.string.discard_alert))
                .create()
                .show();
    }

    /**
     * Any result from the export screen ends this screen with RESULT_OK, whatever resultCode the
     * export returned. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_SALESFORCE_EXPORT:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

}
