/*
 * Builds the text shown before a deleted record or a finance reset is restored, from the entry's
 * type, table, title, deleter and deletion time.
 */
package ir.dordabex.customermanager

import org.json.JSONObject

/** متن پیش‌نمایش یک مورد حذف‌شده پیش از برگرداندن (رکورد یا بازنشانی مالی). */
object FinanceReset {

    fun previewMessage(d: JSONObject): String {
        val by = d.optString("deleted_by")
        // optLong gives 0 for a missing time, and the time part is then left out.
        val at = d.optLong("deleted_at")
        val what = if (d.optString("type") == "finance_reset") "بازنشانی مبلغ‌ها"
        else SyncProtocol.tableLabel(d.optString("table"))
        return "$what: «${d.optString("title")}»" +
            (if (by.isNotBlank()) "\nحذف توسط $by" else "") +
            (if (at > 0) "، ${PersianDateUtils.formatWithTime(at)}" else "") +
            "\n\nبا برگرداندن، این مورد دوباره روی همه‌ی گوشی‌های تعمیرگاه دیده می‌شود."
    }
}
