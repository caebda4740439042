/*
 * Builds a typed holder for the views of the reports layout, so callers reach each view through a
 * field instead of looking it up by id. Either inflate overload inflates the layout and hands the
 * new root to bind. bind looks up every required child by id in a fixed order and only then calls
 * the private constructor. A view that is not found aborts binding with an exception naming its
 * id. The fields are assigned once and never reassigned, so the holder reflects the view tree as
 * it was at bind time.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.DonutChartView;
import ir.dordabex.customermanager.R;
import ir.dordabex.customermanager.RankingChartView;

/**
 * Instances can only be made through bind, which ensures every field refers to a view found under
 * rootView; the class keeps no other state.
 */
public final class ActivityReportsBinding implements ViewBinding {
  /**
   * The root of the inflated layout, typed as FrameLayout because bind casts the supplied root to
   * that type before constructing.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is non-null once bind returns, because bind throws before the
   * constructor runs if any lookup fails.
   */
  @NonNull
  public final MaterialButton buttonCustomerInsights;

  @NonNull
  public final MaterialButton buttonFromDate;

  @NonNull
  public final MaterialButton buttonPerformance;

  @NonNull
  public final MaterialButton buttonToDate;

  /**
   * findChildViewById returns whatever type the assignment asks for, so if the layout declares a
   * different view class for one of these chart ids, the assignment in bind fails with a
   * ClassCastException rather than a missing-view error.
   */
  @NonNull
  public final DonutChartView chartCity;

  @NonNull
  public final DonutChartView chartFinanceBreakdown;

  @NonNull
  public final DonutChartView chartProvince;

  @NonNull
  public final RankingChartView chartServices;

  @NonNull
  public final RankingChartView chartVehicles;

  @NonNull
  public final LinearLayout layoutCustomRange;

  @NonNull
  public final LinearLayout layoutFinanceContent;

  @NonNull
  public final LinearLayout layoutStatsContent;

  @NonNull
  public final Spinner spinnerDateRange;

  @NonNull
  public final MaterialCardView tabFinance;

  @NonNull
  public final MaterialCardView tabStatistics;

  @NonNull
  public final TextView textActiveCustomers;

  @NonNull
  public final TextView textFinAverage;

  @NonNull
  public final TextView textFinExtra;

  @NonNull
  public final TextView textFinInvoiceCount;

  @NonNull
  public final TextView textFinLabor;

  @NonNull
  public final TextView textFinNetNote;

  @NonNull
  public final TextView textFinNoData;

  @NonNull
  public final TextView textFinPartsRevenue;

  @NonNull
  public final TextView textFinReceivedWords;

  @NonNull
  public final TextView textFinTotalReceived;

  @NonNull
  public final TextView textInactiveCustomers;

  @NonNull
  public final TextView textRangeSummary;

  @NonNull
  public final TextView textTabFinance;

  @NonNull
  public final TextView textTabStatistics;

  @NonNull
  public final TextView textTotalCustomers;

  @NonNull
  public final TextView textTotalServices;

  @NonNull
  public final TextView textTotalVehicles;

