/*
 * Wraps the add/edit vehicle layout in a typed holder whose final fields give direct access to its
 * buttons, plate inputs, year controls, QR card and status texts. The inflate overloads create the
 * layout and pass its root to bind. Bind finds each view by id in sequence and throws with the
 * name of the first missing one. Only when all are found does it build the instance through the
 * private constructor.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.dordabex.customermanager.R;

/**
 * Every public field is final and non-null once an instance exists, because construction happens
 * only after all lookups succeed.
 */
public final class ActivityAddEditVehicleBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the incoming root to NestedScrollView before storing
   * it here.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonDelete;

  @NonNull
  public final MaterialButton buttonSave;

  @NonNull
  public final MaterialButton buttonSelectModel;

  @NonNull
  public final MaterialCardView cardVehicleQr;

  @NonNull
  public final TextInputEditText editCustomModel;

  @NonNull
  public final TextInputEditText editNote;

  /**
   * The three plate inputs use plain EditText, while the other text inputs are TextInputEditText.
   * The layout must match each type, or the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final EditText editPlateCity;

  @NonNull
  public final EditText editPlateThreeDigit;

  @NonNull
  public final EditText editPlateTwoDigit;

  @NonNull
  public final TextInputLayout layoutCustomModel;

  @NonNull
  public final RadioGroup radioGroupYearType;

  @NonNull
  public final RadioButton radioYearMiladi;

  @NonNull
  public final RadioButton radioYearShamsi;

  @NonNull
  public final Spinner spinnerPlateLetter;

  @NonNull
  public final Spinner spinnerYear;

  @NonNull
  public final TextView textPlatePreview;

  @NonNull
  public final TextView textPlateWarning;

  @NonNull
  public final TextView textQrStatus;

  @NonNull
  public final TextView textVehicleUid;

  /**
   * Reachable only from bind. Its arguments must stay in the same order as this parameter list,
   * since several neighbours share a type and a swap would not be caught by the compiler.
   */
  private ActivityAddEditVehicleBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonDelete, @NonNull MaterialButton buttonSave,
      @NonNull MaterialButton buttonSelectModel, @NonNull MaterialCardView cardVehicleQr,
      @NonNull TextInputEditText editCustomModel, @NonNull TextInputEditText editNote,
      @NonNull EditText editPlateCity, @NonNull EditText editPlateThreeDigit,
      @NonNull EditText editPlateTwoDigit, @NonNull TextInputLayout layoutCustomModel,
      @NonNull RadioGroup radioGroupYearType, @NonNull RadioButton radioYearMiladi,
      @NonNull RadioButton radioYearShamsi, @NonNull Spinner spinnerPlateLetter,
      @NonNull Spinner spinnerYear, @NonNull TextView textPlatePreview,
      @NonNull TextView textPlateWarning, @NonNull TextView textQrStatus,
      @NonNull TextView textVehicleUid) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.buttonSave = buttonSave;
    this.buttonSelectModel = buttonSelectModel;
    this.cardVehicleQr = cardVehicleQr;
    this.editCustomModel = editCustomModel;
    this.editNote = editNote;
    this.editPlateCity = editPlateCity;
    this.editPlateThreeDigit = editPlateThreeDigit;
    this.editPlateTwoDigit = editPlateTwoDigit;
    this.layoutCustomModel = layoutCustomModel;
    this.radioGroupYearType = radioGroupYearType;
    this.radioYearMiladi = radioYearMiladi;
    this.radioYearShamsi = radioYearShamsi;
    this.spinnerPlateLetter = spinnerPlateLetter;
    this.spinnerYear = spinnerYear;
    this.textPlatePreview = textPlatePreview;
    this.textPlateWarning = textPlateWarning;
    this.textQrStatus = textQrStatus;
    this.textVehicleUid = textVehicleUid;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddEditVehicleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddEditVehicleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false at inflation, so the returned view is the layout's own root and
    // not the parent that bind could not cast.
    View root = inflater.inflate(R.layout.activity_add_edit_vehicle, parent, false);
    // A true flag requires a non-null parent; the single-argument overload avoids this by passing
    // null with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddEditVehicleBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // The first missing id breaks out to the throw below, so a layout missing both buttonDelete
    // and buttonSave reports only buttonDelete.
    missingId: {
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

      id = R.id.buttonSelectModel;
      MaterialButton buttonSelectModel = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectModel == null) {
        break missingId;
      }

      // Resolved as a MaterialCardView, so the view with this id must be that class or a subclass
      // for binding to succeed.
      id = R.id.cardVehicleQr;
      MaterialCardView cardVehicleQr = ViewBindings.findChildViewById(rootView, id);
      if (cardVehicleQr == null) {
        break missingId;
      }

      id = R.id.editCustomModel;
      TextInputEditText editCustomModel = ViewBindings.findChildViewById(rootView, id);
      if (editCustomModel == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editPlateCity;
      EditText editPlateCity = ViewBindings.findChildViewById(rootView, id);
      if (editPlateCity == null) {
        break missingId;
      }

      id = R.id.editPlateThreeDigit;
      EditText editPlateThreeDigit = ViewBindings.findChildViewById(rootView, id);
      if (editPlateThreeDigit == null) {
        break missingId;
      }

      id = R.id.editPlateTwoDigit;
      EditText editPlateTwoDigit = ViewBindings.findChildViewById(rootView, id);
      if (editPlateTwoDigit == null) {
        break missingId;
      }

      id = R.id.layoutCustomModel;
      TextInputLayout layoutCustomModel = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomModel == null) {
        break missingId;
      }

      id = R.id.radioGroupYearType;
      RadioGroup radioGroupYearType = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupYearType == null) {
        break missingId;
      }

      id = R.id.radioYearMiladi;
      RadioButton radioYearMiladi = ViewBindings.findChildViewById(rootView, id);
      if (radioYearMiladi == null) {
        break missingId;
      }

      id = R.id.radioYearShamsi;
      RadioButton radioYearShamsi = ViewBindings.findChildViewById(rootView, id);
      if (radioYearShamsi == null) {
        break missingId;
      }

      id = R.id.spinnerPlateLetter;
      Spinner spinnerPlateLetter = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPlateLetter == null) {
        break missingId;
      }

      id = R.id.spinnerYear;
      Spinner spinnerYear = ViewBindings.findChildViewById(rootView, id);
      if (spinnerYear == null) {
        break missingId;
      }

      id = R.id.textPlatePreview;
      TextView textPlatePreview = ViewBindings.findChildViewById(rootView, id);
      if (textPlatePreview == null) {
        break missingId;
      }

      id = R.id.textPlateWarning;
      TextView textPlateWarning = ViewBindings.findChildViewById(rootView, id);
      if (textPlateWarning == null) {
        break missingId;
      }

      id = R.id.textQrStatus;
      TextView textQrStatus = ViewBindings.findChildViewById(rootView, id);
      if (textQrStatus == null) {
        break missingId;
      }

      id = R.id.textVehicleUid;
      TextView textVehicleUid = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleUid == null) {
        break missingId;
      }

      // The root cast is unchecked, so a root of another type fails with ClassCastException
      // instead of the missing-view error.
      return new ActivityAddEditVehicleBinding((NestedScrollView) rootView, buttonDelete, buttonSave,
          buttonSelectModel, cardVehicleQr, editCustomModel, editNote, editPlateCity,
          editPlateThreeDigit, editPlateTwoDigit, layoutCustomModel, radioGroupYearType,
          radioYearMiladi, radioYearShamsi, spinnerPlateLetter, spinnerYear, textPlatePreview,
          textPlateWarning, textQrStatus, textVehicleUid);
    }
    // Runs only after a break, turning the failed numeric id into its package:type/entry name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
