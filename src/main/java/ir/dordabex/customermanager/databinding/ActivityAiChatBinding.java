/*
 * Holds typed references to the 22 id-bearing views of the activity_ai_chat layout, plus its
 * LinearLayout root, so callers reach each view through a final field instead of repeated
 * findViewById calls. Either inflate overload builds the view tree and passes it to bind. bind
 * looks up every id in a fixed order and throws a NullPointerException naming the first id it
 * cannot find. Only when every lookup succeeds does it call the private constructor. The fields
 * are set once and never reassigned, so a binding stays tied to the one tree it was built from,
 * and inflating again yields a new tree and a new binding.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ActivityAiChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonAttach;

  @NonNull
  public final TextView buttonCancelEdit;

  @NonNull
  public final ImageButton buttonHistory;

  @NonNull
  public final ImageButton buttonMic;

  @NonNull
  public final ImageButton buttonNewChat;

  @NonNull
  public final ImageButton buttonRemoveFile;

  @NonNull
  public final ImageButton buttonRemoveImage;

  @NonNull
  public final ImageButton buttonSend;

  @NonNull
  public final LinearLayout chipModel;

  @NonNull
  public final LinearLayout composer;

  @NonNull
  public final EditText editMessage;

  @NonNull
  public final FrameLayout frameSend;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final LinearLayout layoutExamples;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final LinearLayout rowEditBanner;

  @NonNull
  public final LinearLayout rowFilePreview;

  @NonNull
  public final LinearLayout rowImagePreview;

  @NonNull
  public final ScrollView scrollWelcome;

  @NonNull
  public final TextView textFileName;

  @NonNull
  public final TextView textModelName;

  @NonNull
  public final TextView textThinking;

  private ActivityAiChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton buttonAttach,
      @NonNull TextView buttonCancelEdit, @NonNull ImageButton buttonHistory,
      @NonNull ImageButton buttonMic, @NonNull ImageButton buttonNewChat,
      @NonNull ImageButton buttonRemoveFile, @NonNull ImageButton buttonRemoveImage,
      @NonNull ImageButton buttonSend, @NonNull LinearLayout chipModel,
      @NonNull LinearLayout composer, @NonNull EditText editMessage, @NonNull FrameLayout frameSend,
      @NonNull ImageView imagePreview, @NonNull LinearLayout layoutExamples,
      @NonNull RecyclerView recyclerMessages, @NonNull LinearLayout rowEditBanner,
      @NonNull LinearLayout rowFilePreview, @NonNull LinearLayout rowImagePreview,
      @NonNull ScrollView scrollWelcome, @NonNull TextView textFileName,
      @NonNull TextView textModelName, @NonNull TextView textThinking) {
    this.rootView = rootView;
    this.buttonAttach = buttonAttach;
    this.buttonCancelEdit = buttonCancelEdit;
    this.buttonHistory = buttonHistory;
    this.buttonMic = buttonMic;
    this.buttonNewChat = buttonNewChat;
    this.buttonRemoveFile = buttonRemoveFile;
    this.buttonRemoveImage = buttonRemoveImage;
    this.buttonSend = buttonSend;
    this.chipModel = chipModel;
    this.composer = composer;
    this.editMessage = editMessage;
    this.frameSend = frameSend;
    this.imagePreview = imagePreview;
    this.layoutExamples = layoutExamples;
    this.recyclerMessages = recyclerMessages;
    this.rowEditBanner = rowEditBanner;
    this.rowFilePreview = rowFilePreview;
    this.rowImagePreview = rowImagePreview;
    this.scrollWelcome = scrollWelcome;
    this.textFileName = textFileName;
    this.textModelName = textModelName;
    this.textThinking = textThinking;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is left detached and its layout_ attributes have no parent
    // LayoutParams to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. A non-null
    // parent still lets it build LayoutParams for the root from the parent's type. Attaching is
    // done separately on the next lines, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_ai_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing id throws after the root may already have been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAiChatBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Each lookup searches the descendants of rootView. The generic result is cast to the
      // declared type, so a view found under this id but of another class ends in
      // ClassCastException rather than a null.
      id = R.id.buttonAttach;
      ImageButton buttonAttach = ViewBindings.findChildViewById(rootView, id);
      if (buttonAttach == null) {
        break missingId;
      }

      id = R.id.buttonCancelEdit;
      TextView buttonCancelEdit = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancelEdit == null) {
        break missingId;
      }

      id = R.id.buttonHistory;
      ImageButton buttonHistory = ViewBindings.findChildViewById(rootView, id);
      if (buttonHistory == null) {
        break missingId;
      }

      id = R.id.buttonMic;
      ImageButton buttonMic = ViewBindings.findChildViewById(rootView, id);
      if (buttonMic == null) {
        break missingId;
      }

      id = R.id.buttonNewChat;
      ImageButton buttonNewChat = ViewBindings.findChildViewById(rootView, id);
      if (buttonNewChat == null) {
        break missingId;
      }

      id = R.id.buttonRemoveFile;
      ImageButton buttonRemoveFile = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemoveFile == null) {
        break missingId;
      }

      id = R.id.buttonRemoveImage;
      ImageButton buttonRemoveImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemoveImage == null) {
        break missingId;
      }

      id = R.id.buttonSend;
      ImageButton buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.chipModel;
      LinearLayout chipModel = ViewBindings.findChildViewById(rootView, id);
      if (chipModel == null) {
        break missingId;
      }

      id = R.id.composer;
      LinearLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.editMessage;
      // Lookups run in the same order as the field declarations, so when several views are absent
      // the error names the earliest. For instance, with editMessage and textThinking both
      // missing, the checks stop here and report editMessage.
      EditText editMessage = ViewBindings.findChildViewById(rootView, id);
      if (editMessage == null) {
        break missingId;
      }

      id = R.id.frameSend;
      FrameLayout frameSend = ViewBindings.findChildViewById(rootView, id);
      if (frameSend == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.layoutExamples;
      LinearLayout layoutExamples = ViewBindings.findChildViewById(rootView, id);
      if (layoutExamples == null) {
        break missingId;
      }

      id = R.id.recyclerMessages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.rowEditBanner;
      LinearLayout rowEditBanner = ViewBindings.findChildViewById(rootView, id);
      if (rowEditBanner == null) {
        break missingId;
      }

      id = R.id.rowFilePreview;
      LinearLayout rowFilePreview = ViewBindings.findChildViewById(rootView, id);
      if (rowFilePreview == null) {
        break missingId;
      }

      id = R.id.rowImagePreview;
      LinearLayout rowImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (rowImagePreview == null) {
        break missingId;
      }

      id = R.id.scrollWelcome;
      ScrollView scrollWelcome = ViewBindings.findChildViewById(rootView, id);
      if (scrollWelcome == null) {
        break missingId;
      }

      id = R.id.textFileName;
      TextView textFileName = ViewBindings.findChildViewById(rootView, id);
      if (textFileName == null) {
        break missingId;
      }

      id = R.id.textModelName;
      TextView textModelName = ViewBindings.findChildViewById(rootView, id);
      if (textModelName == null) {
        break missingId;
      }

      id = R.id.textThinking;
      TextView textThinking = ViewBindings.findChildViewById(rootView, id);
      if (textThinking == null) {
        break missingId;
      }

      // Reached only when all 22 lookups returned non-null views.
      return new ActivityAiChatBinding((LinearLayout) rootView, buttonAttach, buttonCancelEdit,
          buttonHistory, buttonMic, buttonNewChat, buttonRemoveFile, buttonRemoveImage, buttonSend,
          chipModel, composer, editMessage, frameSend, imagePreview, layoutExamples,
          recyclerMessages, rowEditBanner, rowFilePreview, rowImagePreview, scrollWelcome,
          textFileName, textModelName, textThinking);
    }
    // id still holds the value set just before the failed lookup. getResourceName turns it into
    // the package:type/entry form, so a missing editMessage is reported as the resources' package
    // name followed by :id/editMessage.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise of bind, so callers never
    // receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
