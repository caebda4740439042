/*
 * Holds typed references to the ten id-bearing views of the activity_appointments_list layout,
 * under a FrameLayout root. inflate builds the tree and hands it to bind, which looks up the ids
 * one by one in field order. bind throws a NullPointerException naming the first id it cannot
 * find. Only after every lookup succeeds does the private constructor store the views in final
 * fields.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivityAppointmentsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonToggleArchive;

  @NonNull
  public final LinearLayout layoutArchive;

  /**
   * Bound as a FrameLayout, the same class as the root, but it is a separate view found by its own
   * id among the root's descendants.
   */
  @NonNull
  public final FrameLayout layoutDayStrip;

  @NonNull
  public final RecyclerView recyclerViewPast;

  @NonNull
  public final RecyclerView recyclerViewToday;

  @NonNull
  public final RecyclerView recyclerViewUpcoming;

  @NonNull
  public final TextView textDayHeader;

  @NonNull
  public final TextView textEmptyPast;

  @NonNull
  public final TextView textEmptyToday;

  @NonNull
  public final TextView textEmptyUpcoming;

  /**
   * Called only from bind, with views that have all passed the null checks.
   */
  private ActivityAppointmentsListBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonToggleArchive, @NonNull LinearLayout layoutArchive,
      @NonNull FrameLayout layoutDayStrip, @NonNull RecyclerView recyclerViewPast,
      @NonNull RecyclerView recyclerViewToday, @NonNull RecyclerView recyclerViewUpcoming,
      @NonNull TextView textDayHeader, @NonNull TextView textEmptyPast,
      @NonNull TextView textEmptyToday, @NonNull TextView textEmptyUpcoming) {
    this.rootView = rootView;
    this.buttonToggleArchive = buttonToggleArchive;
    this.layoutArchive = layoutArchive;
    this.layoutDayStrip = layoutDayStrip;
    this.recyclerViewPast = recyclerViewPast;
    this.recyclerViewToday = recyclerViewToday;
    this.recyclerViewUpcoming = recyclerViewUpcoming;
    this.textDayHeader = textDayHeader;
    this.textEmptyPast = textEmptyPast;
    this.textEmptyToday = textEmptyToday;
    this.textEmptyUpcoming = textEmptyUpcoming;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppointmentsListBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and inflated without parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppointmentsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, and a parent, if given, only supplies
    // LayoutParams for the root. Attaching, when asked for, happens on the next lines and requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_appointments_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppointmentsListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.buttonToggleArchive;
      MaterialButton buttonToggleArchive = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggleArchive == null) {
        break missingId;
      }

      id = R.id.layoutArchive;
      LinearLayout layoutArchive = ViewBindings.findChildViewById(rootView, id);
      if (layoutArchive == null) {
        break missingId;
      }

      id = R.id.layoutDayStrip;
      FrameLayout layoutDayStrip = ViewBindings.findChildViewById(rootView, id);
      if (layoutDayStrip == null) {
        break missingId;
      }

      // The three RecyclerView lookups are independent. If recyclerViewPast is absent, the block
      // is left here even when the other two exist, and the message names recyclerViewPast.
      id = R.id.recyclerViewPast;
      RecyclerView recyclerViewPast = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewPast == null) {
        break missingId;
      }

      id = R.id.recyclerViewToday;
      RecyclerView recyclerViewToday = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewToday == null) {
        break missingId;
      }

      id = R.id.recyclerViewUpcoming;
      RecyclerView recyclerViewUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUpcoming == null) {
        break missingId;
      }

      id = R.id.textDayHeader;
      TextView textDayHeader = ViewBindings.findChildViewById(rootView, id);
      if (textDayHeader == null) {
        break missingId;
      }

      id = R.id.textEmptyPast;
      TextView textEmptyPast = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyPast == null) {
        break missingId;
      }

      id = R.id.textEmptyToday;
      TextView textEmptyToday = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyToday == null) {
        break missingId;
      }

      id = R.id.textEmptyUpcoming;
      TextView textEmptyUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyUpcoming == null) {
        break missingId;
      }

      // Reached only after all ten lookups have returned views.
      return new ActivityAppointmentsListBinding((FrameLayout) rootView, buttonToggleArchive,
          layoutArchive, layoutDayStrip, recyclerViewPast, recyclerViewToday, recyclerViewUpcoming,
          textDayHeader, textEmptyPast, textEmptyToday, textEmptyUpcoming);
    }
    // id still holds the value set just before the failed lookup, so getResourceName names exactly
    // that view, for example the package name followed by :id/textEmptyToday.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract, so no partial binding is
    // ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
