/*
 * Holds the intake card from item_intake together with its five text views, so callers reach them
 * through typed fields instead of repeated lookups. Both inflate overloads build the view tree and
 * pass its top view to bind. bind finds each child by id in a fixed order and builds the holder
 * through the private constructor, or throws when a child is absent. The fields never change after
 * construction, so one instance can be kept per row and its texts refilled.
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

public final class ItemIntakeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView textIntakeComplaints;

  @NonNull
  public final TextView textIntakeCustomer;

  @NonNull
  public final TextView textIntakeDate;

  @NonNull
  public final TextView textIntakeStatus;

  @NonNull
  public final TextView textIntakeVehicle;

  private ItemIntakeBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView textIntakeComplaints, @NonNull TextView textIntakeCustomer,
      @NonNull TextView textIntakeDate, @NonNull TextView textIntakeStatus,
      @NonNull TextView textIntakeVehicle) {
    this.rootView = rootView;
    this.textIntakeComplaints = textIntakeComplaints;
    this.textIntakeCustomer = textIntakeCustomer;
    this.textIntakeDate = textIntakeDate;
    this.textIntakeStatus = textIntakeStatus;
    this.textIntakeVehicle = textIntakeVehicle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIntakeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the card gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIntakeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attachToRoot false lets the inflater size the card for parent without
    // adding it. The add happens below only on request, so bind always receives the card itself.
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_intake, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIntakeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before searching. A null result breaks out with id naming the
    // first missing view in this order. For example, a missing textIntakeCustomer reaches the
    // throw with R.id.textIntakeCustomer.
    missingId: {
      id = R.id.textIntakeComplaints;
      TextView textIntakeComplaints = ViewBindings.findChildViewById(rootView, id);
      if (textIntakeComplaints == null) {
        break missingId;
      }

      id = R.id.textIntakeCustomer;
      TextView textIntakeCustomer = ViewBindings.findChildViewById(rootView, id);
      if (textIntakeCustomer == null) {
        break missingId;
      }

      id = R.id.textIntakeDate;
      TextView textIntakeDate = ViewBindings.findChildViewById(rootView, id);
      if (textIntakeDate == null) {
        break missingId;
      }

      id = R.id.textIntakeStatus;
      TextView textIntakeStatus = ViewBindings.findChildViewById(rootView, id);
      if (textIntakeStatus == null) {
        break missingId;
      }

      id = R.id.textIntakeVehicle;
      TextView textIntakeVehicle = ViewBindings.findChildViewById(rootView, id);
      if (textIntakeVehicle == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a MaterialCardView; any other root type
      // throws ClassCastException here.
      return new ItemIntakeBinding((MaterialCardView) rootView, textIntakeComplaints,
          textIntakeCustomer, textIntakeDate, textIntakeStatus, textIntakeVehicle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
