/*
 * Binds a selectable customer row: a LinearLayout root holding a CheckBox and two TextViews. Both
 * inflate overloads create the row and pass it to bind. bind resolves the three child IDs in order
 * and builds the object only if all exist; otherwise it throws with the first missing ID.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ItemCustomerCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxSelect;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textPhone;

  private ItemCustomerCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxSelect, @NonNull TextView textName, @NonNull TextView textPhone) {
    this.rootView = rootView;
    this.checkboxSelect = checkboxSelect;
    this.textName = textName;
    this.textPhone = textPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomerCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requires a non-null parent whenever attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static ItemCustomerCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only for layout params; with attachment off, the returned view is the row
    // root that bind needs.
    View root = inflater.inflate(R.layout.item_customer_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomerCheckboxBinding bind(@NonNull View rootView) {
    // Remembers the ID just looked up, so a break out of the block reports that ID.
    int id;
    missingId: {
      id = R.id.checkboxSelect;
      CheckBox checkboxSelect = ViewBindings.findChildViewById(rootView, id);
      if (checkboxSelect == null) {
        break missingId;
      }

      id = R.id.textName;
      TextView textName = ViewBindings.findChildViewById(rootView, id);
      if (textName == null) {
        break missingId;
      }

      id = R.id.textPhone;
      TextView textPhone = ViewBindings.findChildViewById(rootView, id);
      if (textPhone == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout.
      return new ItemCustomerCheckboxBinding((LinearLayout) rootView, checkboxSelect, textName,
          textPhone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
