/*
 * Binds the actionbar_filter layout, whose root is a RelativeLayout, to sixteen typed public view
 * fields. inflate inflates without attaching, optionally adds the result to parent and passes it
 * to bind. bind resolves fifteen child IDs one after another and takes the root itself for
 * actionbarFilter. It either returns a binding with every field set or throws a
 * NullPointerException naming the first ID that was not found. The constructor is private, so bind
 * is the only way to obtain an instance.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class ActionbarFilterBinding implements ViewBinding {
    /**
     * The root passed to bind; actionbarFilter refers to this same object.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout actionBarFilterScrollContent;

    /**
     * Not looked up by ID: bind assigns the cast root here, so this field and getRoot return the
     * same view, and this field can never cause a missing-ID failure.
     */
    @NonNull
    public final RelativeLayout actionbarFilter;

    @NonNull
    public final LinearLayout actionbarMenu;

    /**
     * Declared as plain View, so the lookup accepts any view class with this ID; the same holds
     * for the two separator fields below.
     */
    @NonNull
    public final View actionbarSunscreen;

    @NonNull
    public final RelativeLayout connectAccountLayout;

    @NonNull
    public final RelativeLayout manageEmailLayout;

    @NonNull
    public final LinearLayout optionConnectAdditionalEmail;

    @NonNull
    public final ImageView optionConnectAdditionalEmailImage;

    @NonNull
    public final TextView optionConnectAdditionalEmailText;

    @NonNull
    public final RelativeLayout optionConnectAdditionalLayout;

    @NonNull
    public final LinearLayout optionManageConnectedEmail;

    @NonNull
    public final ImageView optionManageConnectedEmailImage;

    @NonNull
    public final TextView optionManageConnectedEmailText;

    @NonNull
    public final RelativeLayout optionManageEmailLayoutLayout;

    @NonNull
    public final View optionSeparator;

    @NonNull
    public final View optionSeparatorAddEmail;

    /**
     * Arguments must follow the field order exactly, since several neighbours share a type and a
     * swapped pair would still compile.
     */
    private ActionbarFilterBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout actionBarFilterScrollContent,
            @NonNull RelativeLayout actionbarFilter, @NonNull LinearLayout actionbarMenu,
            @NonNull View actionbarSunscreen, @NonNull RelativeLayout connectAccountLayout,
            @NonNull RelativeLayout manageEmailLayout,
            @NonNull LinearLayout optionConnectAdditionalEmail,
            @NonNull ImageView optionConnectAdditionalEmailImage,
            @NonNull TextView optionConnectAdditionalEmailText,
            @NonNull RelativeLayout optionConnectAdditionalLayout,
            @NonNull LinearLayout optionManageConnectedEmail,
            @NonNull ImageView optionManageConnectedEmailImage,
            @NonNull TextView optionManageConnectedEmailText,
            @NonNull RelativeLayout optionManageEmailLayoutLayout,
            @NonNull View optionSeparator, @NonNull View optionSeparatorAddEmail) {
        this.rootView = rootView;
        this.actionBarFilterScrollContent = actionBarFilterScrollContent;
        this.actionbarFilter = actionbarFilter;
        this.actionbarMenu = actionbarMenu;
        this.actionbarSunscreen = actionbarSunscreen;
        this.connectAccountLayout = connectAccountLayout;
        this.manageEmailLayout = manageEmailLayout;
        this.optionConnectAdditionalEmail = optionConnectAdditionalEmail;
        this.optionConnectAdditionalEmailImage = optionConnectAdditionalEmailImage;
        this.optionConnectAdditionalEmailText = optionConnectAdditionalEmailText;
        this.optionConnectAdditionalLayout = optionConnectAdditionalLayout;
        this.optionManageConnectedEmail = optionManageConnectedEmail;
        this.optionManageConnectedEmailImage = optionManageConnectedEmailImage;
        this.optionManageConnectedEmailText = optionManageConnectedEmailText;
        this.optionManageEmailLayoutLayout = optionManageEmailLayoutLayout;
        this.optionSeparator = optionSeparator;
        this.optionSeparatorAddEmail = optionSeparatorAddEmail;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActionbarFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActionbarFilterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so parent only supplies layout parameters. Attaching is done by
        // addView afterwards, which requires parent to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.actionbar_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActionbarFilterBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup writes its ID to id before searching, so breaking out of this block leaves
        // id at the view that failed. For example, if optionConnectAdditionalEmailText is missing,
        // the message names it and the seven lookups after it are skipped.
        missingId: {
            id = R.id.action_bar_filter_scroll_content;
            // findChildViewById is generic and returns whatever type the assignment expects. A
            // view found under this ID but of another class therefore throws ClassCastException
            // here instead of taking the missing-ID path.
            LinearLayout actionBarFilterScrollContent = ViewBindings.findChildViewById(rootView, id);
            if (actionBarFilterScrollContent == null) {
                break missingId;
            }

            // The root layout itself is the actionbar_filter view
            RelativeLayout actionbarFilter = (RelativeLayout) rootView;

            // Lookups resume here after the root cast above. A root that is not a RelativeLayout
            // has already thrown ClassCastException, so this and the later lookups only run on a
            // RelativeLayout root.
            id = R.id.actionbarMenu;
            LinearLayout actionbarMenu = ViewBindings.findChildViewById(rootView, id);
            if (actionbarMenu == null) {
                break missingId;
            }

            id = R.id.actionbar_sunscreen;
            View actionbarSunscreen = ViewBindings.findChildViewById(rootView, id);
            if (actionbarSunscreen == null) {
                break missingId;
            }

            // connectAccountLayout and manageEmailLayout are requested as RelativeLayout, so the
            // layout must declare them with that class or a subclass.
            id = R.id.connectAccountLayout;
            RelativeLayout connectAccountLayout = ViewBindings.findChildViewById(rootView, id);
            if (connectAccountLayout == null) {
                break missingId;
            }

            id = R.id.manageEmailLayout;
            RelativeLayout manageEmailLayout = ViewBindings.findChildViewById(rootView, id);
            if (manageEmailLayout == null) {
                break missingId;
            }

            id = R.id.optionConnectAdditionalEmail;
            LinearLayout optionConnectAdditionalEmail = ViewBindings.findChildViewById(rootView, id);
            if (optionConnectAdditionalEmail == null) {
                break missingId;
            }

            id = R.id.optionConnectAdditionalEmailImage;
            ImageView optionConnectAdditionalEmailImage = ViewBindings.findChildViewById(rootView, id);
            if (optionConnectAdditionalEmailImage == null) {
                break missingId;
            }

            id = R.id.optionConnectAdditionalEmailText;
            TextView optionConnectAdditionalEmailText = ViewBindings.findChildViewById(rootView, id);
            if (optionConnectAdditionalEmailText == null) {
                break missingId;
            }

            // Nothing here checks how these views nest; each ID is searched from the root, so a
            // view is found wherever it sits below it.
            id = R.id.optionConnectAdditionalLayout;
            RelativeLayout optionConnectAdditionalLayout = ViewBindings.findChildViewById(rootView, id);
            if (optionConnectAdditionalLayout == null) {
                break missingId;
            }

            id = R.id.optionManageConnectedEmail;
            LinearLayout optionManageConnectedEmail = ViewBindings.findChildViewById(rootView, id);
            if (optionManageConnectedEmail == null) {
                break missingId;
            }

            id = R.id.optionManageConnectedEmailImage;
            ImageView optionManageConnectedEmailImage = ViewBindings.findChildViewById(rootView, id);
            if (optionManageConnectedEmailImage == null) {
                break missingId;
            }

            id = R.id.optionManageConnectedEmailText;
            TextView optionManageConnectedEmailText = ViewBindings.findChildViewById(rootView, id);
            if (optionManageConnectedEmailText == null) {
                break missingId;
            }

            id = R.id.optionManageEmailLayoutLayout;
            RelativeLayout optionManageEmailLayoutLayout = ViewBindings.findChildViewById(rootView, id);
            if (optionManageEmailLayoutLayout == null) {
                break missingId;
            }

            id = R.id.optionSeparator;
            View optionSeparator = ViewBindings.findChildViewById(rootView, id);
            if (optionSeparator == null) {
                break missingId;
            }

            id = R.id.optionSeparatorAddEmail;
            View optionSeparatorAddEmail = ViewBindings.findChildViewById(rootView, id);
            if (optionSeparatorAddEmail == null) {
                break missingId;
            }

            // The root is cast again here for rootView, so rootView and actionbarFilter receive
            // the same object.
            return new ActionbarFilterBinding((RelativeLayout) rootView, actionBarFilterScrollContent, actionbarFilter, actionbarMenu, actionbarSunscreen, connectAccountLayout, manageEmailLayout, optionConnectAdditionalEmail, optionConnectAdditionalEmailImage, optionConnectAdditionalEmailText, optionConnectAdditionalLayout, optionManageConnectedEmail, optionManageConnectedEmailImage, optionManageConnectedEmailText, optionManageEmailLayoutLayout, optionSeparator, optionSeparatorAddEmail);
        }
        // Reached only through a break, with id set to the first ID whose lookup returned null.
        // getResourceName turns it into the package:type/name form used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
