/*
 * Reopens a delivered intake from the UI: after an entitlement check, the confirm dialog's
 * callback opens a non-cancelable stage picker. The picked option becomes a status string, which
 * IntakeReopenHelper.reopen applies inside the activity's lifecycleScope. On success a toast is
 * shown, the matching screen starts with the intake id, and onDone runs. On failure only an error
 * toast appears.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Reopens a delivered intake for editing: confirms with the user, asks which stage it
 * should go back to, then opens the matching screen.
 */
object IntakeReopenFlow {

    /**
     * The picked option is compared to this exact string, so any other value, OPTION_READY
     * included, maps to READY.
     */
    private const val OPTION_REPAIR = "بازگرداندن به مرکز تعمیر (ویرایش عملیات، قطعات، هزینه\u200cها و عکس\u200cها)"
    private const val OPTION_READY = "بازگرداندن به آماده تحویل (فقط فاکتور، دستمزد، تخفیف و یادآوری)"

    /**
     * Requires full-ops entitlement. On success the intake is reopened with status
     * IN_PROGRESS or READY and [onDone] is called after the target screen is started.
     */
    fun start(activity: AppCompatActivity, intake: Intake, onDone: () -> Unit = {}) {
        // When requireFullOps returns false, no dialog is shown.
        if (!EntitlementManager.requireFullOps(activity)) return
        GlassDialog.showConfirm(
            activity,
            "ویرایش پرونده تحویل\u200cشده",
            "این پذیرش از آرشیو بیرون می\u200cآید و دوباره در فهرست پذیرش\u200cهای فعال دیده می\u200cشود.\n\n" +
            "• عملیات، قطعات، هزینه\u200cها، عکس\u200cها و آگاهی\u200cهای ثبت\u200cشده می\u200cمانند.\n" +
            "• تا تحویل مجدد، درآمد این پرونده در گزارش مالی حساب نمی\u200cشود.\n" +
            "• فاکتور قبلی باطل نمی\u200cشود ولی پس از تحویل مجدد، فاکتور اصلاح\u200cشده با همان شماره صادر می\u200cشود.\n" +
            "• یادآوری\u200cای که قبلا\u064b پیامکش رفته، اگر تغییر نکند دوباره نمی\u200cرود.",
            "ادامه",
            "انصراف"
        ) {
            GlassDialog.showSingleSelect(
                activity,
                "به کدام مرحله برگردد؟",
                listOf(OPTION_REPAIR, OPTION_READY),
                cancelable = false
            ) { choice ->
                val target = if (choice == OPTION_REPAIR) "IN_PROGRESS" else "READY"
                activity.lifecycleScope.launch {
                    // This returns false if the target has no mapped status, the intake is
                    // missing, or its current status can't be reopened.
                    val okReopen = IntakeReopenHelper.reopen(activity, intake.id, target)
                    if (!okReopen) {
                        Toast.makeText(activity, "بازگرداندن پرونده ممکن نشد", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                    Toast.makeText(activity, "پرونده برای ویرایش بازگردانده شد", Toast.LENGTH_LONG).show()
                    // IN_PROGRESS opens RepairCenterActivity and READY opens
                    // ReadyDeliveryActivity, with the id passed under the key intake_id.
                    val intent = Intent(activity, if (target == "IN_PROGRESS") RepairCenterActivity::class.java else ReadyDeliveryActivity::class.java)
                        .putExtra("intake_id", intake.id)
                    activity.startActivity(intent)
                    // onDone runs only after a successful reopen, once the screen has been
                    // started.
                    onDone()
                }
            }
        }
    }
}
