/*
 * Gives typed access to eight views of the activity_intake_history_detail layout, beneath a
 * NestedScrollView root: three MaterialButtons, four LinearLayouts and one TextView. Both inflate
 * overloads build the tree and delegate to bind. bind resolves each id with
 * ViewBindings.findChildViewById in field order and fails fast on the first view it cannot find.
 * Construction happens only after every lookup succeeds, so each public field of a returned
 * binding is non-null and fixed for its lifetime.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivityIntakeHistoryDetailBinding implements ViewBinding {
  /**
   * Root view handed to bind, stored after the cast to NestedScrollView and returned unchanged by
   * getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonDeleteArchived;

  @NonNull
  public final MaterialButton buttonInvoicePdf;

  @NonNull
  public final MaterialButton buttonReopen;

  /**
   * The four LinearLayout fields are containers found in the layout; this class only looks them up
   * and adds no children to them.
   */
  @NonNull
  public final LinearLayout layoutDetail;

  @NonNull
  public final LinearLayout layoutPhotos;

  @NonNull
  public final LinearLayout layoutPhotosSection;

  @NonNull
  public final LinearLayout layoutSections;

  @NonNull
  public final TextView textDetailTitle;

  /**
   * Private, so a binding can exist only once bind has found all eight views.
   */
  private ActivityIntakeHistoryDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonDeleteArchived, @NonNull MaterialButton buttonInvoicePdf,
      @NonNull MaterialButton buttonReopen, @NonNull LinearLayout layoutDetail,
      @NonNull LinearLayout layoutPhotos, @NonNull LinearLayout layoutPhotosSection,
      @NonNull LinearLayout layoutSections, @NonNull TextView textDetailTitle) {
    this.rootView = rootView;
    this.buttonDeleteArchived = buttonDeleteArchived;
    this.buttonInvoicePdf = buttonInvoicePdf;
    this.buttonReopen = buttonReopen;
    this.layoutDetail = layoutDetail;
    this.layoutPhotos = layoutPhotos;
    this.layoutPhotosSection = layoutPhotosSection;
    this.layoutSections = layoutSections;
    this.textDetailTitle = textDetailTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntakeHistoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is neither given
    // container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntakeHistoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater returns the layout root rather than parent, leaving the
    // optional attach to the next step.
    View root = inflater.inflate(R.layout.activity_intake_history_detail, parent, false);
    // With attachToParent true, a null parent makes this addView call throw, so callers must
    // supply one.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntakeHistoryDetailBinding bind(@NonNull View rootView) {
    // Records which id is being looked up, so the error path can report the first view that is
    // absent.
    int id;
    // Each null result breaks out of this labeled block and skips the constructor call at its end.
    missingId: {
      id = R.id.buttonDeleteArchived;
      MaterialButton buttonDeleteArchived = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteArchived == null) {
        break missingId;
      }

      id = R.id.buttonInvoicePdf;
      MaterialButton buttonInvoicePdf = ViewBindings.findChildViewById(rootView, id);
      if (buttonInvoicePdf == null) {
        break missingId;
      }

      id = R.id.buttonReopen;
      MaterialButton buttonReopen = ViewBindings.findChildViewById(rootView, id);
      if (buttonReopen == null) {
        break missingId;
      }

      id = R.id.layoutDetail;
      LinearLayout layoutDetail = ViewBindings.findChildViewById(rootView, id);
      if (layoutDetail == null) {
        break missingId;
      }

      id = R.id.layoutPhotos;
      LinearLayout layoutPhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhotos == null) {
        break missingId;
      }

      id = R.id.layoutPhotosSection;
      LinearLayout layoutPhotosSection = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhotosSection == null) {
        break missingId;
      }

      id = R.id.layoutSections;
      LinearLayout layoutSections = ViewBindings.findChildViewById(rootView, id);
      if (layoutSections == null) {
        break missingId;
      }

      id = R.id.textDetailTitle;
      TextView textDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (textDetailTitle == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView fails this cast with ClassCastException.
      return new ActivityIntakeHistoryDetailBinding((NestedScrollView) rootView,
          buttonDeleteArchived, buttonInvoicePdf, buttonReopen, layoutDetail, layoutPhotos,
          layoutPhotosSection, layoutSections, textDetailTitle);
    }
    // Example: if buttonReopen is the first view not found, the two buttons found before it are
    // dropped, id equals R.id.buttonReopen, and the message is the fixed prefix followed by a name
    // of the form package:id/buttonReopen.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
