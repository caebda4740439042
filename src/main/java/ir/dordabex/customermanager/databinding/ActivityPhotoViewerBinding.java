/*
 * Gives typed access to the eight views of the activity_photo_viewer layout, whose root must be a
 * FrameLayout. Either inflate overload inflates that layout and passes the tree to bind. Bind
 * looks up each id in a fixed order and returns a binding only when every view exists; otherwise
 * it throws NullPointerException naming the first missing id. Fields are final and set once by the
 * private constructor.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivityPhotoViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton buttonCloseViewer;

  /**
   * Next and previous are MaterialButton, while close and save-photo are ImageButton; each field
   * type must match the class in the layout, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton buttonNextImage;

  @NonNull
  public final MaterialButton buttonPrevImage;

  /**
   * Unlike the other buttons, buttonSaveAll is typed as TextView, so only TextView methods are
   * available on it without a cast.
   */
  @NonNull
  public final TextView buttonSaveAll;

  @NonNull
  public final ImageButton buttonSavePhoto;

  @NonNull
  public final ImageView imageFull;

  @NonNull
  public final TextView textImageCounter;

  @NonNull
  public final TextView textImageInfo;

  private ActivityPhotoViewerBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton buttonCloseViewer, @NonNull MaterialButton buttonNextImage,
      @NonNull MaterialButton buttonPrevImage, @NonNull TextView buttonSaveAll,
      @NonNull ImageButton buttonSavePhoto, @NonNull ImageView imageFull,
      @NonNull TextView textImageCounter, @NonNull TextView textImageInfo) {
    this.rootView = rootView;
    this.buttonCloseViewer = buttonCloseViewer;
    this.buttonNextImage = buttonNextImage;
    this.buttonPrevImage = buttonPrevImage;
    this.buttonSaveAll = buttonSaveAll;
    this.buttonSavePhoto = buttonSavePhoto;
    this.imageFull = imageFull;
    this.textImageCounter = textImageCounter;
    this.textImageInfo = textImageInfo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the root itself comes back; the parent, if any, only supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_photo_viewer, parent, false);
    // True with a null parent throws NullPointerException from addView, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoViewerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Lookups follow field order, so with both imageFull and textImageInfo absent, the message
      // names imageFull.
      id = R.id.buttonCloseViewer;
      ImageButton buttonCloseViewer = ViewBindings.findChildViewById(rootView, id);
      if (buttonCloseViewer == null) {
        break missingId;
      }

      id = R.id.buttonNextImage;
      MaterialButton buttonNextImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonNextImage == null) {
        break missingId;
      }

      id = R.id.buttonPrevImage;
      MaterialButton buttonPrevImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrevImage == null) {
        break missingId;
      }

      id = R.id.buttonSaveAll;
      TextView buttonSaveAll = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveAll == null) {
        break missingId;
      }

      id = R.id.buttonSavePhoto;
      ImageButton buttonSavePhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonSavePhoto == null) {
        break missingId;
      }

      id = R.id.imageFull;
      ImageView imageFull = ViewBindings.findChildViewById(rootView, id);
      if (imageFull == null) {
        break missingId;
      }

      id = R.id.textImageCounter;
      TextView textImageCounter = ViewBindings.findChildViewById(rootView, id);
      if (textImageCounter == null) {
        break missingId;
      }

      id = R.id.textImageInfo;
      TextView textImageInfo = ViewBindings.findChildViewById(rootView, id);
      if (textImageInfo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a FrameLayout, even when
      // all eight views were found.
      return new ActivityPhotoViewerBinding((FrameLayout) rootView, buttonCloseViewer,
          buttonNextImage, buttonPrevImage, buttonSaveAll, buttonSavePhoto, imageFull,
          textImageCounter, textImageInfo);
    }
    // For example, this gives ir.dordabex.customermanager:id/imageFull when imageFull is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resource name appended, so no partly filled binding
    // is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
