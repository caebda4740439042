/*
 * Binds a customer list card: a MaterialCardView root with three ImageButtons, five TextViews and
 * one plain View. inflate builds the card from its layout and passes it to bind, and code that
 * already has an inflated card can call bind directly. bind checks the nine child IDs one after
 * another and creates the object only once all are found, so every public field is non-null. The
 * first missing ID ends the search with an exception.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.R;

public final class ItemCustomerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton buttonCall;

  @NonNull
  public final ImageButton buttonEdit;

  @NonNull
  public final ImageButton buttonSms;

  @NonNull
  public final TextView textAppointmentInfo;

  @NonNull
  public final TextView textName;

  @NonNull
  public final TextView textPhone;

  @NonNull
  public final TextView textPlate;

  @NonNull
  public final TextView textStatusChip;

  /**
   * Typed as plain View, so the layout may use any view class for this ID, and callers get only
   * View methods.
   */
  @NonNull
  public final View viewStatusBar;

  private ItemCustomerBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton buttonCall,
      @NonNull ImageButton buttonEdit, @NonNull ImageButton buttonSms,
      @NonNull TextView textAppointmentInfo, @NonNull TextView textName,
      @NonNull TextView textPhone, @NonNull TextView textPlate, @NonNull TextView textStatusChip,
      @NonNull View viewStatusBar) {
    this.rootView = rootView;
    this.buttonCall = buttonCall;
    this.buttonEdit = buttonEdit;
    this.buttonSms = buttonSms;
    this.textAppointmentInfo = textAppointmentInfo;
    this.textName = textName;
    this.textPhone = textPhone;
    this.textPlate = textPlate;
    this.textStatusChip = textStatusChip;
    this.viewStatusBar = viewStatusBar;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the card is created detached and without layout params from a parent.
   */
  @NonNull
  public static ItemCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Callers that pass attachToParent true must supply a parent, since it receives the card through
   * addView.
   */
  @NonNull
  public static ItemCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate never attaches here, so the returned view is the card root that bind expects;
    // attachment is done by hand afterwards.
    View root = inflater.inflate(R.layout.item_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomerBinding bind(@NonNull View rootView) {
    // Tracks the current lookup so the failure path below can report which ID was missing.
    int id;
    missingId: {
      id = R.id.buttonCall;
      ImageButton buttonCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonCall == null) {
        break missingId;
      }

      id = R.id.buttonEdit;
      ImageButton buttonEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonEdit == null) {
        break missingId;
      }

      id = R.id.buttonSms;
      ImageButton buttonSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSms == null) {
        break missingId;
      }

      id = R.id.textAppointmentInfo;
      TextView textAppointmentInfo = ViewBindings.findChildViewById(rootView, id);
      if (textAppointmentInfo == null) {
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

      id = R.id.textPlate;
      TextView textPlate = ViewBindings.findChildViewById(rootView, id);
      if (textPlate == null) {
        break missingId;
      }

      id = R.id.textStatusChip;
      TextView textStatusChip = ViewBindings.findChildViewById(rootView, id);
      if (textStatusChip == null) {
        break missingId;
      }

      // findChildViewById searches the descendants of rootView, so this ID would not match if it
      // were placed on the root card itself.
      id = R.id.viewStatusBar;
      View viewStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind gets a root that is not a MaterialCardView.
      return new ItemCustomerBinding((MaterialCardView) rootView, buttonCall, buttonEdit, buttonSms,
          textAppointmentInfo, textName, textPhone, textPlate, textStatusChip, viewStatusBar);
    }
    // For example, if textPlate is absent, the message ends with
    // ir.dordabex.customermanager:id/textPlate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
