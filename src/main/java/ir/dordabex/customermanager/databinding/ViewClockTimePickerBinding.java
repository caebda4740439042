/*
 * Binds view_clock_time_picker, whose whole layout is a single TimePicker. The picker is exposed
 * both as the root and as clockTimePicker. inflate creates it and bind wraps it with only a null
 * check and a cast.
 */
package ir.dordabex.customermanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ir.dordabex.customermanager.R;

public final class ViewClockTimePickerBinding implements ViewBinding {
  @NonNull
  private final TimePicker rootView;

  /**
   * Always the same object as rootView, since the layout's top view is the picker itself.
   */
  @NonNull
  public final TimePicker clockTimePicker;

  private ViewClockTimePickerBinding(@NonNull TimePicker rootView,
      @NonNull TimePicker clockTimePicker) {
    this.rootView = rootView;
    this.clockTimePicker = clockTimePicker;
  }

  @Override
  @NonNull
  public TimePicker getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewClockTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewClockTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_clock_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewClockTimePickerBinding bind(@NonNull View rootView) {
    // No child lookup would dereference rootView here, so null is rejected explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the picker. A root that is not a TimePicker throws ClassCastException on
    // this line.
    TimePicker clockTimePicker = (TimePicker) rootView;

    return new ViewClockTimePickerBinding((TimePicker) rootView, clockTimePicker);
  }
}
