package ir.dordabex.customermanager

import android.content.Context
import android.content.Intent

/**
 * هدف ناوبری و متن راهنمای مشترک برای ردیف‌های فهرست سفارش‌ها؛
 * مقصد هر ردیف از [OrderStatusRules] می‌آید.
 */
object OrderNavigation {

    /**
     * [refId] شناسه‌ی خود نهاد (پذیرش یا نوبت) و [customerId] صاحب آن — برای EDIT_INTAKE
     * که صفحه‌اش customer_id هم می‌خواهد؛ بقیه‌ی مقصدها از همان refId کافی‌اند.
     */
    fun intentFor(ctx: Context, dest: OrderDestination, refId: Long, customerId: Long): Intent = when (dest) {
        OrderDestination.EDIT_APPOINTMENT -> Intent(ctx, AddEditAppointmentActivity::class.java)
            .putExtra("appointment_id", refId)

        OrderDestination.REPAIR_CENTER -> Intent(ctx, RepairCenterActivity::class.java)
            .putExtra("intake_id", refId)

        OrderDestination.READY_DELIVERY -> Intent(ctx, ReadyDeliveryActivity::class.java)
            .putExtra("intake_id", refId)

        OrderDestination.HISTORY_DETAIL -> Intent(ctx, IntakeHistoryDetailActivity::class.java)
            .putExtra("intake_id", refId)

        // EDIT_INTAKE is the only destination that needs customerId as well; every other branch
        // ignores it.
        OrderDestination.EDIT_INTAKE -> Intent(ctx, AddEditIntakeActivity::class.java)
            .putExtra("customer_id", customerId)
            .putExtra("intake_id", refId)
    }

    fun open(ctx: Context, dest: OrderDestination, refId: Long, customerId: Long) {
        // Starts the same Intent that intentFor builds, so the extras here always match that
        // mapping.
        ctx.startActivity(intentFor(ctx, dest, refId, customerId))
    }

    /** متن کوچک «(برای …)» هر ردیف، بر اساس مقصد ناوبری آن. */
    fun hint(row: OrderStatusRules.Row): String = when (row.destination) {
        OrderDestination.EDIT_APPOINTMENT -> "(برای تبدیل به پذیرش لمس کنید)"
        OrderDestination.REPAIR_CENTER -> "(برای ورود به مرکز عملیات تعمیر لمس کنید)"
        OrderDestination.READY_DELIVERY -> "(برای ورود به صفحه آماده تحویل لمس کنید)"
        // Editing and history share one hint. Because this when and the one in intentFor have no
        // else, a new destination needs a branch in both.
        OrderDestination.EDIT_INTAKE, OrderDestination.HISTORY_DETAIL ->
            "(برای مشاهده/ویرایش پذیرش لمس کنید)"
    }
}
