/*
 * Binds the vehicle chip card from item_vehicle_chip and its five text views: estimate, km, plate,
 * target and title. inflate creates the card and hands it to bind. bind requires all five ids to
 * be present under the card and fails fast with the first missing one. Once built, the holder's
 * root and text fields stay fixed, so the same instance can show different vehicles by resetting
 * texts.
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

public final class ItemVehicleChipBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textVehicleEstimate;

  @NonNull
  public final TextView textVehicleKm;

  @NonNull
  public final TextView textVehiclePlate;

  @NonNull
  public final TextView textVehicleTarget;

  @NonNull
  public final TextView textVehicleTitle;

  private ItemVehicleChipBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView textVehicleEstimate, @NonNull TextView textVehicleKm,
      @NonNull TextView textVehiclePlate, @NonNull TextView textVehicleTarget,
      @NonNull TextView textVehicleTitle) {
    this.rootView = rootView;
    this.textVehicleEstimate = textVehicleEstimate;
    this.textVehicleKm = textVehicleKm;
    this.textVehiclePlate = textVehiclePlate;
    this.textVehicleTarget = textVehicleTarget;
    this.textVehicleTitle = textVehicleTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVehicleChipBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container; the chip is returned detached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVehicleChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params because attachToRoot is false. The explicit add
    // follows only if attachToParent is true, and it needs a non-null parent. bind always gets the
    // chip root.
    View root = inflater.inflate(R.layout.item_vehicle_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVehicleChipBinding bind(@NonNull View rootView) {
    int id;
    // Order matters for error reporting. id is reassigned before each lookup and the label break
    // skips construction. So the exception names the first missing view in the sequence estimate,
    // km, plate, target, title.
    missingId: {
      id = R.id.textVehicleEstimate;
      TextView textVehicleEstimate = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleEstimate == null) {
        break missingId;
      }

      id = R.id.textVehicleKm;
      TextView textVehicleKm = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleKm == null) {
        break missingId;
      }

      id = R.id.textVehiclePlate;
      TextView textVehiclePlate = ViewBindings.findChildViewById(rootView, id);
      if (textVehiclePlate == null) {
        break missingId;
      }

      id = R.id.textVehicleTarget;
      TextView textVehicleTarget = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleTarget == null) {
        break missingId;
      }

      id = R.id.textVehicleTitle;
      TextView textVehicleTitle = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleTitle == null) {
        break missingId;
      }

      // The cast needs the inflated top view to be a MaterialCardView, or a ClassCastException is
      // raised instead of the missing-view error.
      return new ItemVehicleChipBinding((MaterialCardView) rootView, textVehicleEstimate,
          textVehicleKm, textVehiclePlate, textVehicleTarget, textVehicleTitle);
    }
    // The numeric id is resolved to its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
