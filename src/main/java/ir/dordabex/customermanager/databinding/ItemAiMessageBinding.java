/*
 * Wraps an inflated chat-message row and gives typed access to its root LinearLayout and nine
 * child views. Both inflate overloads build the row and end in bind, and code that already has an
 * inflated row can call bind directly. bind looks up every child ID in a fixed order and creates
 * the object only when all are found, so no finished instance holds a null view. The first missing
 * ID stops the lookups with an exception that names it.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ItemAiMessageBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonCopyMessage;

  @NonNull
  public final ImageButton buttonEditMessage;

  @NonNull
  public final ImageButton buttonRegenerate;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final ImageView iconAssistant;

  @NonNull
  public final ImageView imageAttachment;

  @NonNull
  public final LinearLayout rowActions;

  @NonNull
  public final TextView textBubble;

  @NonNull
  public final TextView textMeta;

  /**
   * Private so instances come only from bind, after each reference has been checked non-null.
   */
  private ItemAiMessageBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonCopyMessage, @NonNull ImageButton buttonEditMessage,
      @NonNull ImageButton buttonRegenerate, @NonNull LinearLayout cardContainer,
      @NonNull ImageView iconAssistant, @NonNull ImageView imageAttachment,
      @NonNull LinearLayout rowActions, @NonNull TextView textBubble, @NonNull TextView textMeta) {
    this.rootView = rootView;
    this.buttonCopyMessage = buttonCopyMessage;
    this.buttonEditMessage = buttonEditMessage;
    this.buttonRegenerate = buttonRegenerate;
    this.cardContainer = cardContainer;
    this.iconAssistant = iconAssistant;
    this.imageAttachment = imageAttachment;
    this.rowActions = rowActions;
    this.textBubble = textBubble;
    this.textMeta = textMeta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the row is not attached anywhere and gets no layout params derived
   * from a container.
   */
  @NonNull
  public static ItemAiMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because the row is added with
   * parent.addView.
   */
  @NonNull
  public static ItemAiMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off here, so the inflater uses parent only to build matching layout
    // params and returns the row itself rather than parent, which is the root that bind needs.
    View root = inflater.inflate(R.layout.item_ai_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAiMessageBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so when the block is left early it still names the view that
    // was not found.
    int id;
    missingId: {
      id = R.id.buttonCopyMessage;
      ImageButton buttonCopyMessage = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyMessage == null) {
        break missingId;
      }

      id = R.id.buttonEditMessage;
      ImageButton buttonEditMessage = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditMessage == null) {
        break missingId;
      }

      id = R.id.buttonRegenerate;
      ImageButton buttonRegenerate = ViewBindings.findChildViewById(rootView, id);
      if (buttonRegenerate == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.iconAssistant;
      ImageView iconAssistant = ViewBindings.findChildViewById(rootView, id);
      if (iconAssistant == null) {
        break missingId;
      }

      id = R.id.imageAttachment;
      ImageView imageAttachment = ViewBindings.findChildViewById(rootView, id);
      if (imageAttachment == null) {
        break missingId;
      }

      id = R.id.rowActions;
      LinearLayout rowActions = ViewBindings.findChildViewById(rootView, id);
      if (rowActions == null) {
        break missingId;
      }

      id = R.id.textBubble;
      TextView textBubble = ViewBindings.findChildViewById(rootView, id);
      if (textBubble == null) {
        break missingId;
      }

      id = R.id.textMeta;
      TextView textMeta = ViewBindings.findChildViewById(rootView, id);
      if (textMeta == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view handed to bind is not a LinearLayout.
      return new ItemAiMessageBinding((LinearLayout) rootView, buttonCopyMessage,
          buttonEditMessage, buttonRegenerate, cardContainer, iconAssistant, imageAttachment,
          rowActions, textBubble, textMeta);
    }
    // getResourceName returns the package:type/entry form, so a missing textMeta gives a message
    // ending in ir.dordabex.customermanager:id/textMeta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
