/*
 * Builds a create form for one Sugar module from its active field list, keeps every field's
 * current text in a shared map, and submits that map as JSON in the background. onCreate reads the
 * module name from the "module" intent extra and adds one row per field by type: text, date,
 * datetime, enum, and anything else as text. It then appends the Create button as the last row.
 * Each row's listener writes into data under the field name, so data holds one entry per field,
 * starting as an empty string. The button runs checkForEmpty, then hands createJsonObject's result
 * to CreateModule, which finishes the activity with RESULT_OK once a record id comes back.
 */
package com.fenbetec.sugar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbetec.CommonUtils;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.widgets.DateTimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SugarCreateModuleActivity extends ParentActionBarActivity {
    private LinearLayout _scrollContent;
    /**
     * Number of rows appended to the end of _scrollContent so far. Inflating with a root attaches
     * the row and returns the root, not the row, so getChildAt(_children) is how the new row is
     * found; this works only while the count matches the children actually appended.
     */
    private int _children;

    /**
     * Field name to current value, seeded with "" in onCreate and updated by the row listeners.
     * Hashtable rejects null keys and values, so each field name must be non-null. Iteration
     * follows the table's order, not the form's order.
     */
    Map<String, String> data = new Hashtable<String, String>();

    /**
     * Shared with CreateModule so the task started from the button can dismiss the dialog it
     * showed.
     */
    private ProgressDialog pDialog = null;
    private String moduleName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugar_module_create);
        _scrollContent = (LinearLayout) findViewById(R.id.scroll_content);
        // Starting at zero assumes scroll_content begins with no children in the layout.
        _children = 0;

        moduleName = getIntent().getStringExtra("module");
        setActionTitle("Create new ");

        List<ModuleField> moduleFields = ScanBizCardApplication.getInstance().getDataStore().getSugarActiveFields(moduleName).getModuleFields();

        if (moduleFields != null && !moduleFields.isEmpty()){
            for (final ModuleField field : moduleFields){
                // Seeding an empty value makes untouched fields show up both in the required-field
                // check and in the JSON that is sent.
                data.put(field.getName(), "");
                switch (field.getType()){
                    case "text":
                        createTextBox(field, -1);
                        break;
                    case "date":
                        createDateTime(field, -1, true);
                        break;
                    case "datetime":
                        createDateTime(field, -1, false);
                        break;
                    case "enum":
                        createSpinner(field, -1);
                        break;
                    default:
                        createTextBox(field, -1);
                        break;
                }
            }
        }

        // Called after the loop so the Create button is always the last row.
        inflateCreateView();
    }

    private void createTextBox(final ModuleField field, int position) {
        View v = null;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A negative position appends to the end and advances _children; a non-negative one
        // inserts at that index without changing the count.
        if (position < 0) {
            inflater.inflate(R.layout.row_sugar_field_text, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = inflater.inflate(R.layout.row_sugar_field_text, null);
            _scrollContent.addView(v, position);
        }

        TextView text1 = (TextView) v.findViewById(R.id.text1);
        text1.setText(field.getLabel());

        EditText text2 = (EditText) v.findViewById(R.id.text2);
        // Input passes through the filter from CommonUtils.getFilterSmileys before it reaches the
        // box.
        text2.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
        text2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the full text after every edit, so data matches the box; clearing the box
                // stores "".
                data.put(field.getName(), s.toString());
            }
        });
    }

    private void createSpinner(final ModuleField field, final int position) {
        // Any exception while building the row is printed and swallowed, and whatever part of the
        // row was already added stays in place.
        try {
            View v = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (position < 0) {
                inflater.inflate(R.layout.row_sugar_field_spinner, _scrollContent);
                v = _scrollContent.getChildAt(_children++);
            } else {
                v = inflater.inflate(R.layout.row_sugar_field_text, null);
                _scrollContent.addView(v, position);
            }

            TextView text1 = (TextView) v.findViewById(R.id.text1);
            text1.setText( field.getLabel());
            final Spinner spinner = (Spinner) v.findViewById(R.id.text2);

            // The spinner lists each value's key in the order field.getValues() returns them, and
            // that same key string is what ends up in data.
            List<ModuleFieldValues> values = field.getValues();
            List<String> keys = new ArrayList<String>();

            for(ModuleFieldValues value : values){
                keys.add(value.getKey());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keys);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the selection back from the spinner rather than using position, so the
                    // stored text is the chosen key.
                    String txt = spinner.getSelectedItem().toString();
                    data.put(field.getName(), txt);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createDateTime(final ModuleField field, final int position, final boolean dateOnly) {
        View v = null;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (position < 0) {
            inflater.inflate(R.layout.row_sugar_field_date_time, _scrollContent);
            v = _scrollContent.getChildAt(_children++);
        } else {
            v = inflater.inflate(R.layout.row_sugar_field_date_time, null);
            _scrollContent.addView(v, position);
        }

        final TextView textDate = (TextView) v.findViewById(R.id.text1);
        textDate.setText(field.getLabel());

        final TextView dateView = (TextView) v.findViewById(R.id.text2);
        dateView.setHint("Tap to insert Date");
        dateView.setFocusable(false);

        if (dateOnly) {

            dateView.setOnClickListener(new View.OnClickListener() {
                // Created once per listener, so each reopening of the dialog starts on the date
                // chosen last for this field, or on today before any choice.
                final Calendar c = Calendar.getInstance();

                @Override
                public void onClick(View v) {
                    DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // DatePicker months are zero-based like Calendar.MONTH, so month is
                            // passed through unchanged.
                            c.set(Calendar.YEAR, year);
                            c.set(Calendar.MONTH, month);
                            c.set(Calendar.DAY_OF_MONTH, day);

                            // Shown text and stored value use the same pattern: a four-digit year,
                            // then two-digit month and day joined by hyphens.
                            dateView.setText(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
                            data.put(field.getName(), new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
                        }
                    };
                    DatePickerDialog pd = new DatePickerDialog(SugarCreateModuleActivity.this, mDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    pd.show();
                }
            });
        } else {
            dateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DateTimePicker picker = new DateTimePicker(SugarCreateModuleActivity.this, new DateTimePicker.ICustomDateTimeListener() {

                        @Override
                        public void onSet(Calendar calendarSelected, Date dateSelected, int year, String monthFullName, String monthShortName, int monthNumber, int date, String weekDayFullName, String weekDayShortName, int hour24, int hour12, int min, int sec, String AM_PM) {
                            // Stored as the date followed by a 24-hour time with seconds, the same
                            // pattern that is parsed back on the next tap.
                            dateView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateSelected));
                            data.put(field.getName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateSelected));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    try {
                        // Parsing the shown text preselects the previous choice. On the first tap
                        // the view is empty, so parsing throws and the picker opens on its own
                        // default.
                        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateView.getText().toString());
                        picker.setDate(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    picker.showDialog();
                }
            });
        }
    }

    private View inflateCreateView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button, _scrollContent);
        final View v = _scrollContent.getChildAt(_children++);

        // The shared button layout's view has id settings_logout; here its text and listener are
        // replaced for creating.
        Button createButton = (Button) v.findViewById(R.id.settings_logout);
        createButton.setText("Create");
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-empty result lists the missing labels. For example, Accounts with empty
                // name and team_name gives "Name, Teams fields are empty. Please fill all required
                // fields.", with the label order following the map's iteration.
                String missingFields = checkForEmpty();
                if (!CommonUtils.isEmpty(missingFields)){
                    String info = missingFields + " fields are empty. Please fill all required fields.";
                    new AlertDialog.Builder(SugarCreateModuleActivity.this).setTitle("Missing fields").setMessage(info).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    }).show();
                }else{
                    // The JSON is built at tap time, so it carries the values entered up to that
                    // moment.
                    new CreateModule(moduleName, createJsonObject()).execute();
                }
            }
        });

        return v;
    }

    /**
     * Copies every entry as a string value, including "" for untouched fields. A JSONException for
     * one entry is printed, and that entry is left out.
     */
    private JSONObject createJsonObject(){
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * Only Campaigns and Accounts have required fields; for any other module the result is "", so
     * the form submits unchecked. Labels are joined with ", ", and because team_name and
     * team_count both map to Teams, that label can appear twice.
     */
    private String checkForEmpty(){

        String emptyInputs = "";
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            if (moduleName.equals("Campaigns")){
                if (entry.getKey().equals("team_name") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Teams";
                }else if (entry.getKey().equals("name") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Name";
                }else if (entry.getKey().equals("tracker_key") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Tracker";
                }else if (entry.getKey().equals("end_date") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "End Date";
                }else if (entry.getKey().equals("team_count") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Teams";
                }
            }else if (moduleName.equals("Accounts")){
                if (entry.getKey().equals("name") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Name";
                }else if (entry.getKey().equals("team_name") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Teams";
                }else if (entry.getKey().equals("team_count") && CommonUtils.isEmpty(entry.getValue())){
                    if (!CommonUtils.isEmpty(emptyInputs))
                        emptyInputs += ", ";
                    emptyInputs += "Teams";
                }
            }
        }

        return emptyInputs;
    }

    /**
     * Shows pDialog before the create call and dismisses it afterwards; both steps run on the UI
     * thread around the background work.
     */
    public class CreateModule extends AsyncTask<String, Void, String>
    {

        private JSONObject mObject;
        private String mModule;

        CreateModule(String module, JSONObject object){
            mModule = module;
            mObject = object;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before doInBackground starts; the empty title leaves only the message.
            pDialog = ProgressDialog.show(SugarCreateModuleActivity.this, "", "creating...");
        }

        @Override
        protected String doInBackground(final String... args) {
            // Runs in the background; the new record's id, or null when it was not created.
            return SugarCore.getInstance().setEntry(mModule, mObject);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (pDialog != null) {
                pDialog.dismiss();
            }
            // Without an id nothing was created: the form stays open with what was entered.
            if (result == null) {
                new AlertDialog.Builder(SugarCreateModuleActivity.this).setTitle("Create failed").setMessage("The record could not be created. Please try again.").setNeutralButton(R.string.ok, null).show();
                return;
            }
            // RESULT_OK tells the starting activity that a record was created before this form
            // closes.
            setResult(RESULT_OK);
            finish();
        }
    }
}
