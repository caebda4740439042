/*
 * Exposes the bottom navigation bar from view_bottom_nav. It holds an outer container and five
 * tabs (appointments, customers, dashboard, reports, settings), each a LinearLayout with an icon
 * and a label. Unlike the item bindings, inflate adds the layout's views straight into a
 * caller-supplied parent and then binds from that parent. So the root here is the host container,
 * not a view of this layout. bind needs all sixteen children to be found beneath the view it is
 * given, and otherwise throws naming the first absent id. Callers can then toggle icons, labels or
 * click handlers through the typed fields.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.dordabex.customermanager.R;

public final class ViewBottomNavBinding implements ViewBinding {
  /**
   * Typed as plain View because it is whatever container the layout was inflated into, not an
   * element of view_bottom_nav itself.
   */
  @NonNull
  private final View rootView;

  /**
   * Must be a LinearLayout beneath the root; a view of another type under this id makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout bottomNavContainer;

  /**
   * Each tab contributes three fields: the clickable LinearLayout, its ImageView icon and its
   * TextView label, in that order in both the fields and the lookups.
   */
  @NonNull
  public final LinearLayout navAppointments;

  @NonNull
  public final ImageView navAppointmentsIcon;

  @NonNull
  public final TextView navAppointmentsLabel;

  @NonNull
  public final LinearLayout navCustomers;

  @NonNull
  public final ImageView navCustomersIcon;

  @NonNull
  public final TextView navCustomersLabel;

  @NonNull
  public final LinearLayout navDashboard;

  @NonNull
  public final ImageView navDashboardIcon;

  @NonNull
  public final TextView navDashboardLabel;

  @NonNull
  public final LinearLayout navReports;

  @NonNull
  public final ImageView navReportsIcon;

  @NonNull
  public final TextView navReportsLabel;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final ImageView navSettingsIcon;

  @NonNull
  public final TextView navSettingsLabel;

  private ViewBottomNavBinding(@NonNull View rootView, @NonNull LinearLayout bottomNavContainer,
      @NonNull LinearLayout navAppointments, @NonNull ImageView navAppointmentsIcon,
      @NonNull TextView navAppointmentsLabel, @NonNull LinearLayout navCustomers,
      @NonNull ImageView navCustomersIcon, @NonNull TextView navCustomersLabel,
      @NonNull LinearLayout navDashboard, @NonNull ImageView navDashboardIcon,
      @NonNull TextView navDashboardLabel, @NonNull LinearLayout navReports,
      @NonNull ImageView navReportsIcon, @NonNull TextView navReportsLabel,
      @NonNull LinearLayout navSettings, @NonNull ImageView navSettingsIcon,
      @NonNull TextView navSettingsLabel) {
    this.rootView = rootView;
    this.bottomNavContainer = bottomNavContainer;
    this.navAppointments = navAppointments;
    this.navAppointmentsIcon = navAppointmentsIcon;
    this.navAppointmentsLabel = navAppointmentsLabel;
    this.navCustomers = navCustomers;
    this.navCustomersIcon = navCustomersIcon;
    this.navCustomersLabel = navCustomersLabel;
    this.navDashboard = navDashboard;
    this.navDashboardIcon = navDashboardIcon;
    this.navDashboardLabel = navDashboardLabel;
    this.navReports = navReports;
    this.navReportsIcon = navReportsIcon;
    this.navReportsLabel = navReportsLabel;
    this.navSettings = navSettings;
    this.navSettingsIcon = navSettingsIcon;
    this.navSettingsLabel = navSettingsLabel;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only this two-argument form exists: the layout is always inflated into an existing parent and
   * cannot be created detached.
   */
  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent before inflating, since both the inflate call and bind depend on it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null root attaches the layout's views to parent.
    inflater.inflate(R.layout.view_bottom_nav, parent);
    // Binds from parent, so the returned getRoot is parent. Lookups then search parent's
    // descendants, where the inflated views now live.
    return bind(parent);
  }

  /**
   * bind can be called on any view whose descendants hold the sixteen ids, such as a screen that
   * already includes this bar. It does not check that the view was produced by inflate.
   */
  @NonNull
  public static ViewBottomNavBinding bind(@NonNull View rootView) {
    int id;
    // Sixteen lookups run in a fixed order: container, then appointments, customers, dashboard,
    // reports and settings, each as tab, icon, label. id always holds the current id. If
    // navReportsIcon and navSettings were both missing, the break would report navReportsIcon
    // because it comes first.
    missingId: {
      id = R.id.bottomNavContainer;
      LinearLayout bottomNavContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavContainer == null) {
        break missingId;
      }

      id = R.id.navAppointments;
      LinearLayout navAppointments = ViewBindings.findChildViewById(rootView, id);
      if (navAppointments == null) {
        break missingId;
      }

      id = R.id.navAppointmentsIcon;
      ImageView navAppointmentsIcon = ViewBindings.findChildViewById(rootView, id);
      if (navAppointmentsIcon == null) {
        break missingId;
      }

      id = R.id.navAppointmentsLabel;
      TextView navAppointmentsLabel = ViewBindings.findChildViewById(rootView, id);
      if (navAppointmentsLabel == null) {
        break missingId;
      }

      id = R.id.navCustomers;
      LinearLayout navCustomers = ViewBindings.findChildViewById(rootView, id);
      if (navCustomers == null) {
        break missingId;
      }

      id = R.id.navCustomersIcon;
      ImageView navCustomersIcon = ViewBindings.findChildViewById(rootView, id);
      if (navCustomersIcon == null) {
        break missingId;
      }

      id = R.id.navCustomersLabel;
      TextView navCustomersLabel = ViewBindings.findChildViewById(rootView, id);
      if (navCustomersLabel == null) {
        break missingId;
      }

      id = R.id.navDashboard;
      LinearLayout navDashboard = ViewBindings.findChildViewById(rootView, id);
      if (navDashboard == null) {
        break missingId;
      }

      id = R.id.navDashboardIcon;
      ImageView navDashboardIcon = ViewBindings.findChildViewById(rootView, id);
      if (navDashboardIcon == null) {
        break missingId;
      }

      id = R.id.navDashboardLabel;
      TextView navDashboardLabel = ViewBindings.findChildViewById(rootView, id);
      if (navDashboardLabel == null) {
        break missingId;
      }

      id = R.id.navReports;
      LinearLayout navReports = ViewBindings.findChildViewById(rootView, id);
      if (navReports == null) {
        break missingId;
      }

      id = R.id.navReportsIcon;
      ImageView navReportsIcon = ViewBindings.findChildViewById(rootView, id);
      if (navReportsIcon == null) {
        break missingId;
      }

      id = R.id.navReportsLabel;
      TextView navReportsLabel = ViewBindings.findChildViewById(rootView, id);
      if (navReportsLabel == null) {
        break missingId;
      }

      id = R.id.navSettings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.navSettingsIcon;
      ImageView navSettingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsIcon == null) {
        break missingId;
      }

      id = R.id.navSettingsLabel;
      TextView navSettingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (navSettingsLabel == null) {
        break missingId;
      }

      // No cast is applied to rootView, so any View type is accepted as the root once all children
      // are found.
      return new ViewBottomNavBinding(rootView, bottomNavContainer, navAppointments,
          navAppointmentsIcon, navAppointmentsLabel, navCustomers, navCustomersIcon,
          navCustomersLabel, navDashboard, navDashboardIcon, navDashboardLabel, navReports,
          navReportsIcon, navReportsLabel, navSettings, navSettingsIcon, navSettingsLabel);
    }
    // Converts the id left by the break into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
