/*
 * Looks up the views of the activity_setup_wizard layout by resource id and holds them as typed,
 * non-null fields, so callers can use them without findViewById or casts. A caller either uses
 * inflate, which inflates the layout and hands its root to bind, or calls bind directly on a view
 * it already has. bind checks twenty-one ids in a fixed order and builds the object only if every
 * one is found under the root. The first id that is not found stops the search with a
 * NullPointerException that names it. Once built, the object only holds references and keeps no
 * other state.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ir.dordabex.customermanager.R;

public final class ActivitySetupWizardBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonFinish;

  @NonNull
  public final TextInputEditText editAccount1;

  @NonNull
  public final TextInputEditText editAccount2;

  @NonNull
  public final TextInputEditText editAccount3;

  @NonNull
  public final TextInputEditText editAccount4;

  @NonNull
  public final TextInputEditText editAddress;

  @NonNull
  public final TextInputEditText editCard1;

  @NonNull
  public final TextInputEditText editCard1Owner;

  @NonNull
  public final TextInputEditText editCard2;

  @NonNull
  public final TextInputEditText editCard2Owner;

  @NonNull
  public final TextInputEditText editCard3;

  @NonNull
  public final TextInputEditText editCard3Owner;

  @NonNull
  public final TextInputEditText editCard4;

  @NonNull
  public final TextInputEditText editCard4Owner;

  @NonNull
  public final TextInputEditText editMapsLink;

  @NonNull
  public final TextInputEditText editMobile;

  @NonNull
  public final TextInputEditText editOwnerName;

  @NonNull
  public final TextInputEditText editWorkshopName;

  @NonNull
  public final LinearLayout layoutServiceCheckboxes;

  @NonNull
  public final Spinner spinnerCity;

  @NonNull
  public final Spinner spinnerProvince;

  /**
   * Private, so bind is the only way to get an instance, and each argument has already passed a
   * null check there.
   */
  private ActivitySetupWizardBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonFinish, @NonNull TextInputEditText editAccount1,
      @NonNull TextInputEditText editAccount2, @NonNull TextInputEditText editAccount3,
      @NonNull TextInputEditText editAccount4, @NonNull TextInputEditText editAddress,
      @NonNull TextInputEditText editCard1, @NonNull TextInputEditText editCard1Owner,
      @NonNull TextInputEditText editCard2, @NonNull TextInputEditText editCard2Owner,
      @NonNull TextInputEditText editCard3, @NonNull TextInputEditText editCard3Owner,
      @NonNull TextInputEditText editCard4, @NonNull TextInputEditText editCard4Owner,
      @NonNull TextInputEditText editMapsLink, @NonNull TextInputEditText editMobile,
      @NonNull TextInputEditText editOwnerName, @NonNull TextInputEditText editWorkshopName,
      @NonNull LinearLayout layoutServiceCheckboxes, @NonNull Spinner spinnerCity,
      @NonNull Spinner spinnerProvince) {
    this.rootView = rootView;
    this.buttonFinish = buttonFinish;
    this.editAccount1 = editAccount1;
    this.editAccount2 = editAccount2;
    this.editAccount3 = editAccount3;
    this.editAccount4 = editAccount4;
    this.editAddress = editAddress;
    this.editCard1 = editCard1;
    this.editCard1Owner = editCard1Owner;
    this.editCard2 = editCard2;
    this.editCard2Owner = editCard2Owner;
    this.editCard3 = editCard3;
    this.editCard3Owner = editCard3Owner;
    this.editCard4 = editCard4;
    this.editCard4Owner = editCard4Owner;
    this.editMapsLink = editMapsLink;
    this.editMobile = editMobile;
    this.editOwnerName = editOwnerName;
    this.editWorkshopName = editWorkshopName;
    this.layoutServiceCheckboxes = layoutServiceCheckboxes;
    this.spinnerCity = spinnerCity;
    this.spinnerProvince = spinnerProvince;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupWizardBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached to anything and gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater never adds the view itself; a non-null
    // parent only supplies the layout params for the root.
    View root = inflater.inflate(R.layout.activity_setup_wizard, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupWizardBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the throw after it can read the id of the last
    // lookup tried, which is the one that failed.
    int id;
    // Any break out of this block skips the return at its end and falls through to the throw below
    // it.
    missingId: {
      id = R.id.buttonFinish;
      // findChildViewById searches the children of rootView. Assigning the result to a
      // MaterialButton variable casts it, so a view with this id but of a different class throws
      // ClassCastException rather than returning null.
      MaterialButton buttonFinish = ViewBindings.findChildViewById(rootView, id);
      if (buttonFinish == null) {
        break missingId;
      }

      id = R.id.editAccount1;
      TextInputEditText editAccount1 = ViewBindings.findChildViewById(rootView, id);
      if (editAccount1 == null) {
        break missingId;
      }

      id = R.id.editAccount2;
      TextInputEditText editAccount2 = ViewBindings.findChildViewById(rootView, id);
      if (editAccount2 == null) {
        break missingId;
      }

      id = R.id.editAccount3;
      TextInputEditText editAccount3 = ViewBindings.findChildViewById(rootView, id);
      if (editAccount3 == null) {
        break missingId;
      }

      id = R.id.editAccount4;
      TextInputEditText editAccount4 = ViewBindings.findChildViewById(rootView, id);
      if (editAccount4 == null) {
        break missingId;
      }

      id = R.id.editAddress;
      TextInputEditText editAddress = ViewBindings.findChildViewById(rootView, id);
      if (editAddress == null) {
        break missingId;
      }

      // Example: if editCard2 is absent, the eight lookups up to editCard1Owner succeed, id is
      // left at R.id.editCard2, and the break makes the exception name that entry. Views after it
      // are never looked up.
      id = R.id.editCard1;
      TextInputEditText editCard1 = ViewBindings.findChildViewById(rootView, id);
      if (editCard1 == null) {
        break missingId;
      }

      id = R.id.editCard1Owner;
      TextInputEditText editCard1Owner = ViewBindings.findChildViewById(rootView, id);
      if (editCard1Owner == null) {
        break missingId;
      }

      id = R.id.editCard2;
      TextInputEditText editCard2 = ViewBindings.findChildViewById(rootView, id);
      if (editCard2 == null) {
        break missingId;
      }

      id = R.id.editCard2Owner;
      TextInputEditText editCard2Owner = ViewBindings.findChildViewById(rootView, id);
      if (editCard2Owner == null) {
        break missingId;
      }

      id = R.id.editCard3;
      TextInputEditText editCard3 = ViewBindings.findChildViewById(rootView, id);
      if (editCard3 == null) {
        break missingId;
      }

      id = R.id.editCard3Owner;
      TextInputEditText editCard3Owner = ViewBindings.findChildViewById(rootView, id);
      if (editCard3Owner == null) {
        break missingId;
      }

      id = R.id.editCard4;
      TextInputEditText editCard4 = ViewBindings.findChildViewById(rootView, id);
      if (editCard4 == null) {
        break missingId;
      }

      id = R.id.editCard4Owner;
      TextInputEditText editCard4Owner = ViewBindings.findChildViewById(rootView, id);
      if (editCard4Owner == null) {
        break missingId;
      }

      id = R.id.editMapsLink;
      TextInputEditText editMapsLink = ViewBindings.findChildViewById(rootView, id);
      if (editMapsLink == null) {
        break missingId;
      }

      id = R.id.editMobile;
      TextInputEditText editMobile = ViewBindings.findChildViewById(rootView, id);
      if (editMobile == null) {
        break missingId;
      }

      id = R.id.editOwnerName;
      TextInputEditText editOwnerName = ViewBindings.findChildViewById(rootView, id);
      if (editOwnerName == null) {
        break missingId;
      }

      id = R.id.editWorkshopName;
      TextInputEditText editWorkshopName = ViewBindings.findChildViewById(rootView, id);
      if (editWorkshopName == null) {
        break missingId;
      }

      id = R.id.layoutServiceCheckboxes;
      // The container must be a LinearLayout (or a subclass), because it is cast to that type like
      // every other lookup.
      LinearLayout layoutServiceCheckboxes = ViewBindings.findChildViewById(rootView, id);
      if (layoutServiceCheckboxes == null) {
        break missingId;
      }

      id = R.id.spinnerCity;
      Spinner spinnerCity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCity == null) {
        break missingId;
      }

      id = R.id.spinnerProvince;
      Spinner spinnerProvince = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvince == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups return non-null. The root itself must be a
      // NestedScrollView, or this cast throws ClassCastException.
      return new ActivitySetupWizardBinding((NestedScrollView) rootView, buttonFinish,
          editAccount1, editAccount2, editAccount3, editAccount4, editAddress, editCard1,
          editCard1Owner, editCard2, editCard2Owner, editCard3, editCard3Owner, editCard4,
          editCard4Owner, editMapsLink, editMobile, editOwnerName, editWorkshopName,
          layoutServiceCheckboxes, spinnerCity, spinnerProvince);
    }
    // getResourceName returns the full name of the id, in the form package:id/entry, so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException. No partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
