package ir.dordabex.customermanager

import android.content.Intent

// مشتری انتخاب‌شده را پیدا کرده و صفحهٔ پذیرش یا نوبت را برای او باز می‌کند.
class PickCustomerAction(
    private val labels: List<String>,
    private val activity: DashboardActivity,
    private val forIntake: Boolean,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // Labels must align by index with allCustomersCache; duplicate labels resolve to the first
        // match.
        val idx = labels.indexOf(picked)
        // An unknown label opens nothing.
        if (idx < 0) return
        val customer = activity.allCustomersCache[idx]
        val intent = if (forIntake) {
            Intent(activity, AddEditIntakeActivity::class.java)
        } else {
            Intent(activity, AddEditAppointmentActivity::class.java)
        }
        intent.putExtra("customer_id", customer.id)
        activity.startActivity(intent)
    }
}
