/*
 * Shows pending captured contacts, read from a CBSigCapData cursor for the selected principal or
 * for all principals, as a scrolling list of cards. The user can save or ignore them one at a time
 * from an animated detail view, or several at once in a long-press selection mode. mCursor, the
 * cards list and mCheckedState stay aligned by cursor position. Every reload goes through
 * fetchRecordsFromDB, which reopens the cursor, rebuilds all cards, clears the selection and picks
 * the empty, processing or list state. Save and ignore send the syncStagingId of each checked row
 * in one request; on success the save path also copies each contact into the BizCardDataStore,
 * both paths update counters and delete the staged rows, and the screen reloads through
 * fetchRecords. A title-bar menu switches the selected principal or opens account screens whose
 * results return through onActivityResult, and a local broadcast triggers a reload when fetched
 * data has changed.
 */
package com.elrito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CBAddressBean;
import com.elrito.bean.CBContactBean;
import com.elrito.bean.CBContactJobBean;
import com.elrito.bean.CBEmailBean;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBImBean;
import com.elrito.bean.CBPhoneBean;
import com.elrito.bean.CBSocialProfileBean;
import com.elrito.bean.CBUrlBean;
import com.elrito.bean.CSContactListBean;
import com.elrito.bean.SignatureIdsBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.core.SigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.dialog.CBReAuthDialog;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.elrito.util.CBUtil;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;
import com.fenbetec.SalesForceActivity;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SalesforceAnalyticsData;
import com.fenbetec.salesforce.SalesforceBatchExportScreen;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.util.SBCAnalytics;
import com.ui.DialogListener;
import com.ui.SBCDialogFactory;

import ezvcard.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.elrito.util.CBFont.TYPEFACE;

/**
 * The fields below are shared by the click handlers, animator listeners, request callbacks and the
 * broadcast receiver, so a change to one flag or index usually has to be matched in several of
 * those places.
 */
public class ESCCardsActivity extends Activity {

    /**
     * Request codes for startActivityForResult. The menu's re-auth row also launches with
     * REQUESTCODE, so its result lands in that branch. The problem screen uses 1001.
     */
    private static final int REQUESTCODE = 100;
    /**
     * onActivityResult refreshes the connected networks for this code whatever the result code is,
     * so cancelling the manage screen still triggers a refetch.
     */
    private static final int REQUESTCODE_MANAGE_NETWORK = 101;
    /**
     * Results under this code are handled by the showReAuthDialog flag in onActivityResult: when
     * the flag is set, the re-auth dialog is shown; otherwise an RESULT_OK counts one signature
     * export in the analytics data.
     */
    private static final int REQUESTCODE_SALESFORCE_EXPORT = 102;
    /**
     * Matched exactly, and case matters, in the saveSBCContact switches. An email, url or phone
     * whose type is "Work" or "work email" does not match this case.
     */
    private static final String WORK = "work";

    /**
     * The list container. It holds one freshly inflated card per cursor row, and
     * contactsDatasetChanged empties and refills it on every reload.
     */
    LinearLayout scrollContent;
    /**
     * Holds only the detail copy of the opened card and, when there is one, the personal card. The
     * tapped list card itself is never moved here.
     */
    LinearLayout detailsScrollContent;
    /**
     * Overlay whose alpha is animated when a card opens or closes. A layout listener on it also
     * refreshes statusbarHeight.
     */
    View screen;
    View detailsContainer;
    /**
     * detailsNav and bottomNav fade in with the opening margin slide and fade out with the closing
     * one.
     */
    View detailsNav;
    View bottomNav;
    /**
     * Bottom bar that is visible only in long-press mode. It slides up when the mode starts and
     * slides down again in exitLongPress.
     */
    View longPressBottomNav;
    View longPressButtonSave;
    View longPressButtonIgnore;
    /**
     * Actions of the detail view. They are disabled while a save or ignore request is in flight,
     * and re-enabled when that request fails or when openCard finishes building the detail rows.
     */
    View btnIgnore, btnSave, btnProblem;

    /**
     * Card views in cursor order. The index here, the cursor position and CardHolder.position are
     * the same number, which lets closeCardQuick reopen the card at the same position after a
     * reload.
     */
    public ArrayList<View> cards = new ArrayList<View>();
    Map<Integer, View> cardMap = new HashMap<Integer, View>();

    /**
     * The detail copy built by getCardForItem for the tapped row, not the list view itself. It is
     * null whenever no detail is open. The save, ignore and problem buttons read its CardHolder to
     * know which row they act on.
     */
    View openedCard;
    /**
     * Second card shown under the opened card. It is set only when the contact has at least one
     * personal row, and it is null otherwise, so the close paths can test it before removing it.
     */
    View personalCard;
    /**
     * Top margin that places the detail copy where the tapped card sits on screen. The margin is
     * animated down to 0 when a card opens and back up to this value when it closes.
     */
    int openedCardOffset;
    /**
     * Top of the window's visible frame, refreshed on every layout change of screen. openCard
     * subtracts it from the card's on-screen Y position.
     */
    int statusbarHeight;

    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView detailsSubtitleTextView;
    private TextView selectDeselect;
    private View sigCapLoading;
    private View sigCapNone;
    private View sigCapProcessing;
    private ProgressBar flashbackProgress;
    /**
     * Non-null only while a loading dialog exists, so showDialog(true) does not stack a second
     * dialog over a running one.
     */
    private ProgressDialog pDialog=null;
    /**
     * Current signature query. fetchRecordsFromDB closes and replaces it, and onDestroy closes it.
     * Its row positions index cards and mCheckedState.
     */
    private Cursor mCursor = null;

    /**
     * While true, a tap on a card toggles its check instead of opening it, and the title shows the
     * selected count.
     */
    boolean longPressMode;
    /**
     * True from the moment openCard starts building a detail until a close path has removed it.
     * openCard, the long-press handler and the back key all check it.
     */
    boolean isDetailVisible;
    /**
     * Set while an open or close animation runs. onKeyDown consumes every key while it is true, so
     * the back key cannot interrupt an animation halfway.
     */
    boolean isAnimating;
    boolean isSaveFromLongPress;
    /**
     * Title shown outside long-press mode: the selected account's email or the all-signatures
     * label. exitLongPress and fetchRecords restore it after "N Selected".
     */
    String nonSelectedTitle;
    /**
     * Holds the most recent menu show or hide animator. Each toggle replaces it with a new one.
     */
    private ValueAnimator animator;
    /**
     * Endpoints passed to blendColors for the status bar tint. The animators reassign listColor
     * before each blend.
     */
    int listColor,screenColor;


    private int totalContextCount = 0;
    /**
     * True when any account has the re-auth status. It is recomputed on each
     * setConnectedSignatureCapture call, and updateSubtitle shows a fixed re-auth notice instead
     * of the count when it is set.
     */
    private boolean hasReauth = false;


    /**
     * Recreated at the cursor size with every reload, so there is always one entry per row. The
     * single-card buttons mark only their own row before saveCaptures or ignoreCaptures collects
     * every true entry.
     */
    private List<Boolean> mCheckedState; // checked state of each card, by cursor position
    private String escContactAccount;
    private boolean showReAuthDialog = false;


    /**
     * Views must be looked up before setConnectedSignatureCapture and setupCursor run, because
     * setupCursor reaches fetchRecordsFromDB and screenHandling, which use the panels, the
     * progress bar and the long-press buttons found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_esc_cards);

        // Window.setStatusBarColor exists only from API 21, so on older versions the status bar
        // keeps its theme color, here and in every animator below.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }

        // Until the help-seen preference is set, the educational screen is started on top of this
        // one. Loading still continues underneath.
        if(CBPreferences.isEscHelpSeen() == false){
            Intent intent = new Intent(this, ESCEducationalActivity.class);
            startActivity(intent);
        }

        scrollContent = (LinearLayout)findViewById(R.id.scroll_content);
        detailsScrollContent = (LinearLayout)findViewById(R.id.esc_details_scroll_content);
        detailsContainer = findViewById(R.id.esc_card_details_container);
        screen = findViewById(R.id.esc_details_screen);
        detailsNav = findViewById(R.id.esc_details_nav);
        bottomNav = findViewById(R.id.esc_bottom_nav);
        longPressBottomNav = findViewById(R.id.esc_long_press_bottom_nav);
        longPressButtonSave = findViewById(R.id.button_lp_save);

        // Both preferences must be true for the SF background. showSFExportDialog's done button
        // and checkForSFSession change this background again later.
        if (SharePrefsDataProvider.getInstance().getESCAutoExportSF() && SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus())
            longPressButtonSave.setBackgroundResource(R.drawable.button_lp_save_sf);
        else
            longPressButtonSave.setBackgroundResource(R.drawable.button_lp_save);
        longPressButtonIgnore = findViewById(R.id.button_lp_ignore);

        ((TextView)findViewById(R.id.esc_details_title)).setTypeface(TYPEFACE.museoSans500());
        ((TextView)findViewById(R.id.centertext)).setTypeface(TYPEFACE.museoSans300());
        ((TextView)findViewById(R.id.sigCapProcessingText)).setTypeface(TYPEFACE.museoSans100());
        btnProblem = findViewById(R.id.esc_problem_button);
        ((TextView) btnProblem).setTypeface(TYPEFACE.museoSans100());

        ProgressBar horizontalProgressBar = ((ProgressBar)findViewById(R.id.progress));
        // Tints the horizontal progress bar white by applying a SRC_IN color filter to its
        // indeterminate drawable.
        horizontalProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

        //find status bar height
        screen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                statusbarHeight = rect.top;
            }
        });

        // Starting colors for the status bar blends. The animators overwrite listColor depending
        // on whether rows remain.
        listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
        screenColor = getResources().getColor(R.color.colorCardScreenBackground);

        // Must run before setupCursor. It sets flashbackProgress and the subtitle views used by
        // screenHandling and updateSubtitle, and it stores the normalized principal id that
        // fetchRecordsFromDB filters by.
        setConnectedSignatureCapture();

        sigCapLoading = findViewById(R.id.sigCapLoading);
        sigCapNone = findViewById(R.id.sigCapNone);
        sigCapProcessing = findViewById(R.id.sigCapProcessing);
        selectDeselect = (TextView)findViewById(R.id.select_deselect);

        selectDeselect.setTypeface(TYPEFACE.museoSans500());

        // Selects everything unless everything is already checked. With 3 rows and 2 checked, 2 <
        // 3 selects all three; with all 3 checked, the next click clears them.
        selectDeselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeselectOption(getCheckedItemCount() < mCursor.getCount());
            }
        });

        btnIgnore = findViewById(R.id.button_reject);
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no detail card there is no row to act on, so the generic server-error toast
                // is shown and nothing is sent.
                if(openedCard == null){
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                CardHolder cardHolder = (CardHolder) openedCard.getTag();
                if(cardHolder == null){
                    return;
                }
                // Only the opened card's entry is set here. ignoreCaptures then sends every entry
                // that is true.
                mCheckedState.set(cardHolder.position, true);
                isSaveFromLongPress = false;
                ignoreCaptures();
            }
        });

        // The long-press bar acts on whatever set the user checked by tapping cards.
        longPressButtonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaveFromLongPress = true;
                ignoreCaptures();
            }
        });
        btnSave = findViewById(R.id.button_accept);

        if (SharePrefsDataProvider.getInstance().getESCAutoExportSF() && SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus())
            btnSave.setBackgroundResource(R.drawable.btn_save_sf);
        else
            btnSave.setBackgroundResource(R.drawable.btn_save);

        // Like the ignore button, this marks the opened row and then either prompts for SF export
        // or saves directly.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(openedCard == null){
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                CardHolder cardHolder = (CardHolder) openedCard.getTag();
                if(cardHolder == null){
                    return;
                }
                mCheckedState.set(cardHolder.position, true);
                isSaveFromLongPress = false;
                // The export prompt appears only when an access token is stored, the enterprise
                // license flag is on, and the prompt has not been hidden yet. Both of its buttons
                // end in saveCaptures, so the save itself always happens.
                if (isSalesforceLoggedIn() && SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus() && !SharePrefsDataProvider.getInstance().isHideESCExportSFPopup()) {
                    showSFExportDialog();
                } else {
                    saveCaptures();
                }
            }
        });

        longPressButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaveFromLongPress = true;
                // Same three-part gate as the detail Save button, applied to the checked set.
                if (isSalesforceLoggedIn() && SharePrefsDataProvider.getInstance().getSFEnterpriseLicenseStatus() && !SharePrefsDataProvider.getInstance().isHideESCExportSFPopup()) {
                    showSFExportDialog();
                } else {
                    saveCaptures();
                }
            }
        });

        // Sends a problem analytics event, then opens the problem screen for the opened row. An
        // RESULT_OK under code 1001 reloads the list and closes the detail.
        btnProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the tag here prevents the cast and position read below from running on
                // a missing holder.
                if(openedCard == null || openedCard.getTag() == null){
                    Toast.makeText(ESCCardsActivity.this, R.string.network_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                CardHolder cardHolder = (CardHolder) openedCard.getTag();
                JSONObject mixPanelprop = new JSONObject();
                try{
                    mixPanelprop.put("view", "detail");
                    mixPanelprop.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                }catch(JSONException e){
                    e.printStackTrace();
                }
                SBCAnalytics.getInstance().addMixpanelWithParam("signature_problem", mixPanelprop);

                Intent intent = new Intent(ESCCardsActivity.this, ESCProblemActivity.class);
                // The cursor must be moved to the card's row before the column reads, because a
                // Cursor always reads its current row.
                mCursor.moveToPosition(cardHolder.position);
                int contactId = mCursor.getInt(mCursor.getColumnIndex("_id"));
                intent.putExtra("CONTACT_SYNC_STAGING_ID",mCursor.getString(mCursor.getColumnIndex("syncStagingId")));
                intent.putExtra("CONTACT_ID", contactId);
                startActivityForResult(intent, 1001);
            }
        });

        // Registered for the whole life of the activity and unregistered in onDestroy. The
        // receiver reloads only when the broadcast carries hasChanged set to true.
        IntentFilter intentFilter = new IntentFilter("broadcast_cs_fetch_complete");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

        // Runs last, because it needs the selection saved by setConnectedSignatureCapture and
        // every view found above.
        setupCursor();
    }

    /**
     * Makes no request: any non-null stored token counts as logged in.
     */
    private boolean isSalesforceLoggedIn() {
        String accessToken = SharePrefsDataProvider.getInstance().getAccessToken();
        return accessToken != null;
    }

