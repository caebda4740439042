/*
 * Holds typed references to the 14 id-bearing views of the activity_ai_settings layout, whose root
 * is a NestedScrollView. inflate creates the tree and passes it to bind, which checks each id in
 * field order. bind either builds the binding with every field set or throws a
 * NullPointerException naming the first id not found. The fields are final and set once in the
 * private constructor, so each binding stays tied to one view tree.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import ir.dordabex.customermanager.R;

public final class ActivityAiSettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Bound as a LinearLayout rather than a button class, so only LinearLayout and View methods
   * apply without a cast.
   */
  @NonNull
  public final LinearLayout buttonClearCache;

  @NonNull
  public final MaterialButton buttonSaveAi;

  @NonNull
  public final EditText editApiKey;

  @NonNull
  public final EditText editModel;

  @NonNull
  public final LinearLayout rowPlanTest;

  @NonNull
  public final LinearLayout sectionAdmin;

  @NonNull
  public final Spinner spinnerProvider;

  /**
   * Comes from the Material Components library, so the layout must use that widget class under
   * this id, or the cast on lookup fails.
   */
  @NonNull
  public final MaterialSwitch switchShowAllModels;

  @NonNull
  public final TextView textCacheInfo;

  @NonNull
  public final TextView textFetchModels;

  @NonNull
  public final TextView textKeyLink;

  @NonNull
  public final TextView textProviderNote;

  @NonNull
  public final TextView textTestKey;

  @NonNull
  public final TextView textTestResult;

  private ActivityAiSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout buttonClearCache, @NonNull MaterialButton buttonSaveAi,
      @NonNull EditText editApiKey, @NonNull EditText editModel,
      @NonNull LinearLayout rowPlanTest, @NonNull LinearLayout sectionAdmin,
      @NonNull Spinner spinnerProvider, @NonNull MaterialSwitch switchShowAllModels,
      @NonNull TextView textCacheInfo, @NonNull TextView textFetchModels,
      @NonNull TextView textKeyLink, @NonNull TextView textProviderNote,
      @NonNull TextView textTestKey, @NonNull TextView textTestResult) {
    this.rootView = rootView;
    this.buttonClearCache = buttonClearCache;
    this.buttonSaveAi = buttonSaveAi;
    this.editApiKey = editApiKey;
    this.editModel = editModel;
    this.rowPlanTest = rowPlanTest;
    this.sectionAdmin = sectionAdmin;
    this.spinnerProvider = spinnerProvider;
    this.switchShowAllModels = switchShowAllModels;
    this.textCacheInfo = textCacheInfo;
    this.textFetchModels = textFetchModels;
    this.textKeyLink = textKeyLink;
    this.textProviderNote = textProviderNote;
    this.textTestKey = textTestKey;
    this.textTestResult = textTestResult;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. When it is true, the root is added
    // afterwards through parent.addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_ai_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.buttonClearCache;
      // ViewBindings.findChildViewById looks through the descendants of rootView. A hit of the
      // wrong class raises ClassCastException on this assignment.
      LinearLayout buttonClearCache = ViewBindings.findChildViewById(rootView, id);
      if (buttonClearCache == null) {
        break missingId;
      }

      id = R.id.buttonSaveAi;
      MaterialButton buttonSaveAi = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveAi == null) {
        break missingId;
      }

      id = R.id.editApiKey;
      EditText editApiKey = ViewBindings.findChildViewById(rootView, id);
      if (editApiKey == null) {
        break missingId;
      }

      id = R.id.editModel;
      EditText editModel = ViewBindings.findChildViewById(rootView, id);
      if (editModel == null) {
        break missingId;
      }

      id = R.id.rowPlanTest;
      LinearLayout rowPlanTest = ViewBindings.findChildViewById(rootView, id);
      if (rowPlanTest == null) {
        break missingId;
      }

      id = R.id.sectionAdmin;
      LinearLayout sectionAdmin = ViewBindings.findChildViewById(rootView, id);
      if (sectionAdmin == null) {
        break missingId;
      }

      id = R.id.spinnerProvider;
      Spinner spinnerProvider = ViewBindings.findChildViewById(rootView, id);
      if (spinnerProvider == null) {
        break missingId;
      }

      // If both this switch and textTestResult are missing, the labeled block is left here and the
      // message names switchShowAllModels, since the checks stop at the first gap.
      id = R.id.switchShowAllModels;
      MaterialSwitch switchShowAllModels = ViewBindings.findChildViewById(rootView, id);
      if (switchShowAllModels == null) {
        break missingId;
      }

      id = R.id.textCacheInfo;
      TextView textCacheInfo = ViewBindings.findChildViewById(rootView, id);
      if (textCacheInfo == null) {
        break missingId;
      }

      id = R.id.textFetchModels;
      TextView textFetchModels = ViewBindings.findChildViewById(rootView, id);
      if (textFetchModels == null) {
        break missingId;
      }

      id = R.id.textKeyLink;
      TextView textKeyLink = ViewBindings.findChildViewById(rootView, id);
      if (textKeyLink == null) {
        break missingId;
      }

      id = R.id.textProviderNote;
      TextView textProviderNote = ViewBindings.findChildViewById(rootView, id);
      if (textProviderNote == null) {
        break missingId;
      }

      id = R.id.textTestKey;
      TextView textTestKey = ViewBindings.findChildViewById(rootView, id);
      if (textTestKey == null) {
        break missingId;
      }

      id = R.id.textTestResult;
      TextView textTestResult = ViewBindings.findChildViewById(rootView, id);
      if (textTestResult == null) {
        break missingId;
      }

      // Reached only once all 14 lookups have found a view.
      return new ActivityAiSettingsBinding((NestedScrollView) rootView, buttonClearCache,
          buttonSaveAi, editApiKey, editModel, rowPlanTest, sectionAdmin, spinnerProvider,
          switchShowAllModels, textCacheInfo, textFetchModels, textKeyLink, textProviderNote,
          textTestKey, textTestResult);
    }
    // Turns the numeric id into its package:type/entry resource name. When editModel is absent,
    // the message reads Missing required view with ID: followed by the package name and
    // :id/editModel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
