/*
 * Wraps one inflated instance of the activity_repair_center layout and gives typed, final
 * references to its 34 id-tagged descendant views, so callers skip repeated findViewById calls.
 * Either inflate overload inflates the layout and passes its root to bind. bind looks up every id
 * in a fixed order and builds the object through the private constructor only when all lookups
 * succeed. If any view is absent, bind throws a NullPointerException naming the first missing id
 * instead of returning a partial object. After that the object holds no state beyond the
 * references, so it stays valid as long as the view tree it was bound to.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import ir.dordabex.customermanager.R;

/**
 * Holds references only and no logic. The one way to get an instance is bind, directly or through
 * inflate, which guarantees that every public field is non-null.
 */
public final class ActivityRepairCenterBinding implements ViewBinding {
  /**
   * This is the exact view handed to bind, cast to LinearLayout. It is private so callers reach it
   * through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds the descendant that bind found under the R.id constant of the
   * same name. None can be null, because bind only constructs the object after every lookup has
   * succeeded.
   */
  @NonNull
  public final LinearLayout bottomActionBar;

  @NonNull
  public final MaterialButton buttonAddCost;

  @NonNull
  public final MaterialButton buttonAddOperation;

  @NonNull
  public final MaterialButton buttonAddPart;

  @NonNull
  public final MaterialButton buttonAddPhoto;

  @NonNull
  public final MaterialButton buttonBackToIntake;

  @NonNull
  public final MaterialButton buttonMarkReady;

  @NonNull
  public final MaterialButton buttonSaveRepair;

  @NonNull
  public final MaterialCardView cardHeader;

  @NonNull
  public final LinearLayout cardTotals;

  /**
   * Declared as plain View, so any view class placed under this id in the layout satisfies the
   * field. The other fields fix a concrete widget type.
   */
  @NonNull
  public final View dividerTotals;

  @NonNull
  public final TextInputEditText editTechnicianNote;

  @NonNull
  public final ImageView imageHeaderExpand;

  @NonNull
  public final LinearLayout layoutCosts;

  @NonNull
  public final LinearLayout layoutHeaderDetails;

  @NonNull
  public final LinearLayout layoutOperations;

  @NonNull
  public final LinearLayout layoutParts;

  @NonNull
  public final LinearLayout layoutPhotos;

  @NonNull
  public final LinearLayout rowCostsHeader;

  @NonNull
  public final TextView textGrandTotal;

  @NonNull
  public final TextView textGrandTotalWords;

  @NonNull
  public final TextView textHeaderComplaint;

  @NonNull
  public final TextView textHeaderCustomer;

  @NonNull
  public final TextView textHeaderIntakeDate;

  @NonNull
  public final TextView textHeaderMileage;

  @NonNull
  public final TextView textHeaderStatus;

  @NonNull
  public final TextView textHeaderVehicle;

  @NonNull
  public final TextView textNoCosts;

  @NonNull
  public final TextView textNoOperations;

  @NonNull
  public final TextView textNoParts;

  @NonNull
  public final TextView textNoPhotos;

  @NonNull
  public final TextView textTotalExtraCosts;

  @NonNull
  public final TextView textTotalOperations;

  @NonNull
  public final TextView textTotalParts;

