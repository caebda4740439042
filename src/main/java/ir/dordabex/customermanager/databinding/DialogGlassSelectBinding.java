/*
 * Binds the dialog_glass_select layout: a LinearLayout root holding a title, counter and
 * empty-state text, a search field inside its own container, a RecyclerView, and three TextViews
 * used as buttons. inflate inflates the layout and passes its root to bind. bind looks up nine ids
 * in a fixed order and returns a binding only when every one resolves. Otherwise it throws a
 * NullPointerException naming the first id it could not find. Every field is final and non-null
 * once the object exists.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class DialogGlassSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The three button fields are typed TextView, so a view of any TextView subclass works for them.
   */
  @NonNull
  public final TextView buttonDialogCancel;

  @NonNull
  public final TextView buttonDialogConfirm;

  @NonNull
  public final TextView buttonDialogNeutral;

  /**
   * The search field is typed EditText; any EditText subclass with this id passes the lookup.
   */
  @NonNull
  public final EditText editDialogSearch;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final RecyclerView recyclerDialogItems;

  @NonNull
  public final TextView textDialogCounter;

  @NonNull
  public final TextView textDialogEmpty;

  @NonNull
  public final TextView textDialogTitle;

  /**
   * Private; every argument has already been checked against null in bind before this runs.
   */
  private DialogGlassSelectBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonDialogCancel, @NonNull TextView buttonDialogConfirm,
      @NonNull TextView buttonDialogNeutral, @NonNull EditText editDialogSearch,
      @NonNull LinearLayout layoutSearch, @NonNull RecyclerView recyclerDialogItems,
      @NonNull TextView textDialogCounter, @NonNull TextView textDialogEmpty,
      @NonNull TextView textDialogTitle) {
    this.rootView = rootView;
    this.buttonDialogCancel = buttonDialogCancel;
    this.buttonDialogConfirm = buttonDialogConfirm;
    this.buttonDialogNeutral = buttonDialogNeutral;
    this.editDialogSearch = editDialogSearch;
    this.layoutSearch = layoutSearch;
    this.recyclerDialogItems = recyclerDialogItems;
    this.textDialogCounter = textDialogCounter;
    this.textDialogEmpty = textDialogEmpty;
    this.textDialogTitle = textDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlassSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlassSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is called with attachToRoot false, so the inflated root, not the parent, is what
    // bind receives. Attaching is done afterwards with addView, only when the caller asks for it.
    View root = inflater.inflate(R.layout.dialog_glass_select, parent, false);
    // attachToParent true needs a non-null parent, since parent.addView is called without a null
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlassSelectBinding bind(@NonNull View rootView) {
    int id;
    // Each break in this block skips the return and leads to the throw. id is left at the lookup
    // that failed; for example, a missing textDialogCounter leaves it at R.id.textDialogCounter
    // after six successful lookups.
    missingId: {
      id = R.id.buttonDialogCancel;
      TextView buttonDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonDialogCancel == null) {
        break missingId;
      }

      id = R.id.buttonDialogConfirm;
      TextView buttonDialogConfirm = ViewBindings.findChildViewById(rootView, id);
      if (buttonDialogConfirm == null) {
        break missingId;
      }

      id = R.id.buttonDialogNeutral;
      TextView buttonDialogNeutral = ViewBindings.findChildViewById(rootView, id);
      if (buttonDialogNeutral == null) {
        break missingId;
      }

      id = R.id.editDialogSearch;
      EditText editDialogSearch = ViewBindings.findChildViewById(rootView, id);
      if (editDialogSearch == null) {
        break missingId;
      }

      id = R.id.layoutSearch;
      LinearLayout layoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.recyclerDialogItems;
      // The list is looked up as RecyclerView; a view of another class with this id throws
      // ClassCastException on assignment.
      RecyclerView recyclerDialogItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDialogItems == null) {
        break missingId;
      }

      id = R.id.textDialogCounter;
      TextView textDialogCounter = ViewBindings.findChildViewById(rootView, id);
      if (textDialogCounter == null) {
        break missingId;
      }

      id = R.id.textDialogEmpty;
      TextView textDialogEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textDialogEmpty == null) {
        break missingId;
      }

      id = R.id.textDialogTitle;
      TextView textDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDialogTitle == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The cast needs the root view to be a
      // LinearLayout.
      return new DialogGlassSelectBinding((LinearLayout) rootView, buttonDialogCancel,
          buttonDialogConfirm, buttonDialogNeutral, editDialogSearch, layoutSearch,
          recyclerDialogItems, textDialogCounter, textDialogEmpty, textDialogTitle);
    }
    // getResourceName gives the package:id/entry form of the missing id, and that name becomes the
    // end of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
