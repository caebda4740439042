/*
 * Gives typed access to the seven views of the SMS-sending layout, whose root is a LinearLayout.
 * inflate hands the new root to bind, and bind finds each required child by id. The private
 * constructor then stores the views. A missing view is reported by its resource name in a
 * NullPointerException.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivitySendSmsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, so code using it gets only TextView methods; any TextView subclass declared
   * in the layout for this id passes bind.
   */
  @NonNull
  public final TextView buttonAiWrite;

  @NonNull
  public final MaterialButton buttonSelectAll;

  @NonNull
  public final MaterialButton buttonSelectVehicleType;

  /**
   * Typed as Button rather than MaterialButton like the two select buttons; MaterialButton extends
   * Button, so either class in the layout is accepted here.
   */
  @NonNull
  public final Button buttonSendSms;

  @NonNull
  public final EditText editMessage;

  @NonNull
  public final RecyclerView recyclerViewSelect;

  @NonNull
  public final TextView textSmsParts;

  private ActivitySendSmsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonAiWrite, @NonNull MaterialButton buttonSelectAll,
      @NonNull MaterialButton buttonSelectVehicleType, @NonNull Button buttonSendSms,
      @NonNull EditText editMessage, @NonNull RecyclerView recyclerViewSelect,
      @NonNull TextView textSmsParts) {
    this.rootView = rootView;
    this.buttonAiWrite = buttonAiWrite;
    this.buttonSelectAll = buttonSelectAll;
    this.buttonSelectVehicleType = buttonSelectVehicleType;
    this.buttonSendSms = buttonSendSms;
    this.editMessage = editMessage;
    this.recyclerViewSelect = recyclerViewSelect;
    this.textSmsParts = textSmsParts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySendSmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null; the inflater never attaches the root
   * itself, the addView call does.
   */
  @NonNull
  public static ActivitySendSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_send_sms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySendSmsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any miss breaks out with id set to that view, so the first absent view in this order is the
    // one named in the exception; a full pass reaches the return.
    missingId: {
      id = R.id.buttonAiWrite;
      TextView buttonAiWrite = ViewBindings.findChildViewById(rootView, id);
      if (buttonAiWrite == null) {
        break missingId;
      }

      id = R.id.buttonSelectAll;
      MaterialButton buttonSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectAll == null) {
        break missingId;
      }

      id = R.id.buttonSelectVehicleType;
      MaterialButton buttonSelectVehicleType = ViewBindings.findChildViewById(rootView, id);
      if (buttonSelectVehicleType == null) {
        break missingId;
      }

      id = R.id.buttonSendSms;
      Button buttonSendSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendSms == null) {
        break missingId;
      }

      id = R.id.editMessage;
      EditText editMessage = ViewBindings.findChildViewById(rootView, id);
      if (editMessage == null) {
        break missingId;
      }

      id = R.id.recyclerViewSelect;
      RecyclerView recyclerViewSelect = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSelect == null) {
        break missingId;
      }

      id = R.id.textSmsParts;
      TextView textSmsParts = ViewBindings.findChildViewById(rootView, id);
      if (textSmsParts == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout, even when all seven
      // children were found.
      return new ActivitySendSmsBinding((LinearLayout) rootView, buttonAiWrite, buttonSelectAll,
          buttonSelectVehicleType, buttonSendSms, editMessage, recyclerViewSelect, textSmsParts);
    }
    // Only reached after a break; for example, a missing editMessage gives a message ending in
    // ":id/editMessage".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
