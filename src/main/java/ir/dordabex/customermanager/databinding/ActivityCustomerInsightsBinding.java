/*
 * Holds typed references to the insights layout's root LinearLayout and nine child views found
 * beneath it. Callers either inflate through one of the two overloads or pass an already inflated
 * root to bind; every path ends in bind. bind checks each id, throws a NullPointerException naming
 * the first absent view, and only then stores the views through the private constructor.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

public final class ActivityCustomerInsightsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final MaterialButton buttonSectionValuable;
    @NonNull
    public final MaterialButton buttonSectionLoyal;
    @NonNull
    public final MaterialButton buttonSectionLate;
    @NonNull
    public final TextView textSectionNote;
    /**
     * Bound separately from containerModelFilter, and bind requires both ids. A layout that drops
     * the scroll wrapper therefore fails to bind even if the inner container is still present.
     */
    @NonNull
    public final HorizontalScrollView scrollModelFilter;
    @NonNull
    public final LinearLayout containerModelFilter;
    @NonNull
    public final ProgressBar progressInsights;
    @NonNull
    public final RecyclerView recyclerInsights;
    @NonNull
    public final TextView textInsightsEmpty;

    /**
     * Parameter order follows the ids alphabetically. bind passes the three MaterialButtons and
     * the two TextViews by position, so reordering either list here without matching bind would
     * compile yet swap the views.
     */
    private ActivityCustomerInsightsBinding(@NonNull LinearLayout rootView,
                                            @NonNull MaterialButton buttonSectionLate,
                                            @NonNull MaterialButton buttonSectionLoyal,
                                            @NonNull MaterialButton buttonSectionValuable,
                                            @NonNull LinearLayout containerModelFilter,
                                            @NonNull ProgressBar progressInsights,
                                            @NonNull RecyclerView recyclerInsights,
                                            @NonNull HorizontalScrollView scrollModelFilter,
                                            @NonNull TextView textInsightsEmpty,
                                            @NonNull TextView textSectionNote) {
        this.rootView = rootView;
        this.buttonSectionValuable = buttonSectionValuable;
        this.buttonSectionLoyal = buttonSectionLoyal;
        this.buttonSectionLate = buttonSectionLate;
        this.textSectionNote = textSectionNote;
        this.scrollModelFilter = scrollModelFilter;
        this.containerModelFilter = containerModelFilter;
        this.progressInsights = progressInsights;
        this.recyclerInsights = recyclerInsights;
        this.textInsightsEmpty = textInsightsEmpty;
    }

    /**
     * Typed as LinearLayout, so callers can use its layout methods on the root without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCustomerInsightsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCustomerInsightsBinding inflate(@NonNull LayoutInflater inflater,
                                                          @Nullable ViewGroup parent,
                                                          boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout's own root, which bind needs;
        // with true it would return the parent instead. A given parent still supplies the root's
        // layout params.
        View root = inflater.inflate(R.layout.activity_customer_insights, parent, false);
        // A true flag with a null parent makes the addView call below throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCustomerInsightsBinding bind(@NonNull View rootView) {
        // Checks ids in alphabetical order, from buttonSectionLate first to textSectionNote last,
        // and throws on the first missing one. The reported id is therefore the earliest absent
        // one in that order.
        int id;
        id = R.id.buttonSectionLate;
        MaterialButton buttonSectionLate = ViewBindings.findChildViewById(rootView, id);
        if (buttonSectionLate == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonSectionLoyal;
        MaterialButton buttonSectionLoyal = ViewBindings.findChildViewById(rootView, id);
        if (buttonSectionLoyal == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonSectionValuable;
        MaterialButton buttonSectionValuable = ViewBindings.findChildViewById(rootView, id);
        if (buttonSectionValuable == null) {
            throw missing(rootView, id);
        }
        id = R.id.containerModelFilter;
        LinearLayout containerModelFilter = ViewBindings.findChildViewById(rootView, id);
        if (containerModelFilter == null) {
            throw missing(rootView, id);
        }
        id = R.id.progressInsights;
        ProgressBar progressInsights = ViewBindings.findChildViewById(rootView, id);
        if (progressInsights == null) {
            throw missing(rootView, id);
        }
        id = R.id.recyclerInsights;
        RecyclerView recyclerInsights = ViewBindings.findChildViewById(rootView, id);
        if (recyclerInsights == null) {
            throw missing(rootView, id);
        }
        id = R.id.scrollModelFilter;
        HorizontalScrollView scrollModelFilter = ViewBindings.findChildViewById(rootView, id);
        if (scrollModelFilter == null) {
            throw missing(rootView, id);
        }
        id = R.id.textInsightsEmpty;
        TextView textInsightsEmpty = ViewBindings.findChildViewById(rootView, id);
        if (textInsightsEmpty == null) {
            throw missing(rootView, id);
        }
        id = R.id.textSectionNote;
        TextView textSectionNote = ViewBindings.findChildViewById(rootView, id);
        if (textSectionNote == null) {
            throw missing(rootView, id);
        }
        // Throws ClassCastException if rootView is not a LinearLayout, as happens when a child
        // view of the layout is passed in place of its root.
        return new ActivityCustomerInsightsBinding(
                (LinearLayout) rootView,
                buttonSectionLate,
                buttonSectionLoyal,
                buttonSectionValuable,
                containerModelFilter,
                progressInsights,
                recyclerInsights,
                scrollModelFilter,
                textInsightsEmpty,
                textSectionNote);
    }

    /**
     * Builds the exception without throwing it, so the caller's throw ends that path.
     * getResourceName throws Resources.NotFoundException instead if the id is unknown to
     * rootView's resources.
     */
    private static NullPointerException missing(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
