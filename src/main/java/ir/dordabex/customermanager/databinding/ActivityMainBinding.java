/*
 * Maps ten views of the activity_main layout, held under a CoordinatorLayout root, onto public
 * final fields of matching widget types. Callers inflate through either inflate overload, both
 * ending in bind, or call bind on a root they already have. bind resolves the ids one by one in
 * field order, from cardStatCount to toolbar, and constructs the binding only once all of them
 * resolve. A missing view aborts with a NullPointerException naming its resource. The result
 * carries no other state, and getRoot returns the CoordinatorLayout itself.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import ir.dordabex.customermanager.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot typed as CoordinatorLayout; it is the same object
   * passed to bind.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * findChildViewById is generic, so each lookup is cast to the field's widget type at its
   * assignment in bind; a view whose real class differs throws ClassCastException there instead of
   * being reported as a missing id.
   */
  @NonNull
  public final MaterialCardView cardStatCount;

  @NonNull
  public final MaterialCardView cardStatFuture;

  @NonNull
  public final MaterialCardView cardStatToday;

  @NonNull
  public final TextInputEditText editSearch;

  @NonNull
  public final FloatingActionButton fabAddCustomer;

  @NonNull
  public final RecyclerView recyclerViewCustomers;

  @NonNull
  public final TextView textStatCount;

  @NonNull
  public final TextView textStatNear;

  @NonNull
  public final TextView textStatOverdue;

  /**
   * This is the androidx.appcompat Toolbar, per the import, not android.widget.Toolbar.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Private: bind is the only caller, and it passes only views it has already checked for null.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView cardStatCount, @NonNull MaterialCardView cardStatFuture,
      @NonNull MaterialCardView cardStatToday, @NonNull TextInputEditText editSearch,
      @NonNull FloatingActionButton fabAddCustomer,
      @NonNull RecyclerView recyclerViewCustomers, @NonNull TextView textStatCount,
      @NonNull TextView textStatNear, @NonNull TextView textStatOverdue,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cardStatCount = cardStatCount;
    this.cardStatFuture = cardStatFuture;
    this.cardStatToday = cardStatToday;
    this.editSearch = editSearch;
    this.fabAddCustomer = fabAddCustomer;
    this.recyclerViewCustomers = recyclerViewCustomers;
    this.textStatCount = textStatCount;
    this.textStatNear = textStatNear;
    this.textStatOverdue = textStatOverdue;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the inflated root rather than parent; the manual
    // addView below does any attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must not be null here, because addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved, so a break leaves it naming the first view that is absent.
    int id;
    // Breaking out of this block jumps straight to the throw and skips the construction at its
    // end.
    missingId: {
      id = R.id.cardStatCount;
      MaterialCardView cardStatCount = ViewBindings.findChildViewById(rootView, id);
      if (cardStatCount == null) {
        break missingId;
      }

      id = R.id.cardStatFuture;
      MaterialCardView cardStatFuture = ViewBindings.findChildViewById(rootView, id);
      if (cardStatFuture == null) {
        break missingId;
      }

      id = R.id.cardStatToday;
      MaterialCardView cardStatToday = ViewBindings.findChildViewById(rootView, id);
      if (cardStatToday == null) {
        break missingId;
      }

      id = R.id.editSearch;
      TextInputEditText editSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.fabAddCustomer;
      FloatingActionButton fabAddCustomer = ViewBindings.findChildViewById(rootView, id);
      if (fabAddCustomer == null) {
        break missingId;
      }

      id = R.id.recyclerViewCustomers;
      RecyclerView recyclerViewCustomers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewCustomers == null) {
        break missingId;
      }

      id = R.id.textStatCount;
      TextView textStatCount = ViewBindings.findChildViewById(rootView, id);
      if (textStatCount == null) {
        break missingId;
      }

      id = R.id.textStatNear;
      TextView textStatNear = ViewBindings.findChildViewById(rootView, id);
      if (textStatNear == null) {
        break missingId;
      }

      id = R.id.textStatOverdue;
      TextView textStatOverdue = ViewBindings.findChildViewById(rootView, id);
      if (textStatOverdue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root passed to bind is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, cardStatCount, cardStatFuture,
          cardStatToday, editSearch, fabAddCustomer, recyclerViewCustomers, textStatCount,
          textStatNear, textStatOverdue, toolbar);
    }
    // Example: with the three cards and editSearch found but fabAddCustomer absent, the break
    // leaves id at R.id.fabAddCustomer and the later ids are never tried, so the message names
    // only that one view even if others are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
