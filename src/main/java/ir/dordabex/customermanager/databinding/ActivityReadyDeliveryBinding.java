/*
 * Holds typed references to the views of the activity_ready_delivery layout, so callers reach each
 * widget through a field instead of repeated id lookups. Control runs from either inflate overload
 * into LayoutInflater, then into bind, which looks up every required id under the root and passes
 * them to the private constructor only when all are found. Each field is final and set once there,
 * so an instance never changes which views it points to. Unless a parent and attachToParent true
 * were passed to inflate, callers must place getRoot() into a view hierarchy themselves.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.dordabex.customermanager.R;

/**
 * Implements ViewBinding so generic code can get the root through getRoot. Each public field
 * carries the same identifier as its layout id. Every field is non-null once an instance exists,
 * because bind refuses to build one while any view is missing.
 */
public final class ActivityReadyDeliveryBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. It is typed LinearLayout because bind casts the
   * view it receives to that type; the cast happens only after every child lookup has succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The view fields below, the constructor parameters, the assignments and the lookups in bind all
   * follow the same order. Keep the lists aligned when a view is added: the constructor takes its
   * arguments by position and many share a type, so a swapped pair would compile yet point a field
   * at the wrong widget.
   */
  @NonNull
  public final LinearLayout bottomActionBar;

  @NonNull
  public final MaterialButton buttonBackToRepair;

  @NonNull
  public final MaterialButton buttonDeliveryDate;

  @NonNull
  public final MaterialButton buttonGenerateInvoice;

  @NonNull
  public final MaterialButton buttonMarkDelivered;

  @NonNull
  public final MaterialButton buttonSaveDelivery;

  @NonNull
  public final MaterialButton buttonSetReminder;

  @NonNull
  public final MaterialButton buttonSharePdf;

  @NonNull
  public final MaterialCardView cardInvHeader;

  @NonNull
  public final MaterialCardView cardTotals;

  @NonNull
  public final TextInputEditText editDiscountValue;

  @NonNull
  public final TextInputEditText editLaborCost;

  @NonNull
  public final RadioGroup groupDiscountType;

  @NonNull
  public final ImageView imageInvExpand;

  @NonNull
  public final TextInputLayout layoutDiscountValue;

  @NonNull
  public final LinearLayout layoutInvCosts;

  @NonNull
  public final LinearLayout layoutInvDetails;

  @NonNull
  public final LinearLayout layoutInvOperations;

  @NonNull
  public final LinearLayout layoutInvParts;

  @NonNull
  public final TextInputLayout layoutLaborCost;

  /**
   * The three radio buttons are bound one by one as well as through groupDiscountType, so callers
   * can check or read any of them directly; whether they sit inside that group is decided by the
   * layout, not by this class.
   */
  @NonNull
  public final RadioButton radioDiscountAmount;

  @NonNull
  public final RadioButton radioDiscountNone;

  @NonNull
  public final RadioButton radioDiscountPercent;

  @NonNull
  public final LinearLayout rowInvoiceButtons;

  @NonNull
  public final TextView textDeposit;

  @NonNull
  public final TextView textDiscount;

  @NonNull
  public final TextView textDiscountTitle;

  @NonNull
  public final TextView textGrandTotal;

  @NonNull
  public final TextView textInvComplaint;

  @NonNull
  public final TextView textInvCustomer;

  @NonNull
  public final TextView textInvIntakeDate;

  @NonNull
  public final TextView textInvMileage;

  @NonNull
  public final TextView textInvVehicle;

  @NonNull
  public final TextView textInvoiceStatus;

  @NonNull
  public final TextView textLaborInWords;

  @NonNull
  public final TextView textRemaining;

  @NonNull
  public final TextView textSumExtra;

  @NonNull
  public final TextView textSumLabor;

  @NonNull
  public final TextView textSumOperations;

  @NonNull
  public final TextView textSumParts;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor does nothing beyond storing the references.
   */
  private ActivityReadyDeliveryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomActionBar, @NonNull MaterialButton buttonBackToRepair,
      @NonNull MaterialButton buttonDeliveryDate, @NonNull MaterialButton buttonGenerateInvoice,
      @NonNull MaterialButton buttonMarkDelivered, @NonNull MaterialButton buttonSaveDelivery,
      @NonNull MaterialButton buttonSetReminder, @NonNull MaterialButton buttonSharePdf,
      @NonNull MaterialCardView cardInvHeader, @NonNull MaterialCardView cardTotals,
      @NonNull TextInputEditText editDiscountValue, @NonNull TextInputEditText editLaborCost,
      @NonNull RadioGroup groupDiscountType, @NonNull ImageView imageInvExpand,
      @NonNull TextInputLayout layoutDiscountValue, @NonNull LinearLayout layoutInvCosts,
      @NonNull LinearLayout layoutInvDetails, @NonNull LinearLayout layoutInvOperations,
      @NonNull LinearLayout layoutInvParts, @NonNull TextInputLayout layoutLaborCost,
      @NonNull RadioButton radioDiscountAmount, @NonNull RadioButton radioDiscountNone,
      @NonNull RadioButton radioDiscountPercent, @NonNull LinearLayout rowInvoiceButtons,
      @NonNull TextView textDeposit, @NonNull TextView textDiscount,
      @NonNull TextView textDiscountTitle, @NonNull TextView textGrandTotal,
      @NonNull TextView textInvComplaint, @NonNull TextView textInvCustomer,
      @NonNull TextView textInvIntakeDate, @NonNull TextView textInvMileage,
      @NonNull TextView textInvVehicle, @NonNull TextView textInvoiceStatus,
      @NonNull TextView textLaborInWords, @NonNull TextView textRemaining,
      @NonNull TextView textSumExtra, @NonNull TextView textSumLabor,
      @NonNull TextView textSumOperations, @NonNull TextView textSumParts) {
    this.rootView = rootView;
    this.bottomActionBar = bottomActionBar;
    this.buttonBackToRepair = buttonBackToRepair;
    this.buttonDeliveryDate = buttonDeliveryDate;
    this.buttonGenerateInvoice = buttonGenerateInvoice;
    this.buttonMarkDelivered = buttonMarkDelivered;
    this.buttonSaveDelivery = buttonSaveDelivery;
    this.buttonSetReminder = buttonSetReminder;
    this.buttonSharePdf = buttonSharePdf;
    this.cardInvHeader = cardInvHeader;
    this.cardTotals = cardTotals;
    this.editDiscountValue = editDiscountValue;
    this.editLaborCost = editLaborCost;
    this.groupDiscountType = groupDiscountType;
    this.imageInvExpand = imageInvExpand;
    this.layoutDiscountValue = layoutDiscountValue;
    this.layoutInvCosts = layoutInvCosts;
    this.layoutInvDetails = layoutInvDetails;
    this.layoutInvOperations = layoutInvOperations;
    this.layoutInvParts = layoutInvParts;
    this.layoutLaborCost = layoutLaborCost;
    this.radioDiscountAmount = radioDiscountAmount;
    this.radioDiscountNone = radioDiscountNone;
    this.radioDiscountPercent = radioDiscountPercent;
    this.rowInvoiceButtons = rowInvoiceButtons;
    this.textDeposit = textDeposit;
    this.textDiscount = textDiscount;
    this.textDiscountTitle = textDiscountTitle;
    this.textGrandTotal = textGrandTotal;
    this.textInvComplaint = textInvComplaint;
    this.textInvCustomer = textInvCustomer;
    this.textInvIntakeDate = textInvIntakeDate;
    this.textInvMileage = textInvMileage;
    this.textInvVehicle = textInvVehicle;
    this.textInvoiceStatus = textInvoiceStatus;
    this.textLaborInWords = textLaborInWords;
    this.textRemaining = textRemaining;
    this.textSumExtra = textSumExtra;
    this.textSumLabor = textSumLabor;
    this.textSumOperations = textSumOperations;
    this.textSumParts = textSumParts;
  }

  /**
   * Returns the same view that bind received, which is the inflated layout's top view and not any
   * parent it was added to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand that inflates with no parent. The root's layout attributes then get no LayoutParams
   * resolved against a container, and the view is not attached, so the caller must add getRoot()
   * to a hierarchy.
   */
  @NonNull
  public static ActivityReadyDeliveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReadyDeliveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below. Passing parent still
    // lets the inflater build LayoutParams for the root from its layout attributes. Keeping
    // attachment separate also makes inflate return the layout's own root rather than the parent,
    // and bind needs that root to cast it.
    View root = inflater.inflate(R.layout.activity_ready_delivery, parent, false);
    // Precondition: attachToParent true needs a non-null parent, otherwise addView is called on
    // null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attachment. A missing view therefore throws only after the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Can also be called on a view that already holds this layout; it does no inflation and only
   * looks views up.
   */
  @NonNull
  public static ActivityReadyDeliveryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is declared outside the labeled block and reassigned before each lookup. When a break
    // leaves the block, id still holds the id of the view that was just not found. Lookups stop at
    // the first missing view, so only that one is reported even if others are also absent.
    missingId: {
      id = R.id.bottomActionBar;
      // findChildViewById searches the views below rootView for the id and returns null when none
      // matches. Its result is cast to the declared type on assignment, so a view with this id but
      // another class fails with ClassCastException instead of reaching the null check.
      LinearLayout bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
        break missingId;
      }

      id = R.id.buttonBackToRepair;
      MaterialButton buttonBackToRepair = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackToRepair == null) {
        break missingId;
      }

      id = R.id.buttonDeliveryDate;
      MaterialButton buttonDeliveryDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeliveryDate == null) {
        break missingId;
      }

      id = R.id.buttonGenerateInvoice;
      MaterialButton buttonGenerateInvoice = ViewBindings.findChildViewById(rootView, id);
      if (buttonGenerateInvoice == null) {
        break missingId;
      }

      id = R.id.buttonMarkDelivered;
      MaterialButton buttonMarkDelivered = ViewBindings.findChildViewById(rootView, id);
      if (buttonMarkDelivered == null) {
        break missingId;
      }

      id = R.id.buttonSaveDelivery;
      MaterialButton buttonSaveDelivery = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveDelivery == null) {
        break missingId;
      }

      id = R.id.buttonSetReminder;
      MaterialButton buttonSetReminder = ViewBindings.findChildViewById(rootView, id);
      if (buttonSetReminder == null) {
        break missingId;
      }

      id = R.id.buttonSharePdf;
      MaterialButton buttonSharePdf = ViewBindings.findChildViewById(rootView, id);
      if (buttonSharePdf == null) {
        break missingId;
      }

      id = R.id.cardInvHeader;
      MaterialCardView cardInvHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardInvHeader == null) {
        break missingId;
      }

      id = R.id.cardTotals;
      MaterialCardView cardTotals = ViewBindings.findChildViewById(rootView, id);
      if (cardTotals == null) {
        break missingId;
      }

      id = R.id.editDiscountValue;
      TextInputEditText editDiscountValue = ViewBindings.findChildViewById(rootView, id);
      if (editDiscountValue == null) {
        break missingId;
      }

      id = R.id.editLaborCost;
      TextInputEditText editLaborCost = ViewBindings.findChildViewById(rootView, id);
      if (editLaborCost == null) {
        break missingId;
      }

      id = R.id.groupDiscountType;
      RadioGroup groupDiscountType = ViewBindings.findChildViewById(rootView, id);
      if (groupDiscountType == null) {
        break missingId;
      }

      id = R.id.imageInvExpand;
      ImageView imageInvExpand = ViewBindings.findChildViewById(rootView, id);
      if (imageInvExpand == null) {
        break missingId;
      }

      id = R.id.layoutDiscountValue;
      TextInputLayout layoutDiscountValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutDiscountValue == null) {
        break missingId;
      }

      id = R.id.layoutInvCosts;
      LinearLayout layoutInvCosts = ViewBindings.findChildViewById(rootView, id);
      if (layoutInvCosts == null) {
        break missingId;
      }

      id = R.id.layoutInvDetails;
      LinearLayout layoutInvDetails = ViewBindings.findChildViewById(rootView, id);
      if (layoutInvDetails == null) {
        break missingId;
      }

      id = R.id.layoutInvOperations;
      LinearLayout layoutInvOperations = ViewBindings.findChildViewById(rootView, id);
      if (layoutInvOperations == null) {
        break missingId;
      }

      id = R.id.layoutInvParts;
      LinearLayout layoutInvParts = ViewBindings.findChildViewById(rootView, id);
      if (layoutInvParts == null) {
        break missingId;
      }

      id = R.id.layoutLaborCost;
      TextInputLayout layoutLaborCost = ViewBindings.findChildViewById(rootView, id);
      if (layoutLaborCost == null) {
        break missingId;
      }

      id = R.id.radioDiscountAmount;
      RadioButton radioDiscountAmount = ViewBindings.findChildViewById(rootView, id);
      if (radioDiscountAmount == null) {
        break missingId;
      }

      id = R.id.radioDiscountNone;
      RadioButton radioDiscountNone = ViewBindings.findChildViewById(rootView, id);
      if (radioDiscountNone == null) {
        break missingId;
      }

      id = R.id.radioDiscountPercent;
      RadioButton radioDiscountPercent = ViewBindings.findChildViewById(rootView, id);
      if (radioDiscountPercent == null) {
        break missingId;
      }

      id = R.id.rowInvoiceButtons;
      LinearLayout rowInvoiceButtons = ViewBindings.findChildViewById(rootView, id);
      if (rowInvoiceButtons == null) {
        break missingId;
      }

      id = R.id.textDeposit;
      TextView textDeposit = ViewBindings.findChildViewById(rootView, id);
      if (textDeposit == null) {
        break missingId;
      }

      id = R.id.textDiscount;
      TextView textDiscount = ViewBindings.findChildViewById(rootView, id);
      if (textDiscount == null) {
        break missingId;
      }

      id = R.id.textDiscountTitle;
      TextView textDiscountTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDiscountTitle == null) {
        break missingId;
      }

      id = R.id.textGrandTotal;
      TextView textGrandTotal = ViewBindings.findChildViewById(rootView, id);
      if (textGrandTotal == null) {
        break missingId;
      }

      id = R.id.textInvComplaint;
      TextView textInvComplaint = ViewBindings.findChildViewById(rootView, id);
      if (textInvComplaint == null) {
        break missingId;
      }

      id = R.id.textInvCustomer;
      TextView textInvCustomer = ViewBindings.findChildViewById(rootView, id);
      if (textInvCustomer == null) {
        break missingId;
      }

      id = R.id.textInvIntakeDate;
      TextView textInvIntakeDate = ViewBindings.findChildViewById(rootView, id);
      if (textInvIntakeDate == null) {
        break missingId;
      }

      id = R.id.textInvMileage;
      TextView textInvMileage = ViewBindings.findChildViewById(rootView, id);
      if (textInvMileage == null) {
        break missingId;
      }

      id = R.id.textInvVehicle;
      TextView textInvVehicle = ViewBindings.findChildViewById(rootView, id);
      if (textInvVehicle == null) {
        break missingId;
      }

      id = R.id.textInvoiceStatus;
      TextView textInvoiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (textInvoiceStatus == null) {
        break missingId;
      }

      id = R.id.textLaborInWords;
      TextView textLaborInWords = ViewBindings.findChildViewById(rootView, id);
      if (textLaborInWords == null) {
        break missingId;
      }

      id = R.id.textRemaining;
      TextView textRemaining = ViewBindings.findChildViewById(rootView, id);
      if (textRemaining == null) {
        break missingId;
      }

      id = R.id.textSumExtra;
      TextView textSumExtra = ViewBindings.findChildViewById(rootView, id);
      if (textSumExtra == null) {
        break missingId;
      }

      id = R.id.textSumLabor;
      TextView textSumLabor = ViewBindings.findChildViewById(rootView, id);
      if (textSumLabor == null) {
        break missingId;
      }

      id = R.id.textSumOperations;
      TextView textSumOperations = ViewBindings.findChildViewById(rootView, id);
      if (textSumOperations == null) {
        break missingId;
      }

      id = R.id.textSumParts;
      TextView textSumParts = ViewBindings.findChildViewById(rootView, id);
      if (textSumParts == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast to LinearLayout here,
      // after all child checks, so a root of another class throws ClassCastException and not the
      // missing-view error.
      return new ActivityReadyDeliveryBinding((LinearLayout) rootView, bottomActionBar,
          buttonBackToRepair, buttonDeliveryDate, buttonGenerateInvoice, buttonMarkDelivered,
          buttonSaveDelivery, buttonSetReminder, buttonSharePdf, cardInvHeader, cardTotals,
          editDiscountValue, editLaborCost, groupDiscountType, imageInvExpand, layoutDiscountValue,
          layoutInvCosts, layoutInvDetails, layoutInvOperations, layoutInvParts, layoutLaborCost,
          radioDiscountAmount, radioDiscountNone, radioDiscountPercent, rowInvoiceButtons,
          textDeposit, textDiscount, textDiscountTitle, textGrandTotal, textInvComplaint,
          textInvCustomer, textInvIntakeDate, textInvMileage, textInvVehicle, textInvoiceStatus,
          textLaborInWords, textRemaining, textSumExtra, textSumLabor, textSumOperations,
          textSumParts);
    }
    // Runs only after a break. getResourceName turns the integer id into its full name, for
    // example ir.dordabex.customermanager:id/textSumParts, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception leaves bind and, through bind, either inflate overload; no instance is
    // created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
