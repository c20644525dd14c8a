/*
 * Gives typed access to the views of the jigsaw_login layout: two EditText fields, a Button and
 * two TextViews under a LinearLayout root. Both inflate overloads build the view tree and pass its
 * root to bind. bind resolves the five children in a fixed order and either returns an instance
 * holding all of them or throws, naming the first one absent. Callers place getRoot on screen and
 * read or wire the public fields.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class JigsawLoginBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText email;

    @NonNull
    public final Button login;

    @NonNull
    public final EditText password;

    @NonNull
    public final TextView recoverPassword;

    @NonNull
    public final TextView register;

    /**
     * Private, so every instance comes from bind, which calls this only after all five lookups
     * returned non-null views.
     */
    private JigsawLoginBinding(@NonNull LinearLayout rootView, @NonNull EditText email,
            @NonNull Button login, @NonNull EditText password,
            @NonNull TextView recoverPassword, @NonNull TextView register) {
        this.rootView = rootView;
        this.email = email;
        this.login = login;
        this.password = password;
        this.recoverPassword = recoverPassword;
        this.register = register;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static JigsawLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's XML layout parameters are not matched to any container, and
        // the caller must add getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static JigsawLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params suited to that parent
        // without attaching. Attaching then happens only when asked, and in that case parent must
        // be non-null.
        View root = inflater.inflate(R.layout.jigsaw_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static JigsawLoginBinding bind(@NonNull View rootView) {
        // Look up each required child; on the first missing one, report its resource name.
        int id;
        // id always holds the ID being looked up, so after a break it names the view that failed.
        // For example, if email is found but login is null, id is R.id.login and the message ends
        // with a name of the form package:id/login.
        missingId: {
            id = R.id.email;
            EditText email = ViewBindings.findChildViewById(rootView, id);
            if (email == null) {
                break missingId;
            }

            id = R.id.login;
            Button login = ViewBindings.findChildViewById(rootView, id);
            if (login == null) {
                break missingId;
            }

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.recover_password;
            TextView recoverPassword = ViewBindings.findChildViewById(rootView, id);
            if (recoverPassword == null) {
                break missingId;
            }

            id = R.id.register;
            TextView register = ViewBindings.findChildViewById(rootView, id);
            if (register == null) {
                break missingId;
            }

            // The cast requires the root to be a LinearLayout; any other root type throws
            // ClassCastException.
            return new JigsawLoginBinding((LinearLayout) rootView, email, login, password,
                    recoverPassword, register);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
