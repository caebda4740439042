/*
 * Wraps the intake add/edit layout in an object exposing its 17 required views and root scroll
 * view as final, non-null fields. Both inflate overloads funnel into bind, and an already inflated
 * root can also go straight to bind. bind walks the ids in a fixed order, and only if all are
 * present does it call the private constructor. A single missing view ends the walk with an
 * exception naming that view, so a binding is either complete or never created.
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
 * Immutable once constructed, and only bind constructs it. Code that changes which views the
 * layout contains must keep the fields, the constructor parameters and the lookups in bind in
 * step.
 */
public final class ActivityAddEditIntakeBinding implements ViewBinding {
  /**
   * The root scroll view, exposed through getRoot rather than as a public field.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The public fields below are set once in the constructor from views bind has already found.
   * None is ever reassigned or null.
   */
  @NonNull
  public final MaterialButton buttonAddVehicle;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonIntakeDate;

  @NonNull
  public final MaterialButton buttonNextPhase;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final TextInputEditText editComplaints;

  @NonNull
  public final TextInputEditText editDeposit;

  @NonNull
  public final TextInputEditText editMileage;

  @NonNull
  public final TextInputEditText editNote;

  @NonNull
  public final TextInputLayout layoutDeposit;

  @NonNull
  public final TextInputLayout layoutNote;

  @NonNull
  public final Spinner spinnerVehicle;

  @NonNull
  public final TextView textCurrentPhase;

  @NonNull
  public final TextView textCustomerName;

  @NonNull
  public final TextView textDepositInWords;

  @NonNull
  public final TextView textLastVisitInfo;

  @NonNull
  public final TextView textMileageDiff;

  /**
   * Stores its arguments directly. Same-typed parameters, such as the four TextInputEditText and
   * five TextView ones, depend on bind passing them in this exact order.
   */
  private ActivityAddEditIntakeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonAddVehicle, @NonNull MaterialButton buttonDelete,
      @NonNull MaterialButton buttonIntakeDate, @NonNull MaterialButton buttonNextPhase,
      @NonNull MaterialButton buttonSave, @NonNull TextInputEditText editComplaints,
      @NonNull TextInputEditText editDeposit, @NonNull TextInputEditText editMileage,
      @NonNull TextInputEditText editNote, @NonNull TextInputLayout layoutDeposit,
      @NonNull TextInputLayout layoutNote, @NonNull Spinner spinnerVehicle,
      @NonNull TextView textCurrentPhase, @NonNull TextView textCustomerName,
      @NonNull TextView textDepositInWords, @NonNull TextView textLastVisitInfo,
      @NonNull TextView textMileageDiff) {
    this.rootView = rootView;
    this.buttonAddVehicle = buttonAddVehicle;
    this.buttonDelete = buttonDelete;
    this.buttonIntakeDate = buttonIntakeDate;
    this.buttonNextPhase = buttonNextPhase;
    this.buttonSave = buttonSave;
    this.editComplaints = editComplaints;
    this.editDeposit = editDeposit;
    this.editMileage = editMileage;
    this.editNote = editNote;
    this.layoutDeposit = layoutDeposit;
    this.layoutNote = layoutNote;
    this.spinnerVehicle = spinnerVehicle;
    this.textCurrentPhase = textCurrentPhase;
    this.textCustomerName = textCustomerName;
    this.textDepositInWords = textDepositInWords;
    this.textLastVisitInfo = textLastVisitInfo;
    this.textMileageDiff = textMileageDiff;
  }

  /**
   * Hands back the NestedScrollView given to bind, with that concrete type rather than plain View.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so no layout params come from a
   * container and nothing is attached.
   */
  @NonNull
  public static ActivityAddEditIntakeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true with a null parent fails at the addView call, so a non-null parent is
   * required in that case.
   */
  @NonNull
  public static ActivityAddEditIntakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent informs the root's layout params, but attaching is held back with false so it can
    // be done explicitly below.
    View root = inflater.inflate(R.layout.activity_add_edit_intake, parent, false);
    // Attachment happens before bind. If a required view is missing, the exception from bind is
    // thrown after the root is already in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches under rootView for each required id in order and stops at the first that is absent.
   * Example: if editMileage were missing, buttonAddVehicle through editDeposit are found, the
   * eighth lookup returns null, and the error names the editMileage resource. editNote and later
   * ids are never checked in that run.
   */
  @NonNull
  public static ActivityAddEditIntakeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup jumps out of this block. The code after it runs only on failure, and id then
    // holds the missing view's id.
    missingId: {
      id = R.id.buttonAddVehicle;
      MaterialButton buttonAddVehicle = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddVehicle == null) {
        break missingId;
      }

      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonIntakeDate;
      MaterialButton buttonIntakeDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonIntakeDate == null) {
        break missingId;
      }

      id = R.id.buttonNextPhase;
      MaterialButton buttonNextPhase = ViewBindings.findChildViewById(rootView, id);
      if (buttonNextPhase == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.editComplaints;
      TextInputEditText editComplaints = ViewBindings.findChildViewById(rootView, id);
      if (editComplaints == null) {
        break missingId;
      }

      id = R.id.editDeposit;
      TextInputEditText editDeposit = ViewBindings.findChildViewById(rootView, id);
      if (editDeposit == null) {
        break missingId;
      }

      id = R.id.editMileage;
      TextInputEditText editMileage = ViewBindings.findChildViewById(rootView, id);
      if (editMileage == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.layoutDeposit;
      TextInputLayout layoutDeposit = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeposit == null) {
        break missingId;
      }

      id = R.id.layoutNote;
      TextInputLayout layoutNote = ViewBindings.findChildViewById(rootView, id);
      if (layoutNote == null) {
        break missingId;
      }

      id = R.id.spinnerVehicle;
      Spinner spinnerVehicle = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVehicle == null) {
        break missingId;
      }

      id = R.id.textCurrentPhase;
      TextView textCurrentPhase = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentPhase == null) {
        break missingId;
      }

      id = R.id.textCustomerName;
      TextView textCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (textCustomerName == null) {
        break missingId;
      }

      id = R.id.textDepositInWords;
      TextView textDepositInWords = ViewBindings.findChildViewById(rootView, id);
      if (textDepositInWords == null) {
        break missingId;
      }

      id = R.id.textLastVisitInfo;
      TextView textLastVisitInfo = ViewBindings.findChildViewById(rootView, id);
      if (textLastVisitInfo == null) {
        break missingId;
      }

      id = R.id.textMileageDiff;
      TextView textMileageDiff = ViewBindings.findChildViewById(rootView, id);
      if (textMileageDiff == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned a view. The cast throws
      // ClassCastException if rootView is not a NestedScrollView.
      return new ActivityAddEditIntakeBinding((NestedScrollView) rootView, buttonAddVehicle,
          buttonDelete, buttonIntakeDate, buttonNextPhase, buttonSave, editComplaints, editDeposit,
          editMileage, editNote, layoutDeposit, layoutNote, spinnerVehicle, textCurrentPhase,
          textCustomerName, textDepositInWords, textLastVisitInfo, textMileageDiff);
    }
    // Resolves the id kept from the failed step into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception stands in for a null result, so callers of bind never receive a binding with an
    // unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
