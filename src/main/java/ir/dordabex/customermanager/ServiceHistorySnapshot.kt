/*
 * Turns a delivered intake into one JSON string for the service history. build reads the intake's
 * vehicle, customer, operations, parts and extra costs from AppDatabase and writes them, with
 * computed totals, into a single JSONObject. parseSections passes a stored string to SnapshotView
 * for display. A blank result is what ServiceEditRules treats as having no snapshot, which leaves
 * the services editable.
 */
package ir.dordabex.customermanager

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/**
 * خلاصه‌ی immutable یک پذیرش تحویل‌شده برای ثبت در سابقه خدمات.
 */
object ServiceHistorySnapshot {

    /**
     * Runs as a suspend function because it awaits the DAO reads. Any exception from the reads or
     * from writing JSON is caught and returns an empty string, so a failure looks the same as
     * having no snapshot.
     */
    suspend fun build(context: Context, intake: Intake): String {
        return try {
            val db = AppDatabase.getInstance(context)
            val vehicle = db.vehicleDao().getById(intake.vehicleId)
            val customer = db.customerDao().getById(intake.customerId)
            val operations = db.repairWorkDao().getOperationsSync(intake.id)
            val parts = db.repairWorkDao().getPartsSync(intake.id)
            val extras = db.repairWorkDao().getExtraCostsSync(intake.id)

            val o = JSONObject()
            o.put("version", 1)
            // A missing customer or vehicle gives empty strings instead of failing the whole
            // snapshot.
            o.put("customerName", customer?.name ?: "")
            o.put("customerPhone", customer?.phone ?: "")
            o.put("vehicleModel", vehicle?.model ?: "")
            o.put("vehicleColor", vehicle?.color ?: "")
            o.put("vehiclePlate", vehicle?.plateNumber ?: "")
            o.put("mileage", intake.currentMileage)
            o.put("intakeDate", intake.intakeDate)
            o.put("deliveredAt", intake.deliveredAt)
            o.put("complaints", intake.customerComplaints)
            o.put("expectedServices", intake.expectedServices)
            o.put("intakeNote", intake.note)
            // Writes the delivered label whatever status the intake row holds.
            o.put("finalStatus", IntakeStatus.DELIVERED.label)
            o.put("technicianNote", intake.technicianNote)

            val opArr = JSONArray()
            operations.forEach { w ->
                opArr.put(JSONObject().apply {
                    put("title", w.title)
                    put("description", w.description)
                    put("performedBy", w.performedBy)
                    put("laborCost", w.laborCost)
                    put("createdAt", w.createdAt)
                })
            }
            o.put("operations", opArr)

            val partArr = JSONArray()
            parts.forEach { p ->
                partArr.put(JSONObject().apply {
                    put("name", p.name)
                    put("quantity", p.quantity)
                    put("unit", p.unit)
                    // The source is stored as an enum name; a name not in PartSource makes valueOf
                    // throw, and runCatching turns that into an empty label.
                    val srcLabel = runCatching { PartSource.valueOf(p.source).label }
                        .getOrElse { "" }
                    put("source", srcLabel)
                    put("storeName", p.storeName)
                    put("unitPrice", p.unitPrice)
                    // The line total is truncated to Long, and partsTotal below truncates each
                    // line the same way, so the two sums agree.
                    put("total", (p.unitPrice * p.quantity).toLong())
                    put("note", p.note)
                })
            }
            o.put("parts", partArr)

            val extraArr = JSONArray()
            extras.forEach { e ->
                extraArr.put(JSONObject().apply {
                    put("title", e.title)
                    put("amount", e.amount)
                    put("note", e.note)
                })
            }
            o.put("extraCosts", extraArr)

            val operationsTotal = operations.sumOf { it.laborCost }
            val partsTotal = parts.sumOf { (it.unitPrice * it.quantity).toLong() }
            val extraTotal = extras.sumOf { it.amount }
            o.put("operationsTotal", operationsTotal)
            o.put("partsTotal", partsTotal)
            o.put("extraTotal", extraTotal)
            o.put("laborCost", intake.laborCost)

            // Example: operations 500, parts 300, extras 100 and intake labor 200 give a subtotal
            // of 1100. A discount amount of 1200 would clamp grandTotal to 0.
            val subtotal = operationsTotal + partsTotal + extraTotal + intake.laborCost
            val discountType = DiscountType.from(intake.discountType)
            val discountAmount = computeDiscountAmount(subtotal, discountType, intake.discountValue)
            val grandTotal = (subtotal - discountAmount).coerceAtLeast(0L)
            o.put("subtotal", subtotal)
            o.put("discountType", intake.discountType)
            o.put("discountValue", intake.discountValue)
            o.put("discountAmount", discountAmount)
            o.put("grandTotal", grandTotal)
            o.put("invoiceNumber", intake.invoiceNumber)
            o.put("invoicePdfPath", intake.invoicePdfPath)
            o.put("depositAmount", intake.depositAmount)
            // Clamped the same way: a grandTotal of 1000 with a deposit of 1200 records 0, not
            // -200.
            o.put("remainingAmount", (grandTotal - intake.depositAmount).coerceAtLeast(0L))

            o.toString()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Delegates to SnapshotView; finance sections are included unless includeFinance is false.
     */
    fun parseSections(snapshotJson: String, includeFinance: Boolean = true): List<SnapshotView.Section> =
        SnapshotView.parseSections(snapshotJson, includeFinance)

    private val nf = NumberFormat.getNumberInstance(Locale.US)
}
