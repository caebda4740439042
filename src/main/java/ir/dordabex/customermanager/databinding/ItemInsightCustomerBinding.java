/*
 * Binds an insight customer card: a MaterialCardView root with four TextViews, two of them named
 * as buttons. The inflate overloads build the card and hand it to bind. bind checks each of the
 * four IDs in turn and returns an instance only once all are found; the first missing one stops it
 * with an exception that names it.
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

public final class ItemInsightCustomerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed as TextView, so the layout may use a TextView or any subclass of it for this ID.
   */
  @NonNull
  public final TextView buttonInsightCall;

  @NonNull
  public final TextView buttonInsightSms;

  @NonNull
  public final TextView textInsightEvidence;

  @NonNull
  public final TextView textInsightName;

  private ItemInsightCustomerBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView buttonInsightCall, @NonNull TextView buttonInsightSms,
      @NonNull TextView textInsightEvidence, @NonNull TextView textInsightName) {
    this.rootView = rootView;
    this.buttonInsightCall = buttonInsightCall;
    this.buttonInsightSms = buttonInsightSms;
    this.textInsightEvidence = textInsightEvidence;
    this.textInsightName = textInsightName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInsightCustomerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, which receives the card through addView.
   */
  @NonNull
  public static ItemInsightCustomerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment stays off so the inflater returns the card, not parent, for bind to use as its
    // root.
    View root = inflater.inflate(R.layout.item_insight_customer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInsightCustomerBinding bind(@NonNull View rootView) {
    // Set before every lookup, so after a break it still names the ID that was not found.
    int id;
    missingId: {
      id = R.id.buttonInsightCall;
      TextView buttonInsightCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonInsightCall == null) {
        break missingId;
      }

      id = R.id.buttonInsightSms;
      TextView buttonInsightSms = ViewBindings.findChildViewById(rootView, id);
      if (buttonInsightSms == null) {
        break missingId;
      }

      id = R.id.textInsightEvidence;
      TextView textInsightEvidence = ViewBindings.findChildViewById(rootView, id);
      if (textInsightEvidence == null) {
        break missingId;
      }

      id = R.id.textInsightName;
      TextView textInsightName = ViewBindings.findChildViewById(rootView, id);
      if (textInsightName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root handed to bind is not a MaterialCardView.
      return new ItemInsightCustomerBinding((MaterialCardView) rootView, buttonInsightCall,
          buttonInsightSms, textInsightEvidence, textInsightName);
    }
    // For example, a missing textInsightName gives a message ending in
    // ir.dordabex.customermanager:id/textInsightName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
