/*
 * Gives typed, non-null access to the three text views in the activity_splash layout, whose root
 * is a FrameLayout. inflate inflates the layout and passes the root to bind. bind looks up
 * textAppVersion, textBrand and textBrandSub in that order, and it either returns a full binding
 * or throws a NullPointerException naming the first id that is missing.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textBrand;

  @NonNull
  public final TextView textBrandSub;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView textAppVersion,
      @NonNull TextView textBrand, @NonNull TextView textBrandSub) {
    this.rootView = rootView;
    this.textAppVersion = textAppVersion;
    this.textBrand = textBrand;
    this.textBrandSub = textBrandSub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params at this point. Adding the view is left to the check
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // If textAppVersion is found but textBrand is not, id stays at R.id.textBrand when the break
      // runs, and that is the name reported.
      id = R.id.textAppVersion;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.textBrand;
      TextView textBrand = ViewBindings.findChildViewById(rootView, id);
      if (textBrand == null) {
        break missingId;
      }

      id = R.id.textBrandSub;
      TextView textBrandSub = ViewBindings.findChildViewById(rootView, id);
      if (textBrandSub == null) {
        break missingId;
      }

      // Needs the root to be a FrameLayout, or the cast throws.
      return new ActivitySplashBinding((FrameLayout) rootView, textAppVersion, textBrand,
          textBrandSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
