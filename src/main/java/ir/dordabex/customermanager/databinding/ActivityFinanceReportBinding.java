/*
 * Binds ten TextViews of the activity_finance_report layout, under a NestedScrollView root, to
 * public final fields so calling code can set their text directly. inflate builds the view tree
 * from the layout and passes its root to bind, and bind can also be called on a root inflated
 * elsewhere. Lookups run in declaration order, textBreakdownExtra first and textRevenueWeek last.
 * The first lookup that returns null ends binding with a NullPointerException naming that
 * resource, so a returned binding never holds a null field and keeps no state beyond these
 * references.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ActivityFinanceReportBinding implements ViewBinding {
  /**
   * Root of the layout, exposed only through getRoot, which returns it with its NestedScrollView
   * type rather than as a plain View.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every TextView field below is set once in the constructor and, because bind checks each lookup
   * first, is never null.
   */
  @NonNull
  public final TextView textBreakdownExtra;

  @NonNull
  public final TextView textBreakdownLabor;

  @NonNull
  public final TextView textBreakdownOperations;

  @NonNull
  public final TextView textBreakdownParts;

  @NonNull
  public final TextView textCountMonth;

  @NonNull
  public final TextView textCountWeek;

  @NonNull
  public final TextView textNoData;

  @NonNull
  public final TextView textRevenueMonth;

  @NonNull
  public final TextView textRevenueToday;

  @NonNull
  public final TextView textRevenueWeek;

  /**
   * Private: the only caller is bind, which passes views it has already found and checked.
   */
  private ActivityFinanceReportBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView textBreakdownExtra, @NonNull TextView textBreakdownLabor,
      @NonNull TextView textBreakdownOperations, @NonNull TextView textBreakdownParts,
      @NonNull TextView textCountMonth, @NonNull TextView textCountWeek,
      @NonNull TextView textNoData, @NonNull TextView textRevenueMonth,
      @NonNull TextView textRevenueToday, @NonNull TextView textRevenueWeek) {
    this.rootView = rootView;
    this.textBreakdownExtra = textBreakdownExtra;
    this.textBreakdownLabor = textBreakdownLabor;
    this.textBreakdownOperations = textBreakdownOperations;
    this.textBreakdownParts = textBreakdownParts;
    this.textCountMonth = textCountMonth;
    this.textCountWeek = textCountWeek;
    this.textNoData = textNoData;
    this.textRevenueMonth = textRevenueMonth;
    this.textRevenueToday = textRevenueToday;
    this.textRevenueWeek = textRevenueWeek;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFinanceReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): with no parent, the inflater cannot build layout
    // params for the root from a container, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFinanceReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the inflated root itself instead of parent;
    // attaching happens next, and only when asked.
    View root = inflater.inflate(R.layout.activity_finance_report, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFinanceReportBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so when a break happens it still holds the id that could not be
    // found.
    int id;
    // A null from any lookup breaks to the code after this block; the return inside is reached
    // only when all ten views exist.
    missingId: {
      id = R.id.textBreakdownExtra;
      TextView textBreakdownExtra = ViewBindings.findChildViewById(rootView, id);
      if (textBreakdownExtra == null) {
        break missingId;
      }

      id = R.id.textBreakdownLabor;
      TextView textBreakdownLabor = ViewBindings.findChildViewById(rootView, id);
      if (textBreakdownLabor == null) {
        break missingId;
      }

      id = R.id.textBreakdownOperations;
      TextView textBreakdownOperations = ViewBindings.findChildViewById(rootView, id);
      if (textBreakdownOperations == null) {
        break missingId;
      }

      id = R.id.textBreakdownParts;
      TextView textBreakdownParts = ViewBindings.findChildViewById(rootView, id);
      if (textBreakdownParts == null) {
        break missingId;
      }

      id = R.id.textCountMonth;
      TextView textCountMonth = ViewBindings.findChildViewById(rootView, id);
      if (textCountMonth == null) {
        break missingId;
      }

      id = R.id.textCountWeek;
      TextView textCountWeek = ViewBindings.findChildViewById(rootView, id);
      if (textCountWeek == null) {
        break missingId;
      }

      id = R.id.textNoData;
      TextView textNoData = ViewBindings.findChildViewById(rootView, id);
      if (textNoData == null) {
        break missingId;
      }

      id = R.id.textRevenueMonth;
      TextView textRevenueMonth = ViewBindings.findChildViewById(rootView, id);
      if (textRevenueMonth == null) {
        break missingId;
      }

      id = R.id.textRevenueToday;
      TextView textRevenueToday = ViewBindings.findChildViewById(rootView, id);
      if (textRevenueToday == null) {
        break missingId;
      }

      id = R.id.textRevenueWeek;
      TextView textRevenueWeek = ViewBindings.findChildViewById(rootView, id);
      if (textRevenueWeek == null) {
        break missingId;
      }

      // The cast requires the bound root to be a NestedScrollView; any other root type throws
      // ClassCastException here, even though all the lookups passed.
      return new ActivityFinanceReportBinding((NestedScrollView) rootView, textBreakdownExtra,
          textBreakdownLabor, textBreakdownOperations, textBreakdownParts, textCountMonth,
          textCountWeek, textNoData, textRevenueMonth, textRevenueToday, textRevenueWeek);
    }
    // Example: with the first four views present and textCountMonth absent, the fifth lookup
    // breaks out with id set to R.id.textCountMonth, and getResourceName turns it into a name of
    // the form package:id/textCountMonth for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
