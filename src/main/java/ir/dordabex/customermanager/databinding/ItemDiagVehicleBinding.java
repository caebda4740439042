/*
 * Binds a diagnostic vehicle card: a MaterialCardView root with five TextViews. inflate builds the
 * card and hands it to bind, and bind can also be called on a card inflated elsewhere. bind
 * resolves the five IDs in a fixed order and creates the object only if none is missing; otherwise
 * it throws with the first missing ID.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.R;

public final class ItemDiagVehicleBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textDiagBrandModel;

  @NonNull
  public final TextView textDiagCode;

  @NonNull
  public final TextView textDiagName;

  @NonNull
  public final TextView textDiagStatus;

  @NonNull
  public final TextView textDiagSubmittedBy;

  /**
   * bind is the only caller, so every reference stored here has already been checked non-null.
   */
  private ItemDiagVehicleBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView textDiagBrandModel, @NonNull TextView textDiagCode,
      @NonNull TextView textDiagName, @NonNull TextView textDiagStatus,
      @NonNull TextView textDiagSubmittedBy) {
    this.rootView = rootView;
    this.textDiagBrandModel = textDiagBrandModel;
    this.textDiagCode = textDiagCode;
    this.textDiagName = textDiagName;
    this.textDiagStatus = textDiagStatus;
    this.textDiagSubmittedBy = textDiagSubmittedBy;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the card is detached and its layout params do not come from any
   * container.
   */
  @NonNull
  public static ItemDiagVehicleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static ItemDiagVehicleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the step below, so inflate returns the card itself, which is the root
    // bind works on.
    View root = inflater.inflate(R.layout.item_diag_vehicle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiagVehicleBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.textDiagBrandModel;
      TextView textDiagBrandModel = ViewBindings.findChildViewById(rootView, id);
      if (textDiagBrandModel == null) {
        break missingId;
      }

      id = R.id.textDiagCode;
      TextView textDiagCode = ViewBindings.findChildViewById(rootView, id);
      if (textDiagCode == null) {
        break missingId;
      }

      id = R.id.textDiagName;
      TextView textDiagName = ViewBindings.findChildViewById(rootView, id);
      if (textDiagName == null) {
        break missingId;
      }

      id = R.id.textDiagStatus;
      TextView textDiagStatus = ViewBindings.findChildViewById(rootView, id);
      if (textDiagStatus == null) {
        break missingId;
      }

      id = R.id.textDiagSubmittedBy;
      TextView textDiagSubmittedBy = ViewBindings.findChildViewById(rootView, id);
      if (textDiagSubmittedBy == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind was given a root other than a MaterialCardView.
      return new ItemDiagVehicleBinding((MaterialCardView) rootView, textDiagBrandModel,
          textDiagCode, textDiagName, textDiagStatus, textDiagSubmittedBy);
    }
    // For example, a missing textDiagCode gives a message ending in
    // ir.dordabex.customermanager:id/textDiagCode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
