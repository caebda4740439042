/*
 * Holds typed references to the views of the activity_reminders layout, whose top view is a
 * NestedScrollView. Either inflate overload inflates the layout, optionally adds it to a parent,
 * and hands the root to bind. bind looks up ten required views in field order and stops at the
 * first absent id with a NullPointerException naming it. Only a complete set reaches the private
 * constructor, so every field of an instance is non-null and fixed.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.dordabex.customermanager.R;

/**
 * The views form three parallel sets, one button, one RecyclerView and one TextView each for
 * overdue, today and week, plus a single note view. The binding connects none of them; callers
 * must set adapters, listeners and visibility themselves.
 */
public final class ActivityRemindersBinding implements ViewBinding {
  /**
   * Typed NestedScrollView because bind casts the root to that type after all lookups; a root of
   * another class throws ClassCastException there.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton buttonSendOverdue;

  @NonNull
  public final MaterialButton buttonSendToday;

  @NonNull
  public final MaterialButton buttonSendWeek;

  @NonNull
  public final RecyclerView recyclerViewOverdue;

  @NonNull
  public final RecyclerView recyclerViewToday;

  @NonNull
  public final RecyclerView recyclerViewWeek;

  @NonNull
  public final TextView textEmptyOverdue;

  @NonNull
  public final TextView textEmptyToday;

  @NonNull
  public final TextView textEmptyWeek;

  @NonNull
  public final TextView textReminderScheduleNote;

  /**
   * Private, so only bind creates instances, and it does so after null-checking each argument.
   */
  private ActivityRemindersBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonSendOverdue, @NonNull MaterialButton buttonSendToday,
      @NonNull MaterialButton buttonSendWeek, @NonNull RecyclerView recyclerViewOverdue,
      @NonNull RecyclerView recyclerViewToday, @NonNull RecyclerView recyclerViewWeek,
      @NonNull TextView textEmptyOverdue, @NonNull TextView textEmptyToday,
      @NonNull TextView textEmptyWeek, @NonNull TextView textReminderScheduleNote) {
    this.rootView = rootView;
    this.buttonSendOverdue = buttonSendOverdue;
    this.buttonSendToday = buttonSendToday;
    this.buttonSendWeek = buttonSendWeek;
    this.recyclerViewOverdue = recyclerViewOverdue;
    this.recyclerViewToday = recyclerViewToday;
    this.recyclerViewWeek = recyclerViewWeek;
    this.textEmptyOverdue = textEmptyOverdue;
    this.textEmptyToday = textEmptyToday;
    this.textEmptyWeek = textEmptyWeek;
    this.textReminderScheduleNote = textReminderScheduleNote;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRemindersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRemindersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout's own root, then adds it by
    // hand. attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_reminders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view throws only after the root has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityRemindersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On the first null lookup, the break skips the return and leaves id set to that view's id for
    // the message below.
    missingId: {
      id = R.id.buttonSendOverdue;
      // A view with this id but another class fails with ClassCastException on assignment, before
      // the null check.
      MaterialButton buttonSendOverdue = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendOverdue == null) {
        break missingId;
      }

      id = R.id.buttonSendToday;
      MaterialButton buttonSendToday = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendToday == null) {
        break missingId;
      }

      id = R.id.buttonSendWeek;
      MaterialButton buttonSendWeek = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendWeek == null) {
        break missingId;
      }

      id = R.id.recyclerViewOverdue;
      RecyclerView recyclerViewOverdue = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewOverdue == null) {
        break missingId;
      }

      id = R.id.recyclerViewToday;
      RecyclerView recyclerViewToday = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewToday == null) {
        break missingId;
      }

      id = R.id.recyclerViewWeek;
      RecyclerView recyclerViewWeek = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewWeek == null) {
        break missingId;
      }

      id = R.id.textEmptyOverdue;
      TextView textEmptyOverdue = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyOverdue == null) {
        break missingId;
      }

      id = R.id.textEmptyToday;
      TextView textEmptyToday = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyToday == null) {
        break missingId;
      }

      id = R.id.textEmptyWeek;
      TextView textEmptyWeek = ViewBindings.findChildViewById(rootView, id);
      if (textEmptyWeek == null) {
        break missingId;
      }

      id = R.id.textReminderScheduleNote;
      TextView textReminderScheduleNote = ViewBindings.findChildViewById(rootView, id);
      if (textReminderScheduleNote == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order; several arguments share a
      // type, so a swapped pair would still compile.
      return new ActivityRemindersBinding((NestedScrollView) rootView, buttonSendOverdue,
          buttonSendToday, buttonSendWeek, recyclerViewOverdue, recyclerViewToday,
          recyclerViewWeek, textEmptyOverdue, textEmptyToday, textEmptyWeek,
          textReminderScheduleNote);
    }
    // Runs only after a break. getResourceName turns the numeric id into a name such as
    // ir.dordabex.customermanager:id/textEmptyWeek for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
