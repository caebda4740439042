/*
 * Holds direct references to the views of the settings screen layout, so code that shows that
 * screen can reach each view without its own findViewById calls. A caller gets an instance in one
 * of two ways: inflate builds the tree from R.layout.activity_settings and hands it to bind, or
 * bind is called alone on a tree that already exists. bind looks up each required child by its
 * R.id and passes all of them to the private constructor. It fails with a NullPointerException
 * naming the first ID it cannot find, so a returned binding never holds a null view field. The
 * root must be a FrameLayout, and getRoot returns it as is.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import ir.dordabex.customermanager.R;

/**
 * Implements ViewBinding so that code working with any binding can call getRoot. Every field is
 * final and is set once in the private constructor, which only bind calls, so the references never
 * change after construction.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The layout's root, kept private and exposed through getRoot. bind casts the view it receives
   * to FrameLayout before storing it here.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Clickable rows are typed as LinearLayout. If the view found under this ID is some other class,
   * the assignment in bind throws a ClassCastException instead of yielding null.
   */
  @NonNull
  public final LinearLayout buttonAnalysisExport;

  @NonNull
  public final LinearLayout buttonBackup;

  @NonNull
  public final LinearLayout buttonCallIdAutostart;

  @NonNull
  public final LinearLayout buttonCallIdNotificationSettings;

  @NonNull
  public final LinearLayout buttonCheckUpdate;

  @NonNull
  public final LinearLayout buttonEditTemplate;

  @NonNull
  public final LinearLayout buttonFaq;

  @NonNull
  public final LinearLayout buttonGuide;

  @NonNull
  public final LinearLayout buttonInvite;

  @NonNull
  public final LinearLayout buttonManageServices;

  @NonNull
  public final LinearLayout buttonOrphanRecords;

  @NonNull
  public final LinearLayout buttonPickBackupFolder;

  @NonNull
  public final LinearLayout buttonRateRange;

  @NonNull
  public final LinearLayout buttonReminderTime;

  @NonNull
  public final LinearLayout buttonRestore;

  @NonNull
  public final LinearLayout buttonRestoreWorkshopProfile;

  @NonNull
  public final LinearLayout buttonServiceInterval;

  /**
   * Unlike the other button fields, this one is a TextView. Callers can set its text directly but
   * cannot treat it as a LinearLayout container.
   */
  @NonNull
  public final TextView buttonSmsPermission;

  @NonNull
  public final LinearLayout buttonSmsSim;

  @NonNull
  public final LinearLayout buttonSubscription;

  @NonNull
  public final LinearLayout buttonSupportWhatsApp;

  @NonNull
  public final LinearLayout buttonTeamUsers;

  @NonNull
  public final LinearLayout buttonWorkshopSettings;

  @NonNull
  public final LinearLayout buttonWorkspace;

  /**
   * The group fields, layoutGroupList and the rowGroup fields are all plain LinearLayout
   * references. This class only stores them; any showing, hiding or switching between them happens
   * outside it.
   */
  @NonNull
  public final LinearLayout groupAccount;

  @NonNull
  public final LinearLayout groupBackup;

  @NonNull
  public final LinearLayout groupCallerId;

  @NonNull
  public final LinearLayout groupHelp;

  @NonNull
  public final LinearLayout groupSms;

  @NonNull
  public final LinearLayout groupSubscription;

  @NonNull
  public final LinearLayout groupTools;

  @NonNull
  public final LinearLayout groupWorkshop;

  @NonNull
  public final LinearLayout layoutGroupList;

  @NonNull
  public final LinearLayout rowGroupAccount;

  @NonNull
  public final LinearLayout rowGroupBackup;

  @NonNull
  public final LinearLayout rowGroupCallerId;

  @NonNull
  public final LinearLayout rowGroupHelp;

  @NonNull
  public final LinearLayout rowGroupSms;

  @NonNull
  public final LinearLayout rowGroupSubscription;

  @NonNull
  public final LinearLayout rowGroupTools;

  @NonNull
  public final LinearLayout rowGroupWorkshop;

  /**
   * Typed as MaterialSwitch, so callers get its checked state and listener methods without a cast.
   */
  @NonNull
  public final MaterialSwitch switchAutoSend;

  @NonNull
  public final MaterialSwitch switchCallIdentification;

  @NonNull
  public final MaterialSwitch switchPredictedMileage;

  @NonNull
  public final MaterialSwitch switchPromoMessages;

  /**
   * Labels for values and status. This class only locates them and never writes their text.
   */
  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textAutoBackupNote;

  @NonNull
  public final TextView textBackToGroups;

  @NonNull
  public final TextView textBackupFolder;

  @NonNull
  public final TextView textCallIdStatus;

  @NonNull
  public final TextView textRateRange;

  @NonNull
  public final TextView textReminderTime;

  @NonNull
  public final TextView textServiceInterval;

  @NonNull
  public final TextView textSmsPermissionStatus;

  @NonNull
  public final TextView textSmsSimStatus;

  @NonNull
  public final TextView textTemplatePreview;

  @NonNull
  public final TextView textUpdateSubtitle;

  /**
   * Takes one argument per field, in the same order as the declarations. bind passes them by
   * position, so adding, removing or reordering a parameter means the call in bind must change to
   * match. Many neighbouring parameters share a type, so a swapped pair would still compile and
   * silently bind the wrong views.
   */
  private ActivitySettingsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonAnalysisExport, @NonNull LinearLayout buttonBackup,
      @NonNull LinearLayout buttonCallIdAutostart,
      @NonNull LinearLayout buttonCallIdNotificationSettings,
      @NonNull LinearLayout buttonCheckUpdate, @NonNull LinearLayout buttonEditTemplate,
      @NonNull LinearLayout buttonFaq, @NonNull LinearLayout buttonGuide,
      @NonNull LinearLayout buttonInvite, @NonNull LinearLayout buttonManageServices,
      @NonNull LinearLayout buttonOrphanRecords, @NonNull LinearLayout buttonPickBackupFolder,
      @NonNull LinearLayout buttonRateRange, @NonNull LinearLayout buttonReminderTime,
      @NonNull LinearLayout buttonRestore, @NonNull LinearLayout buttonRestoreWorkshopProfile,
      @NonNull LinearLayout buttonServiceInterval, @NonNull TextView buttonSmsPermission,
      @NonNull LinearLayout buttonSmsSim, @NonNull LinearLayout buttonSubscription,
      @NonNull LinearLayout buttonSupportWhatsApp, @NonNull LinearLayout buttonTeamUsers,
      @NonNull LinearLayout buttonWorkshopSettings, @NonNull LinearLayout buttonWorkspace,
      @NonNull LinearLayout groupAccount, @NonNull LinearLayout groupBackup,
      @NonNull LinearLayout groupCallerId, @NonNull LinearLayout groupHelp,
      @NonNull LinearLayout groupSms, @NonNull LinearLayout groupSubscription,
      @NonNull LinearLayout groupTools, @NonNull LinearLayout groupWorkshop,
      @NonNull LinearLayout layoutGroupList, @NonNull LinearLayout rowGroupAccount,
      @NonNull LinearLayout rowGroupBackup, @NonNull LinearLayout rowGroupCallerId,
      @NonNull LinearLayout rowGroupHelp, @NonNull LinearLayout rowGroupSms,
      @NonNull LinearLayout rowGroupSubscription, @NonNull LinearLayout rowGroupTools,
      @NonNull LinearLayout rowGroupWorkshop, @NonNull MaterialSwitch switchAutoSend,
      @NonNull MaterialSwitch switchCallIdentification,
      @NonNull MaterialSwitch switchPredictedMileage, @NonNull MaterialSwitch switchPromoMessages,
      @NonNull TextView textAppVersion, @NonNull TextView textAutoBackupNote,
      @NonNull TextView textBackToGroups, @NonNull TextView textBackupFolder,
      @NonNull TextView textCallIdStatus, @NonNull TextView textRateRange,
      @NonNull TextView textReminderTime, @NonNull TextView textServiceInterval,
      @NonNull TextView textSmsPermissionStatus, @NonNull TextView textSmsSimStatus,
      @NonNull TextView textTemplatePreview, @NonNull TextView textUpdateSubtitle) {
    // Plain assignments with no null checks. The NonNull annotations hold only because bind
    // rejects any missing view before it calls here.
    this.rootView = rootView;
    this.buttonAnalysisExport = buttonAnalysisExport;
    this.buttonBackup = buttonBackup;
    this.buttonCallIdAutostart = buttonCallIdAutostart;
    this.buttonCallIdNotificationSettings = buttonCallIdNotificationSettings;
    this.buttonCheckUpdate = buttonCheckUpdate;
    this.buttonEditTemplate = buttonEditTemplate;
    this.buttonFaq = buttonFaq;
    this.buttonGuide = buttonGuide;
    this.buttonInvite = buttonInvite;
    this.buttonManageServices = buttonManageServices;
    this.buttonOrphanRecords = buttonOrphanRecords;
    this.buttonPickBackupFolder = buttonPickBackupFolder;
    this.buttonRateRange = buttonRateRange;
    this.buttonReminderTime = buttonReminderTime;
    this.buttonRestore = buttonRestore;
    this.buttonRestoreWorkshopProfile = buttonRestoreWorkshopProfile;
    this.buttonServiceInterval = buttonServiceInterval;
    this.buttonSmsPermission = buttonSmsPermission;
    this.buttonSmsSim = buttonSmsSim;
    this.buttonSubscription = buttonSubscription;
    this.buttonSupportWhatsApp = buttonSupportWhatsApp;
    this.buttonTeamUsers = buttonTeamUsers;
    this.buttonWorkshopSettings = buttonWorkshopSettings;
    this.buttonWorkspace = buttonWorkspace;
    this.groupAccount = groupAccount;
    this.groupBackup = groupBackup;
    this.groupCallerId = groupCallerId;
    this.groupHelp = groupHelp;
    this.groupSms = groupSms;
    this.groupSubscription = groupSubscription;
    this.groupTools = groupTools;
    this.groupWorkshop = groupWorkshop;
    this.layoutGroupList = layoutGroupList;
    this.rowGroupAccount = rowGroupAccount;
    this.rowGroupBackup = rowGroupBackup;
    this.rowGroupCallerId = rowGroupCallerId;
    this.rowGroupHelp = rowGroupHelp;
    this.rowGroupSms = rowGroupSms;
    this.rowGroupSubscription = rowGroupSubscription;
    this.rowGroupTools = rowGroupTools;
    this.rowGroupWorkshop = rowGroupWorkshop;
    this.switchAutoSend = switchAutoSend;
    this.switchCallIdentification = switchCallIdentification;
    this.switchPredictedMileage = switchPredictedMileage;
    this.switchPromoMessages = switchPromoMessages;
    this.textAppVersion = textAppVersion;
    this.textAutoBackupNote = textAutoBackupNote;
    this.textBackToGroups = textBackToGroups;
    this.textBackupFolder = textBackupFolder;
    this.textCallIdStatus = textCallIdStatus;
    this.textRateRange = textRateRange;
    this.textReminderTime = textReminderTime;
    this.textServiceInterval = textServiceInterval;
    this.textSmsPermissionStatus = textSmsPermissionStatus;
    this.textSmsSimStatus = textSmsSimStatus;
    this.textTemplatePreview = textTemplatePreview;
    this.textUpdateSubtitle = textUpdateSubtitle;
  }

  /**
   * Narrows ViewBinding.getRoot's return type from View to FrameLayout, so callers that need
   * FrameLayout methods need no cast. It returns the same instance that bind received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attach. With a null parent, LayoutInflater has
   * no parent type to turn the root's layout_ attributes into layout parameters, so those
   * attributes are dropped.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null. parent.addView is called
   * on it directly, and a null parent throws a NullPointerException after inflation has already
   * happened.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing parent still lets it build layout
    // parameters for the root from the parent's type. With attachToRoot true, LayoutInflater would
    // return the parent instead of the inflated root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching here gives the same hierarchy as inflating with attachToRoot true. addView reuses
    // the layout parameters that inflate already set on root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach. If a required view is missing, bind still throws, but by then
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree holds the required IDs. rootView must be a FrameLayout, or the
   * cast in the return statement throws a ClassCastException; that cast only runs after every
   * lookup has succeeded.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up every required view in turn; the first missing one ends the lookup with its ID.
    int id;
    // The labeled block serves as a jump target. Each failed lookup breaks out of it, and full
    // success returns from inside it, so the code after the block runs only when a view is
    // missing.
    missingId: {
      // id is written before each lookup so that, when a break happens, it still holds the ID that
      // failed. Moving the assignment after the lookup would report the previous ID instead. For
      // example, if every view except textUpdateSubtitle is present, id equals
      // R.id.textUpdateSubtitle when the break fires.
      id = R.id.buttonAnalysisExport;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns the first match it finds, or null if there is none. If rootView is not
      // a ViewGroup, every lookup returns null, so this first check already fails. The result type
      // comes from the variable, so a view of the wrong class throws a ClassCastException on this
      // line.
      LinearLayout buttonAnalysisExport = ViewBindings.findChildViewById(rootView, id);
      if (buttonAnalysisExport == null) {
        break missingId;
      }

      id = R.id.buttonBackup;
      LinearLayout buttonBackup = ViewBindings.findChildViewById(rootView, id);
      if (buttonBackup == null) {
        break missingId;
      }

      id = R.id.buttonCallIdAutostart;
      LinearLayout buttonCallIdAutostart = ViewBindings.findChildViewById(rootView, id);
      if (buttonCallIdAutostart == null) {
        break missingId;
      }

      id = R.id.buttonCallIdNotificationSettings;
      LinearLayout buttonCallIdNotificationSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonCallIdNotificationSettings == null) {
        break missingId;
      }

      id = R.id.buttonCheckUpdate;
      LinearLayout buttonCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (buttonCheckUpdate == null) {
        break missingId;
      }

      id = R.id.buttonEditTemplate;
      LinearLayout buttonEditTemplate = ViewBindings.findChildViewById(rootView, id);
      if (buttonEditTemplate == null) {
        break missingId;
      }

      id = R.id.buttonFaq;
      LinearLayout buttonFaq = ViewBindings.findChildViewById(rootView, id);
      if (buttonFaq == null) {
        break missingId;
      }

      id = R.id.buttonGuide;
      LinearLayout buttonGuide = ViewBindings.findChildViewById(rootView, id);
      if (buttonGuide == null) {
        break missingId;
      }

      id = R.id.buttonInvite;
      LinearLayout buttonInvite = ViewBindings.findChildViewById(rootView, id);
      if (buttonInvite == null) {
        break missingId;
      }

      id = R.id.buttonManageServices;
      LinearLayout buttonManageServices = ViewBindings.findChildViewById(rootView, id);
      if (buttonManageServices == null) {
        break missingId;
      }

      id = R.id.buttonOrphanRecords;
      LinearLayout buttonOrphanRecords = ViewBindings.findChildViewById(rootView, id);
      if (buttonOrphanRecords == null) {
        break missingId;
      }

      id = R.id.buttonPickBackupFolder;
      LinearLayout buttonPickBackupFolder = ViewBindings.findChildViewById(rootView, id);
      if (buttonPickBackupFolder == null) {
        break missingId;
      }

      id = R.id.buttonRateRange;
      LinearLayout buttonRateRange = ViewBindings.findChildViewById(rootView, id);
      if (buttonRateRange == null) {
        break missingId;
      }

      id = R.id.buttonReminderTime;
      LinearLayout buttonReminderTime = ViewBindings.findChildViewById(rootView, id);
      if (buttonReminderTime == null) {
        break missingId;
      }

      id = R.id.buttonRestore;
      LinearLayout buttonRestore = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestore == null) {
        break missingId;
      }

      id = R.id.buttonRestoreWorkshopProfile;
      LinearLayout buttonRestoreWorkshopProfile = ViewBindings.findChildViewById(rootView, id);
      if (buttonRestoreWorkshopProfile == null) {
        break missingId;
      }

      id = R.id.buttonServiceInterval;
      LinearLayout buttonServiceInterval = ViewBindings.findChildViewById(rootView, id);
      if (buttonServiceInterval == null) {
        break missingId;
      }

      // The result is stored in a TextView, so any class extending TextView passes this check. A
      // LinearLayout under this ID would fail the cast.
      id = R.id.buttonSmsPermission;
      TextView buttonSmsPermission = ViewBindings.findChildViewById(rootView, id);
      if (buttonSmsPermission == null) {
        break missingId;
      }

      id = R.id.buttonSmsSim;
      LinearLayout buttonSmsSim = ViewBindings.findChildViewById(rootView, id);
      if (buttonSmsSim == null) {
        break missingId;
      }

      id = R.id.buttonSubscription;
      LinearLayout buttonSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonSubscription == null) {
        break missingId;
      }

      id = R.id.buttonSupportWhatsApp;
      LinearLayout buttonSupportWhatsApp = ViewBindings.findChildViewById(rootView, id);
      if (buttonSupportWhatsApp == null) {
        break missingId;
      }

      id = R.id.buttonTeamUsers;
      LinearLayout buttonTeamUsers = ViewBindings.findChildViewById(rootView, id);
      if (buttonTeamUsers == null) {
        break missingId;
      }

      id = R.id.buttonWorkshopSettings;
      LinearLayout buttonWorkshopSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonWorkshopSettings == null) {
        break missingId;
      }

      id = R.id.buttonWorkspace;
      LinearLayout buttonWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (buttonWorkspace == null) {
        break missingId;
      }

      // Checks follow the same order as the field declarations. That order matters only when
      // several views are missing, because only the first failure is reported.
      id = R.id.groupAccount;
      LinearLayout groupAccount = ViewBindings.findChildViewById(rootView, id);
      if (groupAccount == null) {
        break missingId;
      }

      id = R.id.groupBackup;
      LinearLayout groupBackup = ViewBindings.findChildViewById(rootView, id);
      if (groupBackup == null) {
        break missingId;
      }

      id = R.id.groupCallerId;
      LinearLayout groupCallerId = ViewBindings.findChildViewById(rootView, id);
      if (groupCallerId == null) {
        break missingId;
      }

      id = R.id.groupHelp;
      LinearLayout groupHelp = ViewBindings.findChildViewById(rootView, id);
      if (groupHelp == null) {
        break missingId;
      }

      id = R.id.groupSms;
      LinearLayout groupSms = ViewBindings.findChildViewById(rootView, id);
      if (groupSms == null) {
        break missingId;
      }

      id = R.id.groupSubscription;
      LinearLayout groupSubscription = ViewBindings.findChildViewById(rootView, id);
      if (groupSubscription == null) {
        break missingId;
      }

      id = R.id.groupTools;
      LinearLayout groupTools = ViewBindings.findChildViewById(rootView, id);
      if (groupTools == null) {
        break missingId;
      }

      id = R.id.groupWorkshop;
      LinearLayout groupWorkshop = ViewBindings.findChildViewById(rootView, id);
      if (groupWorkshop == null) {
        break missingId;
      }

      id = R.id.layoutGroupList;
      LinearLayout layoutGroupList = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroupList == null) {
        break missingId;
      }

      id = R.id.rowGroupAccount;
      LinearLayout rowGroupAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupAccount == null) {
        break missingId;
      }

      id = R.id.rowGroupBackup;
      LinearLayout rowGroupBackup = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupBackup == null) {
        break missingId;
      }

      id = R.id.rowGroupCallerId;
      LinearLayout rowGroupCallerId = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupCallerId == null) {
        break missingId;
      }

      id = R.id.rowGroupHelp;
      LinearLayout rowGroupHelp = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupHelp == null) {
        break missingId;
      }

      id = R.id.rowGroupSms;
      LinearLayout rowGroupSms = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupSms == null) {
        break missingId;
      }

      id = R.id.rowGroupSubscription;
      LinearLayout rowGroupSubscription = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupSubscription == null) {
        break missingId;
      }

      id = R.id.rowGroupTools;
      LinearLayout rowGroupTools = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupTools == null) {
        break missingId;
      }

      id = R.id.rowGroupWorkshop;
      LinearLayout rowGroupWorkshop = ViewBindings.findChildViewById(rootView, id);
      if (rowGroupWorkshop == null) {
        break missingId;
      }

      // Only a MaterialSwitch or a subclass of it passes here. A platform Switch or a SwitchCompat
      // under this ID would fail the cast.
      id = R.id.switchAutoSend;
      MaterialSwitch switchAutoSend = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoSend == null) {
        break missingId;
      }

      id = R.id.switchCallIdentification;
      MaterialSwitch switchCallIdentification = ViewBindings.findChildViewById(rootView, id);
      if (switchCallIdentification == null) {
        break missingId;
      }

      id = R.id.switchPredictedMileage;
      MaterialSwitch switchPredictedMileage = ViewBindings.findChildViewById(rootView, id);
      if (switchPredictedMileage == null) {
        break missingId;
      }

      id = R.id.switchPromoMessages;
      MaterialSwitch switchPromoMessages = ViewBindings.findChildViewById(rootView, id);
      if (switchPromoMessages == null) {
        break missingId;
      }

      id = R.id.textAppVersion;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.textAutoBackupNote;
      TextView textAutoBackupNote = ViewBindings.findChildViewById(rootView, id);
      if (textAutoBackupNote == null) {
        break missingId;
      }

      id = R.id.textBackToGroups;
      TextView textBackToGroups = ViewBindings.findChildViewById(rootView, id);
      if (textBackToGroups == null) {
        break missingId;
      }

      id = R.id.textBackupFolder;
      TextView textBackupFolder = ViewBindings.findChildViewById(rootView, id);
      if (textBackupFolder == null) {
        break missingId;
      }

      id = R.id.textCallIdStatus;
      TextView textCallIdStatus = ViewBindings.findChildViewById(rootView, id);
      if (textCallIdStatus == null) {
        break missingId;
      }

      id = R.id.textRateRange;
      TextView textRateRange = ViewBindings.findChildViewById(rootView, id);
      if (textRateRange == null) {
        break missingId;
      }

      id = R.id.textReminderTime;
      TextView textReminderTime = ViewBindings.findChildViewById(rootView, id);
      if (textReminderTime == null) {
        break missingId;
      }

      id = R.id.textServiceInterval;
      TextView textServiceInterval = ViewBindings.findChildViewById(rootView, id);
      if (textServiceInterval == null) {
        break missingId;
      }

      id = R.id.textSmsPermissionStatus;
      TextView textSmsPermissionStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSmsPermissionStatus == null) {
        break missingId;
      }

      id = R.id.textSmsSimStatus;
      TextView textSmsSimStatus = ViewBindings.findChildViewById(rootView, id);
      if (textSmsSimStatus == null) {
        break missingId;
      }

      id = R.id.textTemplatePreview;
      TextView textTemplatePreview = ViewBindings.findChildViewById(rootView, id);
      if (textTemplatePreview == null) {
        break missingId;
      }

      // Last check. Getting past it means every required view was found.
      id = R.id.textUpdateSubtitle;
      TextView textUpdateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateSubtitle == null) {
        break missingId;
      }

      // This is the only place rootView is cast. A root that is not a FrameLayout throws a
      // ClassCastException here, not the NullPointerException below, and no binding is created.
      return new ActivitySettingsBinding((FrameLayout) rootView, buttonAnalysisExport, buttonBackup,
          buttonCallIdAutostart, buttonCallIdNotificationSettings, buttonCheckUpdate,
          buttonEditTemplate, buttonFaq, buttonGuide, buttonInvite, buttonManageServices,
          buttonOrphanRecords, buttonPickBackupFolder, buttonRateRange, buttonReminderTime,
          buttonRestore, buttonRestoreWorkshopProfile, buttonServiceInterval, buttonSmsPermission,
          buttonSmsSim, buttonSubscription, buttonSupportWhatsApp, buttonTeamUsers,
          buttonWorkshopSettings, buttonWorkspace, groupAccount, groupBackup, groupCallerId,
          groupHelp, groupSms, groupSubscription, groupTools, groupWorkshop, layoutGroupList,
          rowGroupAccount, rowGroupBackup, rowGroupCallerId, rowGroupHelp, rowGroupSms,
          rowGroupSubscription, rowGroupTools, rowGroupWorkshop, switchAutoSend,
          switchCallIdentification, switchPredictedMileage, switchPromoMessages, textAppVersion,
          textAutoBackupNote, textBackToGroups, textBackupFolder, textCallIdStatus, textRateRange,
          textReminderTime, textServiceInterval, textSmsPermissionStatus, textSmsSimStatus,
          textTemplatePreview, textUpdateSubtitle);
    }
    // getResourceName gives the full entry name rather than the raw integer. For example, if
    // buttonBackup is absent, the message ends in "ir.dordabex.customermanager:id/buttonBackup". id
    // always holds one of the R.id values above, so the name can be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so neither bind nor the inflate methods declare it. It
    // propagates out of whichever of them was called, and no partial binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
