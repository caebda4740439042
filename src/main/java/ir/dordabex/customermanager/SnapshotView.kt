/*
 * Turns a stored intake snapshot in JSON into titled groups of display lines. parseSections reads
 * top-level keys with opt* defaults and builds sections in a fixed order: intake details,
 * operations, parts, extra costs, amounts, then the technician note. A section with nothing to
 * show is skipped. When includeFinance is false, costs and totals are left out but names and
 * quantities stay. Any exception while reading the JSON makes the whole result empty rather than
 * partial.
 */
package ir.dordabex.customermanager

import java.text.NumberFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * تفکیک JSON اسنپ‌شات پذیرش به بخش‌های خوانا.
 * وقتی ورودی خالی یا نامعتبر باشد، [parseSections] لیست خالی برمی‌گرداند.
 */
object SnapshotView {

    /**
     * One display block: its heading and its lines, in the order they were added.
     */
    data class Section(val title: String, val lines: List<String>)

    /**
     * Formats with Locale.US grouping, so 1250000 becomes "1,250,000" with Latin digits; phone and
     * discount text go through PersianDateUtils.toPersianDigits instead.
     */
    private val nf = NumberFormat.getNumberInstance(Locale.US)

    /**
     * @param includeFinance وقتی `false` باشد بخش فاکتور، هزینه‌های جانبی و
     * مبالغ قطعات/خدمات حذف می‌شود.
     */
    fun parseSections(snapshotJson: String, includeFinance: Boolean = true): List<Section> {
        /**
         * Returns early so JSONObject is never built from an empty string, which it would reject.
         */
        if (snapshotJson.isEmpty()) return emptyList()
        return try {
            // Malformed text or a non-object root throws here and ends in the catch, giving an
            // empty list.
            val root = JSONObject(snapshotJson)
            val sections = mutableListOf<Section>()

            // ---- مشخصات پذیرش ----
            val spec = mutableListOf<String>()
            val customerName = root.optString("customerName", "")
            val customerPhone = root.optString("customerPhone", "")
            if (customerName.isNotEmpty()) spec += "مشتری: $customerName"
            if (customerPhone.isNotEmpty()) spec += "تلفن: ${PersianDateUtils.toPersianDigits(customerPhone)}"
            val vehicleModel = VehicleLabels.of(root.optString("vehicleModel", ""))
            if (vehicleModel.isNotEmpty()) spec += "خودرو: $vehicleModel"
            val plate = root.optString("vehiclePlate", "")
            if (plate.isNotEmpty()) spec += "پلاک: ${PlateHelper.displayWithIran(plate)}"
            // optLong gives 0 when the key is missing, so a zero or negative mileage is simply not
            // shown; the two dates below follow the same rule.
            val mileage = root.optLong("mileage", 0L)
            if (mileage > 0) spec += "کیلومتر: ${nf.format(mileage)}"
            val intakeDate = root.optLong("intakeDate", 0L)
            if (intakeDate > 0) spec += "تاریخ پذیرش: ${PersianDateUtils.format(intakeDate)}"
            val deliveredAt = root.optLong("deliveredAt", 0L)
            if (deliveredAt > 0) spec += "تاریخ تحویل: ${PersianDateUtils.format(deliveredAt)}"
            val complaints = root.optString("complaints", "")
            if (complaints.isNotEmpty()) spec += "اظهارات مشتری: $complaints"
            val expected = root.optString("expectedServices", "")
            if (expected.isNotEmpty()) spec += "خدمات موردنظر: $expected"
            val intakeNote = root.optString("intakeNote", "")
            if (intakeNote.isNotEmpty()) spec += "یادداشت پذیرش: $intakeNote"
            // When the key is absent, the DELIVERED label is used. This line is always added, so
            // any parsed object yields at least the intake section.
            val finalStatus = root.optString("finalStatus", IntakeStatus.DELIVERED.label)
            spec += "وضعیت نهایی: $finalStatus"
            if (spec.isNotEmpty()) sections += Section("مشخصات پذیرش", spec)

            // ---- عملیات انجام‌شده ----
            val ops = root.optJSONArray("operations") ?: JSONArray()
            if (ops.length() > 0) {
                // Items are numbered from 1. If an element is not a JSON object, getJSONObject
                // throws and the whole parse falls back to an empty list.
                val list = (0 until ops.length()).map { i ->
                    val o = ops.getJSONObject(i)
                    val sb = StringBuilder()
                    sb.append("${i + 1}. ${o.optString("title", "")}")
                    val desc = o.optString("description", "")
                    if (desc.isNotEmpty()) sb.append(" — $desc")
                    val labor = o.optLong("laborCost", 0L)
                    // Labor is shown only with finance enabled and a positive value, e.g. 350000
                    // is appended as "(350,000 تومان)".
                    if (includeFinance && labor > 0) sb.append("   (${nf.format(labor)} تومان)")
                    val perf = o.optString("performedBy", "")
                    if (perf.isNotEmpty()) sb.append("  • $perf")
                    sb.toString()
                }
                sections += Section("عملیات انجام‌شده", list)
            }

            // ---- قطعات مصرفی ----
            val parts = root.optJSONArray("parts") ?: JSONArray()
            if (parts.length() > 0) {
                val list = (0 until parts.length()).map { i ->
                    val p = parts.getJSONObject(i)
                    // A quantity with no fractional part is printed without a decimal (2.0 → "2",
                    // 1.5 → "1.5"); a missing quantity counts as 1.
                    val q = p.optDouble("quantity", 1.0).let { d ->
                        if (d == d.toInt().toDouble()) d.toInt().toString() else d.toString()
                    }
                    val sb = StringBuilder()
                    sb.append("${i + 1}. ${p.optString("name", "")}")
                    sb.append("  ($q ${p.optString("unit", "")})")
                    val total = p.optLong("total", 0L)
                    if (includeFinance && total > 0) sb.append("   ${nf.format(total)} تومان")
                    val store = p.optString("storeName", "")
                    val src = p.optString("source", "")
                    // Only one origin is shown: the store name when present, otherwise the source.
                    if (store.isNotEmpty()) sb.append("  • $store")
                    else if (src.isNotEmpty()) sb.append("  • $src")
                    sb.toString()
                }
                sections += Section("قطعات مصرفی", list)
            }

            // ---- هزینه‌های جانبی ----
            val extra = root.optJSONArray("extraCosts") ?: JSONArray()
            // Unlike the operations and parts sections, this whole section depends on
            // includeFinance; an item with a missing amount is still listed as 0.
            if (includeFinance && extra.length() > 0) {
                val list = (0 until extra.length()).map { i ->
                    val e = extra.getJSONObject(i)
                    "${i + 1}. ${e.optString("title", "")} — ${nf.format(e.optLong("amount", 0))} تومان"
                }
                sections += Section("هزینه‌های جانبی", list)
            }

            // ---- فاکتور و مبالغ ----
            val amounts = mutableListOf<String>()
            // Totals are read as stored, not recomputed from the arrays above, so they may differ
            // from the item sums.
            val opsTotal = root.optLong("operationsTotal", 0L)
            val partsTotal = root.optLong("partsTotal", 0L)
            val extraTotal = root.optLong("extraTotal", 0L)
            val laborCost = root.optLong("laborCost", 0L)
            val grandTotal = root.optLong("grandTotal", 0L)
            if (opsTotal > 0) amounts += "جمع اجرت خدمات: ${nf.format(opsTotal)} تومان"
            if (partsTotal > 0) amounts += "جمع قطعات: ${nf.format(partsTotal)} تومان"
            if (extraTotal > 0) amounts += "جمع هزینه‌های جانبی: ${nf.format(extraTotal)} تومان"
            if (laborCost > 0) amounts += "دستمزد تعمیرکار: ${nf.format(laborCost)} تومان"
            val discountAmount = root.optLong("discountAmount", 0L)
            if (discountAmount > 0) {
                val discountType = DiscountType.from(root.optString("discountType", "NONE"))
                val discountValue = root.optLong("discountValue", 0L)
                // Only a PERCENT discount puts its numeric value in the label; other types show
                // the plain word with the amount.
                val label = if (discountType == DiscountType.PERCENT)
                    "تخفیف (${PersianDateUtils.toPersianDigits(discountValue.toString())}٪)"
                else "تخفیف"
                amounts += "$label: ${nf.format(discountAmount)} تومان"
            }
            if (grandTotal > 0) amounts += "مبلغ نهایی: ${nf.format(grandTotal)} تومان"
            val deposit = root.optLong("depositAmount", 0L)
            if (deposit > 0) amounts += "بیعانه: ${nf.format(deposit)} تومان"
            // The stored value wins when present; otherwise grandTotal minus deposit, floored at 0
            // (2,000,000 − 500,000 → 500,000 short of total gives 1,500,000; a deposit above the
            // total gives 0).
            val remaining = root.optLong("remainingAmount", maxOf(grandTotal - deposit, 0L))
            amounts += "مبلغ باقی‌مانده: ${nf.format(remaining)} تومان"
            val invoiceNumber = root.optString("invoiceNumber", "")
            if (invoiceNumber.isNotEmpty()) amounts += "شماره فاکتور: $invoiceNumber"
            val invoicePdf = root.optString("invoicePdfPath", "")
            if (invoicePdf.isNotEmpty()) amounts += "✓ فاکتور PDF صادر شده است"
            // The remaining-amount line is always added, so only includeFinance decides this
            // section, and it also hides the invoice number and PDF notice.
            if (includeFinance && amounts.isNotEmpty()) {
                sections += Section("فاکتور و مبالغ", amounts)
            }

            // ---- یادداشت فنی تعمیرکار ----
            root.optString("technicianNote", "").takeIf { it.isNotEmpty() }?.let { note ->
                sections += Section("یادداشت فنی تعمیرکار (داخلی)", listOf(note))
            }

            // Sections come back in build order; the technician note, added whatever
            // includeFinance is, ends up last when present.
            sections
        } catch (e: Exception) {
            // Any failure, including a wrong element type deep in an array, gives the same empty
            // result as empty input.
            emptyList()
        }
    }
}
