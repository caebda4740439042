/*
 * Binds a dialog row: a LinearLayout root with one ImageView and one TextView child. inflate
 * creates the row and passes it to bind. bind looks up the two child IDs and returns an instance
 * only when both are present; otherwise it throws with the missing ID.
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

import ir.dordabex.customermanager.R;

public final class ItemGlassDialogRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageCheck;

  /**
   * Refers to the same object as the root, because bind fills it from rootView instead of looking
   * it up.
   */
  @NonNull
  public final LinearLayout rowContainer;

  @NonNull
  public final TextView textRowLabel;

  private ItemGlassDialogRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageCheck, @NonNull LinearLayout rowContainer,
      @NonNull TextView textRowLabel) {
    this.rootView = rootView;
    this.imageCheck = imageCheck;
    this.rowContainer = rowContainer;
    this.textRowLabel = textRowLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGlassDialogRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGlassDialogRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is off so the returned view is the row root itself; a true attachToParent needs a
    // non-null parent for the addView below.
    View root = inflater.inflate(R.layout.item_glass_dialog_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGlassDialogRowBinding bind(@NonNull View rootView) {
    // Set only for the two child lookups, because rowContainer comes from the root and needs no ID
    // check.
    int id;
    missingId: {
      id = R.id.imageCheck;
      ImageView imageCheck = ViewBindings.findChildViewById(rootView, id);
      if (imageCheck == null) {
        break missingId;
      }

      // The row container is the root layout itself.
      LinearLayout rowContainer = (LinearLayout) rootView;

      id = R.id.textRowLabel;
      TextView textRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (textRowLabel == null) {
        break missingId;
      }

      // rootView is passed twice, as root and as rowContainer; the casts throw ClassCastException
      // if it is not a LinearLayout.
      return new ItemGlassDialogRowBinding((LinearLayout) rootView, imageCheck, rowContainer,
          textRowLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