  /**
   * Private so that only bind can supply the views; it stores each argument without checking it.
   */
  private ActivityReportsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonCustomerInsights, @NonNull MaterialButton buttonFromDate,
      @NonNull MaterialButton buttonPerformance, @NonNull MaterialButton buttonToDate,
      @NonNull DonutChartView chartCity, @NonNull DonutChartView chartFinanceBreakdown,
      @NonNull DonutChartView chartProvince, @NonNull RankingChartView chartServices,
      @NonNull RankingChartView chartVehicles, @NonNull LinearLayout layoutCustomRange,
      @NonNull LinearLayout layoutFinanceContent, @NonNull LinearLayout layoutStatsContent,
      @NonNull Spinner spinnerDateRange, @NonNull MaterialCardView tabFinance,
      @NonNull MaterialCardView tabStatistics, @NonNull TextView textActiveCustomers,
      @NonNull TextView textFinAverage, @NonNull TextView textFinExtra,
      @NonNull TextView textFinInvoiceCount, @NonNull TextView textFinLabor,
      @NonNull TextView textFinNetNote, @NonNull TextView textFinNoData,
      @NonNull TextView textFinPartsRevenue, @NonNull TextView textFinReceivedWords,
      @NonNull TextView textFinTotalReceived, @NonNull TextView textInactiveCustomers,
      @NonNull TextView textRangeSummary, @NonNull TextView textTabFinance,
      @NonNull TextView textTabStatistics, @NonNull TextView textTotalCustomers,
      @NonNull TextView textTotalServices, @NonNull TextView textTotalVehicles) {
    // The assignments carry no logic, but the parameter order must match the argument order in
    // bind's return statement, because many parameters share a type and a swap would still
    // compile.
    this.rootView = rootView;
    this.buttonCustomerInsights = buttonCustomerInsights;
    this.buttonFromDate = buttonFromDate;
    this.buttonPerformance = buttonPerformance;
    this.buttonToDate = buttonToDate;
    this.chartCity = chartCity;
    this.chartFinanceBreakdown = chartFinanceBreakdown;
    this.chartProvince = chartProvince;
    this.chartServices = chartServices;
    this.chartVehicles = chartVehicles;
    this.layoutCustomRange = layoutCustomRange;
    this.layoutFinanceContent = layoutFinanceContent;
    this.layoutStatsContent = layoutStatsContent;
    this.spinnerDateRange = spinnerDateRange;
    this.tabFinance = tabFinance;
    this.tabStatistics = tabStatistics;
    this.textActiveCustomers = textActiveCustomers;
    this.textFinAverage = textFinAverage;
    this.textFinExtra = textFinExtra;
    this.textFinInvoiceCount = textFinInvoiceCount;
    this.textFinLabor = textFinLabor;
    this.textFinNetNote = textFinNetNote;
    this.textFinNoData = textFinNoData;
    this.textFinPartsRevenue = textFinPartsRevenue;
    this.textFinReceivedWords = textFinReceivedWords;
    this.textFinTotalReceived = textFinTotalReceived;
    this.textInactiveCustomers = textInactiveCustomers;
    this.textRangeSummary = textRangeSummary;
    this.textTabFinance = textTabFinance;
    this.textTabStatistics = textTabStatistics;
    this.textTotalCustomers = textTotalCustomers;
    this.textTotalServices = textTotalServices;
    this.textTotalVehicles = textTotalVehicles;
  }

  /**
   * Returns the exact root passed to bind, so after either inflate overload it is the view the
   * inflater produced.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's own layout_* attributes are not
   * applied; the caller must add the root to a hierarchy itself, for example through
   * setContentView.
   */
  @NonNull
  public static ActivityReportsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent serves only to resolve the root's layout
    // params; attaching, when requested, is done by the addView call below.
    View root = inflater.inflate(R.layout.activity_reports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a lookup failure throws with the root already
    // attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityReportsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Every lookup sits inside this labeled block. A failed lookup breaks out with id still
    // holding the view that was missing, and the code after the block turns that id into the
    // error. Reaching the return means all 32 views were found.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so when several views are
      // absent only the earliest one in the sequence is reported.
      id = R.id.buttonCustomerInsights;
      MaterialButton buttonCustomerInsights = ViewBindings.findChildViewById(rootView, id);
      if (buttonCustomerInsights == null) {
        break missingId;
      }

      id = R.id.buttonFromDate;
      MaterialButton buttonFromDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonFromDate == null) {
        break missingId;
      }

      id = R.id.buttonPerformance;
      MaterialButton buttonPerformance = ViewBindings.findChildViewById(rootView, id);
      if (buttonPerformance == null) {
        break missingId;
      }

      id = R.id.buttonToDate;
      MaterialButton buttonToDate = ViewBindings.findChildViewById(rootView, id);
      if (buttonToDate == null) {
        break missingId;
      }

      id = R.id.chartCity;
      DonutChartView chartCity = ViewBindings.findChildViewById(rootView, id);
      if (chartCity == null) {
        break missingId;
      }

      id = R.id.chartFinanceBreakdown;
      DonutChartView chartFinanceBreakdown = ViewBindings.findChildViewById(rootView, id);
      if (chartFinanceBreakdown == null) {
        break missingId;
      }

      id = R.id.chartProvince;
      DonutChartView chartProvince = ViewBindings.findChildViewById(rootView, id);
      if (chartProvince == null) {
        break missingId;
      }

      id = R.id.chartServices;
      RankingChartView chartServices = ViewBindings.findChildViewById(rootView, id);
      if (chartServices == null) {
        break missingId;
      }

      id = R.id.chartVehicles;
      RankingChartView chartVehicles = ViewBindings.findChildViewById(rootView, id);
      if (chartVehicles == null) {
        break missingId;
      }

      id = R.id.layoutCustomRange;
      LinearLayout layoutCustomRange = ViewBindings.findChildViewById(rootView, id);
      if (layoutCustomRange == null) {
        break missingId;
      }

      id = R.id.layoutFinanceContent;
      LinearLayout layoutFinanceContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutFinanceContent == null) {
        break missingId;
      }

      id = R.id.layoutStatsContent;
      LinearLayout layoutStatsContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutStatsContent == null) {
        break missingId;
      }

      id = R.id.spinnerDateRange;
      Spinner spinnerDateRange = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDateRange == null) {
        break missingId;
      }

      id = R.id.tabFinance;
      MaterialCardView tabFinance = ViewBindings.findChildViewById(rootView, id);
      if (tabFinance == null) {
        break missingId;
      }

      id = R.id.tabStatistics;
      MaterialCardView tabStatistics = ViewBindings.findChildViewById(rootView, id);
      if (tabStatistics == null) {
        break missingId;
      }

      id = R.id.textActiveCustomers;
      TextView textActiveCustomers = ViewBindings.findChildViewById(rootView, id);
      if (textActiveCustomers == null) {
        break missingId;
      }

      id = R.id.textFinAverage;
      TextView textFinAverage = ViewBindings.findChildViewById(rootView, id);
      if (textFinAverage == null) {
        break missingId;
      }

      id = R.id.textFinExtra;
      TextView textFinExtra = ViewBindings.findChildViewById(rootView, id);
      if (textFinExtra == null) {
        break missingId;
      }

      id = R.id.textFinInvoiceCount;
      TextView textFinInvoiceCount = ViewBindings.findChildViewById(rootView, id);
      if (textFinInvoiceCount == null) {
        break missingId;
      }

      id = R.id.textFinLabor;
      TextView textFinLabor = ViewBindings.findChildViewById(rootView, id);
      if (textFinLabor == null) {
        break missingId;
      }

      id = R.id.textFinNetNote;
      TextView textFinNetNote = ViewBindings.findChildViewById(rootView, id);
      if (textFinNetNote == null) {
        break missingId;
      }

      id = R.id.textFinNoData;
      TextView textFinNoData = ViewBindings.findChildViewById(rootView, id);
      if (textFinNoData == null) {
        break missingId;
      }

      id = R.id.textFinPartsRevenue;
      TextView textFinPartsRevenue = ViewBindings.findChildViewById(rootView, id);
      if (textFinPartsRevenue == null) {
        break missingId;
      }

      id = R.id.textFinReceivedWords;
      TextView textFinReceivedWords = ViewBindings.findChildViewById(rootView, id);
      if (textFinReceivedWords == null) {
        break missingId;
      }

      id = R.id.textFinTotalReceived;
      TextView textFinTotalReceived = ViewBindings.findChildViewById(rootView, id);
      if (textFinTotalReceived == null) {
        break missingId;
      }

      id = R.id.textInactiveCustomers;
      TextView textInactiveCustomers = ViewBindings.findChildViewById(rootView, id);
      if (textInactiveCustomers == null) {
        break missingId;
      }

      id = R.id.textRangeSummary;
      TextView textRangeSummary = ViewBindings.findChildViewById(rootView, id);
      if (textRangeSummary == null) {
        break missingId;
      }

      id = R.id.textTabFinance;
      TextView textTabFinance = ViewBindings.findChildViewById(rootView, id);
      if (textTabFinance == null) {
        break missingId;
      }

      id = R.id.textTabStatistics;
      TextView textTabStatistics = ViewBindings.findChildViewById(rootView, id);
      if (textTabStatistics == null) {
        break missingId;
      }

      id = R.id.textTotalCustomers;
      TextView textTotalCustomers = ViewBindings.findChildViewById(rootView, id);
      if (textTotalCustomers == null) {
        break missingId;
      }

      id = R.id.textTotalServices;
      TextView textTotalServices = ViewBindings.findChildViewById(rootView, id);
      if (textTotalServices == null) {
        break missingId;
      }

      id = R.id.textTotalVehicles;
      TextView textTotalVehicles = ViewBindings.findChildViewById(rootView, id);
      if (textTotalVehicles == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; a root of any other type throws
      // ClassCastException here even if every child was found.
      return new ActivityReportsBinding((FrameLayout) rootView, buttonCustomerInsights,
          buttonFromDate, buttonPerformance, buttonToDate, chartCity, chartFinanceBreakdown,
          chartProvince, chartServices, chartVehicles, layoutCustomRange, layoutFinanceContent,
          layoutStatsContent, spinnerDateRange, tabFinance, tabStatistics, textActiveCustomers,
          textFinAverage, textFinExtra, textFinInvoiceCount, textFinLabor, textFinNetNote,
          textFinNoData, textFinPartsRevenue, textFinReceivedWords, textFinTotalReceived,
          textInactiveCustomers, textRangeSummary, textTabFinance, textTabStatistics,
          textTotalCustomers, textTotalServices, textTotalVehicles);
    }
    // Only reached through a break, with id holding the failed lookup. getResourceName gives the
    // full package:type/entry name, so a missing buttonFromDate yields a message ending in
    // ":id/buttonFromDate". An id with no resource entry would make getResourceName throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Because bind runs during inflate, a layout lacking any required view fails at inflate or
    // bind time rather than when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
