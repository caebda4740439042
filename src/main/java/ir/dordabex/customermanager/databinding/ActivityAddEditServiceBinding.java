/*
 * Builds a typed holder for every view in the add/edit service screen layout so callers can reach
 * them as fields instead of looking them up by id. Either inflate overload creates the layout and
 * hands its root to bind. Bind looks up each child by id in a fixed order, and the first one it
 * cannot find stops the process with an exception that names that id. Only when all lookups
 * succeed does bind call the private constructor, which stores the root and every view in final
 * fields. After that, getRoot exposes the root for display.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
 * Instances exist only when every listed view was found, so each public field refers to a real
 * view of the inflated hierarchy for the life of the object.
 */
public final class ActivityAddEditServiceBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; its type is NestedScrollView because bind casts
   * the passed root to that class.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every public view field is final and set once from a lookup that bind has already checked for
   * null, so callers can use it directly without null checks.
   */
  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonDueDate;

  @NonNull
  public final MaterialButton buttonHistoryInvoicePdf;

  @NonNull
  public final MaterialButton buttonPerServiceReminders;

  @NonNull
  public final MaterialButton buttonReopenArchived;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonSelectFaults;

  @NonNull
  public final MaterialButton buttonServiceDate;

  @NonNull
  public final TextInputEditText editAmountPaid;

  @NonNull
  public final TextInputEditText editDueMileage;

  @NonNull
  public final TextInputEditText editNote;

  @NonNull
  public final TextInputEditText editReminderMonths;

  @NonNull
  public final TextInputEditText editServiceOdometer;

  @NonNull
  public final TextInputEditText editWarranty;

  @NonNull
  public final TextView labelFaults;

  @NonNull
  public final LinearLayout layoutAcks;

  @NonNull
  public final LinearLayout layoutAcksSection;

  @NonNull
  public final TextInputLayout layoutAmountPaid;

  @NonNull
  public final LinearLayout layoutArchiveSection;

  @NonNull
  public final TextInputLayout layoutDueMileage;

  @NonNull
  public final LinearLayout layoutInvoiceSection;

  @NonNull
  public final LinearLayout layoutRepairPhotos;

  @NonNull
  public final LinearLayout layoutRepairPhotosSection;

  @NonNull
  public final TextInputLayout layoutServiceOdometer;

  @NonNull
  public final LinearLayout layoutSnapshotSection;

  /**
   * The three radio buttons are bound one by one, in addition to the group bound below, so code
   * can read or set each button itself.
   */
  @NonNull
  public final RadioButton radioDate;

  @NonNull
  public final RadioButton radioDateMileage;

  @NonNull
  public final RadioButton radioMileage;

  @NonNull
  public final RadioGroup radioReminderMode;

  @NonNull
  public final Spinner spinnerVehicle;

  @NonNull
  public final TextView textDueMileageResult;

  @NonNull
  public final TextView textHistoricalNote;

  @NonNull
  public final TextView textInvoiceSummary;

  @NonNull
  public final TextView textReminderModeLabel;

  @NonNull
  public final TextView textReminderNote;

  @NonNull
  public final TextView textSelectedFaults;

  /**
   * Private, so bind is the only way to build an instance. Its long parameter list has many
   * neighbours of the same type, such as eight MaterialButtons and six TextInputEditTexts.
   */
  private ActivityAddEditServiceBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonDueDate,
      @NonNull MaterialButton buttonHistoryInvoicePdf,
      @NonNull MaterialButton buttonPerServiceReminders,
      @NonNull MaterialButton buttonReopenArchived, @NonNull MaterialButton buttonSave,
      @NonNull MaterialButton buttonSelectFaults, @NonNull MaterialButton buttonServiceDate,
      @NonNull TextInputEditText editAmountPaid, @NonNull TextInputEditText editDueMileage,
      @NonNull TextInputEditText editNote, @NonNull TextInputEditText editReminderMonths,
      @NonNull TextInputEditText editServiceOdometer, @NonNull TextInputEditText editWarranty,
      @NonNull TextView labelFaults, @NonNull LinearLayout layoutAcks,
      @NonNull LinearLayout layoutAcksSection, @NonNull TextInputLayout layoutAmountPaid,
      @NonNull LinearLayout layoutArchiveSection, @NonNull TextInputLayout layoutDueMileage,
      @NonNull LinearLayout layoutInvoiceSection, @NonNull LinearLayout layoutRepairPhotos,
      @NonNull LinearLayout layoutRepairPhotosSection,
      @NonNull TextInputLayout layoutServiceOdometer, @NonNull LinearLayout layoutSnapshotSection,
      @NonNull RadioButton radioDate, @NonNull RadioButton radioDateMileage,
      @NonNull RadioButton radioMileage, @NonNull RadioGroup radioReminderMode,
      @NonNull Spinner spinnerVehicle, @NonNull TextView textDueMileageResult,
      @NonNull TextView textHistoricalNote, @NonNull TextView textInvoiceSummary,
      @NonNull TextView textReminderModeLabel, @NonNull TextView textReminderNote,
      @NonNull TextView textSelectedFaults) {
    // Each parameter goes straight into the field of the same name; nothing here checks or copies
    // the views.
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonDueDate = buttonDueDate;
    this.buttonHistoryInvoicePdf = buttonHistoryInvoicePdf;
    this.buttonPerServiceReminders = buttonPerServiceReminders;
    this.buttonReopenArchived = buttonReopenArchived;
    this.buttonSave = buttonSave;
    this.buttonSelectFaults = buttonSelectFaults;
    this.buttonServiceDate = buttonServiceDate;
    this.editAmountPaid = editAmountPaid;
    this.editDueMileage = editDueMileage;
    this.editNote = editNote;
    this.editReminderMonths = editReminderMonths;
    this.editServiceOdometer = editServiceOdometer;
    this.editWarranty = editWarranty;
    this.labelFaults = labelFaults;
    this.layoutAcks = layoutAcks;
    this.layoutAcksSection = layoutAcksSection;
    this.layoutAmountPaid = layoutAmountPaid;
    this.layoutArchiveSection = layoutArchiveSection;
    this.layoutDueMileage = layoutDueMileage;
    this.layoutInvoiceSection = layoutInvoiceSection;
    this.layoutRepairPhotos = layoutRepairPhotos;
    this.layoutRepairPhotosSection = layoutRepairPhotosSection;
    this.layoutServiceOdometer = layoutServiceOdometer;
    this.layoutSnapshotSection = layoutSnapshotSection;
    this.radioDate = radioDate;
    this.radioDateMileage = radioDateMileage;
    this.radioMileage = radioMileage;
    this.radioReminderMode = radioReminderMode;
    this.spinnerVehicle = spinnerVehicle;
    this.textDueMileageResult = textDueMileageResult;
    this.textHistoricalNote = textHistoricalNote;
    this.textInvoiceSummary = textInvoiceSummary;
    this.textReminderModeLabel = textReminderModeLabel;
    this.textReminderNote = textReminderNote;
    this.textSelectedFaults = textSelectedFaults;
  }

  /**
   * Returns the same root view that bind received, which is the view callers attach to the screen.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static ActivityAddEditServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddEditServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment even when the caller asked to attach. Inflating with true would
    // return the parent instead of the layout root, and bind would then search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.activity_add_edit_service, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The bound result wraps the new root whether or not it was just added to a parent.
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere, as long as that view contains all the required ids
   * and is itself a NestedScrollView.
   */
  @NonNull
  public static ActivityAddEditServiceBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // A break from this labelled block skips the return below and falls through to the throw. If
    // several views are missing, only the first in this order is reported, for example
    // buttonDelete before buttonSave.
    missingId: {
      // The id is assigned before each lookup so that, after a break, it holds exactly the id that
      // failed.
      id = R.id.buttonDelete;
      MaterialButton buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.buttonDueDate;
      MaterialButton buttonDueDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonDueDate == null) {
        break missingId;
      }

      id = R.id.buttonHistoryInvoicePdf;
      // The generic lookup takes its target type from the variable it is assigned to. A view with
      // this id but of another class fails with ClassCastException here rather than returning
      // null.
      MaterialButton buttonHistoryInvoicePdf = ViewBindings.findChildViewById(rootView, id);
      if (buttonHistoryInvoicePdf == null) {
        break missingId;
      }

      id = R.id.buttonPerServiceReminders;
      MaterialButton buttonPerServiceReminders = ViewBindings.findChildViewById(rootView, id);
      if (buttonPerServiceReminders == null) {
        break missingId;
      }

      id = R.id.buttonReopenArchived;
      MaterialButton buttonReopenArchived = ViewBindings.findChildViewById(rootView, id);
      if (buttonReopenArchived == null) {
        break missingId;
      }

      id = R.id.buttonSave;
      MaterialButton buttonSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonSave == null) {
        break missingId;
      }

      id = R.id.buttonSelectFaults;
      MaterialButton buttonSelectFaults = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectFaults == null) {
        break missingId;
      }

      id = R.id.buttonServiceDate;
      MaterialButton buttonServiceDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonServiceDate == null) {
        break missingId;
      }

      id = R.id.editAmountPaid;
      TextInputEditText editAmountPaid = ViewBindings.findChildViewById(rootView, id);
      if (editAmountPaid == null) {
        break missingId;
      }

      id = R.id.editDueMileage;
      TextInputEditText editDueMileage = ViewBindings.findChildViewById(rootView, id);
      if (editDueMileage == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editReminderMonths;
      TextInputEditText editReminderMonths = ViewBindings.findChildViewById(rootView, id);
      if (editReminderMonths == null) {
        break missingId;
      }

      id = R.id.editServiceOdometer;
      TextInputEditText editServiceOdometer = ViewBindings.findChildViewById(rootView, id);
      if (editServiceOdometer == null) {
        break missingId;
      }

      id = R.id.editWarranty;
      TextInputEditText editWarranty = ViewBindings.findChildViewById(rootView, id);
      if (editWarranty == null) {
        break missingId;
      }

      id = R.id.labelFaults;
      TextView labelFaults = ViewBindings.findChildViewById(rootView, id);
      if (labelFaults == null) {
        break missingId;
      }

      id = R.id.layoutAcks;
      LinearLayout layoutAcks = ViewBindings.findChildViewById(rootView, id);
      if (layoutAcks == null) {
        break missingId;
      }

      id = R.id.layoutAcksSection;
      LinearLayout layoutAcksSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutAcksSection == null) {
        break missingId;
      }

      id = R.id.layoutAmountPaid;
      // Looked up as a TextInputLayout, a different class from the TextInputEditText fields above,
      // so the layout must declare this id on that container type.
      TextInputLayout layoutAmountPaid = ViewBindings.findChildViewById(rootView, id);
      if (layoutAmountPaid == null) {
        break missingId;
      }

      id = R.id.layoutArchiveSection;
      LinearLayout layoutArchiveSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutArchiveSection == null) {
        break missingId;
      }

      id = R.id.layoutDueMileage;
      TextInputLayout layoutDueMileage = ViewBindings.findChildViewById(rootView, id);
      if (layoutDueMileage == null) {
        break missingId;
      }

      id = R.id.layoutInvoiceSection;
      LinearLayout layoutInvoiceSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutInvoiceSection == null) {
        break missingId;
      }

      id = R.id.layoutRepairPhotos;
      LinearLayout layoutRepairPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutRepairPhotos == null) {
        break missingId;
      }

      id = R.id.layoutRepairPhotosSection;
      LinearLayout layoutRepairPhotosSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutRepairPhotosSection == null) {
        break missingId;
      }

      id = R.id.layoutServiceOdometer;
      TextInputLayout layoutServiceOdometer = ViewBindings.findChildViewById(rootView, id);
      if (layoutServiceOdometer == null) {
        break missingId;
      }

      id = R.id.layoutSnapshotSection;
      LinearLayout layoutSnapshotSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutSnapshotSection == null) {
        break missingId;
      }

      id = R.id.radioDate;
      RadioButton radioDate = ViewBindings.findChildViewById(rootView, id);
      if (radioDate == null) {
        break missingId;
      }

      id = R.id.radioDateMileage;
      RadioButton radioDateMileage = ViewBindings.findChildViewById(rootView, id);
      if (radioDateMileage == null) {
        break missingId;
      }

      id = R.id.radioMileage;
      RadioButton radioMileage = ViewBindings.findChildViewById(rootView, id);
      if (radioMileage == null) {
        break missingId;
      }

      id = R.id.radioReminderMode;
      // The group is resolved separately from its buttons, so a layout missing the group fails
      // here even if the three buttons were found.
      RadioGroup radioReminderMode = ViewBindings.findChildViewById(rootView, id);
      if (radioReminderMode == null) {
        break missingId;
      }

      id = R.id.spinnerVehicle;
      // A missing spinner stops binding like any other view; none of these views is optional.
      Spinner spinnerVehicle = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVehicle == null) {
        break missingId;
      }

      id = R.id.textDueMileageResult;
      TextView textDueMileageResult = ViewBindings.findChildViewById(rootView, id);
      if (textDueMileageResult == null) {
        break missingId;
      }

      id = R.id.textHistoricalNote;
      TextView textHistoricalNote = ViewBindings.findChildViewById(rootView, id);
      if (textHistoricalNote == null) {
        break missingId;
      }

      id = R.id.textInvoiceSummary;
      TextView textInvoiceSummary = ViewBindings.findChildViewById(rootView, id);
      if (textInvoiceSummary == null) {
        break missingId;
      }

      id = R.id.textReminderModeLabel;
      TextView textReminderModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (textReminderModeLabel == null) {
        break missingId;
      }

      id = R.id.textReminderNote;
      TextView textReminderNote = ViewBindings.findChildViewById(rootView, id);
      if (textReminderNote == null) {
        break missingId;
      }

      id = R.id.textSelectedFaults;
      // Last lookup; passing it means every field below has a non-null value.
      TextView textSelectedFaults = ViewBindings.findChildViewById(rootView, id);
      if (textSelectedFaults == null) {
        break missingId;
      }

      // Casts the root without a check, so a layout whose root is another class throws
      // ClassCastException. The arguments must follow the constructor's order exactly, since
      // swapping two of the same type still compiles but binds the wrong views.
      return new ActivityAddEditServiceBinding((NestedScrollView) rootView, buttonDelete,
          buttonDueDate, buttonHistoryInvoicePdf, buttonPerServiceReminders, buttonReopenArchived,
          buttonSave, buttonSelectFaults, buttonServiceDate, editAmountPaid, editDueMileage,
          editNote, editReminderMonths, editServiceOdometer, editWarranty, labelFaults, layoutAcks,
          layoutAcksSection, layoutAmountPaid, layoutArchiveSection, layoutDueMileage,
          layoutInvoiceSection, layoutRepairPhotos, layoutRepairPhotosSection,
          layoutServiceOdometer, layoutSnapshotSection, radioDate, radioDateMileage, radioMileage,
          radioReminderMode, spinnerVehicle, textDueMileageResult, textHistoricalNote,
          textInvoiceSummary, textReminderModeLabel, textReminderNote, textSelectedFaults);
    }
    // Reached only through a break. Converts the numeric id into its full resource name in the
    // form package:type/entry, so the message shows a readable id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps bind's @NonNull promise, so callers never
    // receive a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
