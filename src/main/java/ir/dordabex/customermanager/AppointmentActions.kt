package ir.dordabex.customermanager

import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * منوی اقدام‌های یک نوبت: تغییر وضعیت و حذف.
 */
object AppointmentActions {

    private const val OPEN = "باز کردن نوبت"
    private const val CANCEL = "لغو نوبت (مشتری خبر داد)"
    private const val NO_SHOW = "مشتری نیامد"
    private const val REACTIVATE = "برگرداندن به نوبت فعال"
    private const val DELETE = "حذف نوبت"

    private fun isOpen(a: Appointment) =
        a.status == "REGISTERED" ||
            a.status == "CONFIRMED"

    /** نوبت هنوز باز که زمانش پیش از شروع امروز است. */
    fun isUnresolvedPast(a: Appointment): Boolean {
        // Only times before the start of today count. A missed slot earlier today is not yet past.
        return isOpen(a) &&
            a.appointmentTime < AppointmentDayStrip.startOfDay(System.currentTimeMillis())
    }

    /**
     * @param onDone پس از ذخیرهٔ تغییر وضعیت صدا زده می‌شود.
     * @param onDelete با انتخاب حذف نوبت صدا زده می‌شود.
     * @param onRescheduled accepted from the edit screen; this menu offers no move to a new date,
     * so it is not called (the date is changed in the edit form).
     */
    fun show(
        activity: AppCompatActivity,
        a: Appointment,
        onDone: () -> Unit = {},
        onDelete: (Appointment) -> Unit,
        onRescheduled: (Long) -> Unit = {}
    ) {
        val options = ArrayList<String>()
        if (isUnresolvedPast(a)) options += OPEN
        if (isOpen(a)) {
            options += CANCEL
            options += NO_SHOW
        }
        if (a.status == "CANCELED" ||
            a.status == "NO_SHOW"
        ) {
            options += REACTIVATE
        }
        if (!RoleGuard.isLimited(activity)) options += DELETE
        val title = if (isUnresolvedPast(a))
            "این نوبت گذشته؛ مشتری آمد؟" else "نوبت"
        // The choice comes back as its label text, so each label constant must stay distinct for
        // the when below to match.
        GlassDialog.showSingleSelect(activity, title, options, showSearch = false) { choice ->
            when (choice) {
                // Deletion is left to the caller. This option is offered only to roles that are
                // not limited.
                DELETE -> onDelete(a)
                CANCEL -> setStatus(
                    activity, a, AppointmentStatus.CANCELED,
                    "نوبت لغو شد", onDone
                )
                NO_SHOW -> setStatus(
                    activity, a, AppointmentStatus.NO_SHOW,
                    "ثبت شد: مشتری نیامد", onDone
                )
                // Opening the editor changes no status and does not call onDone.
                OPEN -> activity.startActivity(
                    Intent(activity, AddEditAppointmentActivity::class.java)
                        .putExtra(
                            "appointment_id",
                            a.id
                        )
                )
                REACTIVATE -> setStatus(
                    activity, a, AppointmentStatus.REGISTERED,
                    "نوبت دوباره فعال شد", onDone
                )
                else -> {}
            }
        }
    }

    private fun setStatus(
        activity: AppCompatActivity,
        a: Appointment,
        status: AppointmentStatus,
        msg: String,
        onDone: () -> Unit
    ) {
        activity.lifecycleScope.launch {
            AppDatabase
                .getInstance(activity.application)
                .appointmentDao()
                .update(a.copy(status = status.name))
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            // The toast and onDone run only after the update returns. Both are dropped if the
            // activity's lifecycle ends first.
            onDone()
        }
    }
}
