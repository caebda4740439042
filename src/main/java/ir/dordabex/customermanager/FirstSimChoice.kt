/*
 * Finds the chosen label's index, stores the option's Int at that same index as the SMS SIM
 * choice, and confirms with a toast.
 */
package ir.dordabex.customermanager

import android.widget.Toast

// سیم‌کارت انتخاب‌شده برای ارسال پیامک‌ها را ذخیره می‌کند.
class FirstSimChoice(
    private val labels: List<String>,
    private val activity: DashboardActivity,
    private val options: List<Pair<Int, String>>,
) : (String) -> Unit {
    override fun invoke(choice: String) {
        val idx = labels.indexOf(choice)
        // Unknown labels do nothing; with duplicate labels the first match wins.
        if (idx < 0) return
        SmsGateway.setSimChoice(activity, options[idx].first)
        Toast.makeText(
            activity, "پیامک‌ها از «$choice» فرستاده می‌شوند",
            Toast.LENGTH_SHORT
        ).show()
    }
}
