/*
 * Turns the edit_scanned_item layout into typed fields under a ScrollView root: an image view, a
 * bottom toolbar, a category spinner, delete and save buttons, an edit text, a table layout with
 * two rows and two text views. inflate builds the tree and passes its root to bind, which checks
 * eleven views by id in a fixed order and fails on the first absent one. Callers holding an
 * instance reach the whole screen through these fields and getRoot.
 */
package com.fenbetec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenbetec.R;

public final class EditScannedItemBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView BizCardImageView;

  @NonNull
  public final LinearLayout BottomToolBar;

  @NonNull
  public final Spinner Category;

  @NonNull
  public final Button DeleteFieldButton;

  @NonNull
  public final EditText EditData;

  @NonNull
  public final Button SaveChangesButton;

  @NonNull
  public final TableLayout TableLayout01;

  @NonNull
  public final TableRow TableRow01;

  @NonNull
  public final TableRow TableRow02;

  @NonNull
  public final TextView TextView01;

  @NonNull
  public final TextView TextView02;

  private EditScannedItemBinding(@NonNull ScrollView rootView,
      @NonNull ImageView BizCardImageView, @NonNull LinearLayout BottomToolBar,
      @NonNull Spinner Category, @NonNull Button DeleteFieldButton, @NonNull EditText EditData,
      @NonNull Button SaveChangesButton, @NonNull TableLayout TableLayout01,
      @NonNull TableRow TableRow01, @NonNull TableRow TableRow02, @NonNull TextView TextView01,
      @NonNull TextView TextView02) {
    this.rootView = rootView;
    this.BizCardImageView = BizCardImageView;
    this.BottomToolBar = BottomToolBar;
    this.Category = Category;
    this.DeleteFieldButton = DeleteFieldButton;
    this.EditData = EditData;
    this.SaveChangesButton = SaveChangesButton;
    this.TableLayout01 = TableLayout01;
    this.TableRow01 = TableRow01;
    this.TableRow02 = TableRow02;
    this.TextView01 = TextView01;
    this.TextView02 = TextView02;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EditScannedItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached; the caller must add getRoot() to a container or set it as content itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditScannedItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; addView below attaches, and it throws
    // NullPointerException if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.edit_scanned_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditScannedItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order from BizCardImageView to TextView02, each assigning id first.
    // With BizCardImageView and BottomToolBar present but Category absent, the break leaves id at
    // R.id.Category and the later eight views are never searched.
    missingId: {
      id = R.id.BizCardImageView;
      ImageView BizCardImageView = ViewBindings.findChildViewById(rootView, id);
      if (BizCardImageView == null) {
        break missingId;
      }

      id = R.id.BottomToolBar;
      LinearLayout BottomToolBar = ViewBindings.findChildViewById(rootView, id);
      if (BottomToolBar == null) {
        break missingId;
      }

      id = R.id.Category;
      Spinner Category = ViewBindings.findChildViewById(rootView, id);
      if (Category == null) {
        break missingId;
      }

      id = R.id.DeleteFieldButton;
      Button DeleteFieldButton = ViewBindings.findChildViewById(rootView, id);
      if (DeleteFieldButton == null) {
        break missingId;
      }

      id = R.id.EditData;
      EditText EditData = ViewBindings.findChildViewById(rootView, id);
      if (EditData == null) {
        break missingId;
      }

      id = R.id.SaveChangesButton;
      Button SaveChangesButton = ViewBindings.findChildViewById(rootView, id);
      if (SaveChangesButton == null) {
        break missingId;
      }

      // TableRow01 and TableRow02 are found from the root, like every other view here, not from
      // TableLayout01, so the fields do not show where the rows sit in the tree.
      id = R.id.TableLayout01;
      TableLayout TableLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (TableLayout01 == null) {
        break missingId;
      }

      id = R.id.TableRow01;
      TableRow TableRow01 = ViewBindings.findChildViewById(rootView, id);
      if (TableRow01 == null) {
        break missingId;
      }

      id = R.id.TableRow02;
      TableRow TableRow02 = ViewBindings.findChildViewById(rootView, id);
      if (TableRow02 == null) {
        break missingId;
      }

      id = R.id.TextView01;
      TextView TextView01 = ViewBindings.findChildViewById(rootView, id);
      if (TextView01 == null) {
        break missingId;
      }

      id = R.id.TextView02;
      TextView TextView02 = ViewBindings.findChildViewById(rootView, id);
      if (TextView02 == null) {
        break missingId;
      }

      // Runs only after all eleven lookups succeed; the ScrollView cast throws ClassCastException
      // if the layout's root is of another type.
      return new EditScannedItemBinding((ScrollView) rootView, BizCardImageView, BottomToolBar,
          Category, DeleteFieldButton, EditData, SaveChangesButton, TableLayout01, TableRow01,
          TableRow02, TextView01, TextView02);
    }
    // id here is the last one assigned before the break, so the message names exactly one missing
    // view even if more are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