  /**
   * The constructor does no lookups or checks of its own. Many parameters share a type, such as
   * the thirteen TextViews, so swapping two arguments here or in the call at the end of bind would
   * still compile but wire a view to the wrong field.
   */
  private ActivityRepairCenterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomActionBar, @NonNull MaterialButton buttonAddCost,
      @NonNull MaterialButton buttonAddOperation, @NonNull MaterialButton buttonAddPart,
      @NonNull MaterialButton buttonAddPhoto, @NonNull MaterialButton buttonBackToIntake,
      @NonNull MaterialButton buttonMarkReady, @NonNull MaterialButton buttonSaveRepair,
      @NonNull MaterialCardView cardHeader, @NonNull LinearLayout cardTotals,
      @NonNull View dividerTotals, @NonNull TextInputEditText editTechnicianNote,
      @NonNull ImageView imageHeaderExpand, @NonNull LinearLayout layoutCosts,
      @NonNull LinearLayout layoutHeaderDetails, @NonNull LinearLayout layoutOperations,
      @NonNull LinearLayout layoutParts, @NonNull LinearLayout layoutPhotos,
      @NonNull LinearLayout rowCostsHeader, @NonNull TextView textGrandTotal,
      @NonNull TextView textGrandTotalWords, @NonNull TextView textHeaderComplaint,
      @NonNull TextView textHeaderCustomer, @NonNull TextView textHeaderIntakeDate,
      @NonNull TextView textHeaderMileage, @NonNull TextView textHeaderStatus,
      @NonNull TextView textHeaderVehicle, @NonNull TextView textNoCosts,
      @NonNull TextView textNoOperations, @NonNull TextView textNoParts,
      @NonNull TextView textNoPhotos, @NonNull TextView textTotalExtraCosts,
      @NonNull TextView textTotalOperations, @NonNull TextView textTotalParts) {
    // Plain one-to-one assignments. Because the fields are final, a binding can never be
    // re-pointed at another view tree; binding a new tree means calling bind again.
    this.rootView = rootView;
    this.bottomActionBar = bottomActionBar;
    this.buttonAddCost = buttonAddCost;
    this.buttonAddOperation = buttonAddOperation;
    this.buttonAddPart = buttonAddPart;
    this.buttonAddPhoto = buttonAddPhoto;
    this.buttonBackToIntake = buttonBackToIntake;
    this.buttonMarkReady = buttonMarkReady;
    this.buttonSaveRepair = buttonSaveRepair;
    this.cardHeader = cardHeader;
    this.cardTotals = cardTotals;
    this.dividerTotals = dividerTotals;
    this.editTechnicianNote = editTechnicianNote;
    this.imageHeaderExpand = imageHeaderExpand;
    this.layoutCosts = layoutCosts;
    this.layoutHeaderDetails = layoutHeaderDetails;
    this.layoutOperations = layoutOperations;
    this.layoutParts = layoutParts;
    this.layoutPhotos = layoutPhotos;
    this.rowCostsHeader = rowCostsHeader;
    this.textGrandTotal = textGrandTotal;
    this.textGrandTotalWords = textGrandTotalWords;
    this.textHeaderComplaint = textHeaderComplaint;
    this.textHeaderCustomer = textHeaderCustomer;
    this.textHeaderIntakeDate = textHeaderIntakeDate;
    this.textHeaderMileage = textHeaderMileage;
    this.textHeaderStatus = textHeaderStatus;
    this.textHeaderVehicle = textHeaderVehicle;
    this.textNoCosts = textNoCosts;
    this.textNoOperations = textNoOperations;
    this.textNoParts = textNoParts;
    this.textNoPhotos = textNoPhotos;
    this.textTotalExtraCosts = textTotalExtraCosts;
    this.textTotalOperations = textTotalOperations;
    this.textTotalParts = textTotalParts;
  }

  /**
   * Returns the same root on every call, the view originally passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the layout_ attributes on the XML root are not resolved against any
   * container. Use the three-argument form when the inflated root should receive layout params
   * from a parent.
   */
  @NonNull
  public static ActivityRepairCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRepairCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater would return the parent instead
    // of the layout's own root, and bind would then search from the wrong view. Attaching is done
    // by hand below so that root stays the inflated layout itself.
    View root = inflater.inflate(R.layout.activity_repair_center, parent, false);
    // When attachToParent is true, parent must be non-null, because root is added to it directly.
    // When it is false, parent is only used to generate layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    // The outcome is the same as calling bind on a view inflated elsewhere, including the
    // exception if the layout lacks any required id.
    return bind(root);
  }

  /**
   * Searches the descendants of rootView for each required id, in declaration order, and stops at
   * the first absence. Both id presence and the cast of rootView to LinearLayout are
   * preconditions. A layout variant that drops any of these views makes this method throw, even if
   * the caller never touches that view.
   */
  @NonNull
  public static ActivityRepairCenterBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view, for the error below.
    int id;
    // Every successful path ends in the return at the bottom of this block. Leaving through a
    // break means exactly one lookup returned null, and control falls to the error code after the
    // block, with id still set to that lookup's constant.
    missingId: {
      // Example: if the layout lacks buttonAddPart, the first three lookups succeed and the fourth
      // breaks with id equal to R.id.buttonAddPart. The later lookups never run, so only that
      // first missing view is reported.
      id = R.id.bottomActionBar;
      LinearLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
        break missingId;
      }

      id = R.id.buttonAddCost;
      MaterialButton buttonAddCost = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddCost == null) {
        break missingId;
      }

      id = R.id.buttonAddOperation;
      MaterialButton buttonAddOperation = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddOperation == null) {
        break missingId;
      }

      id = R.id.buttonAddPart;
      MaterialButton buttonAddPart = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddPart == null) {
        break missingId;
      }

      id = R.id.buttonAddPhoto;
      MaterialButton buttonAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddPhoto == null) {
        break missingId;
      }

      id = R.id.buttonBackToIntake;
      MaterialButton buttonBackToIntake = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackToIntake == null) {
        break missingId;
      }

      id = R.id.buttonMarkReady;
      MaterialButton buttonMarkReady = ViewBindings.findChildViewById(rootView, id);
      if (buttonMarkReady == null) {
        break missingId;
      }

      id = R.id.buttonSaveRepair;
      MaterialButton buttonSaveRepair = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveRepair == null) {
        break missingId;
      }

      id = R.id.cardHeader;
      MaterialCardView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.cardTotals;
      LinearLayout cardTotals = ViewBindings.findChildViewById(rootView, id);
      if (cardTotals == null) {
        break missingId;
      }

      id = R.id.dividerTotals;
      View dividerTotals = ViewBindings.findChildViewById(rootView, id);
      if (dividerTotals == null) {
        break missingId;
      }

      id = R.id.editTechnicianNote;
      // The generic lookup result is cast to the declared type at this assignment. A view of
      // another class under this id throws ClassCastException here rather than reaching the null
      // check.
      TextInputEditText editTechnicianNote = ViewBindings.findChildViewById(rootView, id);
      if (editTechnicianNote == null) {
        break missingId;
      }

      id = R.id.imageHeaderExpand;
      ImageView imageHeaderExpand = ViewBindings.findChildViewById(rootView, id);
      if (imageHeaderExpand == null) {
        break missingId;
      }

      id = R.id.layoutCosts;
      LinearLayout layoutCosts = ViewBindings.findChildViewById(rootView, id);
      if (layoutCosts == null) {
        break missingId;
      }

      id = R.id.layoutHeaderDetails;
      LinearLayout layoutHeaderDetails = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeaderDetails == null) {
        break missingId;
      }

      id = R.id.layoutOperations;
      LinearLayout layoutOperations = ViewBindings.findChildViewById(rootView, id);
      if (layoutOperations == null) {
        break missingId;
      }

      id = R.id.layoutParts;
      LinearLayout layoutParts = ViewBindings.findChildViewById(rootView, id);
      if (layoutParts == null) {
        break missingId;
      }

      id = R.id.layoutPhotos;
      LinearLayout layoutPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhotos == null) {
        break missingId;
      }

      id = R.id.rowCostsHeader;
      LinearLayout rowCostsHeader = ViewBindings.findChildViewById(rootView, id);
      if (rowCostsHeader == null) {
        break missingId;
      }

      id = R.id.textGrandTotal;
      TextView textGrandTotal = ViewBindings.findChildViewById(rootView, id);
      if (textGrandTotal == null) {
        break missingId;
      }

      id = R.id.textGrandTotalWords;
      TextView textGrandTotalWords = ViewBindings.findChildViewById(rootView, id);
      if (textGrandTotalWords == null) {
        break missingId;
      }

      id = R.id.textHeaderComplaint;
      TextView textHeaderComplaint = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderComplaint == null) {
        break missingId;
      }

      id = R.id.textHeaderCustomer;
      TextView textHeaderCustomer = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderCustomer == null) {
        break missingId;
      }

      id = R.id.textHeaderIntakeDate;
      TextView textHeaderIntakeDate = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderIntakeDate == null) {
        break missingId;
      }

      id = R.id.textHeaderMileage;
      TextView textHeaderMileage = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderMileage == null) {
        break missingId;
      }

      id = R.id.textHeaderStatus;
      TextView textHeaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderStatus == null) {
        break missingId;
      }

      id = R.id.textHeaderVehicle;
      TextView textHeaderVehicle = ViewBindings.findChildViewById(rootView, id);
      if (textHeaderVehicle == null) {
        break missingId;
      }

      id = R.id.textNoCosts;
      TextView textNoCosts = ViewBindings.findChildViewById(rootView, id);
      if (textNoCosts == null) {
        break missingId;
      }

      id = R.id.textNoOperations;
      TextView textNoOperations = ViewBindings.findChildViewById(rootView, id);
      if (textNoOperations == null) {
        break missingId;
      }

      id = R.id.textNoParts;
      TextView textNoParts = ViewBindings.findChildViewById(rootView, id);
      if (textNoParts == null) {
        break missingId;
      }

      id = R.id.textNoPhotos;
      TextView textNoPhotos = ViewBindings.findChildViewById(rootView, id);
      if (textNoPhotos == null) {
        break missingId;
      }

      id = R.id.textTotalExtraCosts;
      TextView textTotalExtraCosts = ViewBindings.findChildViewById(rootView, id);
      if (textTotalExtraCosts == null) {
        break missingId;
      }

      id = R.id.textTotalOperations;
      TextView textTotalOperations = ViewBindings.findChildViewById(rootView, id);
      if (textTotalOperations == null) {
        break missingId;
      }

      id = R.id.textTotalParts;
      TextView textTotalParts = ViewBindings.findChildViewById(rootView, id);
      if (textTotalParts == null) {
        break missingId;
      }

      // The cast of rootView happens only after every child lookup has passed. A non-LinearLayout
      // root therefore fails with ClassCastException here, not with the missing-view error.
      return new ActivityRepairCenterBinding((LinearLayout) rootView, bottomActionBar,
          buttonAddCost, buttonAddOperation, buttonAddPart, buttonAddPhoto, buttonBackToIntake,
          buttonMarkReady, buttonSaveRepair, cardHeader, cardTotals, dividerTotals,
          editTechnicianNote, imageHeaderExpand, layoutCosts, layoutHeaderDetails,
          layoutOperations, layoutParts, layoutPhotos, rowCostsHeader, textGrandTotal,
          textGrandTotalWords, textHeaderComplaint, textHeaderCustomer, textHeaderIntakeDate,
          textHeaderMileage, textHeaderStatus, textHeaderVehicle, textNoCosts, textNoOperations,
          textNoParts, textNoPhotos, textTotalExtraCosts, textTotalOperations, textTotalParts);
    }
    // Reached only through a break above. getResourceName turns the numeric id into its
    // package:type/entry form, so the message names the view as the layout does.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is signalled by throwing, never by returning null. Callers receive either a fully
    // populated binding or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
