/*
 * Binds item_plate_letter, whose whole layout is a single TextView, so the holder exposes only
 * that view as its root. With no children to look up, bind just null-checks and casts.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ir.dordabex.customermanager.R;

public final class ItemPlateLetterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * No child fields exist; getRoot is the only way to reach the TextView.
   */
  private ItemPlateLetterBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlateLetterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlateLetterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_plate_letter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlateLetterBinding bind(@NonNull View rootView) {
    // No lookup here would dereference rootView, so null is rejected explicitly with a message
    // naming the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed is not a TextView.
    return new ItemPlateLetterBinding((TextView) rootView);
  }
}
