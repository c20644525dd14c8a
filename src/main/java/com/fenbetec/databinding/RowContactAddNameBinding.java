/*
 * Holds typed references to the views of the row_contact_add_name layout. An inflate overload
 * builds the tree and hands the root to bind. bind finds each required child by ID and stores the
 * root RelativeLayout twice, as rootView and as contactDetails. If any child is missing, it throws
 * a NullPointerException that names the first missing ID.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

@SuppressWarnings("ConstantConditions")
public final class RowContactAddNameBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView avatarText;

  /**
   * Same object as rootView; bind fills it by casting the root, not by a search.
   */
  @NonNull
  public final RelativeLayout contactDetails;

  @NonNull
  public final EditText firstname;

  @NonNull
  public final EditText lastname;

  @NonNull
  public final ImageView photo;

  private RowContactAddNameBinding(@NonNull RelativeLayout rootView, @NonNull ImageView avatar,
      @NonNull TextView avatarText, @NonNull RelativeLayout contactDetails,
      @NonNull EditText firstname, @NonNull EditText lastname, @NonNull ImageView photo) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarText = avatarText;
    this.contactDetails = contactDetails;
    this.firstname = firstname;
    this.lastname = lastname;
    this.photo = photo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowContactAddNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowContactAddNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lets the root's layout_ attributes resolve even when not attaching; attachToParent
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.row_contact_add_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowContactAddNameBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that, on a break, it holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, R.id.avatar);
      if (avatar == null) {
        break missingId;
      }

      // The ID is avatar_text while the field is avatarText; the ID spelling is what the exception
      // message shows.
      id = R.id.avatar_text;
      TextView avatarText = ViewBindings.findChildViewById(rootView, R.id.avatar_text);
      if (avatarText == null) {
        break missingId;
      }

      // id still holds avatar_text here, but a cast cannot yield null; a root that is not a
      // RelativeLayout throws ClassCastException before firstname is searched.
      RelativeLayout contactDetails = (RelativeLayout) rootView;

      id = R.id.firstname;
      // Must be an EditText or subclass; another view class under this ID throws
      // ClassCastException on assignment.
      EditText firstname = ViewBindings.findChildViewById(rootView, R.id.firstname);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.lastname;
      EditText lastname = ViewBindings.findChildViewById(rootView, R.id.lastname);
      if (lastname == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, R.id.photo);
      if (photo == null) {
        break missingId;
      }

      // Reached only when avatar, avatarText, firstname, lastname and photo were all found.
      return new RowContactAddNameBinding((RelativeLayout) rootView, avatar, avatarText,
          contactDetails, firstname, lastname, photo);
    }
    // Turns the numeric id into its "package:id/name" form, for example ending in id/lastname when
    // lastname is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
