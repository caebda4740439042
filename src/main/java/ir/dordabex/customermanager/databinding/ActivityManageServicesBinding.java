/*
 * Binds the activity_manage_services layout, a LinearLayout root, to two typed children:
 * buttonSaveServices and the layoutBranches container. inflate builds the tree and calls bind,
 * which checks the button first and the container second. bind throws naming the first view it
 * cannot find, so both fields of a returned binding are non-null.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivityManageServicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonSaveServices;

  @NonNull
  public final LinearLayout layoutBranches;

  private ActivityManageServicesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonSaveServices, @NonNull LinearLayout layoutBranches) {
    this.rootView = rootView;
    this.buttonSaveServices = buttonSaveServices;
    this.layoutBranches = layoutBranches;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageServicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root rather than parent; when attachToParent is true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.activity_manage_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageServicesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.buttonSaveServices;
      MaterialButton buttonSaveServices = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveServices == null) {
        break missingId;
      }

      id = R.id.layoutBranches;
      LinearLayout layoutBranches = ViewBindings.findChildViewById(rootView, id);
      if (layoutBranches == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of any other type throws ClassCastException
      // here.
      return new ActivityManageServicesBinding((LinearLayout) rootView, buttonSaveServices,
          layoutBranches);
    }
    // Example: with buttonSaveServices found but layoutBranches absent, id is R.id.layoutBranches
    // when this line runs, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
