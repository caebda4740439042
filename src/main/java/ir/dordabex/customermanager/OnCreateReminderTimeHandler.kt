/*
 * Applies a reminder send time chosen from a list. It stores the minutes, reschedules the reminder
 * work, updates the label and confirms with a toast.
 */
package ir.dordabex.customermanager

import android.widget.Toast

internal class OnCreateReminderTimeHandler(
    private val options: List<Int>,
    private val labels: List<String>,
    private val activity: SettingsActivity
) : Function1<String, Unit> {
    override fun invoke(picked: String) {
        // labels and options are parallel lists matched by index, so picked must be one of labels.
        val minutes = options[labels.indexOf(picked)]
        ReminderPrefs.setSendMinutes(activity, minutes)
        ReminderWorkScheduler.reschedule(activity)
        activity.binding.textReminderTime.setText(picked)
        Toast.makeText(
            activity,
            "یادآوری‌ها از این پس ساعت $picked ارسال می‌شوند",
            Toast.LENGTH_SHORT
        ).show()
    }
}
