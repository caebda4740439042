/*
 * Holds a service record card from item_service_record: an icon image and five text views for
 * amount, due date, service date, type and vehicle. inflate produces the card and feeds it to
 * bind. bind checks all six ids before any object exists. Callers therefore either get a fully
 * populated holder or an exception naming the first missing id. The holder keeps references only,
 * never copies of view state.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.R;

public final class ItemServiceRecordBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The only non-text child; it must be an ImageView, or the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final ImageView imageServiceIcon;

  @NonNull
  public final TextView textAmount;

  @NonNull
  public final TextView textDueDate;

  @NonNull
  public final TextView textServiceDate;

  @NonNull
  public final TextView textServiceType;

  @NonNull
  public final TextView textVehicleInfo;

  private ItemServiceRecordBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView imageServiceIcon, @NonNull TextView textAmount,
      @NonNull TextView textDueDate, @NonNull TextView textServiceDate,
      @NonNull TextView textServiceType, @NonNull TextView textVehicleInfo) {
    this.rootView = rootView;
    this.imageServiceIcon = imageServiceIcon;
    this.textAmount = textAmount;
    this.textDueDate = textDueDate;
    this.textServiceDate = textServiceDate;
    this.textServiceType = textServiceType;
    this.textVehicleInfo = textVehicleInfo;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServiceRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience path with no container; the card is neither given parent layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServiceRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value as the card itself, and parent only supplies
    // layout params. The conditional add means passing true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_service_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServiceRecordBinding bind(@NonNull View rootView) {
    int id;
    // Lookups proceed icon first, then the five texts alphabetically by field. id always holds the
    // id of the view being searched. A break therefore reports exactly the first missing one, e.g.
    // a missing textDueDate reports R.id.textDueDate even if later views are also absent.
    missingId: {
      id = R.id.imageServiceIcon;
      ImageView imageServiceIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageServiceIcon == null) {
        break missingId;
      }

      id = R.id.textAmount;
      TextView textAmount = ViewBindings.findChildViewById(rootView, id);
      if (textAmount == null) {
        break missingId;
      }

      id = R.id.textDueDate;
      TextView textDueDate = ViewBindings.findChildViewById(rootView, id);
      if (textDueDate == null) {
        break missingId;
      }

      id = R.id.textServiceDate;
      TextView textServiceDate = ViewBindings.findChildViewById(rootView, id);
      if (textServiceDate == null) {
        break missingId;
      }

      id = R.id.textServiceType;
      TextView textServiceType = ViewBindings.findChildViewById(rootView, id);
      if (textServiceType == null) {
        break missingId;
      }

      id = R.id.textVehicleInfo;
      TextView textVehicleInfo = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleInfo == null) {
        break missingId;
      }

      // Every lookup has succeeded here. The root must be a MaterialCardView, or the cast throws
      // ClassCastException.
      return new ItemServiceRecordBinding((MaterialCardView) rootView, imageServiceIcon,
          textAmount, textDueDate, textServiceDate, textServiceType, textVehicleInfo);
    }
    // Only reached via a break, so id is always set; getResourceName converts it to a readable
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
