package ir.dordabex.customermanager

/**
 * مقصدی که با کلیک روی کارت سفارش باز می‌شود.
 */
enum class OrderDestination {
    EDIT_APPOINTMENT,

    EDIT_INTAKE,

    REPAIR_CENTER,

    READY_DELIVERY,

    HISTORY_DETAIL
}
