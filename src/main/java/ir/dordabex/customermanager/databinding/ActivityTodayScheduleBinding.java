/*
 * Binds the activity_today_schedule layout: an ImageButton, a RecyclerView and two TextViews under
 * a LinearLayout root. inflate inflates the layout, attaches it to the parent only when asked, and
 * passes the root to bind. bind resolves the four ids in a fixed order and either returns the
 * finished binding or throws a NullPointerException naming the first missing id.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ActivityTodayScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonPickDate;

  @NonNull
  public final RecyclerView recyclerViewSchedule;

  @NonNull
  public final TextView textDateLabel;

  @NonNull
  public final TextView textEmpty;

  /**
   * Private; bind is the only caller, and it passes only views that it has checked are non-null.
   */
  private ActivityTodayScheduleBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonPickDate, @NonNull RecyclerView recyclerViewSchedule,
      @NonNull TextView textDateLabel, @NonNull TextView textEmpty) {
    this.rootView = rootView;
    this.buttonPickDate = buttonPickDate;
    this.recyclerViewSchedule = recyclerViewSchedule;
    this.textDateLabel = textDateLabel;
    this.textEmpty = textEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTodayScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTodayScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the layout params; with attachToParent true it must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_today_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTodayScheduleBinding bind(@NonNull View rootView) {
    int id;
    // A break from any lookup jumps to the throw. For example, a layout without textEmpty passes
    // the first three checks and then reports R.id.textEmpty.
    missingId: {
      id = R.id.buttonPickDate;
      ImageButton buttonPickDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonPickDate == null) {
        break missingId;
      }

      id = R.id.recyclerViewSchedule;
      RecyclerView recyclerViewSchedule = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSchedule == null) {
        break missingId;
      }

      id = R.id.textDateLabel;
      TextView textDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (textDateLabel == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityTodayScheduleBinding((LinearLayout) rootView, buttonPickDate,
          recyclerViewSchedule, textDateLabel, textEmpty);
    }
    // Turns the numeric id into its package:id/entry name so the exception says which view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
