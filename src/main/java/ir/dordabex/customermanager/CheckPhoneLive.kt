/*
 * Warns, while a phone number is typed, when another customer already owns it. The owner list is
 * read on the IO dispatcher and matched by DuplicateRules against the typed text and
 * activity.customerId. The warning view is then shown, filled and made clickable on the caller's
 * context.
 */
package ir.dordabex.customermanager

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckPhoneLive(private val typed: String, private val activity: AddEditCustomerActivity) {
    suspend fun run() {
        val owner = withContext(Dispatchers.IO) {
            AppDatabase.getInstance(activity.application).customerDao().phoneOwners()
        }.let { DuplicateRules.findPhoneMatch(typed, it, activity.customerId) }

        // Hidden when nothing matches, so a corrected number clears an earlier warning.
        activity.binding.textPhoneWarning.visibility =
            if (owner != null) View.VISIBLE else View.GONE
        if (owner != null) {
            activity.binding.textPhoneWarning.text =
                "این شماره پیش‌تر برای «${owner.name}» ثبت شده است. برای باز کردن پذیرش یا نوبتِ او همین‌جا را لمس کنید."
            activity.binding.textPhoneWarning.setOnClickListener {
                if (activity.customerId == 0L) activity.showDuplicateWarning(owner.customerId, owner.name, false)
                else {
                    activity.openDetail(owner.customerId)
                    activity.finish()
                }
            }
        }
    }
}
