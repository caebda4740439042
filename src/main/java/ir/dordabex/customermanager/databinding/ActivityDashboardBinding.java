/*
 * Holds typed references to the dashboard layout's root FrameLayout and twenty views beneath it,
 * among them a SwipeRefreshLayout, a RecyclerView and a DashboardPosterSlider. Both inflate
 * overloads funnel into bind. bind looks up each id under the root, throws a NullPointerException
 * naming the first absent view, and only after all twenty are found creates the instance through
 * the private constructor. The instance keeps nothing beyond these final references, so it is tied
 * to one inflated hierarchy, and a freshly inflated layout needs a new bind.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.DashboardPosterSlider;
import ir.dordabex.customermanager.R;

public final class ActivityDashboardBinding implements ViewBinding {
    /**
     * The FrameLayout given to bind. swipeRefresh is found by searching beneath this root, so it
     * sits inside the frame rather than being the root itself.
     */
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView badgeAppointments;
    @NonNull
    public final TextView badgeDueServices;
    /**
     * Typed as a TextView, not a button class, so click handling is set through ordinary View
     * listeners on the text.
     */
    @NonNull
    public final TextView buttonRenewBanner;
    @NonNull
    public final MaterialCardView cardDayReview;
    @NonNull
    public final MaterialCardView cardSubscription;
    @NonNull
    public final MaterialCardView cardTodayAppointments;
    @NonNull
    public final MaterialCardView cardTodayDueServices;
    /**
     * bind casts the view found under this id to DashboardPosterSlider, so the layout must declare
     * that class or a subclass of it there.
     */
    @NonNull
    public final DashboardPosterSlider dashboardPosterSlider;
    /**
     * posterDot1 and posterDot2 are plain Views, so only View methods such as background or
     * visibility are available without a cast. Both must exist for bind to succeed.
     */
    @NonNull
    public final View posterDot1;
    @NonNull
    public final View posterDot2;
    @NonNull
    public final LinearLayout posterIndicator;
    @NonNull
    public final MaterialCardView quickAppointment;
    @NonNull
    public final MaterialCardView quickIntake;
    @NonNull
    public final RecyclerView recyclerViewFeed;
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;
    @NonNull
    public final TextView textFeedEmpty;
    @NonNull
    public final TextView textLicenseDetail;
    @NonNull
    public final TextView textLicenseMore;
    @NonNull
    public final TextView textLicenseStatus;
    @NonNull
    public final TextView textWorkshopName;

    /**
     * Parameters follow alphabetical id order, which here matches the field order. The eight
     * TextViews and six MaterialCardViews are passed from bind by position, so reordering only one
     * side would still compile and cross-wire them.
     */
    private ActivityDashboardBinding(@NonNull FrameLayout rootView, @NonNull TextView badgeAppointments,
                                     @NonNull TextView badgeDueServices, @NonNull TextView buttonRenewBanner,
                                     @NonNull MaterialCardView cardDayReview, @NonNull MaterialCardView cardSubscription,
                                     @NonNull MaterialCardView cardTodayAppointments,
                                     @NonNull MaterialCardView cardTodayDueServices,
                                     @NonNull DashboardPosterSlider dashboardPosterSlider, @NonNull View posterDot1,
                                     @NonNull View posterDot2, @NonNull LinearLayout posterIndicator,
                                     @NonNull MaterialCardView quickAppointment, @NonNull MaterialCardView quickIntake,
                                     @NonNull RecyclerView recyclerViewFeed, @NonNull SwipeRefreshLayout swipeRefresh,
                                     @NonNull TextView textFeedEmpty, @NonNull TextView textLicenseDetail,
                                     @NonNull TextView textLicenseMore, @NonNull TextView textLicenseStatus,
                                     @NonNull TextView textWorkshopName) {
        this.rootView = rootView;
        this.badgeAppointments = badgeAppointments;
        this.badgeDueServices = badgeDueServices;
        this.buttonRenewBanner = buttonRenewBanner;
        this.cardDayReview = cardDayReview;
        this.cardSubscription = cardSubscription;
        this.cardTodayAppointments = cardTodayAppointments;
        this.cardTodayDueServices = cardTodayDueServices;
        this.dashboardPosterSlider = dashboardPosterSlider;
        this.posterDot1 = posterDot1;
        this.posterDot2 = posterDot2;
        this.posterIndicator = posterIndicator;
        this.quickAppointment = quickAppointment;
        this.quickIntake = quickIntake;
        this.recyclerViewFeed = recyclerViewFeed;
        this.swipeRefresh = swipeRefresh;
        this.textFeedEmpty = textFeedEmpty;
        this.textLicenseDetail = textLicenseDetail;
        this.textLicenseMore = textLicenseMore;
        this.textLicenseStatus = textLicenseStatus;
        this.textWorkshopName = textWorkshopName;
    }

    /**
     * Returns the FrameLayout type, so callers can treat the root as a container without casting.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, so the root gets no parent layout params and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that the returned view is the layout's own root,
        // which bind needs. When a parent is given, it only supplies the root's layout params.
        View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
        // Needs a non-null parent whenever attachToParent is true, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDashboardBinding bind(@NonNull View rootView) {
        // Each lookup runs in alphabetical id order and throws on the first absent view. For
        // example, if posterDot2 and swipeRefresh were both missing, the message would name
        // posterDot2, since it is checked earlier.
        int id;
        id = R.id.badgeAppointments;
        TextView badgeAppointments = ViewBindings.findChildViewById(rootView, id);
        if (badgeAppointments == null) {
            throw missing(rootView, id);
        }
        id = R.id.badgeDueServices;
        TextView badgeDueServices = ViewBindings.findChildViewById(rootView, id);
        if (badgeDueServices == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonRenewBanner;
        TextView buttonRenewBanner = ViewBindings.findChildViewById(rootView, id);
        if (buttonRenewBanner == null) {
            throw missing(rootView, id);
        }
        id = R.id.cardDayReview;
        MaterialCardView cardDayReview = ViewBindings.findChildViewById(rootView, id);
        if (cardDayReview == null) {
            throw missing(rootView, id);
        }
        id = R.id.cardSubscription;
        MaterialCardView cardSubscription = ViewBindings.findChildViewById(rootView, id);
        if (cardSubscription == null) {
            throw missing(rootView, id);
        }
        id = R.id.cardTodayAppointments;
        MaterialCardView cardTodayAppointments = ViewBindings.findChildViewById(rootView, id);
        if (cardTodayAppointments == null) {
            throw missing(rootView, id);
        }
        id = R.id.cardTodayDueServices;
        MaterialCardView cardTodayDueServices = ViewBindings.findChildViewById(rootView, id);
        if (cardTodayDueServices == null) {
            throw missing(rootView, id);
        }
        id = R.id.dashboardPosterSlider;
        // If a view with this id exists but is not a DashboardPosterSlider, this assignment throws
        // ClassCastException rather than taking the null branch.
        DashboardPosterSlider dashboardPosterSlider = ViewBindings.findChildViewById(rootView, id);
        if (dashboardPosterSlider == null) {
            throw missing(rootView, id);
        }
        id = R.id.posterDot1;
        View posterDot1 = ViewBindings.findChildViewById(rootView, id);
        if (posterDot1 == null) {
            throw missing(rootView, id);
        }
        id = R.id.posterDot2;
        View posterDot2 = ViewBindings.findChildViewById(rootView, id);
        if (posterDot2 == null) {
            throw missing(rootView, id);
        }
        id = R.id.posterIndicator;
        LinearLayout posterIndicator = ViewBindings.findChildViewById(rootView, id);
        if (posterIndicator == null) {
            throw missing(rootView, id);
        }
        id = R.id.quickAppointment;
        MaterialCardView quickAppointment = ViewBindings.findChildViewById(rootView, id);
        if (quickAppointment == null) {
            throw missing(rootView, id);
        }
        id = R.id.quickIntake;
        MaterialCardView quickIntake = ViewBindings.findChildViewById(rootView, id);
        if (quickIntake == null) {
            throw missing(rootView, id);
        }
        id = R.id.recyclerViewFeed;
        RecyclerView recyclerViewFeed = ViewBindings.findChildViewById(rootView, id);
        if (recyclerViewFeed == null) {
            throw missing(rootView, id);
        }
        id = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) {
            throw missing(rootView, id);
        }
        id = R.id.textFeedEmpty;
        TextView textFeedEmpty = ViewBindings.findChildViewById(rootView, id);
        if (textFeedEmpty == null) {
            throw missing(rootView, id);
        }
        id = R.id.textLicenseDetail;
        TextView textLicenseDetail = ViewBindings.findChildViewById(rootView, id);
        if (textLicenseDetail == null) {
            throw missing(rootView, id);
        }
        id = R.id.textLicenseMore;
        TextView textLicenseMore = ViewBindings.findChildViewById(rootView, id);
        if (textLicenseMore == null) {
            throw missing(rootView, id);
        }
        id = R.id.textLicenseStatus;
        TextView textLicenseStatus = ViewBindings.findChildViewById(rootView, id);
        if (textLicenseStatus == null) {
            throw missing(rootView, id);
        }
        id = R.id.textWorkshopName;
        TextView textWorkshopName = ViewBindings.findChildViewById(rootView, id);
        if (textWorkshopName == null) {
            throw missing(rootView, id);
        }
        // The cast to FrameLayout throws ClassCastException when bind receives a view of another
        // type, such as an inner view instead of the root.
        return new ActivityDashboardBinding((FrameLayout) rootView, badgeAppointments, badgeDueServices,
                buttonRenewBanner, cardDayReview, cardSubscription, cardTodayAppointments, cardTodayDueServices,
                dashboardPosterSlider, posterDot1, posterDot2, posterIndicator, quickAppointment, quickIntake,
                recyclerViewFeed, swipeRefresh, textFeedEmpty, textLicenseDetail, textLicenseMore,
                textLicenseStatus, textWorkshopName);
    }

    /**
     * Returns the exception so that the call site's throw ends that path. getResourceName yields
     * the full package:type/entry name, ending in id/ and the entry, and throws
     * Resources.NotFoundException if the id is unknown.
     */
    private static NullPointerException missing(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
