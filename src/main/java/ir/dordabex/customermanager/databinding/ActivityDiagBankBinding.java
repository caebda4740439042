/*
 * Connects the activity_diag_bank layout to typed references for eight of its views, so calling
 * code can reach them without doing its own lookups. Callers either inflate the layout through one
 * of the two inflate methods, which both end in bind, or pass an already inflated root to bind
 * directly. bind checks each required id in turn and stops at the first view it cannot find,
 * throwing with that id's resource name. A built instance therefore holds a non-null reference in
 * every field, and those fields never change after construction.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import ir.dordabex.customermanager.R;

public final class ActivityDiagBankBinding implements ViewBinding {
  /**
   * Outermost view of the layout, returned by getRoot; bind casts its argument to FrameLayout
   * before storing it here.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView chipPendingFilter;

  @NonNull
  public final EditText editSearchDiag;

  @NonNull
  public final ExtendedFloatingActionButton fabAddDiagVehicle;

  @NonNull
  public final RecyclerView recyclerViewDiag;

  @NonNull
  public final LinearLayout rowDiagFilter;

  @NonNull
  public final TextView textDiagDeviceNote;

  @NonNull
  public final TextView textDiagEmpty;

  @NonNull
  public final TextView textResultCount;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private ActivityDiagBankBinding(@NonNull FrameLayout rootView, @NonNull TextView chipPendingFilter,
      @NonNull EditText editSearchDiag, @NonNull ExtendedFloatingActionButton fabAddDiagVehicle,
      @NonNull RecyclerView recyclerViewDiag, @NonNull LinearLayout rowDiagFilter,
      @NonNull TextView textDiagDeviceNote, @NonNull TextView textDiagEmpty,
      @NonNull TextView textResultCount) {
    this.rootView = rootView;
    this.chipPendingFilter = chipPendingFilter;
    this.editSearchDiag = editSearchDiag;
    this.fabAddDiagVehicle = fabAddDiagVehicle;
    this.recyclerViewDiag = recyclerViewDiag;
    this.rowDiagFilter = rowDiagFilter;
    this.textDiagDeviceNote = textDiagDeviceNote;
    this.textDiagEmpty = textDiagEmpty;
    this.textResultCount = textResultCount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagBankBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, and the
    // view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagBankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout's own root instead of
    // parent; parent still supplies layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_diag_bank, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagBankBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Any failed lookup breaks out of this block to the throw below; reaching the return means all
    // eight views were found.
    missingId: {
      id = R.id.chipPendingFilter;
      TextView chipPendingFilter = ViewBindings.findChildViewById(rootView, id);
      if (chipPendingFilter == null) {
        break missingId;
      }

      id = R.id.editSearchDiag;
      EditText editSearchDiag = ViewBindings.findChildViewById(rootView, id);
      if (editSearchDiag == null) {
        break missingId;
      }

      id = R.id.fabAddDiagVehicle;
      ExtendedFloatingActionButton fabAddDiagVehicle = ViewBindings.findChildViewById(rootView, id);
      if (fabAddDiagVehicle == null) {
        break missingId;
      }

      id = R.id.recyclerViewDiag;
      RecyclerView recyclerViewDiag = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDiag == null) {
        break missingId;
      }

      id = R.id.rowDiagFilter;
      LinearLayout rowDiagFilter = ViewBindings.findChildViewById(rootView, id);
      if (rowDiagFilter == null) {
        break missingId;
      }

      id = R.id.textDiagDeviceNote;
      TextView textDiagDeviceNote = ViewBindings.findChildViewById(rootView, id);
      if (textDiagDeviceNote == null) {
        break missingId;
      }

      id = R.id.textDiagEmpty;
      TextView textDiagEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textDiagEmpty == null) {
        break missingId;
      }

      id = R.id.textResultCount;
      TextView textResultCount = ViewBindings.findChildViewById(rootView, id);
      if (textResultCount == null) {
        break missingId;
      }

      return new ActivityDiagBankBinding((FrameLayout) rootView, chipPendingFilter, editSearchDiag,
          fabAddDiagVehicle, recyclerViewDiag, rowDiagFilter, textDiagDeviceNote, textDiagEmpty,
          textResultCount);
    }
    // Example: if chipPendingFilter is found but editSearchDiag is not, id is R.id.editSearchDiag
    // and the message ends in a name of the form package:id/editSearchDiag.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
