/*
 * Maps the customer add/edit layout onto a binding object that holds one final field per required
 * view, plus the root scroll view. Callers get an instance from either inflate overload, which
 * inflates the layout and hands the root on, or from bind when they already have the root. bind
 * checks all 15 views in sequence and calls the private constructor only when none is missing.
 * Once built, the object is fixed: every field is set and non-null.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.dordabex.customermanager.R;

/**
 * Instances are created only inside bind. The fields are read directly by callers, and there are
 * no setters.
 */
public final class ActivityAddEditCustomerBinding implements ViewBinding {
  /**
   * The scroll view at the top of the customer layout. It is returned unchanged by getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Like every public field here, this is non-null whenever a binding exists, because bind refuses
   * to construct one with a missing view.
   */
  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonDetectLocation;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final TextInputEditText editAddressDetail;

  @NonNull
  public final TextInputEditText editName;

  @NonNull
  public final TextInputEditText editNote;

  @NonNull
  public final TextInputEditText editPhone;

  @NonNull
  public final TextInputEditText editSecondaryPhone;

  @NonNull
  public final TextInputLayout layoutNote;

  @NonNull
  public final Spinner spinnerCity;

  @NonNull
  public final Spinner spinnerGender;

  @NonNull
  public final Spinner spinnerProvince;

  @NonNull
  public final Spinner spinnerReferralSource;

  @NonNull
  public final TextView textFlowHint;

  @NonNull
  public final TextView textPhoneWarning;

  /**
   * Assigns arguments to fields one to one. Five TextInputEditText and four Spinner parameters sit
   * side by side, so the order used in bind is what keeps each field tied to its own view.
   */
  private ActivityAddEditCustomerBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonDetectLocation,
      @NonNull MaterialButton buttonSave, @NonNull TextInputEditText editAddressDetail,
      @NonNull TextInputEditText editName, @NonNull TextInputEditText editNote,
      @NonNull TextInputEditText editPhone, @NonNull TextInputEditText editSecondaryPhone,
      @NonNull TextInputLayout layoutNote, @NonNull Spinner spinnerCity,
      @NonNull Spinner spinnerGender, @NonNull Spinner spinnerProvince,
      @NonNull Spinner spinnerReferralSource, @NonNull TextView textFlowHint,
      @NonNull TextView textPhoneWarning) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonDetectLocation = buttonDetectLocation;
    this.buttonSave = buttonSave;
    this.editAddressDetail = editAddressDetail;
    this.editName = editName;
    this.editNote = editNote;
    this.editPhone = editPhone;
    this.editSecondaryPhone = editSecondaryPhone;
    this.layoutNote = layoutNote;
    this.spinnerCity = spinnerCity;
    this.spinnerGender = spinnerGender;
    this.spinnerProvince = spinnerProvince;
    this.spinnerReferralSource = spinnerReferralSource;
    this.textFlowHint = textFlowHint;
    this.textPhoneWarning = textPhoneWarning;
  }

  /**
   * Satisfies ViewBinding with a narrower return type, so callers get the NestedScrollView without
   * casting.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attach. The caller must add the
   * returned root to a window or container.
   */
  @NonNull
  public static ActivityAddEditCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because it is used without a check.
   */
  @NonNull
  public static ActivityAddEditCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument stops the inflater from attaching, while the parent still supplies layout
    // params. Attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_add_edit_customer, parent, false);
    // The root is attached before the lookups in bind, so it can end up in the parent even when
    // bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup is scoped to rootView. The first null result stops the sequence and leads to an
   * exception naming that id. For example, a root lacking only textPhoneWarning passes fourteen
   * checks and fails on the last one.
   */
  @NonNull
  public static ActivityAddEditCustomerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed check jump straight to the error code after the block. The success
    // path leaves by return and never falls through.
    missingId: {
      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonDetectLocation;
      MaterialButton buttonDetectLocation = ViewBindings.findChildViewById(rootView, id);
      if (buttonDetectLocation == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editAddressDetail;
      TextInputEditText editAddressDetail = ViewBindings.findChildViewById(rootView, id);
      if (editAddressDetail == null) {
        break missingId;
      }

      id = R.id.editName;
      TextInputEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editPhone;
      TextInputEditText editPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPhone == null) {
        break missingId;
      }

      id = R.id.editSecondaryPhone;
      TextInputEditText editSecondaryPhone = ViewBindings.findChildViewById(rootView, id);
      if (editSecondaryPhone == null) {
        break missingId;
      }

      id = R.id.layoutNote;
      TextInputLayout layoutNote = ViewBindings.findChildViewById(rootView, id);
      if (layoutNote == null) {
        break missingId;
      }

      id = R.id.spinnerCity;
      Spinner spinnerCity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCity == null) {
        break missingId;
      }

      id = R.id.spinnerGender;
      Spinner spinnerGender = ViewBindings.findChildViewById(rootView, id);
      if (spinnerGender == null) {
        break missingId;
      }

      id = R.id.spinnerProvince;
      Spinner spinnerProvince = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvince == null) {
        break missingId;
      }

      id = R.id.spinnerReferralSource;
      Spinner spinnerReferralSource = ViewBindings.findChildViewById(rootView, id);
      if (spinnerReferralSource == null) {
        break missingId;
      }

      id = R.id.textFlowHint;
      TextView textFlowHint = ViewBindings.findChildViewById(rootView, id);
      if (textFlowHint == null) {
        break missingId;
      }

      id = R.id.textPhoneWarning;
      TextView textPhoneWarning = ViewBindings.findChildViewById(rootView, id);
      if (textPhoneWarning == null) {
        break missingId;
      }

      // All fifteen lookups succeeded by this point. The cast still throws ClassCastException if
      // the root is some other view type.
      return new ActivityAddEditCustomerBinding((NestedScrollView) rootView, buttonDelete,
          buttonDetectLocation, buttonSave, editAddressDetail, editName, editNote, editPhone,
          editSecondaryPhone, layoutNote, spinnerCity, spinnerGender, spinnerProvince,
          spinnerReferralSource, textFlowHint, textPhoneWarning);
    }
    // The id still holds the value set just before the lookup that failed, so the resource name
    // printed matches the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
