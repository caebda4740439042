/*
 * Wraps the plan card from item_plan_card: a list container for entitlements and five text views
 * for name, description, price, price note and the toggle label. inflate creates the card and
 * delegates to bind. bind resolves every child by id before construction, so a returned instance
 * never holds a null field. A single missing id aborts the whole bind with an exception naming
 * that id. The card root and every child are fixed once bound and can be reused across fills.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.R;

public final class ItemPlanCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as LinearLayout, so the view carrying this id in item_plan_card must be a LinearLayout.
   * Otherwise the assignment in bind throws ClassCastException rather than returning null.
   */
  @NonNull
  public final LinearLayout layoutEntitlements;

  @NonNull
  public final TextView textPlanDescription;

  @NonNull
  public final TextView textPlanName;

  @NonNull
  public final TextView textPlanPrice;

  @NonNull
  public final TextView textPlanPriceNote;

  @NonNull
  public final TextView textToggleEntitlements;

  private ItemPlanCardBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout layoutEntitlements, @NonNull TextView textPlanDescription,
      @NonNull TextView textPlanName, @NonNull TextView textPlanPrice,
      @NonNull TextView textPlanPriceNote, @NonNull TextView textToggleEntitlements) {
    this.rootView = rootView;
    this.layoutEntitlements = layoutEntitlements;
    this.textPlanDescription = textPlanDescription;
    this.textPlanName = textPlanName;
    this.textPlanPrice = textPlanPrice;
    this.textPlanPriceNote = textPlanPriceNote;
    this.textToggleEntitlements = textToggleEntitlements;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach: the returned card is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the card, not parent. Attaching is done
    // separately, which means bind always starts from the card. When attachToParent is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.item_plan_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanCardBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in this order, and id is updated before each one. The break therefore leaves
    // id on the first absent view. If both textPlanPrice and textPlanPriceNote were missing, only
    // textPlanPrice would be reported.
    missingId: {
      id = R.id.layoutEntitlements;
      LinearLayout layoutEntitlements = ViewBindings.findChildViewById(rootView, id);
      if (layoutEntitlements == null) {
        break missingId;
      }

      id = R.id.textPlanDescription;
      TextView textPlanDescription = ViewBindings.findChildViewById(rootView, id);
      if (textPlanDescription == null) {
        break missingId;
      }

      id = R.id.textPlanName;
      TextView textPlanName = ViewBindings.findChildViewById(rootView, id);
      if (textPlanName == null) {
        break missingId;
      }

      id = R.id.textPlanPrice;
      TextView textPlanPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPlanPrice == null) {
        break missingId;
      }

      id = R.id.textPlanPriceNote;
      TextView textPlanPriceNote = ViewBindings.findChildViewById(rootView, id);
      if (textPlanPriceNote == null) {
        break missingId;
      }

      id = R.id.textToggleEntitlements;
      TextView textToggleEntitlements = ViewBindings.findChildViewById(rootView, id);
      if (textToggleEntitlements == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The root cast fails with ClassCastException
      // if the layout's top element is not a MaterialCardView.
      return new ItemPlanCardBinding((MaterialCardView) rootView, layoutEntitlements,
          textPlanDescription, textPlanName, textPlanPrice, textPlanPriceNote,
          textToggleEntitlements);
    }
    // Resolving the name through the root's resources gives a readable id such as
    // package:id/textPlanName in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