    /**
     * Builds the non-cancelable SF export prompt, so the user has to pick one of the two buttons.
     * Both buttons hide the prompt for good and mark the ESC settings and folder active. Only
     * "done" also turns on auto-export and switches both Save buttons to the SF artwork. Either
     * way, saveCaptures runs after the dialog is dismissed.
     */
    private void showSFExportDialog() {
        Dialog dialog = new Dialog(ESCCardsActivity.this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.esc_sf_export_popup);
        dialog.setCancelable(false);

        ImageView image = dialog.findViewById(androidx.media.R.id.icon);
        image.setImageResource(R.drawable.sf_export_dialog_logo);

        TextView title = dialog.findViewById(androidx.media.R.id.title);
        title.setTypeface(TYPEFACE.museoSans500());

        TextView description = dialog.findViewById(R.id.description);
        description.setTypeface(TYPEFACE.museoSans300());

        ImageButton cancel = dialog.findViewById(R.id.exportCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel still saves. It declines only the auto-export setting, which stays as it
                // was.
                SharePrefsDataProvider.getInstance().setHideESCExportSFPopup(true);
                SharePrefsDataProvider.getInstance().setESCSettingsActive(true);
                SharePrefsDataProvider.getInstance().setESCFolderActive();
                dialog.dismiss();
                saveCaptures();
            }
        });

        ImageButton done = dialog.findViewById(R.id.exportDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePrefsDataProvider.getInstance().setHideESCExportSFPopup(true);
                SharePrefsDataProvider.getInstance().setESCSettingsActive(true);
                // Turning auto-export on here is why the backgrounds are swapped on the next lines
                // without rereading the preferences.
                SharePrefsDataProvider.getInstance().setESCAutoExportSF(true);
                SharePrefsDataProvider.getInstance().setESCFolderActive();
                longPressButtonSave.setBackgroundResource(R.drawable.button_lp_save_sf);
                btnSave.setBackgroundResource(R.drawable.btn_save_sf);
                dialog.dismiss();
                saveCaptures();
            }
        });

        dialog.show();
    }

    /**
     * Counts the true entries with a full pass. It is called after every toggle and select-all, so
     * the cost grows with the row count.
     */
    private int getCheckedItemCount() {
        int count = 0;
        for (Boolean isChecked : mCheckedState) {
            if (isChecked) count++;
        }
        return count;
    }

    /**
     * Writes entries 0 to count-1. This matches the list size because contactsDatasetChanged
     * rebuilds mCheckedState from the same cursor. The long-press buttons stay enabled only while
     * at least one entry is checked.
     */
    private void selectDeselectOption(boolean select) {
        int contactCount = mCursor.getCount();
        for(int i = 0; i < contactCount; i++) {
            mCheckedState.set(i, select);
        }
        updateSubtitle();
        longPressButtonIgnore.setEnabled(getCheckedItemCount() != 0);
        longPressButtonSave.setEnabled(getCheckedItemCount() != 0);
    }

    /**
     * Resolves which principal the screen shows and wires the title's account menu. With more than
     * one principal, a stored id is kept if it is the all-signatures label or matches a principal
     * ignoring case. With exactly one principal, that principal is forced. The result is saved
     * back to the preferences. getConnectedNetworks calls this again after each refetch, which
     * refreshes hasReauth and replaces the title listener.
     */
    private void setConnectedSignatureCapture(){
        titleTextView = (TextView)findViewById(R.id.custom_title_text);
        titleTextView.setTypeface(TYPEFACE.museoSans500());
        subtitleTextView= (TextView)findViewById(R.id.custom_subtitle_text);
        detailsSubtitleTextView = (TextView)findViewById(R.id.esc_details_subtitle);
        subtitleTextView.setTypeface(TYPEFACE.museoSans300());
        detailsSubtitleTextView.setTypeface(TYPEFACE.museoSans300());
        subtitleTextView.setText(CBFont.forActionBarSubtitle(getString(R.string.reauthorize_account)));
        flashbackProgress = (ProgressBar) findViewById(R.id.actionbarProgress);
        flashbackProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);

        String selectedEmail= "";
        String selectedPrincipalId = CBPreferences.getSigCapSelectedPrincipalId();

        // Computed on every call, so a refetch that clears or adds a re-auth status changes the
        // subtitle on the next updateSubtitle.
        hasReauth = CBSigCapData.getInstance().hasAccountStatus(SigCapManager.STATUS_REAUTH);

        // finish() only asks for the activity to close; the rest of this method still runs, with
        // no principal selected.
        if(CBSigCapData.getInstance().getPrincipals().isEmpty()){
            finish();
        }

        // Trace with two principals A and B and a stored id that matches B's externalPrincipalId
        // in a different case: the loop replaces the id with B's exact id and takes B's
        // oAuthUserId as the title. If nothing matches, the title stays empty and the stored id is
        // saved back unchanged.
        if (CBSigCapData.getInstance().getPrincipals().size() > 1) {
            if (selectedPrincipalId.equalsIgnoreCase(getResources().getString(R.string.all_captured_signatures))) {
                selectedEmail = getString(R.string.all_captured_signatures);
            } else {
                // check to make sure the selectedPrincipalId is valid..
                for (int i = 0; i < CBSigCapData.getInstance().getPrincipals().size(); i++) {
                    if (selectedPrincipalId.equalsIgnoreCase(CBSigCapData.getInstance().getPrincipals().get(i).externalPrincipalId)) {
                        selectedPrincipalId = CBSigCapData.getInstance().getPrincipals().get(i).externalPrincipalId;
                        selectedEmail = CBSigCapData.getInstance().getPrincipals().get(i).oAuthUserId;
                    }
                }
            }
        } else if (CBSigCapData.getInstance().getPrincipals().size() == 1) {
            // if there is only one external principal, set it here for selectedPrincipalId
            selectedPrincipalId = CBSigCapData.getInstance().getPrincipals().get(0).externalPrincipalId;
            selectedEmail = CBSigCapData.getInstance().getPrincipals().get(0).oAuthUserId;
        }

        // Remembered so the title can be restored after long-press mode has replaced it with "N
        // Selected".
        nonSelectedTitle = selectedEmail;
        titleTextView.setText(nonSelectedTitle);

        // Saved here so fetchRecordsFromDB, screenHandling and the menu rows all read the same
        // normalized selection.
        CBPreferences.saveSigCapSelectedEmail(selectedEmail);
        CBPreferences.saveSigCapSelectedPrincipalId(selectedPrincipalId);

        // Toggles the account menu. If the menu is showing it is hidden; otherwise every row is
        // rebuilt from the current CBSigCapData and the menu slides down from above while the
        // dimming layer fades in.
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_arrowcollapse,0);
                View filterView = findViewById(R.id.actionbarFilter);
                if(filterView.getVisibility() == View.VISIBLE) {
                    titleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_arrowexpand,0);
                    hideActionbarMenu();
                } else{
                    ViewGroup parentActionbarContentView = (ViewGroup) findViewById(R.id.action_bar_filter_scroll_content);
                    // Rows are rebuilt on every open, so counts, spinners and the selected tick
                    // reflect the latest data.
                    parentActionbarContentView.removeAllViews();

                    LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Index of the next row inside parentActionbarContentView. It starts at 1 once
                    // the all-signatures row occupies index 0.
                    int totalContactsId = 0;
                    String totalContacts = "";
                    LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // The all-signatures row exists only when more than one account is connected.
                    // Otherwise the principal rows start at index 0.
                    if (CBSigCapData.getInstance().getAccountCount() > 1) {
                        vi.inflate(R.layout.row_sig_cap_select_email, parentActionbarContentView);
                        ViewGroup rowContainer = (ViewGroup) parentActionbarContentView.getChildAt(0);

                        totalContacts = String.valueOf(CBSigCapData.getInstance().getContactCount());

                        View totalContactsLayout = rowContainer.findViewById(R.id.totalContactsLayout);
                        // Widens the count column once the count has three or more digits. For
                        // example, a total of 1234 has length 4, so the weight becomes 10.
                        if (totalContacts.length() > 2) {
                            llParam = (LinearLayout.LayoutParams) totalContactsLayout.getLayoutParams();
                            llParam.weight = totalContacts.length()+6;
                            totalContactsLayout.setLayoutParams(llParam);
                        }

                        TextView connectTotalContacts = (TextView) rowContainer.findViewById(R.id.totalContacts);
                        connectTotalContacts.setTypeface(TYPEFACE.museoSans700());
                        connectTotalContacts.setText(totalContacts);

                        TextView allEmails = (TextView) rowContainer.findViewById(R.id.connectAuthUser);
                        allEmails.setTypeface(TYPEFACE.museoSans700());
                        // The all row is bold and shows its tick only while the all-signatures
                        // label is the saved selection.
                        allEmails.setTypeface(CBPreferences.getSigCapSelectedEmail().equals(getString(R.string.all_captured_signatures)) ? TYPEFACE.museoSans700() : TYPEFACE.museoSans500());
                        allEmails.setText(R.string.all_captured_signatures);
                        ImageView selectedImage = (ImageView)rowContainer.findViewById(R.id.selected);
                        selectedImage.setVisibility(CBPreferences.getSigCapSelectedEmail().equals(getString(R.string.all_captured_signatures)) ? View.VISIBLE : View.INVISIBLE);
                        // Choosing "all" saves the label as both email and principal id and clears
                        // the saved context. fetchRecordsFromDB then queries getAllSignatures
                        // because the id equals the label.
                        rowContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideActionbarMenu();

                                nonSelectedTitle = getString(R.string.all_captured_signatures);
                                titleTextView.setText(nonSelectedTitle);
                                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);

                                CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                                CBPreferences.saveSigCapSelectedContext("");

                                CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));

                                fetchRecordsFromDB(0);
                            }
                        });
                        totalContactsId = 1;
                    }

                    List<CBExternalPrincipal> connectedAccounts = CBSigCapData.getInstance().getPrincipals();
                    if (connectedAccounts != null && !connectedAccounts.isEmpty()) {
                        // Principals with a pending delete get no row and do not advance
                        // totalContactsId, so the next inflated row still lands at the expected
                        // index.
                        for (final CBExternalPrincipal contextItem : connectedAccounts) {
                            if (contextItem.hasPendingDelete) {
                                continue;
                            }

                            vi.inflate(R.layout.row_sig_cap_select_email, parentActionbarContentView);

                            // Each inflate appends to the end of the parent, so the child at
                            // totalContactsId is the row that was just added.
                            ViewGroup rowContainer = (ViewGroup) parentActionbarContentView.getChildAt(totalContactsId);
                            rowContainer.setTag(contextItem.externalPrincipalId);
                            totalContacts = String.valueOf(contextItem.totalContacts);

                            View totalContactsLayout = rowContainer.findViewById(R.id.totalContactsLayout);

                            // llParam is carried from row to row and later reused for
                            // connectAccountLayout. With exactly one connected account it holds
                            // this row's params with the widened weight, but those params are
                            // applied only when the count has three or more digits.
                            if (CBSigCapData.getInstance().getConnectedAccountCount() == 1) {
                                llParam = (LinearLayout.LayoutParams) totalContactsLayout.getLayoutParams();
                                llParam.weight = totalContacts.length()+6;
                            }

                            if (totalContacts.length() > 2) {
                                totalContactsLayout.setLayoutParams(llParam);
                            }

                            TextView connectTotalContacts = (TextView) rowContainer.findViewById(R.id.totalContacts);
                            connectTotalContacts.setTypeface(TYPEFACE.museoSans700());

                            ProgressBar accountProgress = (ProgressBar) rowContainer.findViewById(R.id.accountProgress);
                            accountProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorTiffanyBlue), android.graphics.PorterDuff.Mode.SRC_IN);

                            // The count is shown unless it is zero while a flashback is running
                            // for that context. In that case a spinner stands in for the count
                            // until the next rebuild.
                            if (CBSigCapData.getInstance().getContactCountBasedOnContext(contextItem.contextType) != 0 || !CBSigCapData.getInstance().hasFlashbackBasedOnContext(contextItem.contextType)) {
                                connectTotalContacts.setText(totalContacts);
                            } else {
                                connectTotalContacts.setVisibility(View.INVISIBLE);
                                accountProgress.setVisibility(View.VISIBLE);
                            }

                            // A failed job that needs re-auth replaces both the count and the
                            // spinner with the re-auth icon and description.
                            if ("JobFailed_NeedsReoauth".equals(contextItem.jobStatus)) {
                                connectTotalContacts.setVisibility(View.INVISIBLE);
                                accountProgress.setVisibility(View.INVISIBLE);
                                rowContainer.findViewById(R.id.accountReAuth).setVisibility(View.VISIBLE);
                                rowContainer.findViewById(R.id.connectAuthUserDesc).setVisibility(View.VISIBLE);
                            }

                            /*Set Authenticated user mail ID */
                            if (contextItem.oAuthUserId != null) {
                                // Only rows with an oAuthUserId get their label, tick and click
                                // listener. Other rows stay inert.
                                TextView authUses = (TextView) rowContainer.findViewById(R.id.connectAuthUser);
                                authUses.setTypeface(CBPreferences.getSigCapSelectedEmail().equals(contextItem.oAuthUserId) ? TYPEFACE.museoSans700() : TYPEFACE.museoSans500());
                                authUses.setText(contextItem.oAuthUserId);

                                TextView authUserDesc = (TextView) rowContainer.findViewById(R.id.connectAuthUserDesc);
                                authUserDesc.setTypeface(TYPEFACE.museoSans300Italic());

                                ImageView selectedImage = (ImageView)rowContainer.findViewById(R.id.selected);
                                selectedImage.setVisibility(CBPreferences.getSigCapSelectedEmail().equals(contextItem.oAuthUserId) ? View.VISIBLE : View.INVISIBLE);
                                rowContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        hideActionbarMenu();
                                        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                                        // Rows needing re-auth open the account detail screen
                                        // instead of filtering. Under REQUESTCODE the result
                                        // refreshes networks in onActivityResult.
                                        if ("JobFailed_NeedsReoauth".equals(contextItem.jobStatus)) {
                                            SigCapAccountEmailActivity.optionType = "reauth";
                                            Intent intent = new Intent(ESCCardsActivity.this, ManageNetworkDetailActivity.class);
                                            intent.putExtra("contextType", contextItem.contextType);
                                            intent.putExtra("email", contextItem.oAuthUserId);
                                            intent.putExtra("principalId", contextItem.externalPrincipalId);
                                            intent.putExtra("accessToken", contextItem.jobStatus);
                                            startActivityForResult(intent, REQUESTCODE);
                                        } else {
                                            // Selecting a healthy account saves its id and email
                                            // and reloads, which rebuilds the cards and clears
                                            // every check.
                                            nonSelectedTitle = contextItem.oAuthUserId;
                                            titleTextView.setText(nonSelectedTitle);
                                            CBPreferences.saveSigCapSelectedPrincipalId(contextItem.externalPrincipalId);
                                            CBPreferences.saveSigCapSelectedEmail(contextItem.oAuthUserId);
                                            fetchRecordsFromDB(0);
                                        }
                                    }
                                });
                            }

                            // Advanced only for rows that were actually inflated, which keeps
                            // getChildAt aligned with the rows.
                            totalContactsId++;
                        }
                        // Hides the separator under the last row. If no row was added at all,
                        // totalContactsId - 1 is -1, getChildAt returns null, and the null check
                        // skips the separator.
                        View lastRowContainer = parentActionbarContentView.getChildAt(totalContactsId - 1);
                        if(lastRowContainer!=null) {
                            View separator = lastRowContainer.findViewById(R.id.separator);
                            separator.setVisibility(View.GONE);
                        }
                    }

                    final View sunscreen = filterView.findViewById(R.id.actionbar_sunscreen);
                    final View menu = filterView.findViewById(R.id.actionbarMenu);

                    TextView textview = (TextView) findViewById(R.id.optionConnectAdditionalEmailText);
                    textview.setTypeface(TYPEFACE.museoSans500());

                    textview = (TextView) findViewById(R.id.optionManageConnectedEmailText);
                    textview.setTypeface(TYPEFACE.museoSans500());

                    // The menu starts one full height above its place and transparent. The update
                    // below maps animated value f to h*f - h, so with h = 300 the positions run
                    // -300 at 0, -150 at 0.5 and 0 at 1.
                    menu.setTranslationY(menu.getMeasuredHeight() * -1);
                    menu.setAlpha(0.0f);
                    filterView.setVisibility(View.VISIBLE);

                    animator = ValueAnimator.ofFloat(0.0f,1.0f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float f = (Float) animation.getAnimatedValue();
                            sunscreen.setAlpha(f);
                            menu.setTranslationY(menu.getMeasuredHeight() * (Float) animation.getAnimatedValue() - menu.getMeasuredHeight());
                            menu.setAlpha(animation.getAnimatedFraction());
                        }
                    });
                    animator.setDuration(200);
                    animator.start();

                    // Tapping the dimming layer closes the menu the same way a second tap on the
                    // title does.
                    sunscreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_action_arrowexpand,0);
                            hideActionbarMenu();
                        }
                    });

                    // connectAccountLayout takes the shared llParam only when the last count
                    // handled in the loop has three or more digits.
                    View view = findViewById(R.id.connectAccountLayout);
                    if (totalContacts != null && totalContacts.length() > 2) {
                        view.setLayoutParams(llParam);
                    }

                    // Results under REQUESTCODE come back to onActivityResult. An RESULT_OK there
                    // refetches networks, or goes to the welcome screen when no account is left.
                    findViewById(R.id.optionConnectAdditionalEmail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionbarMenu();
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            Intent connectNewAccount = new Intent(ESCCardsActivity.this, SigCapAccountEmailActivity.class);
                            connectNewAccount.putExtra(getString(R.string.action), "add_esc");
                            startActivityForResult(connectNewAccount, REQUESTCODE);
                        }
                    });

                    // Managing accounts refetches networks on return whatever the result, because
                    // onActivityResult handles REQUESTCODE_MANAGE_NETWORK without checking
                    // resultCode.
                    findViewById(R.id.optionManageConnectedEmail).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionbarMenu();
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            Intent manageNetworkIntent = new Intent(ESCCardsActivity.this, ManageNetworkActivity.class);
                            startActivityForResult(manageNetworkIntent, REQUESTCODE_MANAGE_NETWORK);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reverses the menu's show animation over 200 ms. The filter view becomes INVISIBLE only in
     * onAnimationEnd, so until then taps still reach the dimming layer. Unlike the show animation,
     * this one does not change the menu's alpha.
     */
    private void hideActionbarMenu() {
        final View filterView = findViewById(R.id.actionbarFilter);
        final View sunscreen = filterView.findViewById(R.id.actionbar_sunscreen);
        final View menu = filterView.findViewById(R.id.actionbarMenu);

        animator = ValueAnimator.ofFloat(1.0f,0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                sunscreen.setAlpha(f);
                menu.setTranslationY(menu.getMeasuredHeight() * (Float) animation.getAnimatedValue() - menu.getMeasuredHeight());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                filterView.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    /**
     * Creates the loading dialog only when none is held, and dismisses it and clears the reference
     * only when it is showing and the activity is not finishing.
     */
    private void showDialog(boolean show) {
        // Show a dialog with a progress bar indicator (Loader)
        if (show && null == pDialog) {
                pDialog = ProgressDialog.show(ESCCardsActivity.this,
                        "", CBFont.getMuseo300Font(R.string.loading));
        }else if(!show){
            if(pDialog != null && pDialog.isShowing() && !ESCCardsActivity.this.isFinishing()){
                pDialog.dismiss();
                pDialog = null;
            }
        }
    }

    /**
     * The re-auth notice takes priority over the count except in long-press mode. Otherwise the
     * text follows the row count: 0 gives an empty subtitle, 1 gives "1 Contact", 5 gives "5
     * Contacts". The detail subtitle gives "5 Remaining" for 5 rows and is blank at 0.
     */
    private void updateSubtitle() {
        CharSequence count;
        if(hasReauth && !longPressMode)
            count = "Reauthorization Needed";
        else{
            if(mCursor.getCount() == 0)
                count = "";
            else if(mCursor.getCount() == 1)
                count = CBFont.forActionBarSubtitle("1 Contact");
            else
                count = CBFont.forActionBarSubtitle(mCursor.getCount() + " Contacts");
        }
        subtitleTextView.setText(count);
        detailsSubtitleTextView.setText(mCursor.getCount()== 0 ? "" : mCursor.getCount()+" Remaining");
    }

    /**
     * The cursor is closed and dropped here, and the local receiver is unregistered so broadcasts
     * no longer reach this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mCursor!=null && mCursor.isClosed()==false)
            mCursor.close();

        mCursor=null;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Routes returning screens. A problem report with RESULT_OK reloads the list, then
     * closeCardQuick replaces the detail with the card now at the same position. A successful
     * account screen refetches networks. An export return either shows a pending re-auth dialog or
     * records the export.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            fetchRecordsFromDB(0);
            closeCardQuick();
        } else if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            // When no connected account remains, the welcome screen replaces this one.
            // getConnectedNetworks still runs below, because finish() does not return.
            if(CBSigCapData.getInstance().getConnectedAccountCount() == 0){
                startActivity(new Intent(this, SigCapWelcomeActivity.class));
                finish();
            }
            getConnectedNetworks();
        } else if (requestCode == REQUESTCODE_MANAGE_NETWORK){
            getConnectedNetworks();
        } else if (requestCode == REQUESTCODE_SALESFORCE_EXPORT) {
            // The flag and account name are consumed once: the dialog is shown, the detail buttons
            // are re-enabled, and both are reset so the next export return takes the analytics
            // branch.
            if (showReAuthDialog) {
                CBReAuthDialog.show(this,escContactAccount);
                enableOpenedCardButtons();
                showReAuthDialog = false;
                escContactAccount = null;
            } else {
                if (resultCode == RESULT_OK) {
                    SalesforceAnalyticsData.getInstance().addSignaturesExported();
                }
            }
        }
    }

    /**
     * Collects the syncStagingId of every checked row by walking the cursor. For example, checks
     * [false, true, true] send the ids of rows 1 and 2. The detail buttons stay disabled and the
     * loader stays up until the request answers.
     */
    private void saveCaptures(){
        disableOpenedCardButtons();

        showDialog(true);
        //find checked items
        int cardCount = mCursor.getCount();

        SignatureIdsBean signatureIdsBean= new SignatureIdsBean();

        for(int i = 0; i <cardCount; i++) {
            if(mCheckedState.get(i)) {
                mCursor.moveToPosition(i);
                String syncStageId = mCursor.getString(mCursor.getColumnIndex("syncStagingId"));
                signatureIdsBean.signatureIds.add(syncStageId);
            }
        }

        saveCapturedContacts(signatureIdsBean);
    }

    /**
     * Sends all ids in one request. On success, each contact is copied into the card store before
     * its staged signature is deleted. The per-principal saved count goes up once per id, under
     * the currently selected principal id, which is the all-signatures label when "all" is
     * selected. The global saved count then grows by the number of ids, and fetchRecords reloads
     * the screen.
     */
    private void saveCapturedContacts(final SignatureIdsBean signatureIdsBean){
        CBSigCapRequests.saveSignatures(signatureIdsBean, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                for(String syncStageId : signatureIdsBean.signatureIds){
                    // Maps the staging id back to the local contact row that saveSBCContact reads.
                    // This must happen before deleteSignatureById removes the staged entry.
                    int contactRowID = CBSigCapData.getInstance().getContactRowID(syncStageId);
                    saveSBCContact(contactRowID);

                    int currentSavedCount = CBSigCapData.getInstance().getSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId());
                    currentSavedCount++;
                    CBSigCapData.getInstance().saveSigCapSavedCount(CBPreferences.getSigCapSelectedPrincipalId(), currentSavedCount);
                    CBSigCapData.getInstance().deleteSignatureById(syncStageId);
                }

                // Updated once after the loop, by the list size. For example, 3 saved ids raise a
                // stored 10 to 13.
                int currentSavedCount = CBPreferences.getSigCapSavedContactsCount();
                currentSavedCount+=signatureIdsBean.signatureIds.size();
                CBPreferences.saveSigCapSavedContactsCount(currentSavedCount);

                // Runs before the analytics event is built. isDetailVisible is still true at that
                // point when a detail was open, because closeCardQuick clears it only when its
                // fade ends, so the "view" property still reads "detail".
                fetchRecords("Save", signatureIdsBean.signatureIds.size());

                // Joins the ids with a trailing comma. For example, ids a and b give "a,b,".
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i <signatureIdsBean.signatureIds.size(); i++)
                    builder.append(signatureIdsBean.signatureIds.get(i)).append(",");
                JSONObject mixPanelprop = new JSONObject();
                try{
                    mixPanelprop.put("contactIds", ""+builder);
                    mixPanelprop.put("count", ""+signatureIdsBean.signatureIds.size());
                    mixPanelprop.put("view", isDetailVisible? "detail": "list");
                    mixPanelprop.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                }catch(JSONException e){
                    e.printStackTrace();
                }
                SBCAnalytics.getInstance().addMixpanelWithParam("signature_saved", mixPanelprop);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure nothing is deleted and the checks are kept, so the same selection can
                // be sent again once the buttons are re-enabled.
                showDialog(false);
                Toast.makeText(ESCCardsActivity.this, CBFont.getMuseo300Font(R.string.network_server_error), Toast.LENGTH_SHORT).show();
                enableOpenedCardButtons();
            }
        });
    }

    /**
     * Turns a stored contact into a new card in the BizCardDataStore. It adds the name, every
     * job's title and company, work emails and urls, phones by type, each address split into parts
     * that share the address's list index, and Skype, Twitter or Linkedin profiles. The card then
     * moves to folder 997. Returns the new card id, or -1 when no contact exists for the row id.
     */
    private long saveSBCContact(int contactRowID){
        CBContactBean contactBean = CBSigCapData.getContact(contactRowID);
        if(contactBean == null) return -1;
        BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();
        long newBizcardId = dataStore.createNewBizcard();

        // The whole name becomes a single first-last-name item. Blank names are skipped.
        if(!CommonUtils.isEmpty(contactBean.getName())) {
            dataStore.addCardScanItem(newBizcardId, new ScanItem(contactBean.getName(), ScanItem.Type.OCRElementTypeFirstNameLastName));
        }

        // Every job is copied, not just the primary one shown on the card face.
        if(contactBean.jobs != null && contactBean.jobs.size() > 0){
            for(CBContactJobBean job : contactBean.jobs){
                if(!CommonUtils.isEmpty(job.title))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(job.title, ScanItem.Type.OCRElementTypeTitle));
                if(!CommonUtils.isEmpty(job.organization))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(job.organization, ScanItem.Type.OCRElementTypeCompany));
            }
        }

        // A null type is switched as an empty string, which lands in default, so only emails typed
        // exactly "work" are copied.
        if(contactBean.emails != null && contactBean.emails.size() > 0){
            for(CBEmailBean email: contactBean.emails){
                // A null type is switched as "" (a switch on a null String throws). Only the exact
                // WORK value is copied.
                switch (email.type == null ? "" : email.type){
                    case WORK:
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(email.value, ScanItem.Type.OCRElementTypeEmailWork));
                        break;
                    default:
                        break;
                }
            }
        }

        if(contactBean.urls != null && contactBean.urls.size() > 0){
            for(CBUrlBean url: contactBean.urls){
                switch (url.type == null ? "" : url.type){
                    case WORK:
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(url.value, ScanItem.Type.OCRElementTypeURL));
                        break;
                    default:
                        break;
                }
            }
        }

        // Phone types map as follows: "work fax" becomes fax, "work" becomes work, "work mobile"
        // becomes cell, and any other type, including a null one, becomes other. So unlike emails,
        // no phone is dropped.
        if(contactBean.phones != null && contactBean.phones.size() > 0){
            for(CBPhoneBean phone: contactBean.phones){
                switch (phone.type == null ? "" : phone.type){
                    case "work fax":
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneFax));
                        break;
                    case WORK:
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneWork));
                        break;
                    case "work mobile":
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneCell));
                        break;
                    default:
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(phone.value, ScanItem.Type.OCRElementTypePhoneOther));
                        break;
                }
            }
        }

        if(contactBean.addresses != null && contactBean.addresses.size() > 0){
            for(CBAddressBean address: contactBean.addresses){
                // The street line is address1 followed by ", " and then address2. For example, "1
                // Main St" and "Suite 2" give "1 Main St, Suite 2". With only address1 it ends in
                // ", ". The address item is added even when both lines are blank.
                String addressCurrent = "";
                if(!CommonUtils.isEmpty(address.value.address1))
                    addressCurrent = address.value.address1+", ";
                if(!CommonUtils.isEmpty(address.value.address2))
                    addressCurrent = addressCurrent+address.value.address2;
                // indexOf gives each part of the same address the same index, so the store can
                // regroup city, state, zip and country with their street line.
                dataStore.addCardScanItem(newBizcardId, new ScanItem(addressCurrent, ScanItem.Type.OCRElementTypeAddress, contactBean.addresses.indexOf(address)));

                if(!CommonUtils.isEmpty(address.value.city))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(address.value.city, ScanItem.Type.OCRElementTypeCity, contactBean.addresses.indexOf(address)));

                String state = address.value.stateOrProvince;
                if(!CommonUtils.isEmpty(state))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(state, ScanItem.Type.OCRElementTypeState, contactBean.addresses.indexOf(address)));

                if(!CommonUtils.isEmpty(address.value.postalCode))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(address.value.postalCode, ScanItem.Type.OCRElementTypeZipCode, contactBean.addresses.indexOf(address)));

                // The country is derived from the state only when the country is missing and a
                // state is present. A state alone is enough to fill it.
                String country = address.value.countryName;
                if(CommonUtils.isEmpty(country) && !CommonUtils.isEmpty(state))
                    country = CommonUtils.getCountryForState(state);
                if(!CommonUtils.isEmpty(country))
                    dataStore.addCardScanItem(newBizcardId, new ScanItem(country, ScanItem.Type.OCRElementTypeCountry, contactBean.addresses.indexOf(address)));
            }
        }

        if(contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 0){
            for(CBSocialProfileBean socialProfile: contactBean.socialProfiles){
                // Profiles with no value or no profileType are skipped, as are types other than
                // the three names matched here, ignoring case.
                if(socialProfile.value != null && socialProfile.value.profileType != null) {
                    if(socialProfile.value.profileType.equalsIgnoreCase("Skype")){
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeSkype));
                    }else if(socialProfile.value.profileType.equalsIgnoreCase("Twitter")){
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeTwitter));
                    }else if(socialProfile.value.profileType.equalsIgnoreCase("Linkedin")){
                        dataStore.addCardScanItem(newBizcardId, new ScanItem(socialProfile.value.url, ScanItem.Type.OCRElementTypeLinkedin));
                    }
                }
            }
        }

        dataStore.moveCardToFolder(newBizcardId, 997L);
        return newBizcardId;
    }

    private void saveSFCaptures(ArrayList<Long> selectedCardIds){
        disableOpenedCardButtons();
        try {
            Intent salesforceIntent;
            if(selectedCardIds.size()>1) {
                salesforceIntent = new Intent(ESCCardsActivity.this, SalesforceBatchExportScreen.class);
                salesforceIntent.putExtra("cardIds",selectedCardIds);
            }else {
                salesforceIntent = new Intent(ESCCardsActivity.this, SalesForceActivity.class);
                salesforceIntent.putExtra("card_id", selectedCardIds.get(0).longValue());
            }
            salesforceIntent.putExtra("export_esc", true);
            salesforceIntent.putExtra("hide_success_model", true);
            ESCCardsActivity.this.startActivityForResult(salesforceIntent,REQUESTCODE_SALESFORCE_EXPORT);
        } catch (Exception e) {
            Log.d("log.circleback", e.toString());
            enableOpenedCardButtons();
        }
    }

    private void enableOpenedCardButtons(){
        btnSave.setEnabled(true);
        btnIgnore.setEnabled(true);
        btnProblem.setEnabled(true);
    }

    private void disableOpenedCardButtons(){
        btnSave.setEnabled(false);
        btnIgnore.setEnabled(false);
        btnProblem.setEnabled(false);
    }

    /**
     * Shared success tail of save and ignore. It hides the loader, reloads the cursor, which
     * rebuilds the cards and clears the checks, refetches networks, and shows a count toast. For 1
     * item the plural argument is "" and for 3 items it is "s". It then closes an open detail and
     * leaves long-press mode.
     */
    private void fetchRecords(String msgType, int itemCount) {
            showDialog(false);
            // Must run before closeCardQuick, because that method reopens the card by position in
            // the reloaded cursor and cards list.
            fetchRecordsFromDB(0);
            getConnectedNetworks();
            Toast.makeText(ESCCardsActivity.this, itemCount + " "+CBFont.getMuseo300Font(String.format(getString(msgType.equalsIgnoreCase("Save") ? R.string.saved_contacts : R.string.ignored_contacts), (itemCount > 1) ? "s" : "")), Toast.LENGTH_SHORT).show();
            if(isDetailVisible){
                closeCardQuick();
            }
            // The cards carrying visible checkboxes were already replaced by the reload, so only
            // the bar, the title and the subtitle are reset here, without the animation used by
            // exitLongPress.
            if(longPressMode){
                longPressMode = false;

                longPressBottomNav.setAlpha(0.0f);
                longPressBottomNav.setVisibility(View.INVISIBLE);
                titleTextView.setText(nonSelectedTitle);
                titleTextView.setClickable(true);
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                updateSubtitle();
            }
    }

    /**
     * Fades the detail out over 350 ms while the status bar tint blends back. When the fade ends,
     * the detail views are removed and the card now at the same position is opened. The position
     * is clamped to the last row; for example, closing row 4 of a list that now has 4 rows opens
     * row 3. An empty list clamps to -1 and opens nothing.
     */
    private void closeCardQuick(){
        final ValueAnimator additionalAnimator = ValueAnimator.ofFloat(1.0f,0.0f);
        additionalAnimator.setDuration(350);
        additionalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                detailsNav.setAlpha(fraction);
                bottomNav.setAlpha(fraction);
                detailsScrollContent.setAlpha(fraction);
                screen.setAlpha(fraction);

                if (Build.VERSION.SDK_INT >= 21) {
                    // listColor depends on whether rows remain, so the tint at the end of the fade
                    // matches the background that will be visible.
                    listColor = mCursor.getCount() > 0 ? getResources().getColor(R.color.colorCardScreenBackground) : getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int toolbarColor = blendColors(listColor,screenColor,fraction);
                    getWindow().setStatusBarColor(toolbarColor);
                }
            }
        });
        additionalAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (personalCard != null)
                        detailsScrollContent.removeView(personalCard);

                    // openedCard is cleared and isDetailVisible reset before openCard is called,
                    // because openCard ignores taps while either still marks a detail as open.
                    CardHolder cardHolder = (CardHolder) openedCard.getTag();
                    detailsScrollContent.removeView(openedCard);
                    openedCard = null;
                    isDetailVisible = false;
                    detailsContainer.setVisibility(View.INVISIBLE);
                    detailsScrollContent.setAlpha(1.0f);
                    isAnimating = false;
                    if (cardHolder != null) {
                        int position = cardHolder.position;
                        if (position >= mCursor.getCount())
                            position = mCursor.getCount()-1;
                        if (position >= 0) {
                            View newCard = cards.get(position);
                            openCard(newCard);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // isAnimating is set right after start, so onKeyDown consumes the back key until this fade
        // ends or is cancelled.
        additionalAnimator.start();

        isAnimating = true;
    }

    /**
     * Mirrors saveCaptures: it collects the staging id of every checked row and sends them in one
     * ignore request, with the detail buttons disabled until the answer arrives.
     */
    private void ignoreCaptures(){
        disableOpenedCardButtons();

        showDialog(true);
        //find checked items
        int cardCount = mCursor.getCount();

        SignatureIdsBean signatureIdsBean = new SignatureIdsBean();

        for(int i = 0; i < cardCount; i++) {
            if(mCheckedState.get(i)) {
                mCursor.moveToPosition(i);
                String syncStageId = mCursor.getString(mCursor.getColumnIndex("syncStagingId"));
                signatureIdsBean.signatureIds.add(syncStageId);
            }
        }
        ignoreCapturedContacts(signatureIdsBean);
    }

    /**
     * On success, each id raises the ignored count of the currently selected principal id by one
     * and deletes the staged signature. No card is written to the store and no global counter
     * changes. fetchRecords then reloads and shows the "ignored" toast.
     */
    private void ignoreCapturedContacts(final SignatureIdsBean signatureIdsBean){
        CBSigCapRequests.ignoreSignatures(signatureIdsBean, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                showDialog(false);
                for(String syncStageId : signatureIdsBean.signatureIds){
                    int currentIgnoredCount = CBSigCapData.getInstance().getSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId());
                    currentIgnoredCount++;
                    CBSigCapData.getInstance().saveSigCapIgnoredCount(CBPreferences.getSigCapSelectedPrincipalId(), currentIgnoredCount);
                    CBSigCapData.getInstance().deleteSignatureById(syncStageId);
                }


                StringBuilder builder = new StringBuilder();
                for(int i = 0; i <signatureIdsBean.signatureIds.size(); i++)
                    builder.append(signatureIdsBean.signatureIds.get(i)).append(",");

                fetchRecords("Ignored", signatureIdsBean.signatureIds.size());

                JSONObject mixPanelprop = new JSONObject();
                try{
                    mixPanelprop.put("contactIds", ""+builder);
                    mixPanelprop.put("count", ""+signatureIdsBean.signatureIds.size());
                    // As on the save path, isDetailVisible still reports the detail when one was
                    // open, because closeCardQuick has only just started its fade.
                    mixPanelprop.put("view", isDetailVisible? "detail": "list");
                    mixPanelprop.put("ESC connected emails", StringUtils.join(CBSigCapData.getInstance().getAccounts(), ", "));
                }catch(JSONException e){
                    e.printStackTrace();
                }
                SBCAnalytics.getInstance().addMixpanelWithParam("signature_ignored", mixPanelprop);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showDialog(false);
                Toast.makeText(ESCCardsActivity.this, CBFont.getMuseo300Font(R.string.network_server_error),Toast.LENGTH_SHORT).show();
                enableOpenedCardButtons();
            }
        });
    }

    /**
     * Called once from onCreate. It loads data only when no cursor exists yet, then sets up the
     * button states, the subtitle and the flashback spinner for the first display.
     */
    private void setupCursor(){

        if(mCursor == null)
            fetchRecordsFromDB(0);
        longPressButtonSave.setEnabled(getCheckedItemCount() != 0);
        longPressButtonIgnore.setEnabled(getCheckedItemCount() != 0);

        // With no rows, the select-all toggle stops reacting to clicks.
        selectDeselect.setClickable(mCursor.getCount() !=0);
        updateSubtitle();
        // Starts the spinner poll for an already running flashback.
        blinkProcessing();
    }

    /********** fetch signatures of the selected principal, or all of them *************/
    private void fetchRecordsFromDB(int query) {
        // The old cursor is closed before being replaced. The all-signatures label is compared
        // ignoring case, so it selects getAllSignatures; any other saved id filters by that
        // principal. The query argument is passed through to either call.
        if (mCursor != null && !mCursor.isClosed())
            mCursor.close();
        if (CBPreferences.getSigCapSelectedPrincipalId().equalsIgnoreCase(getResources().getString(R.string.all_captured_signatures)))
            mCursor = CBSigCapData.getInstance().getAllSignatures(query);
        else {
            mCursor = CBSigCapData.getInstance().getSignatureList(query, CBPreferences.getSigCapSelectedPrincipalId());
        }
        // Must come before selectDeselectOption, which writes indexes 0 to count-1. mCheckedState
        // has to be rebuilt at the new size first, or a grown cursor would write past the old
        // list.
        contactsDatasetChanged();
        // Clearing every check also refreshes the subtitle and disables the long-press buttons.
        selectDeselectOption(false);

        screenHandling();

    }

    private void screenHandling() {
        // hasFlashbackBasedOnContext is asked with the selected principal's context type; the
        // "all" value has no principal, so it counts as no capture running.
        CBExternalPrincipal selected = CBSigCapData.getInstance().getPrincipalById(CBPreferences.getSigCapSelectedPrincipalId());
        // Three outcomes: no rows and no flashback for the selection shows the "none" panel; no
        // rows while a flashback runs shows the processing panel; any rows hides both panels and
        // shows the list.
        if (mCursor.getCount() == 0 && !CBSigCapData.getInstance().hasFlashbackBasedOnContext(selected == null ? null : selected.contextType)) {
            sigCapNone.setVisibility(View.VISIBLE);
            sigCapLoading.setVisibility(View.GONE);
            sigCapProcessing.setVisibility(View.GONE);
            flashbackProgress.setVisibility(View.GONE);

            ((TextView) findViewById(R.id.sigCapNoneTextOne)).setTypeface(TYPEFACE.museoSans100());
            ((TextView) findViewById(R.id.sigCapNoneTextTwo)).setTypeface(TYPEFACE.museoSans100());
            ((Button) findViewById(R.id.sigCapDashboardButton)).setTypeface(TYPEFACE.museoSans300());
            ((Button) findViewById(R.id.sigCapViewAllButton)).setTypeface(TYPEFACE.museoSans300());

            Resources resources = this.getResources();

            // Several connected accounts with contacts elsewhere lead to a "view all" offer.
            // Several accounts with no contacts lead to a dashboard button that closes this
            // screen. At most one account leads to a button that connects another account under
            // REQUESTCODE.
            if (CBSigCapData.getInstance().getConnectedAccountCount() > 1) {
                if (CBSigCapData.getInstance().getContactCount() > 0) {
                    ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(resources.getString(R.string.sig_cap_none_found_check_other));
                    ((TextView) findViewById(R.id.sigCapNoneTextTwo)).setText(R.string.sig_cap_check_other_account);
                    findViewById(R.id.sigCapDashboardButton).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sigCapViewAllButton).setVisibility(View.VISIBLE);


                    // "View all" applies the same selection as the menu's all row, except that the
                    // saved context is left unchanged, and then reloads.
                    findViewById(R.id.sigCapViewAllButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionbarMenu();
                            nonSelectedTitle = getString(R.string.all_captured_signatures);
                            titleTextView.setText(nonSelectedTitle);
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
                            CBPreferences.saveSigCapSelectedEmail(getString(R.string.all_captured_signatures));
                            CBPreferences.saveSigCapSelectedPrincipalId(getString(R.string.all_captured_signatures));
                            fetchRecordsFromDB(0);
                        }
                    });
                } else {
                    ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(resources.getString(R.string.sig_cap_none_found_one));
                    ((TextView) findViewById(R.id.sigCapNoneTextTwo)).setText(R.string.sig_cap_none_found_two);
                    ((Button) findViewById(R.id.sigCapDashboardButton)).setText(R.string.siq_dashboard_button);
                    findViewById(R.id.sigCapDashboardButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            } else {
                ((TextView) findViewById(R.id.sigCapNoneTextOne)).setText(resources.getString(R.string.sig_cap_none_found_one));
                ((TextView) findViewById(R.id.sigCapNoneTextTwo)).setText(R.string.sig_cap_use_another_account);
                ((Button) findViewById(R.id.sigCapDashboardButton)).setText(R.string.sig_cap_add_another_account);
                findViewById(R.id.sigCapDashboardButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent connectNewAccount = new Intent(ESCCardsActivity.this, SigCapAccountEmailActivity.class);
                        connectNewAccount.putExtra(getString(R.string.action), "add_esc");
                        startActivityForResult(connectNewAccount, REQUESTCODE);
                    }
                });
            }


        } else {
            if (mCursor.getCount() == 0) {
                sigCapNone.setVisibility(View.GONE);
                sigCapLoading.setVisibility(View.GONE);
                sigCapProcessing.setVisibility(View.VISIBLE);
                // When other contacts exist the panel only reports the busy state. With none at
                // all, a dashboard button is shown that closes this screen.
                if(CBSigCapData.getInstance().getContactCount() >= 1){
                    ((TextView)findViewById(R.id.sigCapProcessingText)).setText(getString(R.string.cs_busy_capturing_more_accounts));
                }else{
                    ((Button) findViewById(R.id.sigCapProceessingDashboardButton)).setTypeface(TYPEFACE.museoSans300());
                findViewById(R.id.sigCapProceessingDashboardButton).setVisibility(View.VISIBLE);
                findViewById(R.id.sigCapProceessingDashboardButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                }

            } else {
                // With rows present, every state panel and the flashback spinner are hidden,
                // although blinkProcessing below shows the spinner again while a flashback is
                // still running.
                sigCapProcessing.setVisibility(View.GONE);
                flashbackProgress.setVisibility(View.GONE);
                sigCapNone.setVisibility(View.GONE);

                selectDeselect.setClickable(mCursor.getCount() !=0);
                sigCapLoading.setVisibility(View.GONE);
            }
        }

        blinkProcessing();
    }

    /**
     * While CBSigCapManager reports a flashback, the spinner is shown and the check repeats every
     * 750 ms through a Handler bound to the calling thread's looper. Once the flashback ends,
     * polling stops but the spinner is left as is; screenHandling is what hides it.
     */
    private void blinkProcessing(){
        if (CBSigCapManager.isFlashback()) {
            flashbackProgress.setVisibility(View.VISIBLE);
            final Runnable r = new Runnable() {
                public void run() {
                    blinkProcessing();
                }
            };
            new Handler().postDelayed(r, 750);
        }
    }

    /**
     * Refetches the external sources. On success it starts a flashback, reloads the cursor and
     * re-runs setConnectedSignatureCapture, so the title, selection and re-auth flag reflect the
     * new account list. An HTTP 401 shows a session-expired alert whose OK logs out; other errors
     * are ignored.
     */
    private void getConnectedNetworks(){
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                CBSigCapManager.startFlashback();
                fetchRecordsFromDB(0);
                setConnectedSignatureCapture();
                updateSubtitle();
            }

            @Override
            public void error(final int statusCode) {
                if (statusCode == 401) {
                    SBCDialogFactory.INSTANCE.showAlertDialog(ESCCardsActivity.this, getResources().getString(R.string.session_expired), new DialogListener() {
                        @Override
                        public void ok() {
                            CBAccountManager.doLogout();
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra counts as unchanged, so only an explicit true reloads
            // the screen.
            boolean hasChanged = intent.getBooleanExtra("hasChanged", false);

            // Long-press mode is ended without animation before the reload, because the reload
            // discards the checked state and the cards that showed it.
            if (hasChanged) {
                // Something has changed refresh screen
                if(longPressMode)
                    exitLongPress(false);
                fetchRecordsFromDB(0);
            }

        }
    };

    /**
     * Inflates every row at once, with no view recycling, and starts each check as false. List
     * index, cursor position and CardHolder.position therefore stay equal until the next reload.
     */
    private void contactsDatasetChanged() {

        scrollContent.removeAllViews();
        cards.clear();
        mCheckedState = new ArrayList<>();
        for (int i = 0; i < mCursor.getCount(); i++) {
            addContactCard(getCardForItem(i), i);
            mCheckedState.add(false);
        }

    }

    /**
     * Builds a fresh card for one cursor row. The first and last name come from the cursor, and
     * everything else from the stored contact found by the row's _id. Empty fields are removed
     * from the layout, and the CardHolder is stored as the view's tag. openCard calls this again
     * for the detail copy, so the list card and the detail card never share views.
     */
    private View getCardForItem(final int position) {
        View convertView = View.inflate(ESCCardsActivity.this, R.layout.card_esc, null);

        final CardHolder viewHolder = new CardHolder();
        viewHolder.updateCount = ((TextView)convertView.findViewById(R.id.update_count));
        viewHolder.name = ((TextView)convertView.findViewById(R.id.name));
        viewHolder.jobLabel = ((TextView)convertView.findViewById(R.id.job_label));
        viewHolder.jobTitle = ((TextView)convertView.findViewById(R.id.job_title));
        viewHolder.cardContent = (LinearLayout)convertView.findViewById(R.id.card_content);
        viewHolder.cardJobContent = (LinearLayout)convertView.findViewById(R.id.esc_card_job_content);
        viewHolder.cardMainContent = (LinearLayout)convertView.findViewById(R.id.main_card_content);
        viewHolder.jobCompany = ((TextView)convertView.findViewById(R.id.job_company));
        viewHolder.emailLabel = ((TextView)convertView.findViewById(R.id.email_label));
        viewHolder.emailValue = ((TextView)convertView.findViewById(R.id.email_value));
        viewHolder.checkBox = (ImageView)convertView.findViewById(R.id.checkbox);
        viewHolder.dogEar = (ImageView)convertView.findViewById(R.id.dog_ear);
        viewHolder.backgroundContainer = (RelativeLayout) convertView.findViewById(R.id.esc_card_background_container);
        // Starts with the plain background. Fully new contacts switch to the dog-eared background
        // a few lines below.
        viewHolder.backgroundContainer.setBackgroundResource(R.drawable.card_background_nodogear);

        viewHolder.updateCount.setTypeface(TYPEFACE.museoSans300());
        viewHolder.name.setTypeface(TYPEFACE.museoSans700());
        viewHolder.jobLabel.setTypeface(TYPEFACE.museoSans300());
        viewHolder.jobTitle.setTypeface(TYPEFACE.museoSans500());
        viewHolder.jobCompany.setTypeface(TYPEFACE.museoSans500());
        viewHolder.emailLabel.setTypeface(TYPEFACE.museoSans300());
        viewHolder.emailValue.setTypeface(TYPEFACE.museoSans500());
        viewHolder.position = position;

        CSContactListBean contact = new CSContactListBean();

        // The cursor is moved before the column reads, because it reads its current row.
        mCursor.moveToPosition(position);
        contact.firstName = mCursor.getString(mCursor.getColumnIndex("firstName"));
        contact.lastName = mCursor.getString(mCursor.getColumnIndex("lastName"));
        contact.contactId = mCursor.getInt(mCursor.getColumnIndex("_id"));
        CBContactBean storedContact = CBSigCapData.getContact(contact.contactId);
        viewHolder.contactBean = storedContact;
        if (storedContact != null) {

            int primaryJobIndex = CBUtil.getPrimaryJobIndex(storedContact.jobs);
            // Uses the primary job only when the index is valid. For example, with 3 jobs and a
            // primary index of 1, the title and company come from jobs[1].
            contact.jobTitle = (storedContact.jobs != null && primaryJobIndex >= 0 && storedContact.jobs.size() > 0) ? storedContact.jobs.get(primaryJobIndex).title : "";
            contact.jobOrganization = (storedContact.jobs != null && primaryJobIndex >= 0 && storedContact.jobs.size() > 0) ? storedContact.jobs.get(primaryJobIndex).organization : "";
            contact.jobState = "";
            // The card face shows only the first email and the first phone. openCard later skips
            // the email that equals the face email, ignoring case.
            contact.email = (storedContact.emails != null && storedContact.emails.size() > 0) ? storedContact.emails.get(0).value : "";
            contact.emailState = (storedContact.emails != null && storedContact.emails.size() > 0) ? storedContact.emails.get(0).state : "";
            contact.phone = (storedContact.phones != null && storedContact.phones.size() > 0) ? storedContact.phones.get(0).value : "";
        }
        contact.position = position;

        // allNew marks a whole new contact, which gets the new-contact label and the dog-ear.
        // Otherwise the card reads as updated, and single fields whose state is "new" are
        // highlighted instead.
        viewHolder.updateCount.setText(viewHolder.contactBean.allNew ? R.string.new_contact : R.string.updated_info);
        viewHolder.dogEar.setVisibility(viewHolder.contactBean.allNew ? View.VISIBLE : View.GONE);
        if(viewHolder.contactBean.allNew)   viewHolder.backgroundContainer.setBackgroundResource(R.drawable.card_background);


        // Nulls become empty strings and values are trimmed, so the isEmpty checks and setText
        // calls below never see null for these fields.
        if(contact.firstName != null) contact.firstName = contact.firstName.trim();
        else contact.firstName = "";
        if(contact.lastName != null) contact.lastName = contact.lastName.trim();
        else contact.lastName = "";
        if(contact.jobTitle != null) contact.jobTitle = contact.jobTitle.trim();
        else contact.jobTitle = "";
        if(contact.jobOrganization != null) contact.jobOrganization = contact.jobOrganization.trim();
        else contact.jobOrganization = "";
        if(contact.email != null) contact.email = contact.email.trim();
        else contact.email = "";
        if(contact.phone != null) contact.phone = contact.phone.trim();
        else contact.phone = "";


        /** Set the name for the card **/
        if (!CommonUtils.isEmpty(contact.prefix) || !CommonUtils.isEmpty(contact.firstName)
                || !CommonUtils.isEmpty(contact.middleName) || !CommonUtils.isEmpty(contact.lastName)
                || !CommonUtils.isEmpty(contact.suffix)){
            // Each present part is followed by a space except the suffix. For example, first name
            // "Ann" and last name "Lee" give "Ann Lee " with a trailing space. With no name at
            // all, the email stands in as the name.
            String prefix = "", firstName = "", middleName = "", lastName = "", suffix = "";
            if(!CommonUtils.isEmpty(contact.prefix)) prefix = contact.prefix+" ";
            if(!CommonUtils.isEmpty(contact.firstName)) firstName = contact.firstName+" ";
            if(!CommonUtils.isEmpty(contact.middleName)) middleName = contact.middleName+" ";
            if(!CommonUtils.isEmpty(contact.lastName)) lastName = contact.lastName+" ";
            if(!CommonUtils.isEmpty(contact.suffix)) suffix = contact.suffix;
            viewHolder.name.setText(String.format("%s%s%s%s%s", prefix, firstName, middleName, lastName, suffix));
        }else if(!CommonUtils.isEmpty(contact.email))
            viewHolder.name.setText(contact.email);
        else
            viewHolder.name.setText("");

        viewHolder.jobCompany.setText(contact.jobOrganization);
        viewHolder.jobTitle.setText(contact.jobTitle);

        if (contact.jobState != null && contact.jobState.equals("new") && viewHolder.contactBean.allNew == false) {
                viewHolder.jobCompany.setBackgroundResource(R.drawable.esc_highlight);
                viewHolder.jobTitle.setBackgroundResource(R.drawable.esc_highlight);
        }

        // An empty email removes both its label and its value from the card face.
        if (contact.email.isEmpty()) {
            ((LinearLayout) convertView.findViewById(R.id.main_card_content)).removeView(viewHolder.emailLabel);
            ((LinearLayout) convertView.findViewById(R.id.main_card_content)).removeView(viewHolder.emailValue);
        } else {
            viewHolder.emailValue.setText(contact.email);
            if (contact.emailState != null && contact.emailState.equals("new") && viewHolder.contactBean.allNew == false) {
                    viewHolder.emailValue.setBackgroundResource(R.drawable.esc_highlight);
            }
        }

        if(viewHolder.jobCompany.getText().toString().trim().isEmpty()){
            ((LinearLayout) convertView.findViewById(R.id.main_card_content)).removeView(viewHolder.jobCompany);
            // Removed job fields are nulled in the holder, which is how the label logic below
            // tells which ones remain.
            viewHolder.jobCompany = null;
        }

        if(viewHolder.jobTitle.getText().toString().trim().isEmpty()){
            ((LinearLayout) convertView.findViewById(R.id.main_card_content)).removeView(viewHolder.jobTitle);
            viewHolder.jobTitle = null;
        }

        // With neither field present the label goes too. With only the title or only the company,
        // the matching label text is used. With both present, the layout's own label text stays.
        if(viewHolder.jobCompany == null && viewHolder.jobTitle == null)
            ((LinearLayout) convertView.findViewById(R.id.main_card_content)).removeView(viewHolder.jobLabel);
        else if(viewHolder.jobCompany == null && viewHolder.jobTitle != null){
            viewHolder.jobLabel.setText(getResources().getString(R.string.title_only));
        }else if(viewHolder.jobCompany != null && viewHolder.jobTitle == null){
            viewHolder.jobLabel.setText(getResources().getString(R.string.comp_only));
        }

        convertView.setTag(viewHolder);
        return convertView;
    }

    /**
     * Entry point for every card tap. While a detail is open or still being torn down, the tap is
     * ignored. In long-press mode it toggles the row's check and updates the title and bar.
     * Otherwise it builds a detail copy at the card's screen position, fades the overlay in over
     * 200 ms, slides the copy to the top over 300 ms, and then fills in the extra rows.
     */
    private void openCard(View v){

        final CardHolder tag = (CardHolder) v.getTag();
        if(tag == null)
            return;

        if(isDetailVisible)
            return;

        if(openedCard != null)
            return;

        if(longPressMode){

            // Only the tapped card's checkbox image is changed. The other cards keep the images
            // they already show.
            if(mCheckedState.get(tag.position)){
                mCheckedState.set(tag.position, false);
                tag.checkBox.setImageResource(R.drawable.ic_action_unchecked);
            }
            else {
                mCheckedState.set(tag.position, true);
                tag.checkBox.setImageResource(R.drawable.ic_action_checkedblue);
            }

            int checkedCount = getCheckedItemCount();
            // The title becomes the checked count; for example, two checked rows show "2
            // Selected".
            titleTextView.setText(String.format("%s Selected",String.valueOf(checkedCount)));

            if(checkedCount==0) {
                longPressButtonIgnore.setEnabled(false);
                longPressButtonSave.setEnabled(false);
            } else {
                longPressButtonIgnore.setEnabled(true);
                longPressButtonSave.setEnabled(true);
            }

            return;
        }

        // Clears any leftover detail content and turns layout transitions off, so the copy appears
        // without animation. The transition is switched on again just before the personal card is
        // added, so that card animates in.
        detailsScrollContent.removeAllViews();
        detailsScrollContent.setLayoutTransition(null);
        detailsContainer.setVisibility(View.VISIBLE);

        isDetailVisible = true;

        // The copy comes from a new inflation. The tapped view v only supplies the screen position
        // below.
        openedCard = getCardForItem(tag.position);
        openedCard.setClickable(false);

        int offsetValue = getResources().getDimensionPixelOffset(R.dimen.card_offset_nav);

        int[] screenLocation = new int[] { 0, 0 };
        v.getLocationOnScreen(screenLocation);

        // For example, a card at screen Y 600 with a 48 px status bar and a 100 px nav offset gets
        // a top margin of 452, so the copy starts exactly over the list card.
        openedCardOffset = screenLocation[1] - statusbarHeight - offsetValue;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, openedCardOffset, 0, 0);
        detailsScrollContent.addView(openedCard, layoutParams);

        ValueAnimator screenSpecAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        screenSpecAnimator.setDuration(200);
        screenSpecAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                screen.setAlpha(fraction);

                if (Build.VERSION.SDK_INT >= 21) {
                    listColor = mCursor.getCount() > 0 ? getResources().getColor(R.color.colorCardScreenBackground) : getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int toolbarColor = blendColors(listColor,screenColor,fraction);
                    getWindow().setStatusBarColor(toolbarColor);
                }
            }
        });

        // This is the params object just passed to addView, so writing its topMargin and
        // requesting layout moves the copy.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openedCard.getLayoutParams();

        final ValueAnimator mTopMarginAnim = ValueAnimator.ofInt(openedCardOffset, 0);
        mTopMarginAnim.setDuration(300);
        mTopMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();

                if (openedCard != null)
                    openedCard.requestLayout();

                float fraction = animation.getAnimatedFraction();
                detailsNav.setAlpha(fraction);
                bottomNav.setAlpha(fraction);
            }
        });

        // The animations run in sequence: the overlay fade ends, then the margin slide starts.
        screenSpecAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mTopMarginAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animationopenedCardOffset) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mTopMarginAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    isAnimating = false;
                    // Everything below runs only after the copy has reached the top. Extra jobs,
                    // work rows and the personal card are added to the copy, never to the list
                    // card.
                    CardHolder cardHolder = (CardHolder) openedCard.getTag();
                    CBContactBean contactBean = cardHolder.contactBean;

                    int primaryJobIndex = CBUtil.getPrimaryJobIndex(contactBean.jobs);

                    // Extra job rows appear only when there is more than one job. The primary job
                    // is skipped because the card face already shows it. For example, jobs CEO at
                    // X and one with only the company Y, with primary index 0, add a single row
                    // reading "Y".
                    if (contactBean.jobs != null && contactBean.jobs.size() > 1) {

                        int x = 0;

                        for (CBContactJobBean job : contactBean.jobs) {
                            if (x != primaryJobIndex && job != null) {
                                String row = "";
                                if (job.title != null && !job.title.isEmpty())
                                    row += job.title.trim();
                                if (job.organization != null && !job.organization.isEmpty()) {
                                    if (!row.isEmpty()) row += "\n";
                                    row += job.organization.trim();
                                }
                                if (!row.isEmpty()) {
                                    final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_esc_card, null);
                                    TextView titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                                    titleTextView.setTypeface(TYPEFACE.museoSans500());
                                    titleTextView.setText(row);
                                    TextView labelTextView = (TextView) convertView.findViewById(R.id.label);
                                    labelTextView.setTypeface(TYPEFACE.museoSans300());
                                    labelTextView.setText(R.string.comp_and_job);
                                    cardHolder.cardJobContent.addView(convertView);
                                }
                            }
                            x++;
                        }
                    }

                    //
                    // PERSONAL
                    //
                    personalCard = View.inflate(ESCCardsActivity.this, R.layout.card_siq_personal, null);
                    // The personal card collects rows whose type is not work-like, along with
                    // every social profile and the birthday. Work-like rows go into the copy's
                    // cardContent instead.
                    TextView titleTextView = ((TextView) personalCard.findViewById(R.id.personal_info));
                    titleTextView.setTypeface(TYPEFACE.museoSans500());
                    titleTextView = ((TextView) personalCard.findViewById(R.id.personal_info_sub));
                    titleTextView.setTypeface(TYPEFACE.museoSans300Italic());

                    LinearLayout contentView = (LinearLayout) personalCard.findViewById(R.id.main_card_content);


                    // Becomes true as soon as any row lands in the personal card, which decides at
                    // the end whether that card is shown at all.
                    boolean hasPersonal = false;

                    // Emails are skipped when blank, blocked, or equal to the face email ignoring
                    // case. A type containing "work" after lowercasing goes on the card; any other
                    // type, including null, goes to the personal card with an empty label.
                    if (contactBean.emails != null) {
                        for (CBEmailBean email : contactBean.emails) {
                            if (email.value == null || email.value.trim().isEmpty())
                                continue;
                            if (email.isblocked)
                                continue;

                            // skip the email already shown on the card
                            if (email.value.equalsIgnoreCase(cardHolder.emailValue.getText().toString()))
                                continue;

                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(email.value);

                            if (email.state != null && email.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(email.type != null ? email.type.toLowerCase() : "");
                            if (email.type != null && email.type.toLowerCase().contains("work")) {
                                cardHolder.cardContent.addView(convertView);
                            } else {
                                contentView.addView(convertView);
                                hasPersonal = true;
                            }
                        }
                    }

                    // A phone type containing "work" or "fax" goes on the card, so "Work Mobile"
                    // and "home fax" both stay there while "mobile" moves to the personal card.
                    // Values are shown through CBUtil.format.
                    if (contactBean.phones != null) {
                        for (CBPhoneBean phone : contactBean.phones) {
                            if (phone.value == null || phone.value.trim().isEmpty())
                                continue;
                            if (phone.isblocked)
                                continue;

                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(CBUtil.format(phone.value));

                            if (phone.state != null && phone.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(phone.type != null ? phone.type.toLowerCase() : "");
                            if (phone.type != null && (phone.type.toLowerCase().contains("work") || phone.type.toLowerCase().contains("fax"))) {
                                cardHolder.cardContent.addView(convertView);
                            } else {
                                contentView.addView(convertView);
                                hasPersonal = true;
                            }
                        }
                    }

                    // Urls stay on the card when their type contains "work" or "website", and go
                    // to the personal card otherwise.
                    if (contactBean.urls != null) {
                        for (CBUrlBean url : contactBean.urls) {
                            if (url.value == null || url.value.trim().isEmpty())
                                continue;
                            if (url.isblocked)
                                continue;

                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(url.value);

                            if (url.state != null && url.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(url.type != null ? url.type.toLowerCase() : "");
                            if (url.type != null && (url.type.toLowerCase().contains("work") || url.type.toLowerCase().contains("website"))) {
                                cardHolder.cardContent.addView(convertView);
                            } else {
                                contentView.addView(convertView);
                                hasPersonal = true;
                            }
                        }
                    }

                    // Every address goes on the card as a multi-line block. For example, "1 Main
                    // St", Springfield, IL, 62701 and US give "1 Main St", then "Springfield, IL
                    // 62701", then "US". A state with no postal code leaves a trailing space.
                    if (contactBean.addresses != null) {
                        for (CBAddressBean address : contactBean.addresses) {
                            if (address.value == null)
                                continue;
                            if (address.isblocked)
                                continue;

                            String row = "";
                            if (address.value.address1 != null && !address.value.address1.isEmpty())
                                row += address.value.address1;
                            if (address.value.address2 != null && !address.value.address2.isEmpty()) {
                                if (!row.isEmpty()) row += "\n";
                                row += address.value.address2;
                            }
                            String city = "";
                            if (!CommonUtils.isEmpty(address.value.city))
                                city += address.value.city;
                            if (!CommonUtils.isEmpty(address.value.stateOrProvince) || !CommonUtils.isEmpty(address.value.postalCode)) {
                                if (!CommonUtils.isEmpty(address.value.city))
                                    city += ", ";
                            }
                            if (!CommonUtils.isEmpty(address.value.stateOrProvince))
                                city += address.value.stateOrProvince + " ";
                            if (!CommonUtils.isEmpty(address.value.postalCode))
                                city += address.value.postalCode;
                            if (!city.isEmpty()) {
                                if (!row.isEmpty()) row += "\n";
                                row += city;
                            }
                            if (address.value.countryName != null && !address.value.countryName.isEmpty()) {
                                if (!row.isEmpty()) row += "\n";
                                row += address.value.countryName;
                            }
                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_esc_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(row);

                            if (address.state != null && address.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(getString(R.string.address_caps).toLowerCase());
                            cardHolder.cardContent.addView(convertView);
                        }
                    }

                    // Instant-message entries are sorted like emails: a type containing "work"
                    // stays on the card and anything else is personal.
                    if (contactBean.ims != null) {
                        for (CBImBean im : contactBean.ims) {
                            if (im.value == null || im.value.isEmpty())
                                continue;
                            if (im.isblocked)
                                continue;

                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(im.value);

                            if (im.state != null && im.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(im.type != null ? im.type.toLowerCase() : "");
                            if (im.type != null && im.type.toLowerCase().contains("work")) {
                                cardHolder.cardContent.addView(convertView);
                            } else {
                                contentView.addView(convertView);
                                hasPersonal = true;
                            }
                        }
                    }

                    // Social profiles always go to the personal card, labelled with their
                    // lowercased profile type.
                    if (contactBean.socialProfiles != null && contactBean.socialProfiles.size() > 0) {
                        for (CBSocialProfileBean sp : contactBean.socialProfiles) {
                            if (sp.value == null || sp.value.url == null || sp.value.url.isEmpty())
                                continue;
                            if (sp.isblocked)
                                continue;

                            final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                            titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                            titleTextView.setTypeface(TYPEFACE.museoSans500());
                            titleTextView.setText(sp.value.url);

                            if (sp.state != null && sp.state.equals("new") && contactBean.allNew == false)
                                    titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                            titleTextView = (TextView) convertView.findViewById(R.id.label);
                            titleTextView.setTypeface(TYPEFACE.museoSans300());
                            titleTextView.setText(sp.value.profileType != null ? sp.value.profileType.toLowerCase() : "");

                            contentView.addView(convertView);
                            hasPersonal = true;
                        }
                    }

                    // birthday
                    if (contactBean.profile != null && contactBean.profile.birthDay > 0 && contactBean.profile.birthMonth > 0) {
                        // A birthday is shown only when both day and month are positive.
                        final View convertView = View.inflate(ESCCardsActivity.this, R.layout.row_siq_card, null);
                        titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
                        titleTextView.setTypeface(TYPEFACE.museoSans500());
                        // The Date constructor takes the year minus 1900 and a zero-based month.
                        // The "MMMM d" pattern in US format drops the year, so month 3 day 14
                        // shows "March 14".
                        Date dt = new Date(contactBean.profile.birthYear - 1900, contactBean.profile.birthMonth - 1, contactBean.profile.birthDay);
                        titleTextView.setText(new SimpleDateFormat("MMMM d", Locale.US).format(dt));

                        if (contactBean.profile != null && contactBean.profile.state != null && contactBean.profile.state.equals("new") && contactBean.allNew == false)
                                titleTextView.setBackgroundResource(R.drawable.esc_highlight);

                        titleTextView = (TextView) convertView.findViewById(R.id.label);
                        titleTextView.setTypeface(TYPEFACE.museoSans300());
                        titleTextView.setText(R.string.birthday_lower);
                        contentView.addView(convertView);
                        hasPersonal = true;
                    }

                    // The personal card is attached only when it has rows. Otherwise the field is
                    // nulled so the close paths skip removing it.
                    if (hasPersonal) {
                        detailsScrollContent.setLayoutTransition(new LayoutTransition());
                        detailsScrollContent.addView(personalCard);
                    } else {
                        personalCard = null;
                    }
                    // The buttons are enabled only after every detail row exists, so save, ignore
                    // and problem cannot act on a half-built detail.
                    enableOpenedCardButtons();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animationopenedCardOffset) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Set before the first animator starts, so the back key is consumed from the very first
        // frame.
        isAnimating = true;

        screenSpecAnimator.start();
        // Clears the SF button styling and preferences if no session token is stored, before the
        // user can press Save.
        checkForSFSession();
    }

    /**
     * Appends the card and hooks up taps and long presses. A long press enters multi-select mode
     * only when no detail is open and the mode is not already on. In that case the pressed card
     * starts checked, every checkbox appears, and the bottom bar slides in.
     */
    private void addContactCard(View cardView, final int position) {
        scrollContent.addView(cardView);

        cards.add(cardView);
        cardMap.put(position, cardView);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openCard(view);
            }
        });

        cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Returning false leaves the press unconsumed, so Android still delivers a click
                // on release. In long-press mode that click toggles the card through openCard.
                if (isDetailVisible)
                    return false;

                if (openedCard != null)
                    return false;

                //start longpress

                if (longPressMode)
                    return false;

                CardHolder tag = (CardHolder) view.getTag();
                if(tag == null)
                    return false;
                // The pressed row is checked first, so the mode starts with one selection and the
                // bar's buttons are enabled below.
                mCheckedState.set(tag.position, true);

                longPressMode = true;

                // Every card gets a visible, unchecked box. The pressed card is switched to
                // checked after the loop.
                for (View card : cards) {

                    CardHolder viewHolder = (CardHolder) card.getTag();
                    if (viewHolder == null)
                        continue;

                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.setImageResource(R.drawable.ic_action_unchecked);
                }

                tag.checkBox.setImageResource(R.drawable.ic_action_checkedblue);
                titleTextView.setText("1 Selected");
                // The title stops opening the account menu while in selection mode. exitLongPress
                // and fetchRecords make it clickable again.
                titleTextView.setClickable(false);
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                updateSubtitle();


                // The bar starts 114 dp below its place. The animator runs from 1 to 0, so the
                // translation goes from that distance to 0 while the alpha rises from 0 to 1 over
                // 200 ms.
                final int translateY = CBUtil.convertDpToPixels(114,ESCCardsActivity.this);
                longPressBottomNav.setTranslationY(translateY);
                longPressBottomNav.setVisibility(View.VISIBLE);
                longPressButtonIgnore.setEnabled(true);
                longPressButtonSave.setEnabled(true);

                ValueAnimator navAnimator = ValueAnimator.ofFloat(1.0f,0.0f);
                navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        longPressBottomNav.setTranslationY((Float)animation.getAnimatedValue() * translateY);
                        longPressBottomNav.setAlpha(animation.getAnimatedFraction());
                    }
                });
                navAnimator.setDuration(200);
                navAnimator.start();

                checkForSFSession();
                return true;
            }
        });
    }

    /**
     * Back-key close. It unchecks the opened row, strips the added job and contact containers and
     * the personal card from the detail, and starts the slide-back animation after 500 ms.
     */
    private void closeCard(){

        if (isDetailVisible == false)
            return;

        if (openedCard == null)
            return;

        final CardHolder cardHolder = (CardHolder) openedCard.getTag();
        mCheckedState.set(cardHolder.position, false);

        cardHolder.cardMainContent.removeView(cardHolder.cardJobContent);
        cardHolder.cardMainContent.removeView(cardHolder.cardContent);



        if (personalCard != null)
            detailsScrollContent.removeView(personalCard);
        personalCard = null;

        Runnable r = new Runnable() {
            public void run() {
                animateCloseCard();
            }
        };
        new Handler().postDelayed(r, 500);
    }

    /**
     * Slides the copy back down to its list position over 200 ms while the navs fade out. The
     * overlay then fades over 200 ms as the status bar tint blends back to the list color. At the
     * end the detail is removed and the flags are reset.
     */
    private void animateCloseCard() {

        if (openedCard == null)
            return;

        CardHolder cardHolder = (CardHolder) openedCard.getTag();

        if (cardHolder == null)
            return;

        // Two back presses within the 500 ms delay schedule two runs. The removed flag lets only
        // the first one animate.
        if (cardHolder.removed)
            return;

        cardHolder.removed = true;

        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) openedCard.getLayoutParams();

        // Runs in reverse of the opening slide, from margin 0 back to openedCardOffset, so the
        // copy lands over its list card.
        final ValueAnimator mTopMarginAnim = ValueAnimator.ofInt(0, openedCardOffset);
        mTopMarginAnim.setDuration(200);
        mTopMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.topMargin = (Integer) animation.getAnimatedValue();

                openedCard.requestLayout();

                float fraction = 1.0f - animation.getAnimatedFraction();
                detailsNav.setAlpha(fraction);
                bottomNav.setAlpha(fraction);
            }
        });

        ValueAnimator screenSpecAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        screenSpecAnimator.setDuration(200);
        screenSpecAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                screen.setAlpha(fraction);

                if (Build.VERSION.SDK_INT >= 21) {
                    // The closing tint always ends on the cards-layout top color, unlike
                    // closeCardQuick, which picks its color from the row count.
                    listColor = getResources().getColor(R.color.colorCardsLayoutBackgroundTop);
                    int toolbarColor = blendColors(listColor,screenColor,fraction);
                    getWindow().setStatusBarColor(toolbarColor);
                }
            }
        });

        // The animations run in sequence: the margin slide ends, then the overlay fade starts.
        mTopMarginAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                screenSpecAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        screenSpecAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // openedCard is cleared only here, so openCard keeps ignoring taps until the close
                // animation has finished.
                detailsScrollContent.removeView(openedCard);
                openedCard = null;
                isDetailVisible = false;
                detailsContainer.setVisibility(View.INVISIBLE);
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });



        mTopMarginAnim.start();

        isAnimating = true;
    }

    /**
     * While an animation runs, every key is consumed. Back first closes an open detail, then
     * leaves long-press mode, and only otherwise falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (isAnimating == true)
            return true;
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                if (isDetailVisible) {
                    closeCard();
                    return true;
                }
                if (longPressMode){
                    exitLongPress(true);
                    return true;
                }
                break;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Leaves selection mode. It hides every checkbox, clears every check, and restores the title,
     * its menu arrow and the subtitle. The bar slides down by its measured height, either over 200
     * ms or at once when animate is false.
     */
    private void exitLongPress(boolean animate) {

        longPressMode = false;

        for (View card : cards) {
            CardHolder viewHolder = (CardHolder) card.getTag();
            if(viewHolder == null)
                continue;

            viewHolder.checkBox.setVisibility(View.GONE);
        }

        // Every entry is cleared, not only the visible ones, so a later single-card save cannot
        // pick up rows left over from the selection.
        for (int i = 0; i < mCheckedState.size(); i++) {
            mCheckedState.set(i, false);
        }
        titleTextView.setText(nonSelectedTitle);
        titleTextView.setClickable(true);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_arrowexpand, 0);
        updateSubtitle();

        final int translateY = longPressBottomNav.getMeasuredHeight();
        // The receiver passes false, since a reload follows at once. The back key passes true.
        if (animate) {
            longPressBottomNav.setTranslationY(translateY);
            ValueAnimator navAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            navAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    longPressBottomNav.setTranslationY((Float) animation.getAnimatedValue() * translateY);
                    longPressBottomNav.setAlpha(1.0f - animation.getAnimatedFraction());
                }
            });
            navAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    longPressBottomNav.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            navAnimator.setDuration(200);
            navAnimator.start();
        } else {
            longPressBottomNav.setTranslationY(translateY);
            longPressBottomNav.setAlpha(0.0f);
            longPressBottomNav.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Mixes each color channel linearly: ratio 0 gives color1 and ratio 1 gives color2. For
     * example, red channels 200 and 100 at ratio 0.25 give 100*0.25 + 200*0.75 = 175. The result
     * is opaque and truncated by the int cast.
     */
    private int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color2) * ratio + Color.red(color1) * inverseRatio;
        float g = Color.green(color2) * ratio + Color.green(color1) * inverseRatio;
        float b = Color.blue(color2) * ratio + Color.blue(color1) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Runs whenever a card opens or long-press mode starts. With no stored token, the Save buttons
     * lose the SF artwork and four SF preferences are cleared, which also brings back the export
     * prompt for a later session.
     */
    private void checkForSFSession(){
        if(!isSalesforceLoggedIn()){
            longPressButtonSave.setBackgroundResource(R.drawable.button_lp_save);
            btnSave.setBackgroundResource(R.drawable.button_save);
            SharePrefsDataProvider.getInstance().setSFEnterpriseLicenseStatus(false);
            SharePrefsDataProvider.getInstance().setESCAutoExportSF(false);
            SharePrefsDataProvider.getInstance().setHideESCExportSFPopup(false);
            SharePrefsDataProvider.getInstance().setSFSigCaptureProduct(false);
        }
    }

    /**
     * Per-card view references and row data, kept in the view's tag. position indexes the cursor,
     * cards and mCheckedState. contactBean is whatever CBSigCapData.getContact returned for the
     * row.
     */
    private static class CardHolder {

        /**
         * Set by animateCloseCard so a second scheduled close run on the same detail copy does
         * nothing.
         */
        boolean removed;
        int position;
        private TextView updateCount;
        private TextView name;
        private TextView jobLabel;
        private TextView jobTitle;
        /**
         * jobTitle and jobCompany are nulled when getCardForItem removes an empty field from the
         * layout.
         */
        private TextView jobCompany;
        private TextView emailLabel;
        private TextView emailValue;
        private ImageView checkBox;
        private ImageView dogEar;
        private RelativeLayout backgroundContainer;
        CBContactBean contactBean;
        /**
         * Containers in the detail copy that openCard fills with work rows and extra jobs.
         * closeCard removes them from cardMainContent before the slide-back.
         */
        LinearLayout cardContent;
        LinearLayout cardJobContent;
        LinearLayout cardMainContent;
    }
}
