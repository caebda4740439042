/*
 * Holds typed references for a dashboard feed card, a MaterialCardView root with four TextViews.
 * The inflate overloads build the card and hand it to bind. bind looks up the four IDs in a fixed
 * order and returns an instance only when every one exists, so callers can use the fields without
 * null checks.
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

public final class ItemDashboardFeedBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textCustomerName;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textVehicleLabel;

  private ItemDashboardFeedBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView textCustomerName, @NonNull TextView textDate, @NonNull TextView textStatus,
      @NonNull TextView textVehicleLabel) {
    this.rootView = rootView;
    this.textCustomerName = textCustomerName;
    this.textDate = textDate;
    this.textStatus = textStatus;
    this.textVehicleLabel = textVehicleLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDashboardFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because the card is added with parent.addView.
   */
  @NonNull
  public static ItemDashboardFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept off so the inflater returns the card rather than parent, while parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.item_dashboard_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDashboardFeedBinding bind(@NonNull View rootView) {
    // Set before each lookup, so the code after the block knows which ID failed.
    int id;
    missingId: {
      id = R.id.textCustomerName;
      TextView textCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (textCustomerName == null) {
        break missingId;
      }

      id = R.id.textDate;
      TextView textDate = ViewBindings.findChildViewById(rootView, id);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.textVehicleLabel;
      TextView textVehicleLabel = ViewBindings.findChildViewById(rootView, id);
      if (textVehicleLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root that is not a MaterialCardView.
      return new ItemDashboardFeedBinding((MaterialCardView) rootView, textCustomerName, textDate,
          textStatus, textVehicleLabel);
    }
    // Reached only through a break. For example, a missing textDate gives a message ending in
    // ir.dordabex.customermanager:id/textDate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
