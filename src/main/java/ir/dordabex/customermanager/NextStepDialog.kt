/*
 * Offers the follow-up step after a record is saved: open the intake form, open the appointment
 * form, or defer. openForm launches the form matching an After value directly, while show presents
 * a single-select dialog with the three labels. Both paths pass customer_id and
 * preselect_vehicle_id extras so the form opens for that customer and vehicle. In show, whichever
 * of cancellation or selection arrives first is handled once and ends with onDone.
 */
package ir.dordabex.customermanager

import android.app.Activity
import android.app.Dialog
import android.content.Intent

/**
 * محاورهٔ «قدم بعدی؟» پس از ثبت:
 * ثبت پذیرش | ثبت نوبت | بعداً. هر مقصد با مشتری و خودروی از پیش انتخاب‌شده باز می‌شود.
 */
object NextStepDialog {

    /**
     * These labels are both the listed items and the values matched in show, so they must stay
     * distinct from each other.
     */
    const val APPOINTMENT = "ثبت نوبت برای این خودرو"
    const val ADMISSION = "ثبت پذیرش برای این خودرو"
    const val LATER = "بعداً"

    /**
     * باز کردن مستقیم فرم مقصد بر اساس [after].
     */
    fun openForm(activity: Activity, after: NextStepRules.After, customerId: Long, vehicleId: Long) {
        // Every value other than INTAKE opens the appointment form.
        val cls = if (after == NextStepRules.After.INTAKE)
            AddEditIntakeActivity::class.java else AddEditAppointmentActivity::class.java
        activity.startActivity(
            Intent(activity, cls)
                .putExtra("customer_id", customerId)
                .putExtra("preselect_vehicle_id", vehicleId)
        )
    }

    fun show(
        activity: Activity,
        customerId: Long,
        vehicleId: Long,
        /** «بعداً» یا بستن محاوره بدون انتخاب. */
        onLater: () -> Unit,
        onDone: () -> Unit,
    ): Dialog {
        // Once settled, later cancel or select callbacks are ignored, so onDone and any form
        // launch happen at most once per dialog.
        var settled = false
        fun settle(action: () -> Unit) {
            if (settled) return
            settled = true
            action()
        }
        val d = GlassDialog.showSingleSelect(
            activity,
            "ثبت شد؛ قدم بعدی؟",
            listOf(ADMISSION, APPOINTMENT, LATER),
            showSearch = false,
            onCancel = {
                settle {
                    // بستن بدون انتخاب = «بعداً».
                    onLater()
                    onDone()
                }
            },
            onSelected = { picked ->
                settle {
                    when (picked) {
                        ADMISSION -> {
                            activity.startActivity(
                                Intent(activity, AddEditIntakeActivity::class.java).apply {
                                    putExtra("customer_id", customerId)
                                    putExtra("preselect_vehicle_id", vehicleId)
                                }
                            )
                        }
                        APPOINTMENT -> {
                            activity.startActivity(
                                Intent(activity, AddEditAppointmentActivity::class.java).apply {
                                    putExtra("customer_id", customerId)
                                    putExtra("preselect_vehicle_id", vehicleId)
                                }
                            )
                        }
                        else -> onLater()  // «بعداً» (و هر مقدار نامنتظرِ دیگر)
                    }
                    // onDone runs after whichever branch was taken, including after a form has
                    // been started.
                    onDone()
                }
            },
        )
        return d
    }
}
