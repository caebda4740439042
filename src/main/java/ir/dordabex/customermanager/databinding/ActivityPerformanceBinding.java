/*
 * Holds typed references to twenty-five views of the activity_performance layout, so callers reach
 * each one without their own id lookups or casts. Either inflate overload builds the view tree
 * from that layout and passes it to bind. Bind searches for every id in a fixed order and builds
 * the object only when all of them are present; otherwise it throws, naming the first id not
 * found. The root must be a NestedScrollView because bind casts to it. Every field is final and
 * assigned once in the private constructor, so a binding keeps pointing at the same views for its
 * whole life.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.PerformanceBarChart;
import ir.dordabex.customermanager.R;

public final class ActivityPerformanceBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot, which returns it as a NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonPeriodMonth;

  @NonNull
  public final MaterialButton buttonPeriodWeek;

  @NonNull
  public final MaterialButton buttonPeriodYear;

  /**
   * The three charts are typed as the app's own PerformanceBarChart, so bind's generic lookup
   * hands back that class and callers can call its methods directly.
   */
  @NonNull
  public final PerformanceBarChart chartCustomers;

  @NonNull
  public final PerformanceBarChart chartMain;

  @NonNull
  public final PerformanceBarChart chartWeekdays;

  /**
   * The metric chips are declared as TextView, so only TextView methods are available on them
   * here, whatever subclass the layout uses.
   */
  @NonNull
  public final TextView chipMetricRevenue;

  @NonNull
  public final TextView chipMetricTicket;

  @NonNull
  public final TextView chipMetricVisits;

  /**
   * The six LinearLayout containers are bound by their own ids, so each is reachable directly
   * without walking the tree from the root.
   */
  @NonNull
  public final LinearLayout containerCohorts;

  @NonNull
  public final LinearLayout containerInsights;

  @NonNull
  public final LinearLayout containerPerformance;

  @NonNull
  public final LinearLayout containerSeasonMonths;

  @NonNull
  public final LinearLayout containerSeasonality;

  @NonNull
  public final LinearLayout containerSources;

  @NonNull
  public final ProgressBar progressPerformance;

  /**
   * Each HorizontalScrollView is bound as its own field, so its scroll position can be read or set
   * without a cast.
   */
  @NonNull
  public final HorizontalScrollView scrollChartCustomers;

  @NonNull
  public final HorizontalScrollView scrollChartMain;

  @NonNull
  public final HorizontalScrollView scrollChartWeekdays;

  @NonNull
  public final HorizontalScrollView scrollSeasonMonths;

  @NonNull
  public final TextView textChartCustomersDetail;

  @NonNull
  public final TextView textChartMainDetail;

  @NonNull
  public final TextView textChartWeekdaysDetail;

  @NonNull
  public final TextView textPerformanceEmpty;

  @NonNull
  public final TextView textPerformanceTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the parameters run in the same alphabetical order as the fields and bind's lookups.
   */
  private ActivityPerformanceBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonPeriodMonth, @NonNull MaterialButton buttonPeriodWeek,
      @NonNull MaterialButton buttonPeriodYear, @NonNull PerformanceBarChart chartCustomers,
      @NonNull PerformanceBarChart chartMain, @NonNull PerformanceBarChart chartWeekdays,
      @NonNull TextView chipMetricRevenue, @NonNull TextView chipMetricTicket,
      @NonNull TextView chipMetricVisits, @NonNull LinearLayout containerCohorts,
      @NonNull LinearLayout containerInsights, @NonNull LinearLayout containerPerformance,
      @NonNull LinearLayout containerSeasonMonths, @NonNull LinearLayout containerSeasonality,
      @NonNull LinearLayout containerSources, @NonNull ProgressBar progressPerformance,
      @NonNull HorizontalScrollView scrollChartCustomers,
      @NonNull HorizontalScrollView scrollChartMain,
      @NonNull HorizontalScrollView scrollChartWeekdays,
      @NonNull HorizontalScrollView scrollSeasonMonths,
      @NonNull TextView textChartCustomersDetail, @NonNull TextView textChartMainDetail,
      @NonNull TextView textChartWeekdaysDetail, @NonNull TextView textPerformanceEmpty,
      @NonNull TextView textPerformanceTitle) {
    this.rootView = rootView;
    this.buttonPeriodMonth = buttonPeriodMonth;
    this.buttonPeriodWeek = buttonPeriodWeek;
    this.buttonPeriodYear = buttonPeriodYear;
    this.chartCustomers = chartCustomers;
    this.chartMain = chartMain;
    this.chartWeekdays = chartWeekdays;
    this.chipMetricRevenue = chipMetricRevenue;
    this.chipMetricTicket = chipMetricTicket;
    this.chipMetricVisits = chipMetricVisits;
    this.containerCohorts = containerCohorts;
    this.containerInsights = containerInsights;
    this.containerPerformance = containerPerformance;
    this.containerSeasonMonths = containerSeasonMonths;
    this.containerSeasonality = containerSeasonality;
    this.containerSources = containerSources;
    this.progressPerformance = progressPerformance;
    this.scrollChartCustomers = scrollChartCustomers;
    this.scrollChartMain = scrollChartMain;
    this.scrollChartWeekdays = scrollChartWeekdays;
    this.scrollSeasonMonths = scrollSeasonMonths;
    this.textChartCustomersDetail = textChartCustomersDetail;
    this.textChartMainDetail = textChartMainDetail;
    this.textChartWeekdaysDetail = textChartWeekdaysDetail;
    this.textPerformanceEmpty = textPerformanceEmpty;
    this.textPerformanceTitle = textPerformanceTitle;
  }

  /**
   * Narrows ViewBinding's View return type to NestedScrollView, so callers keep the concrete root
   * type.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach; with a null parent LayoutInflater has nothing to build
   * the root's layout params from, so the layout attributes on the root element are dropped.
   */
  @NonNull
  public static ActivityPerformanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerformanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false here so the inflater returns the root itself; a non-null parent is used only to
    // produce matching layout params.
    View root = inflater.inflate(R.layout.activity_performance, parent, false);
    // Attaching is done by hand instead; passing true with a null parent throws
    // NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Bind runs after any attach, so if a required view is missing, the root is already inside the
    // parent when the exception escapes.
    return bind(root);
  }

  /**
   * Accepts any inflated tree, not only one from inflate: each id is searched for below rootView
   * with ViewBindings.findChildViewById, and the first null ends the lookups.
   */
  @NonNull
  public static ActivityPerformanceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // Ids are checked in field order, so if both buttonPeriodMonth and chartMain are absent, the
      // error names buttonPeriodMonth and chartMain is never looked up.
      id = R.id.buttonPeriodMonth;
      MaterialButton buttonPeriodMonth = ViewBindings.findChildViewById(rootView, id);
      if (buttonPeriodMonth == null) {
        break missingId;
      }

      id = R.id.buttonPeriodWeek;
      MaterialButton buttonPeriodWeek = ViewBindings.findChildViewById(rootView, id);
      if (buttonPeriodWeek == null) {
        break missingId;
      }

      id = R.id.buttonPeriodYear;
      MaterialButton buttonPeriodYear = ViewBindings.findChildViewById(rootView, id);
      if (buttonPeriodYear == null) {
        break missingId;
      }

      // findChildViewById is generic, so its result is cast to PerformanceBarChart at this
      // assignment; a view of another class under this id throws ClassCastException here rather
      // than reaching the null check.
      id = R.id.chartCustomers;
      PerformanceBarChart chartCustomers = ViewBindings.findChildViewById(rootView, id);
      if (chartCustomers == null) {
        break missingId;
      }

      id = R.id.chartMain;
      PerformanceBarChart chartMain = ViewBindings.findChildViewById(rootView, id);
      if (chartMain == null) {
        break missingId;
      }

      id = R.id.chartWeekdays;
      PerformanceBarChart chartWeekdays = ViewBindings.findChildViewById(rootView, id);
      if (chartWeekdays == null) {
        break missingId;
      }

      id = R.id.chipMetricRevenue;
      TextView chipMetricRevenue = ViewBindings.findChildViewById(rootView, id);
      if (chipMetricRevenue == null) {
        break missingId;
      }

      id = R.id.chipMetricTicket;
      TextView chipMetricTicket = ViewBindings.findChildViewById(rootView, id);
      if (chipMetricTicket == null) {
        break missingId;
      }

      id = R.id.chipMetricVisits;
      TextView chipMetricVisits = ViewBindings.findChildViewById(rootView, id);
      if (chipMetricVisits == null) {
        break missingId;
      }

      id = R.id.containerCohorts;
      LinearLayout containerCohorts = ViewBindings.findChildViewById(rootView, id);
      if (containerCohorts == null) {
        break missingId;
      }

      id = R.id.containerInsights;
      LinearLayout containerInsights = ViewBindings.findChildViewById(rootView, id);
      if (containerInsights == null) {
        break missingId;
      }

      id = R.id.containerPerformance;
      LinearLayout containerPerformance = ViewBindings.findChildViewById(rootView, id);
      if (containerPerformance == null) {
        break missingId;
      }

      id = R.id.containerSeasonMonths;
      LinearLayout containerSeasonMonths = ViewBindings.findChildViewById(rootView, id);
      if (containerSeasonMonths == null) {
        break missingId;
      }

      id = R.id.containerSeasonality;
      LinearLayout containerSeasonality = ViewBindings.findChildViewById(rootView, id);
      if (containerSeasonality == null) {
        break missingId;
      }

      id = R.id.containerSources;
      LinearLayout containerSources = ViewBindings.findChildViewById(rootView, id);
      if (containerSources == null) {
        break missingId;
      }

      // The progress bar is required like every other view; a layout without it fails the whole
      // bind, not just this field.
      id = R.id.progressPerformance;
      ProgressBar progressPerformance = ViewBindings.findChildViewById(rootView, id);
      if (progressPerformance == null) {
        break missingId;
      }

      id = R.id.scrollChartCustomers;
      HorizontalScrollView scrollChartCustomers = ViewBindings.findChildViewById(rootView, id);
      if (scrollChartCustomers == null) {
        break missingId;
      }

      id = R.id.scrollChartMain;
      HorizontalScrollView scrollChartMain = ViewBindings.findChildViewById(rootView, id);
      if (scrollChartMain == null) {
        break missingId;
      }

      id = R.id.scrollChartWeekdays;
      HorizontalScrollView scrollChartWeekdays = ViewBindings.findChildViewById(rootView, id);
      if (scrollChartWeekdays == null) {
        break missingId;
      }

      id = R.id.scrollSeasonMonths;
      HorizontalScrollView scrollSeasonMonths = ViewBindings.findChildViewById(rootView, id);
      if (scrollSeasonMonths == null) {
        break missingId;
      }

      id = R.id.textChartCustomersDetail;
      TextView textChartCustomersDetail = ViewBindings.findChildViewById(rootView, id);
      if (textChartCustomersDetail == null) {
        break missingId;
      }

      id = R.id.textChartMainDetail;
      TextView textChartMainDetail = ViewBindings.findChildViewById(rootView, id);
      if (textChartMainDetail == null) {
        break missingId;
      }

      id = R.id.textChartWeekdaysDetail;
      TextView textChartWeekdaysDetail = ViewBindings.findChildViewById(rootView, id);
      if (textChartWeekdaysDetail == null) {
        break missingId;
      }

      id = R.id.textPerformanceEmpty;
      TextView textPerformanceEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textPerformanceEmpty == null) {
        break missingId;
      }

      // This is the last lookup, so it is reported missing only when all twenty-four earlier views
      // were found.
      id = R.id.textPerformanceTitle;
      TextView textPerformanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (textPerformanceTitle == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups succeed; the cast throws ClassCastException if
      // the root is not a NestedScrollView, even though every child was found.
      return new ActivityPerformanceBinding((NestedScrollView) rootView, buttonPeriodMonth,
          buttonPeriodWeek, buttonPeriodYear, chartCustomers, chartMain, chartWeekdays,
          chipMetricRevenue, chipMetricTicket, chipMetricVisits, containerCohorts,
          containerInsights, containerPerformance, containerSeasonMonths, containerSeasonality,
          containerSources, progressPerformance, scrollChartCustomers, scrollChartMain,
          scrollChartWeekdays, scrollSeasonMonths, textChartCustomersDetail, textChartMainDetail,
          textChartWeekdaysDetail, textPerformanceEmpty, textPerformanceTitle);
    }
    // getResourceName gives package:type/entry, for example ir.dordabex.customermanager:id/chartMain
    // when chartMain is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Failure is reported as NullPointerException carrying the resource name, never as a null
    // result, so no caller receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
