/*
 * Lets the user view and edit their own contact card, which is kept as one serialized string in
 * the application's shared preferences plus a JPEG photo at a fixed path. On create, getObject
 * parses the stored string into a MyCardModel, and setMainData turns its items into editable
 * views: name, title and company fields, and one removable row per phone, email, web, social or
 * address entry. Pressing Done runs getData, which reads every view back into a new item list,
 * stores it in the model and writes it back with setObject; BACK and the system back key finish
 * without saving. Choosing a photo decodes and scales it, writes it to OWNER_PIC_FILE on a
 * background task, then reloads it from that file.
 */
package com.fenbetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenbetec.ScanItem.Type;
import com.fenbetec.util.SBCLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MyCardActivity extends ParentActionBarActivity implements View.OnClickListener{

	/**
	 * Request code for a result that only shows the bitmap taken from the application's image
	 * cache; it is never written to OWNER_PIC_FILE.
	 */
	private static final int REQUEST_CAMERA = 1001;
	/**
	 * Request code used by onPhotoCalled; its result is decoded, saved to OWNER_PIC_FILE and
	 * reloaded.
	 */
	private static final int REQUEST_GALLERY_CODE = 1002;
	/**
	 * Shared by the activity and WriteImageAsyncTask: shown in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	public static final String MY_CONTACT_INFO = "my_contact_info";
	/**
	 * Replaced by getObject on each create and filled with new items by getData just before
	 * saving.
	 */
	private MyCardModel card = null;
	private ImageView cardImage = null;
	/**
	 * Types offered in every row spinner; a spinner position is an index into this list, so
	 * setSelection(types.indexOf(t)) selects type t, and getSubData casts the selected item
	 * straight back to a Type.
	 */
	private List<ScanItem.Type> types = new ArrayList<>();

	/**
	 * Fixed path of the owner's photo; WriteImageAsyncTask writes it and refreshImage reads it, so
	 * both must agree on this one file.
	 */
	public static final File OWNER_PIC_FILE = new File(ScanBizCardApplication.getOldSDFilesDirectory(), "myPic.jpeg");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card);
		
		cardImage = (ImageView)findViewById(R.id.photo);
		// Unknown is taken out so a row can never be saved with that type.
		types.addAll(Arrays.asList(ScanItem.Type.visibleValues()));
		types.remove(ScanItem.Type.OCRElementTypeUnknown);
		findViewById(R.id.addPhone).setOnClickListener(this);
		findViewById(R.id.addEmail).setOnClickListener(this);
		findViewById(R.id.addWeb).setOnClickListener(this);
		findViewById(R.id.addaddress).setOnClickListener(this);
		findViewById(R.id.addsocial).setOnClickListener(this);
		findViewById(R.id.photo).setOnClickListener(this);
		
		 // Must run after setContentView, because setMainData looks up the containers and fields
		 // by id.
		 getObject();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.custom_action_bar, null);
		view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onDone();
			}
		});
		((TextView)view.findViewById(R.id.retake)).setText("BACK");
		view.findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(view);
			actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.actionbar_color)));
		}

        // The name, title and company fields get the same input filter that addNewData and
        // addNewAddress put on new rows.
        EditText name = (EditText) findViewById(R.id.name);
        name.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});

        EditText title = (EditText) findViewById(R.id.title);
        title.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});

        EditText company = (EditText) findViewById(R.id.company);
        company.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
	}


    /**
     * Empties all five row containers so that setMainData can rebuild them without leaving
     * duplicate rows behind.
     */
    private void flushScreen()
    {
        LinearLayout phonecontainer = (LinearLayout) findViewById(R.id.phonecontainer);
        phonecontainer.removeAllViews();

        LinearLayout emailcontainer = (LinearLayout) findViewById(R.id.emailcontainer);
        emailcontainer.removeAllViews();

        LinearLayout webcontainer = (LinearLayout) findViewById(R.id.webcontainer);
        webcontainer.removeAllViews();

        LinearLayout addresscontainer = (LinearLayout) findViewById(R.id.addresscontainer);
        addresscontainer.removeAllViews();

        LinearLayout socialcontainer = (LinearLayout) findViewById(R.id.socialcontainer);
        socialcontainer.removeAllViews();
    }

    /**
     * Sends each item to the view for its type: name, title and company fill the fixed fields, and
     * phone, email, URL and social types each get a row in their container. Types not listed here
     * are skipped in the loop, and addresses are built separately from card.getAddresses
     * afterwards.
     */
    private void setMainData() {
        flushScreen();
        LinearLayout mLayout;
        ArrayList<MyCardModel.Item> items = card.getItems();
		for(MyCardModel.Item item : items){
			Type type = item.getType();
			// Later items of the same type overwrite earlier ones, so only the last name, title or
			// company is shown.
			if(type==Type.OCRElementTypeFirstNameLastName){
				setName(item);
			}else if(type==Type.OCRElementTypeTitle){
				setTitle(item);
			}else if(type==Type.OCRElementTypeCompany){
				setCompany(item);
			}else if(type==Type.OCRElementTypePhoneCell||type==Type.OCRElementTypePhoneNumber
					||type==Type.OCRElementTypePhoneWork||type==Type.OCRElementTypePhoneHome
					||type==Type.OCRElementTypePhoneOther){
				mLayout = (LinearLayout) findViewById(R.id.phonecontainer);
				setSubData(mLayout, item);
			}else if(type==Type.OCRElementTypeEmailWork||type==Type.OCRElementTypeEmailHome
					||type==Type.OCRElementTypeEmailAddress){
				mLayout = (LinearLayout) findViewById(R.id.emailcontainer);
				setSubData(mLayout, item);
			}
			else if(type==Type.OCRElementTypeURL){
				mLayout = (LinearLayout) findViewById(R.id.webcontainer);
				setSubData(mLayout, item);
			}
			else if(type==Type.OCRElementTypeSkype||type==Type.OCRElementTypeTwitter
					||type==Type.OCRElementTypeLinkedin){
				mLayout = (LinearLayout) findViewById(R.id.socialcontainer);
				setSubData(mLayout, item);
			}
		}
		
		 mLayout = (LinearLayout) findViewById(R.id.addresscontainer);
		setAddress(mLayout);
	}

    /**
     * Selects a country only when a name is given; null or empty input, as from addNewAddress,
     * leaves the spinner at its default position. The name is looked up in CountryNames. If it is
     * missing (-1) or matches the first entry (0), the device locale's country code, for example
     * "FR", is looked up in CountryCodes and that position is used instead. This only works while
     * the two arrays are in the same order.
     */
    private void populateCountrySpinner(Spinner spinner, String country) {
        String phonePreffix = getResources().getConfiguration().locale.getCountry();
        String[] countryNames = getResources().getStringArray(R.array.CountryNames);
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);


        if(!CommonUtils.isEmpty(country)) {
            int index = Arrays.asList(countryNames).indexOf(country);
            if(index==-1||index==0)
                index = Arrays.asList(countryCodes).indexOf(phonePreffix);
            spinner.setSelection(index);
        }
    }


	/**
	 * Leaves the current picture in place when the model has no bitmap.
	 */
	private void initImageView(MyCardModel object){
		Bitmap mCardImage = object.getCardImage();
		if(mCardImage!=null)
			cardImage.setImageBitmap(mCardImage);
	}

	/**
	 * The item is kept as the view's tag along with its text; getData builds new name, title and
	 * company items from the text alone.
	 */
	private void setName(MyCardModel.Item item){
		EditText nameEditText = (EditText) findViewById(R.id.name);
		nameEditText.setText(item.getData());
		findViewById(R.id.name).setTag(item);
	}

	private void setTitle(MyCardModel.Item item){
		EditText title = (EditText) findViewById(R.id.title);
		title.setText(item.getData());
		findViewById(R.id.title).setTag(item);
	}

	private void setCompany(MyCardModel.Item item){
		EditText company = (EditText) findViewById(R.id.company);
		company.setText(item.getData());
		findViewById(R.id.company).setTag(item);
	}

	/**
	 * Inflates a card_edit_item row that shows the item's text, with a type spinner set to the
	 * item's type by its position in types. The cross button removes only this row. The change
	 * reaches storage only if Done is pressed later.
	 */
	private void setSubData(LinearLayout container, MyCardModel.Item item)
	{
        final LinearLayout subContainer = container;
		LayoutInflater inflater = LayoutInflater.from(this);
		final View deletable = inflater.inflate(R.layout.card_edit_item,
				null);
        String type = getString(item.getType().getStringId());
        ((TextView) deletable.findViewById(R.id.item)).setText(item.getData());


        Spinner spinner = (Spinner) deletable.findViewById(R.id.spinner);
        populateSpinner(spinner, type);
        // A type missing from types gives index -1 here.
        spinner.setSelection(types.indexOf(item.getType()));

		deletable.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
                        subContainer.removeView(deletable);
					}
				});


        subContainer.addView(deletable);

	}
	/**
	 * Builds the whole item list from the screen in a fixed order: name, title, company, phones,
	 * emails, web, addresses, then social. Name, title and company are always added, even when
	 * empty. The list replaces the model's items and is saved at once, so any row the user deleted
	 * is dropped from storage.
	 */
	private void getData()
	{
		ArrayList<MyCardModel.Item> items = new ArrayList<MyCardModel.Item>(); 
		items.add(card.new Item(ScanItem.Type.OCRElementTypeFirstNameLastName, ((EditText) findViewById(R.id.name)).getText().toString()));
		items.add(card.new Item(ScanItem.Type.OCRElementTypeTitle, ((EditText) findViewById(R.id.title)).getText().toString()));
		items.add(card.new Item(ScanItem.Type.OCRElementTypeCompany, ((EditText) findViewById(R.id.company)).getText().toString()));
		
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.phonecontainer);
		getSubData(mLayout,items);
		
		mLayout = (LinearLayout) findViewById(R.id.emailcontainer);
		getSubData(mLayout,items);
		
		mLayout = (LinearLayout) findViewById(R.id.webcontainer);
		getSubData(mLayout,items);
		
		mLayout = (LinearLayout) findViewById(R.id.addresscontainer);
		getAddress(mLayout,items);
		
		mLayout = (LinearLayout) findViewById(R.id.socialcontainer);
		getSubData(mLayout,items);

		card.setItems(items);
		setObject();
		
	}
	
	/**
	 * Depends on the card_edit_item layout: each row's root is a RelativeLayout whose second child
	 * is a LinearLayout holding the EditText at index 0 and the type Spinner at index 1. Changing
	 * that layout's structure breaks these casts. Each row is added even when its text is empty,
	 * with whatever type the user chose.
	 */
	private void getSubData(LinearLayout container,ArrayList<MyCardModel.Item> items )
	{
		int count = container.getChildCount();
		for(int i=0;i < count;i++)
		{
			RelativeLayout layout = (RelativeLayout) container.getChildAt(i);
			EditText text = (EditText) ((LinearLayout)layout.getChildAt(1)).getChildAt(0);
			
			Spinner spinner = (Spinner) ((LinearLayout)layout.getChildAt(1)).getChildAt(1);
			Type type = (Type) spinner.getSelectedItem();
			items.add(card.new Item(type, text.getText().toString()));
		}
	}
	
	
	/**
	 * Adds an empty row of the default type picked in onClick (work phone, work email, URL or
	 * Skype) and focuses its text field so the user can type at once.
	 */
	private void addNewData(final LinearLayout container,Type type)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		final View deletable = inflater.inflate(R.layout.card_edit_item,
				null);


        Spinner spinner = (Spinner) deletable.findViewById(R.id.spinner);
        // The second argument is not used by populateSpinner; the row's type is set by the
        // setSelection call below.
        populateSpinner(spinner, null);
        spinner.setSelection(types.indexOf(type));

		deletable.findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
                        container.removeView(deletable);
					}
				});

        EditText item = (EditText) deletable.findViewById(R.id.item);
        item.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
        item.requestFocus();

		container.addView(deletable);
	}

    /**
     * Builds an adapter over the shared types list. The selected parameter is not read; callers
     * set the selection themselves.
     */
    private void populateSpinner(Spinner spinner, String selected){
        ResourceCustomListAdapter adapter
                = new ResourceCustomListAdapter<ScanItem.Type>(this, R.layout.edit_item_spinner_item, types) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = getView(position, convertView, parent);
                TextView itemView = (TextView) view.findViewById(R.id.SimpleTextView);
                itemView.setPadding(10,10,10,10);
                return view;
            }

            @Override
            protected void bindView(Context context, View view, ScanItem.Type type) {
                TextView itemView = (TextView) view.findViewById(R.id.SimpleTextView);
                itemView.setTextColor(Color.BLACK);
                itemView.setSingleLine(true);
                // Types without a string resource are shown by their enum name.
                Integer rid = type.getStringId();
                if(rid==null){
                    itemView.setText(type.toString());
                }else{
                    itemView.setText(getResources().getString(rid));
                }
            }
        };

        spinner.setAdapter(adapter);
    }
	
	/**
	 * Serializes the whole model under MY_CONTACT_INFO; commit writes at once, so the data is
	 * stored before onDone calls finish.
	 */
	private void setObject()
	{
		SharedPreferences settings = ScanBizCardApplication.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MY_CONTACT_INFO,card.getString());
		editor.commit();
	}

	/**
	 * When nothing is saved yet, the model parses the empty default string. The photo is loaded
	 * after the fields so that refreshImage can set it on the same model.
	 */
	private void getObject()
	{
		SharedPreferences settings = ScanBizCardApplication.getInstance().getSharedPreferences();
		String object = settings.getString(MY_CONTACT_INFO,"");
		card = new MyCardModel();
		card.setString(object);
		setMainData();
		refreshImage();
	}

	/**
	 * Each add button appends a row to its own container; the address button adds a full address
	 * block instead of one row.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.addPhone)
		{
			LinearLayout mLayout = (LinearLayout) findViewById(R.id.phonecontainer);
			addNewData(mLayout, ScanItem.Type.OCRElementTypePhoneWork);
		} else if(v.getId()==R.id.addEmail)
		{
			LinearLayout mLayout = (LinearLayout) findViewById(R.id.emailcontainer);
			addNewData(mLayout,ScanItem.Type.OCRElementTypeEmailWork );
		}else if(v.getId()==R.id.addWeb)
		{
			LinearLayout mLayout = (LinearLayout) findViewById(R.id.webcontainer);
			addNewData(mLayout, ScanItem.Type.OCRElementTypeURL);
		}else if(v.getId()==R.id.addaddress)
		{
			LinearLayout mLayout = (LinearLayout) findViewById(R.id.addresscontainer);
			addNewAddress(mLayout);
		}else if(v.getId()==R.id.addsocial)
		{
			LinearLayout mLayout = (LinearLayout) findViewById(R.id.socialcontainer);
			addNewData(mLayout, ScanItem.Type.OCRElementTypeSkype);
		}else if(v.getId()==R.id.photo)
		{
			onPhotoCalled();
		}
		
		
	}

    void onPhotoCalled() {
        Intent i = GeneralUtils.createChoosePhotoIntent();
        ScanBizCardApplication.getInstance().setLastAction(3);
        startActivityForResult(i, REQUEST_GALLERY_CODE);
    }

    /**
     * The gallery branch runs whenever data is non-null, whatever the resultCode. It decodes and
     * scales the chosen image on the UI thread, then hands the bitmap to WriteImageAsyncTask to
     * save.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {

            Bitmap mBitmapToSave = ScanBizCardApplication.getInstance().takeImageFromCache();
            cardImage.setImageBitmap(mBitmapToSave);

        } else if (requestCode == REQUEST_GALLERY_CODE){
            if (data != null) {
                try {
                    new WriteImageAsyncTask().execute(ImageUtils.decodeAndScaleUri(MyCardActivity.this, data.getData()));
                } catch (FileNotFoundException e) {
                    // An image that cannot be opened is only logged, and the current photo stays.
                    SBCLog.e("File not found for owner pic",e);
                }
            }
        }
    }


    /**
     * Collecting and saving must come before finish so that the views can still be read.
     */
    void onDone() {
		getData();
		finish();
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Adds an empty address block at the end of the container. Its country spinner is left at its
     * default because populateCountrySpinner gets null. Its fields have no tags, so getAddress
     * creates new generic-type items for them.
     */
    private void addNewAddress(final LinearLayout container){
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout addressLayout = (LinearLayout) inflater.inflate(R.layout.edit_address_item, null);
        Spinner spinner = (Spinner) addressLayout.findViewById(R.id.country);

        populateCountrySpinner(spinner, null);

        ImageView delete = (ImageView) addressLayout.findViewById(R.id.cross);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                container.removeView(addressLayout);
            }
        });

        EditText street = (EditText) addressLayout.findViewById(R.id.street);
        street.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});
        street.requestFocus();

        EditText city = (EditText) addressLayout.findViewById(R.id.city);
        city.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});

        EditText state = (EditText) addressLayout.findViewById(R.id.state);
        state.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});

        EditText zip = (EditText) addressLayout.findViewById(R.id.zip);
        zip.setFilters(new InputFilter[]{CommonUtils.getFilterSmileys()});

		container.removeView(addressLayout);
		container.addView(addressLayout);
	}
	/**
	 * Each child of the address container is one address block, and i, its current screen
	 * position, becomes the block number of every item in it. So after a block is deleted the
	 * remaining blocks are numbered again from 0. Empty fields add no item. A field tagged by
	 * setAddress reuses its original item, keeping a Home or Work type, while an untagged field
	 * gets a new item of the generic address, city, state, zip or country type.
	 */
	private void getAddress(LinearLayout mLayout,ArrayList<MyCardModel.Item> items ) 
	{
		int count = mLayout.getChildCount();
		for(int i=0;i < count;i++)
		{
			LinearLayout layout = (LinearLayout) mLayout.getChildAt(i);
			LinearLayout inner = (LinearLayout) layout.findViewById(R.id.innerlayout);
			EditText street = (EditText) inner.findViewById(R.id.street);
			String streetData = street.getText().toString();
			MyCardModel.Item tag = (MyCardModel.Item) street.getTag();
			if(!CommonUtils.isEmpty(streetData)) {
                if (tag != null) {
                    tag.setData(streetData);
                    tag.setBlock(i);
                    items.add(tag);
                }else {
					MyCardModel.Item item = card.new Item(ScanItem.Type.OCRElementTypeAddress,streetData);
					item.setBlock(i);
					items.add(item);
                }
			}

			EditText city = (EditText) inner.findViewById(R.id.city);
			String cityData = city.getText().toString();
			tag = (MyCardModel.Item) city.getTag();
			if(!CommonUtils.isEmpty(cityData)) {
                if (tag != null) {
                    tag.setData(cityData);
                    tag.setBlock(i);
                    items.add(tag);
                }else {
					MyCardModel.Item item = card.new Item(ScanItem.Type.OCRElementTypeCity,cityData);
					item.setBlock(i);
					items.add(item);
                }
			}

			EditText stateField = (EditText) inner.findViewById(R.id.state);
			String state = stateField.getText().toString();
			tag = (MyCardModel.Item) stateField.getTag();
			if(!CommonUtils.isEmpty(state)) {
                if (tag != null) {
                    tag.setData(state);
                    tag.setBlock(i);
                    items.add(tag);
                }else {
					MyCardModel.Item item = card.new Item(ScanItem.Type.OCRElementTypeState,state);
					item.setBlock(i);
					items.add(item);
                }
			}
			
			EditText zipField = (EditText) inner.findViewById(R.id.zip);
			String zip = zipField.getText().toString();
			tag = (MyCardModel.Item) zipField.getTag();
			if(!CommonUtils.isEmpty(zip)) {
                if (tag != null) {
                    tag.setData(zip);
                    tag.setBlock(i);
                    items.add(tag);
                }else {
					MyCardModel.Item item = card.new Item(ScanItem.Type.OCRElementTypeZipCode,zip);
					item.setBlock(i);
					items.add(item);
                }
			}

			Spinner countrySpinner = (Spinner) inner.findViewById(R.id.country);
			String country = (String)countrySpinner.getSelectedItem();
			// A country named "unknown" in any case is stored as nothing, so no country item is
			// added for that block.
			if(country.equalsIgnoreCase("unknown"))
				country = "";
			tag = (MyCardModel.Item) countrySpinner.getTag();
			if(!CommonUtils.isEmpty(country)) {
                if (tag != null) {
                    tag.setData(country);
                    tag.setBlock(i);
                    items.add(tag);
                }else {
					MyCardModel.Item item = card.new Item(ScanItem.Type.OCRElementTypeCountry,country);
					item.setBlock(i);
					items.add(item);
                }
			}
		}
	}
	
	
	/**
	 * Builds one address block for each key in card.getAddresses, filling street, city, state, zip
	 * and country from that block's items. HashMap does not promise key order, so the blocks may
	 * not appear in key order; getAddress renumbers them by screen position when saving. Each
	 * filled field is tagged with its item so that getAddress can update the same item rather than
	 * make a new one.
	 */
	private void setAddress( LinearLayout mainLayout) 
	{
        final LinearLayout container = mainLayout;

        HashMap<Integer,ArrayList<MyCardModel.Item>> addrs =card.getAddresses();
        if(!addrs.isEmpty())
        {
            Set<Integer> keys = addrs.keySet();
            Iterator<Integer> it = keys.iterator();
            while(it.hasNext())
            {
                Integer indx = it.next();

                LayoutInflater inflater = LayoutInflater.from(this);
                final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.edit_address_item,
                        null);


                LinearLayout addresslayout = (LinearLayout) layout.findViewById(R.id.innerlayout);

                EditText streetText = (EditText) addresslayout.findViewById(R.id.street);
                EditText cityText = (EditText) addresslayout.findViewById(R.id.city);
                EditText stateText = (EditText) addresslayout.findViewById(R.id.state);
                EditText zipText = (EditText) addresslayout.findViewById(R.id.zip);
                Spinner spinner = (Spinner) addresslayout.findViewById(R.id.country);

                ArrayList<MyCardModel.Item> addrsItems =addrs.get(indx);
                if(!addrsItems.isEmpty()){
                    for(MyCardModel.Item item : addrsItems){
                        Type type = item.getType();
                        // Home and Work variants all go into the one field, so if a block has more
                        // than one, the last one wins.
                        if(type==Type.OCRElementTypeAddress||type==Type.OCRElementTypeAddressHome
                                ||type==Type.OCRElementTypeAddressWork){
                            streetText.setText(item.getData());
                            streetText.setTag(item);
                        }else if(type==Type.OCRElementTypeCity||type==Type.OCRElementTypeCityHome
                                ||type==Type.OCRElementTypeCityWork){
                            cityText.setText(item.getData());
                            cityText.setTag(item);
                        }
                        else if(type==Type.OCRElementTypeState||type==Type.OCRElementTypeStateHome
                                ||type==Type.OCRElementTypeStateWork||type==Type.OCRElementTypeStateCodeUS){
                            stateText.setText(item.getData());
                            stateText.setTag(item);
                        }
                        else if(type==Type.OCRElementTypeCountry||type==Type.OCRElementTypeCountryHome
                                ||type==Type.OCRElementTypeCountryWork){
                            // The country name selects a spinner entry by its position in
                            // CountryNames, not by its exact text.
                            populateCountrySpinner(spinner, item.getData());
                            spinner.setTag(item);
                        }
                        else if(type==Type.OCRElementTypeZipCode||type==Type.OCRElementTypeZipCodeHome
                                ||type==Type.OCRElementTypeZipCodeWork){
                            zipText.setText(item.getData());
                            zipText.setTag(item);

                        }
                    }
                }

                ImageView delete = (ImageView) layout.findViewById(R.id.cross);
                delete.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View arg0) {
                        container.removeView(layout);
                    }

                });
                container.addView(layout);
            }
        }
    }

    /**
     * Creates the photo's folder and a .nomedia marker in it, then decodes OWNER_PIC_FILE if it
     * exists. A missing or unreadable file gives a null bitmap, and then the model and the view
     * keep what they had. Called on create and again after each photo is saved.
     */
    private void refreshImage(){
        final File file = OWNER_PIC_FILE;
        file.getParentFile().mkdirs();

        if (file.getParentFile().isDirectory()) {
            // Write .nomedia so the images won't show up in the gallery.
            try {
                new File(file.getParentFile(), ".nomedia").createNewFile();
            } catch (IOException e) {
                SBCLog.w("Did not create .nomedia in /files");
            }

            Bitmap bitmap = BitmapFactory.decodeFile(OWNER_PIC_FILE.getPath());
            if(bitmap!=null){
                card.setCardImage(bitmap);
                initImageView(card);
            }
        }else{
            SBCLog.e("/files is not directory");
        }
    }

    /**
     * Saves a chosen bitmap off the UI thread while a progress dialog shows, then reloads it
     * through refreshImage. This way both the view and the model show the image as stored on disk.
     */
    public class WriteImageAsyncTask extends AsyncTask<Bitmap, Integer, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(MyCardActivity.this, getString(R.string.my_pic_saving),
                    getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Bitmap... image) {

            FileOutputStream ostream;
            try {
                ostream = new FileOutputStream(OWNER_PIC_FILE.getPath());
                // Quality 100 is the highest JPEG quality setting. Only the first bitmap passed to
                // execute is written.
                image[0].compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            } catch (FileNotFoundException e) {
                SBCLog.e("File not found for owner pic", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                // dismiss can throw this when the dialog's window is no longer attached, for
                // example after the activity has gone; it is logged and the reload still happens.
                mProgressDialog.dismiss();
            }catch(IllegalArgumentException iae){
                SBCLog.e("Exception dismissing ProgressDialog");
            }
            refreshImage();
        }
    }
}
