/*
 * Binds the activity_intake_list layout, a LinearLayout root holding recyclerViewIntakes and
 * textEmpty, to typed fields. inflate creates the tree and calls bind, which looks up the
 * RecyclerView first and then the TextView. bind throws a NullPointerException naming whichever
 * view is absent first, so a returned binding has both fields non-null.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ActivityIntakeListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewIntakes;

  @NonNull
  public final TextView textEmpty;

  private ActivityIntakeListBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerViewIntakes, @NonNull TextView textEmpty) {
    this.rootView = rootView;
    this.recyclerViewIntakes = recyclerViewIntakes;
    this.textEmpty = textEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntakeListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntakeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it returns the layout root, not parent; parent must be non-null
    // when attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_intake_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntakeListBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that could not be found.
    int id;
    missingId: {
      id = R.id.recyclerViewIntakes;
      RecyclerView recyclerViewIntakes = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewIntakes == null) {
        break missingId;
      }

      id = R.id.textEmpty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityIntakeListBinding((LinearLayout) rootView, recyclerViewIntakes, textEmpty);
    }
    // Example: if recyclerViewIntakes is missing, id still holds R.id.recyclerViewIntakes and
    // textEmpty is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
