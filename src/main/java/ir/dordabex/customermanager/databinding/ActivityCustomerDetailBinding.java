/*
 * Holds typed references to the customer detail layout's root NestedScrollView and nineteen of its
 * child views, so callers reach them as fields instead of looking each one up by id. Both inflate
 * overloads end in bind. bind finds every child by id beneath the root, throws a
 * NullPointerException naming the first one absent, and only then builds the instance through the
 * private constructor. Once built, the object keeps no other state: its fields are the very views
 * of that inflated hierarchy, so changes made through them show on that screen.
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.dordabex.customermanager.R;

public final class ActivityCustomerDetailBinding implements ViewBinding {
    /**
     * Kept private and handed out through getRoot. It is the same view object that was passed to
     * bind, narrowed to NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;
    @NonNull
    public final TextView textName;
    @NonNull
    public final TextView textPhone;
    @NonNull
    public final TextView textSecondaryPhone;
    @NonNull
    public final TextView textGroupNote;
    /**
     * Typed as a card rather than a button class, so listeners and styling are applied through
     * MaterialCardView even though the id reads like a button. buttonAddIntake is typed the same
     * way.
     */
    @NonNull
    public final MaterialCardView buttonAddAppointment;
    @NonNull
    public final MaterialCardView buttonAddIntake;
    @NonNull
    public final MaterialButton buttonAddVehicle;
    @NonNull
    public final MaterialButton buttonAddHistoricalService;
    @NonNull
    public final ImageButton buttonEditCustomer;
    @NonNull
    public final ImageButton buttonSendLocation;
    @NonNull
    public final ImageButton buttonCall;
    @NonNull
    public final ImageButton buttonSms;
    @NonNull
    public final ImageButton buttonWhatsApp;
    @NonNull
    public final ImageButton buttonSendCard;
    /**
     * Typed as ImageView, unlike the ImageButton actions declared above it. Code that treats all
     * the icon actions alike must therefore use the shared ImageView or View type.
     */
    @NonNull
    public final ImageView buttonInfoServiceHistory;
    @NonNull
    public final TextView textNoHistory;
    @NonNull
    public final LinearLayout layoutOrderStatuses;
    @NonNull
    public final RecyclerView recyclerViewVehicles;
    @NonNull
    public final RecyclerView recyclerViewTimeline;

    /**
     * Parameters come in alphabetical order of the ids, not in the order the fields are declared.
     * Because many share a type, bind must pass them in exactly this position: swapping two
     * TextViews would still compile and wire the wrong views to the wrong fields.
     */
    private ActivityCustomerDetailBinding(@NonNull NestedScrollView rootView,
                                          @NonNull MaterialCardView buttonAddAppointment,
                                          @NonNull MaterialButton buttonAddHistoricalService,
                                          @NonNull MaterialCardView buttonAddIntake,
                                          @NonNull MaterialButton buttonAddVehicle,
                                          @NonNull ImageButton buttonCall,
                                          @NonNull ImageButton buttonEditCustomer,
                                          @NonNull ImageView buttonInfoServiceHistory,
                                          @NonNull ImageButton buttonSendCard,
                                          @NonNull ImageButton buttonSendLocation,
                                          @NonNull ImageButton buttonSms,
                                          @NonNull ImageButton buttonWhatsApp,
                                          @NonNull LinearLayout layoutOrderStatuses,
                                          @NonNull RecyclerView recyclerViewTimeline,
                                          @NonNull RecyclerView recyclerViewVehicles,
                                          @NonNull TextView textGroupNote,
                                          @NonNull TextView textName,
                                          @NonNull TextView textNoHistory,
                                          @NonNull TextView textPhone,
                                          @NonNull TextView textSecondaryPhone) {
        this.rootView = rootView;
        this.textName = textName;
        this.textPhone = textPhone;
        this.textSecondaryPhone = textSecondaryPhone;
        this.textGroupNote = textGroupNote;
        this.buttonAddAppointment = buttonAddAppointment;
        this.buttonAddIntake = buttonAddIntake;
        this.buttonAddVehicle = buttonAddVehicle;
        this.buttonAddHistoricalService = buttonAddHistoricalService;
        this.buttonEditCustomer = buttonEditCustomer;
        this.buttonSendLocation = buttonSendLocation;
        this.buttonCall = buttonCall;
        this.buttonSms = buttonSms;
        this.buttonWhatsApp = buttonWhatsApp;
        this.buttonSendCard = buttonSendCard;
        this.buttonInfoServiceHistory = buttonInfoServiceHistory;
        this.textNoHistory = textNoHistory;
        this.layoutOrderStatuses = layoutOrderStatuses;
        this.recyclerViewVehicles = recyclerViewVehicles;
        this.recyclerViewTimeline = recyclerViewTimeline;
    }

    /**
     * Narrows the ViewBinding return type to NestedScrollView, so callers get its scrolling
     * methods without a cast.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, so the root is neither given layout params from
        // a container nor attached to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCustomerDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // attachToRoot is passed as false even when a parent is given. The parent then only
        // supplies layout params for the root, and inflate returns the layout's own root rather
        // than the parent, which is what bind needs. Attaching is done separately just below.
        View root = inflater.inflate(R.layout.activity_customer_detail, parent, false);
        // A true flag requires a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCustomerDetailBinding bind(@NonNull View rootView) {
        // Looks up each required child under rootView in alphabetical id order and stops at the
        // first one missing. For example, if both textName and textPhone were absent, the error
        // would name textName because it is checked first.
        int id;
        id = R.id.buttonAddAppointment;
        // findChildViewById hands back the view typed to this local's declared type. If a view
        // with this id exists but is of another class, the assignment fails with
        // ClassCastException instead of reaching the null check.
        MaterialCardView buttonAddAppointment = ViewBindings.findChildViewById(rootView, id);
        if (buttonAddAppointment == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonAddHistoricalService;
        MaterialButton buttonAddHistoricalService = ViewBindings.findChildViewById(rootView, id);
        if (buttonAddHistoricalService == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonAddIntake;
        MaterialCardView buttonAddIntake = ViewBindings.findChildViewById(rootView, id);
        if (buttonAddIntake == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonAddVehicle;
        MaterialButton buttonAddVehicle = ViewBindings.findChildViewById(rootView, id);
        if (buttonAddVehicle == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonCall;
        ImageButton buttonCall = ViewBindings.findChildViewById(rootView, id);
        if (buttonCall == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonEditCustomer;
        ImageButton buttonEditCustomer = ViewBindings.findChildViewById(rootView, id);
        if (buttonEditCustomer == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonInfoServiceHistory;
        ImageView buttonInfoServiceHistory = ViewBindings.findChildViewById(rootView, id);
        if (buttonInfoServiceHistory == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonSendCard;
        ImageButton buttonSendCard = ViewBindings.findChildViewById(rootView, id);
        if (buttonSendCard == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonSendLocation;
        ImageButton buttonSendLocation = ViewBindings.findChildViewById(rootView, id);
        if (buttonSendLocation == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonSms;
        ImageButton buttonSms = ViewBindings.findChildViewById(rootView, id);
        if (buttonSms == null) {
            throw missing(rootView, id);
        }
        id = R.id.buttonWhatsApp;
        ImageButton buttonWhatsApp = ViewBindings.findChildViewById(rootView, id);
        if (buttonWhatsApp == null) {
            throw missing(rootView, id);
        }
        id = R.id.layoutOrderStatuses;
        LinearLayout layoutOrderStatuses = ViewBindings.findChildViewById(rootView, id);
        if (layoutOrderStatuses == null) {
            throw missing(rootView, id);
        }
        id = R.id.recyclerViewTimeline;
        RecyclerView recyclerViewTimeline = ViewBindings.findChildViewById(rootView, id);
        if (recyclerViewTimeline == null) {
            throw missing(rootView, id);
        }
        id = R.id.recyclerViewVehicles;
        RecyclerView recyclerViewVehicles = ViewBindings.findChildViewById(rootView, id);
        if (recyclerViewVehicles == null) {
            throw missing(rootView, id);
        }
        id = R.id.textGroupNote;
        TextView textGroupNote = ViewBindings.findChildViewById(rootView, id);
        if (textGroupNote == null) {
            throw missing(rootView, id);
        }
        id = R.id.textName;
        TextView textName = ViewBindings.findChildViewById(rootView, id);
        if (textName == null) {
            throw missing(rootView, id);
        }
        id = R.id.textNoHistory;
        TextView textNoHistory = ViewBindings.findChildViewById(rootView, id);
        if (textNoHistory == null) {
            throw missing(rootView, id);
        }
        id = R.id.textPhone;
        TextView textPhone = ViewBindings.findChildViewById(rootView, id);
        if (textPhone == null) {
            throw missing(rootView, id);
        }
        id = R.id.textSecondaryPhone;
        TextView textSecondaryPhone = ViewBindings.findChildViewById(rootView, id);
        if (textSecondaryPhone == null) {
            throw missing(rootView, id);
        }
        // The cast throws ClassCastException if the view given to bind is not a NestedScrollView,
        // for example when a child of the layout is passed instead of its root.
        return new ActivityCustomerDetailBinding(
                (NestedScrollView) rootView,
                buttonAddAppointment,
                buttonAddHistoricalService,
                buttonAddIntake,
                buttonAddVehicle,
                buttonCall,
                buttonEditCustomer,
                buttonInfoServiceHistory,
                buttonSendCard,
                buttonSendLocation,
                buttonSms,
                buttonWhatsApp,
                layoutOrderStatuses,
                recyclerViewTimeline,
                recyclerViewVehicles,
                textGroupNote,
                textName,
                textNoHistory,
                textPhone,
                textSecondaryPhone);
    }

    /**
     * Returns the exception instead of throwing it, so each call site's own throw ends that path
     * and the code after each check runs only with a found view. getResourceName gives the full
     * name in package:type/entry form, ending in id/ and the entry name, and throws
     * Resources.NotFoundException itself if the id is unknown.
     */
    private static NullPointerException missing(View rootView, int id) {
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
