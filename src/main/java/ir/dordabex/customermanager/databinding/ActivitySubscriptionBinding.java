/*
 * Binds the views of the activity_subscription layout, which are six MaterialButtons and six
 * TextViews under a LinearLayout root, into final public fields. The two inflate overloads inflate
 * the layout and then pass its root to bind. bind looks up the twelve ids one by one, the buttons
 * first and then the text views. It constructs the binding only when all twelve are present;
 * otherwise it throws a NullPointerException built from the name of the first id it did not find.
 * Callers read and write the views through the fields and reach the layout root through getRoot.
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

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonDevices;

  @NonNull
  public final MaterialButton buttonReceipt;

  @NonNull
  public final MaterialButton buttonSubscriptionActivate;

  @NonNull
  public final MaterialButton buttonSubscriptionClose;

  @NonNull
  public final MaterialButton buttonTeamUsers;

  @NonNull
  public final MaterialButton buttonUpgrade;

  @NonNull
  public final TextView textExpiry;

  @NonNull
  public final TextView textFeatures;

  @NonNull
  public final TextView textPlan;

  @NonNull
  public final TextView textRemaining;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textWorkshop;

  /**
   * Private; instances come only from bind, which has already checked every argument against null.
   */
  private ActivitySubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonDevices, @NonNull MaterialButton buttonReceipt,
      @NonNull MaterialButton buttonSubscriptionActivate,
      @NonNull MaterialButton buttonSubscriptionClose, @NonNull MaterialButton buttonTeamUsers,
      @NonNull MaterialButton buttonUpgrade, @NonNull TextView textExpiry,
      @NonNull TextView textFeatures, @NonNull TextView textPlan, @NonNull TextView textRemaining,
      @NonNull TextView textStatus, @NonNull TextView textWorkshop) {
    this.rootView = rootView;
    this.buttonDevices = buttonDevices;
    this.buttonReceipt = buttonReceipt;
    this.buttonSubscriptionActivate = buttonSubscriptionActivate;
    this.buttonSubscriptionClose = buttonSubscriptionClose;
    this.buttonTeamUsers = buttonTeamUsers;
    this.buttonUpgrade = buttonUpgrade;
    this.textExpiry = textExpiry;
    this.textFeatures = textFeatures;
    this.textPlan = textPlan;
    this.textRemaining = textRemaining;
    this.textStatus = textStatus;
    this.textWorkshop = textWorkshop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload leaves the inflated root detached. The caller then attaches it, for example
    // with setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when a parent is given, and attaching happens
    // afterwards through addView. The binding therefore always receives the layout's own root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // Holds the id most recently looked up. When the block is left by a break, this is exactly the
    // id whose view was null.
    int id;
    missingId: {
      // The lookup order is fixed, so when several views are missing, only the first one in this
      // sequence is reported.
      id = R.id.buttonDevices;
      // The generic return type takes the variable's type, so a view with this id that is not a
      // MaterialButton fails with ClassCastException here instead of being treated as missing.
      MaterialButton buttonDevices = ViewBindings.findChildViewById(rootView, id);
      if (buttonDevices == null) {
        break missingId;
      }

      id = R.id.buttonReceipt;
      MaterialButton buttonReceipt = ViewBindings.findChildViewById(rootView, id);
      if (buttonReceipt == null) {
        break missingId;
      }

      id = R.id.buttonSubscriptionActivate;
      MaterialButton buttonSubscriptionActivate = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscriptionActivate == null) {
        break missingId;
      }

      id = R.id.buttonSubscriptionClose;
      MaterialButton buttonSubscriptionClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscriptionClose == null) {
        break missingId;
      }

      id = R.id.buttonTeamUsers;
      MaterialButton buttonTeamUsers = ViewBindings.findChildViewById(rootView, id);
      if (buttonTeamUsers == null) {
        break missingId;
      }

      id = R.id.buttonUpgrade;
      MaterialButton buttonUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpgrade == null) {
        break missingId;
      }

      // The six text views are looked up after the buttons. A missing textExpiry is reported only
      // if all six button ids were found.
      id = R.id.textExpiry;
      TextView textExpiry = ViewBindings.findChildViewById(rootView, id);
      if (textExpiry == null) {
        break missingId;
      }

      id = R.id.textFeatures;
      TextView textFeatures = ViewBindings.findChildViewById(rootView, id);
      if (textFeatures == null) {
        break missingId;
      }

      id = R.id.textPlan;
      TextView textPlan = ViewBindings.findChildViewById(rootView, id);
      if (textPlan == null) {
        break missingId;
      }

      id = R.id.textRemaining;
      TextView textRemaining = ViewBindings.findChildViewById(rootView, id);
      if (textRemaining == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.textWorkshop;
      TextView textWorkshop = ViewBindings.findChildViewById(rootView, id);
      if (textWorkshop == null) {
        break missingId;
      }

      // Only reached after twelve non-null lookups. The cast requires the root passed to bind to
      // be a LinearLayout.
      return new ActivitySubscriptionBinding((LinearLayout) rootView, buttonDevices, buttonReceipt,
          buttonSubscriptionActivate, buttonSubscriptionClose, buttonTeamUsers, buttonUpgrade,
          textExpiry, textFeatures, textPlan, textRemaining, textStatus, textWorkshop);
    }
    // The message uses getResourceName, in the package:id/entry form; the number alone would not
    // say which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
