/*
 * Gives typed access to every view in the appointment add/edit layout, so callers use fields
 * instead of looking each widget up by id. There are two ways in: inflate the layout with one of
 * the two inflate methods, or pass an already inflated root to bind. Both end in bind, which finds
 * all 21 required views under the root and passes them to the private constructor. Each view and
 * the root are stored in final fields, so a binding never changes after it is built. A missing
 * view, or a root that is not a NestedScrollView, makes bind throw instead of returning a partly
 * filled object.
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
 * Holds the root and one reference per required view of the appointment layout. Instances come
 * only from bind, because the constructor is private.
 */
public final class ActivityAddEditAppointmentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot to meet the ViewBinding contract. Its static type
   * comes from the cast in bind.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field below is assigned once, from a lookup that bind has already checked for
   * null. Callers can use any of them without a null check for as long as this object lives.
   */
  @NonNull
  public final MaterialButton buttonAddVehicle;

  @NonNull
  public final MaterialButton buttonAppointmentStatus;

  @NonNull
  public final MaterialButton buttonConvertToIntake;

  @NonNull
  public final MaterialButton buttonDate;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonSendConfirmSms;

  @NonNull
  public final MaterialButton buttonTime;

  @NonNull
  public final TextInputEditText editDeposit;

  @NonNull
  public final TextInputEditText editNote;

  @NonNull
  public final TextInputEditText editReason;

  @NonNull
  public final TextView labelCustomer;

  @NonNull
  public final TextInputLayout layoutDeposit;

  @NonNull
  public final TextInputLayout layoutNote;

  @NonNull
  public final Spinner spinnerCustomer;

  @NonNull
  public final Spinner spinnerReminder;

  @NonNull
  public final Spinner spinnerVehicle;

  @NonNull
  public final TextView textConflictWarning;

  @NonNull
  public final TextView textDepositInWords;

  @NonNull
  public final TextView textSelectedCustomer;

  @NonNull
  public final TextView textSmsStatus;

  /**
   * Only stores its arguments. The argument order must match the call in bind exactly. Many
   * parameters share a type, so swapping two buttons or two text views would still compile but
   * would wire the wrong widget to the field.
   */
  private ActivityAddEditAppointmentBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonAddVehicle, @NonNull MaterialButton buttonAppointmentStatus,
      @NonNull MaterialButton buttonConvertToIntake, @NonNull MaterialButton buttonDate,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonSave,
      @NonNull MaterialButton buttonSendConfirmSms, @NonNull MaterialButton buttonTime,
      @NonNull TextInputEditText editDeposit, @NonNull TextInputEditText editNote,
      @NonNull TextInputEditText editReason, @NonNull TextView labelCustomer,
      @NonNull TextInputLayout layoutDeposit, @NonNull TextInputLayout layoutNote,
      @NonNull Spinner spinnerCustomer, @NonNull Spinner spinnerReminder,
      @NonNull Spinner spinnerVehicle, @NonNull TextView textConflictWarning,
      @NonNull TextView textDepositInWords, @NonNull TextView textSelectedCustomer,
      @NonNull TextView textSmsStatus) {
    this.rootView = rootView;
    this.buttonAddVehicle = buttonAddVehicle;
    this.buttonAppointmentStatus = buttonAppointmentStatus;
    this.buttonConvertToIntake = buttonConvertToIntake;
    this.buttonDate = buttonDate;
    this.buttonDelete = buttonDelete;
    this.buttonSave = buttonSave;
    this.buttonSendConfirmSms = buttonSendConfirmSms;
    this.buttonTime = buttonTime;
    this.editDeposit = editDeposit;
    this.editNote = editNote;
    this.editReason = editReason;
    this.labelCustomer = labelCustomer;
    this.layoutDeposit = layoutDeposit;
    this.layoutNote = layoutNote;
    this.spinnerCustomer = spinnerCustomer;
    this.spinnerReminder = spinnerReminder;
    this.spinnerVehicle = spinnerVehicle;
    this.textConflictWarning = textConflictWarning;
    this.textDepositInWords = textDepositInWords;
    this.textSelectedCustomer = textSelectedCustomer;
    this.textSmsStatus = textSmsStatus;
  }

  /**
   * Returns the same scroll view that was given to bind. It is typed as NestedScrollView so
   * callers can use it as one without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. The root gets no layout params from a container and
   * stays detached until the caller places it.
   */
  @NonNull
  public static ActivityAddEditAppointmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because addView is called
   * on it directly.
   */
  @NonNull
  public static ActivityAddEditAppointmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can create layout params for the root from it.
    // Attaching is always deferred here by passing false, so the attach, when requested, happens
    // in the next step.
    View root = inflater.inflate(R.layout.activity_add_edit_appointment, parent, false);
    // The root is added before bind runs. If bind then throws for a missing view, the root has
    // already joined the parent's hierarchy.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in a fixed order and builds the binding only when
   * every lookup succeeds. Example: if buttonDate were absent, the first three lookups pass and
   * the fourth returns null. The variable id still holds R.id.buttonDate, so the exception names
   * that resource. Later views are never searched, so only the first missing view is reported.
   */
  @NonNull
  public static ActivityAddEditAppointmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labelled block is the only failure path. Code after the block runs only
    // after a null lookup, and id then holds the view that was not found.
    missingId: {
      id = R.id.buttonAddVehicle;
      MaterialButton buttonAddVehicle = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddVehicle == null) {
        break missingId;
      }

      id = R.id.buttonAppointmentStatus;
      MaterialButton buttonAppointmentStatus = ViewBindings.findChildViewById(rootView, id);
      if (buttonAppointmentStatus == null) {
        break missingId;
      }

      id = R.id.buttonConvertToIntake;
      MaterialButton buttonConvertToIntake = ViewBindings.findChildViewById(rootView, id);
      if (buttonConvertToIntake == null) {
        break missingId;
      }

      id = R.id.buttonDate;
      MaterialButton buttonDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonDate == null) {
        break missingId;
      }

      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonSendConfirmSms;
      MaterialButton buttonSendConfirmSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendConfirmSms == null) {
        break missingId;
      }

      id = R.id.buttonTime;
      MaterialButton buttonTime = ViewBindings.findChildViewById(rootView, id);
      if (buttonTime == null) {
        break missingId;
      }

      id = R.id.editDeposit;
      TextInputEditText editDeposit = ViewBindings.findChildViewById(rootView, id);
      if (editDeposit == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editReason;
      TextInputEditText editReason = ViewBindings.findChildViewById(rootView, id);
      if (editReason == null) {
        break missingId;
      }

      id = R.id.labelCustomer;
      TextView labelCustomer = ViewBindings.findChildViewById(rootView, id);
      if (labelCustomer == null) {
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

      id = R.id.spinnerCustomer;
      Spinner spinnerCustomer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCustomer == null) {
        break missingId;
      }

      id = R.id.spinnerReminder;
      Spinner spinnerReminder = ViewBindings.findChildViewById(rootView, id);
      if (spinnerReminder == null) {
        break missingId;
      }

      id = R.id.spinnerVehicle;
      Spinner spinnerVehicle = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVehicle == null) {
        break missingId;
      }

      id = R.id.textConflictWarning;
      TextView textConflictWarning = ViewBindings.findChildViewById(rootView, id);
      if (textConflictWarning == null) {
        break missingId;
      }

      id = R.id.textDepositInWords;
      TextView textDepositInWords = ViewBindings.findChildViewById(rootView, id);
      if (textDepositInWords == null) {
        break missingId;
      }

      id = R.id.textSelectedCustomer;
      TextView textSelectedCustomer = ViewBindings.findChildViewById(rootView, id);
      if (textSelectedCustomer == null) {
        break missingId;
      }

      id = R.id.textSmsStatus;
      TextView textSmsStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSmsStatus == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view. The cast throws ClassCastException
      // if the supplied root is not a NestedScrollView.
      return new ActivityAddEditAppointmentBinding((NestedScrollView) rootView, buttonAddVehicle,
          buttonAppointmentStatus, buttonConvertToIntake, buttonDate, buttonDelete, buttonSave,
          buttonSendConfirmSms, buttonTime, editDeposit, editNote, editReason, labelCustomer,
          layoutDeposit, layoutNote, spinnerCustomer, spinnerReminder, spinnerVehicle,
          textConflictWarning, textDepositInWords, textSelectedCustomer, textSmsStatus);
    }
    // Converts the numeric id left from the failed lookup into its resource name, so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the @NonNull promise on bind's return value.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
