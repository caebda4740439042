/*
 * Binds the ten views of the activity_purchase layout, rooted at a ScrollView, to typed final
 * fields. Inflate builds the tree and hands it to bind, which looks up each id in turn. Bind then
 * either builds the binding through the private constructor or throws NullPointerException naming
 * the first absent id. Because construction happens only after all ten lookups succeed, a caller
 * holding an instance can use every field without null checks.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.dordabex.customermanager.R;

public final class ActivityPurchaseBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonModeCash;

  @NonNull
  public final MaterialButton buttonModeInstallment;

  @NonNull
  public final MaterialButton buttonPurchase;

  /**
   * editReferralCode and layoutReferralCode are found by their own ids, so both need ids in the
   * layout and neither is reached through the other.
   */
  @NonNull
  public final TextInputEditText editReferralCode;

  @NonNull
  public final LinearLayout layoutPaymentMode;

  @NonNull
  public final TextInputLayout layoutReferralCode;

  @NonNull
  public final ProgressBar progressPlans;

  /**
   * Bound as a bare RecyclerView; this class sets no adapter or layout manager, so the caller must
   * supply both before any items show.
   */
  @NonNull
  public final RecyclerView recyclerPlans;

  @NonNull
  public final TextView textPurchaseError;

  @NonNull
  public final TextView textPurchaseNote;

  /**
   * Private, so bind is the only way in, and every argument has already passed its null check.
   */
  private ActivityPurchaseBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonModeCash, @NonNull MaterialButton buttonModeInstallment,
      @NonNull MaterialButton buttonPurchase, @NonNull TextInputEditText editReferralCode,
      @NonNull LinearLayout layoutPaymentMode, @NonNull TextInputLayout layoutReferralCode,
      @NonNull ProgressBar progressPlans, @NonNull RecyclerView recyclerPlans,
      @NonNull TextView textPurchaseError, @NonNull TextView textPurchaseNote) {
    this.rootView = rootView;
    this.buttonModeCash = buttonModeCash;
    this.buttonModeInstallment = buttonModeInstallment;
    this.buttonPurchase = buttonPurchase;
    this.editReferralCode = editReferralCode;
    this.layoutPaymentMode = layoutPaymentMode;
    this.layoutReferralCode = layoutReferralCode;
    this.progressPlans = progressPlans;
    this.recyclerPlans = recyclerPlans;
    this.textPurchaseError = textPurchaseError;
    this.textPurchaseNote = textPurchaseNote;
  }

  /**
   * Returns the ScrollView as its concrete type rather than as a plain View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, so the root's layout attributes have no
    // container to become layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching and makes it return the inflated root;
    // attaching happens below only when asked.
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    // attachToParent set to true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, the root may already be attached when bind throws.
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Ids are checked in field order, so with both buttonModeCash and textPurchaseNote absent,
      // the message names buttonModeCash.
      id = R.id.buttonModeCash;
      MaterialButton buttonModeCash = ViewBindings.findChildViewById(rootView, id);
      if (buttonModeCash == null) {
        break missingId;
      }

      id = R.id.buttonModeInstallment;
      MaterialButton buttonModeInstallment = ViewBindings.findChildViewById(rootView, id);
      if (buttonModeInstallment == null) {
        break missingId;
      }

      id = R.id.buttonPurchase;
      MaterialButton buttonPurchase = ViewBindings.findChildViewById(rootView, id);
      if (buttonPurchase == null) {
        break missingId;
      }

      id = R.id.editReferralCode;
      TextInputEditText editReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (editReferralCode == null) {
        break missingId;
      }

      id = R.id.layoutPaymentMode;
      LinearLayout layoutPaymentMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaymentMode == null) {
        break missingId;
      }

      id = R.id.layoutReferralCode;
      TextInputLayout layoutReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutReferralCode == null) {
        break missingId;
      }

      id = R.id.progressPlans;
      ProgressBar progressPlans = ViewBindings.findChildViewById(rootView, id);
      if (progressPlans == null) {
        break missingId;
      }

      id = R.id.recyclerPlans;
      RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlans == null) {
        break missingId;
      }

      id = R.id.textPurchaseError;
      TextView textPurchaseError = ViewBindings.findChildViewById(rootView, id);
      if (textPurchaseError == null) {
        break missingId;
      }

      id = R.id.textPurchaseNote;
      TextView textPurchaseNote = ViewBindings.findChildViewById(rootView, id);
      if (textPurchaseNote == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView, even when all ten
      // views were found.
      return new ActivityPurchaseBinding((ScrollView) rootView, buttonModeCash,
          buttonModeInstallment, buttonPurchase, editReferralCode, layoutPaymentMode,
          layoutReferralCode, progressPlans, recyclerPlans, textPurchaseError, textPurchaseNote);
    }
    // The name is resolved only on failure, for example ir.dordabex.customermanager:id/recyclerPlans.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as NullPointerException, not as a null return, so no partly filled binding reaches
    // a caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
