/*
 * Hosts the camera screen and turns one captured or picked picture into the next step of the card
 * scan flow. A gallery result arrives in onActivityResult as bytes, and dealWithPicture chooses a
 * path from the launching intent's extras: a plain decode that returns RESULT_OK, a second side
 * for an existing card, an on-device quick scan, or a hand-off of a temporary image file to
 * CardScanReviewActivity. getBitmap does a bounds pass and then a scaled decode, and caches the
 * result in the application. getCardView groups OCR ScanItems by type, with fillAddressData
 * collecting address parts per block, and the add* helpers fill one card layout. Back presses go
 * through finishActivity, which can reopen the review of the first side.
 */
package com.fenbelix.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenbetec.BizCard;
import com.fenbetec.BizCardName;
import com.fenbetec.CardScanReviewActivity;
import com.fenbetec.CommonUtils;
import com.fenbetec.ImageUtils;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;
import com.fenbetec.RateManager;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.U;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.ApplicationConstants;
import com.fenbetec.util.SBCLog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class CardCaptureActivity extends ParentActionBarActivity {
    /**
     * Request code this activity checks in onActivityResult; results with any other code are
     * ignored.
     */
    public final static int REQUEST_GALLERY_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_capture);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and a replace would swap it for a fresh instance.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CameraFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick does nothing and leaves the activity open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GALLERY_CODE:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                // The whole stream is read into memory; a FileNotFoundException
                                // from openInputStream is only printed, so no result is set and
                                // the activity stays on screen.
                                byte[] picture = CommonUtils
                                        .getBytesFormInputStream(getContentResolver().openInputStream(uri));
                                // dealWithPicture calls finish() on every path, so a successful
                                // pick always closes this activity.
                                dealWithPicture(picture);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    protected void dealWithPicture(byte[] picture) {
        // The "normal_call" branch only decodes: besides RESULT_OK with a null result intent, its
        // one effect is the working image that getBitmap caches in the application.
        if (getIntent().getBooleanExtra("normal_call", false)) {
            getBitmap(picture);
            setResult(RESULT_OK, null);
        } else {
            // -1 means no first side. For example, an intent with first_side_id=42 makes this
            // photo the other side of card 42, and the review screen then opens on card 42.
            long firstSideId = getIntent().getLongExtra("first_side_id", -1);
            if (firstSideId != -1) {
                Bitmap bitmapOfTakenPhoto = getBitmap(picture);
                // The new card points back to the first side through setOtherSideId and gets the
                // taken photo as its image.
                BizCard card = new BizCard(false, false);
                card.setOtherSideId(firstSideId);
                card.setCardImage(bitmapOfTakenPhoto, true);
                card.setBusinessCardImageUploadStatus(0);

                Intent cardReadViewActivityIntent = new Intent(this, CardScanReviewActivity.class);
                cardReadViewActivityIntent.putExtra("card_id", firstSideId);
                cardReadViewActivityIntent.putExtra("not_scan", true);
                cardReadViewActivityIntent.putExtra("first_side_display", false);
                cardReadViewActivityIntent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));
                // The static flag is set before the review activity starts, so it is already set
                // when that activity reads it.
                ApplicationConstants.isOtherSideCardScanStatus = true;
                startActivity(cardReadViewActivityIntent);
            } else {
                // The counter is read, incremented and written back; commit() writes
                // synchronously, so the new value is stored before finish() runs.
                int backupNeeded = ScanBizCardApplication.getInstance().getSharedPreferences().getInt("BACKUP_NEEDED", 0) + 1;
                ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt("BACKUP_NEEDED", backupNeeded).commit();

                RateManager.getInstance().increaseCard();

                // In quick scan no review screen opens: the card is built here, one transcription
                // credit is used locally, and persistent state 3 is the value
                // AbstractScanCardActivity.onResume turns into the quick-scan return dialog.
                if (SharePrefsDataProvider.getInstance().isQuickScanEnabled()) {
                    Bitmap bitmap = getBitmap(picture);
                    BizCard bizCard = new BizCard(true, false);
                    // getBitmap returns null when the bytes cannot be decoded or memory runs out;
                    // the card is then created without an image, and the credit and state steps
                    // still run.
                    if (bitmap != null) {
                        bizCard.setCardImage(bitmap);
                    }
                    ManualTranscriptionManager.getInstance().useCreditLocally();
                    bizCard.setManualTranscriptionStatus(15);
                    ScanBizCardApplication.getInstance().setPersistentState(3);
                } else {
                    Intent intent = new Intent(this, CardScanReviewActivity.class);
                    // This branch runs only when no first side was given, so the extra passed here
                    // is always -1.
                    intent.putExtra("first_side_id", firstSideId);
                    intent.putExtra("isInitialScan", true);
                    intent.putExtra("countinueToEdit", true);

                    // The bytes go to a temporary file and only its Uri travels in the intent,
                    // which keeps the raw image out of the intent extras, whose size the binder
                    // transaction limits.
                    if (picture != null) {
                        Uri tmpImageUri = ImageUtils.writeTempImage(new ByteArrayInputStream(picture));
                        // Pass the temporary image to the next activity:
                        intent.setData(tmpImageUri);
                    }
                    startActivity(intent);
                }
            }
        }
        // Runs on every branch, even when getBitmap has already called finish() after a failed
        // decode.
        finish();
    }

    /**
     * Decodes in two passes: the first reads only the image size, the second decodes and scales
     * the full image with that size. On success the bitmap is also cached as the application's
     * working image.
     */
    private Bitmap getBitmap(byte[] picture) {
        Bitmap bm = null;
        try {
            // Decode the image stream file bounds (without allocating memory for the full image)
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the call allocates no pixels and only fills outWidth
            // and outHeight in options.
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);

            // Bytes that are not a decodable image leave the dimensions at zero or below; the
            // activity is finished and null returned, and callers go on with the null bitmap.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                SBCLog.e("Error in decoding input stream in TakePictureActivity");
                finish();
                return null;
            }

            // Decode and scale the full image:
            bm = ImageUtils.decodeAndScaleInputStream(new ByteArrayInputStream(picture), options.outWidth, options.outHeight);
            if (bm != null) {
                SBCLog.d("resized picture to: " + String.format("%sx%s", bm.getWidth(), bm.getHeight()));
            }

            // The result is cached even when decodeAndScaleInputStream returned null.
            ScanBizCardApplication.getInstance().cacheWorkingImage(bm);
        } catch (OutOfMemoryError oome) {
            SBCLog.w("Devices does not have enought memory to create a bitmap now, caching image to file to try again soon", oome);
            ScanBizCardApplication.getInstance().takeImageFromCache();
        }

        return bm;
    }

    /**
     * Builds a card view from OCR items in two steps: a single pass sorts each item into a bucket
     * by type, then each add* helper writes one bucket into its label of layout_card_2. Types not
     * listed in the switch are dropped. Empty buckets leave their label as the layout defines it.
     */
    private View getCardView(ArrayList<ScanItem> scannedItems) {
        HashMap<Integer, ScanItem[]> addressElements = new HashMap<>();
        ArrayList<ScanItem> phoneElements = new ArrayList<>();
        ArrayList<ScanItem> emailElements = new ArrayList<>();
        ArrayList<ScanItem> urlElements = new ArrayList<>();
        ArrayList<String> companyElements = new ArrayList<>();
        ArrayList<String> titleElements = new ArrayList<>();
        String fullName = null;
        BizCardName bizCardName;
        for (ScanItem element : scannedItems) {
            switch (element.getType()) {
                case OCRElementTypePhoneNumber:
                case OCRElementTypePhoneCell:
                case OCRElementTypePhoneWork:
                case OCRElementTypePhoneHome:
                case OCRElementTypePhoneOther:
                case OCRElementTypePhoneFax:
                    phoneElements.add(element);
                    break;
                case OCRElementTypeEmailWork:
                case OCRElementTypeEmailHome:
                case OCRElementTypeEmailAddress:
                    emailElements.add(element);
                    break;
                case OCRElementTypeURL:
                    urlElements.add(element);
                    break;
                case OCRElementTypeAddress:
                case OCRElementTypeAddressWork:
                case OCRElementTypeAddressHome:
                    fillAddressData(addressElements, 0, element);
                    break;
                case OCRElementTypeCity:
                case OCRElementTypeCityWork:
                case OCRElementTypeCityHome:
                    fillAddressData(addressElements, 1, element);
                    break;
                case OCRElementTypeState:
                case OCRElementTypeStateCodeUS:
                case OCRElementTypeStateWork:
                case OCRElementTypeStateHome:
                    fillAddressData(addressElements, 2, element);
                    break;
                case OCRElementTypeZipCode:
                case OCRElementTypeZipCodeWork:
                case OCRElementTypeZipCodeHome:
                    fillAddressData(addressElements, 3, element);
                    break;
                case OCRElementTypeCountry:
                case OCRElementTypeCountryWork:
                case OCRElementTypeCountryHome:
                    fillAddressData(addressElements, 4, element);
                    break;
                case OCRElementTypeFirstNameLastName:
                case OCRElementTypeLastNameFirstName:
                    // Only the first name-type item counts; for items "Jane Roe" then "Roe, John",
                    // the card shows the display name built from "Jane Roe".
                    if (fullName == null) {
                        bizCardName = new BizCardName(element);
                        fullName = bizCardName.getDisplayName();
                    }
                    break;
                case OCRElementTypeCompany:
                    companyElements.add(element.getData());
                    break;
                case OCRElementTypeTitle:
                    titleElements.add(element.getData());
                    break;
            }
        }

        // The layout is inflated with no parent, so the root's layout parameters are not applied
        // until the caller attaches the view.
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View card = inflater.inflate(R.layout.layout_card_2, null);
        addName(card, fullName);
        addTitle(card, titleElements);
        addCompany(card, companyElements);
        addAddress(card, addressElements);
        addPhone(card, phoneElements);
        addEmail(card, emailElements);
        addUrl(card, urlElements);

        phoneElements.clear();
        emailElements.clear();
        addressElements.clear();
        urlElements.clear();
        companyElements.clear();
        titleElements.clear();
        return card;
    }

    /**
     * Builds one five-slot array per OCR block: slot 0 street, 1 city, 2 state, 3 zip, 4 country.
     * Items sharing a block end up in the same address, for example a city and a zip in block 2
     * fill slots 1 and 3 of the same array. A second item of the same slot and block replaces the
     * first.
     */
    private void fillAddressData(HashMap<Integer, ScanItem[]> list, int pos, ScanItem item) {
        int block = item.getBlock();
        if (list.containsKey(block)) {
            ScanItem[] arrAddress = list.get(block);
            arrAddress[pos] = item;
        } else {
            ScanItem[] arrAddress = new ScanItem[5];
            arrAddress[pos] = item;
            list.put(block, arrAddress);
        }
    }

    private void addName(View card, String name) {
        if (!U.isEmpty(name)) {
            TextView txtName = (TextView) card.findViewById(R.id.lblName);
            txtName.setText(name);
        }
    }

    /**
     * Joins the titles with commas and drops the trailing comma, so ["CEO", "Founder"] gives
     * "CEO,Founder"; the isEmpty check keeps deleteCharAt from running on an empty builder.
     */
    private void addTitle(View card, ArrayList<String> titleElements) {
        if (!titleElements.isEmpty()) {
            StringBuilder titleSB = new StringBuilder();
            for (String title : titleElements) {
                titleSB.append(title).append(",");
            }
            titleSB.deleteCharAt(titleSB.length() - 1);
            TextView txtTitle = (TextView) card.findViewById(R.id.lblTitle);
            txtTitle.setText(titleSB.toString());
        }
    }

    /**
     * Same comma join as addTitle, applied to company names.
     */
    private void addCompany(View card, ArrayList<String> companyElements) {
        if (!companyElements.isEmpty()) {
            StringBuilder companySB = new StringBuilder();
            for (String company : companyElements) {
                companySB.append(company).append(",");
            }
            companySB.deleteCharAt(companySB.length() - 1);
            TextView txtCompany = (TextView) card.findViewById(R.id.lblCompany);
            txtCompany.setText(companySB.toString());
        }
    }

    /**
     * Writes the non-null parts of each address one per line in slot order, street to country,
     * with a blank line after each address. Addresses follow HashMap iteration order, not
     * necessarily block order.
     */
    private void addAddress(View card, HashMap<Integer, ScanItem[]> addressElements) {
        if (!addressElements.isEmpty()) {
            StringBuilder addressSB = new StringBuilder();
            for (Object value : addressElements.values()) {
                ScanItem[] address = (ScanItem[]) value;
                for (ScanItem item : address) {
                    if (item != null) {
                        addressSB.append(item.getData()).append("\n");
                    }
                }
                addressSB.append("\n");
            }
            TextView txtAddress = (TextView) card.findViewById(R.id.lblAddress);
            txtAddress.setText(addressSB.toString());
        }
    }

    /**
     * One phone number per line, each followed by a newline, including the last.
     */
    private void addPhone(View card, ArrayList<ScanItem> phoneElements) {
        if (!phoneElements.isEmpty()) {
            StringBuilder phoneSB = new StringBuilder();
            for (ScanItem phone : phoneElements) {
                phoneSB.append(phone.getData()).append("\n");
            }
            TextView txtPhone = (TextView) card.findViewById(R.id.lblPhone);
            txtPhone.setText(phoneSB.toString());
        }
    }

    private void addEmail(View card, ArrayList<ScanItem> emailElements) {
        if (!emailElements.isEmpty()) {
            StringBuilder emailSB = new StringBuilder();
            for (ScanItem email : emailElements) {
                emailSB.append(email.getData()).append("\n");
            }
            TextView txtEmail = (TextView) card.findViewById(R.id.lblEmail);
            txtEmail.setText(emailSB.toString());
        }
    }

    private void addUrl(View card, ArrayList<ScanItem> urlElements) {
        if (!urlElements.isEmpty()) {
            StringBuilder urlSB = new StringBuilder();
            for (ScanItem url : urlElements) {
                urlSB.append(url.getData()).append("\n");
            }
            TextView txtEmail = (TextView) card.findViewById(R.id.lblUrl);
            txtEmail.setText(urlSB.toString());
        }
    }


    /**
     * Back navigation during a second-side capture reopens the review of the first side, passing
     * on the isInitialScan flag; either way this activity finishes.
     */
    private void finishActivity() {
        final long firstSideId = getIntent().getLongExtra("first_side_id", -1);
        if (firstSideId != -1) {
            Intent scannerActivityIntent = new Intent(CardCaptureActivity.this, CardScanReviewActivity.class);
            scannerActivityIntent.putExtra("card_id", firstSideId);
            scannerActivityIntent.putExtra("isInitialScan", getIntent().getBooleanExtra("isInitialScan", false));

            startActivity(scannerActivityIntent);
            finish();
        } else
            finish();
    }

    /**
     * Replaces the default back behaviour so the first-side review can be reopened before closing.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }
}
