/*
 * Builds the invoice data for a PDF from a service record, reading its vehicle and customer from
 * the database and the workshop details from preferences. When an intake is passed, operations,
 * parts, extra costs, labor, complaint and money fields come from it and the repair-work DAO.
 * Otherwise they are read from the record's snapshot JSON through parseSnapshot and its Parsed
 * holder. A missing vehicle, customer or snapshot leaves the matching fields blank or zero.
 */
package ir.dordabex.customermanager

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * یک فکتوری مرکزی برای ساخت داده‌ی فاکتور PDF از روی سند خدمت (ServiceRecord) +
 * در صورت وجود اطلاعات بدنه/مالی، از Intake همان رکورد. اگر رکورد بدون
 * Snapshot باشد، فاکتور فقط با اطلاعات همان
 * رکورد ساخته می‌شود و فیلدهای بدنه/مالی خالی می‌مانند.
 */
object PdfInvoiceDataFactory {

    suspend fun fromServiceRecord(
        context: Context,
        record: ServiceRecord,
        intake: Intake?,
    ): PdfInvoiceGenerator.InvoiceData {
        val db = AppDatabase.getInstance(context)
        val vehicle = db.vehicleDao().getById(record.vehicleId)
        // A missing vehicle leaves customer null too, so name, phone, model and plate all fall
        // back to empty strings.
        val customer = vehicle?.let { db.customerDao().getById(it.customerId) }
        val operations: List<RepairOperation>
        val parts: List<RepairPart>
        val costs: List<RepairExtraCost>
        val laborCost: Long
        val complaint: String
        // The intake path reads current rows keyed by intake.id. The snapshot path runs only when
        // no intake is given, and an empty snapshot then gives empty lists and zero labor.
        if (intake != null) {
            val dao = db.repairWorkDao()
            operations = dao.getOperationsSync(intake.id)
            parts = dao.getPartsSync(intake.id)
            costs = dao.getExtraCostsSync(intake.id)
            laborCost = intake.laborCost
            complaint = intake.customerComplaints
        } else {
            val snap = parseSnapshot(record.snapshotJson)
            operations = snap.operations
            parts = snap.parts
            costs = snap.costs
            laborCost = snap.labor
            complaint = snap.complaint
        }
        // The invoice number falls back in order: the record's own, then the intake's, then a
        // generated one. For example, record id 5 gives "H5", while record id 0 with intake id 17
        // gives "H-17".
        val invoiceNumber = record.invoiceNumber.ifEmpty { intake?.invoiceNumber ?: "" }
            .ifEmpty {
                if (record.id != 0L) "H${record.id}" else (intake?.id ?: System.currentTimeMillis()).let { "H-$it" }
            }
        // A non-positive intake date counts as unset, so the record's service date is used.
        val serviceDate = intake?.intakeDate?.takeIf { it > 0 } ?: record.serviceDate
        val workshopName = WorkshopPrefs.getWorkshopName(context).ifEmpty { "تعمیرگاه" }
        val mobile = WorkshopPrefs.getMobile(context)
        // City and street are joined with a Persian comma and empty parts are skipped, so with
        // only a city set the address is just the city.
        val address = listOf(WorkshopPrefs.getCity(context), WorkshopPrefs.getAddress(context))
            .filter { it.isNotEmpty() }.joinToString("، ")
        // Deposit and discount come from the intake when present. Otherwise they are read straight
        // from the snapshot JSON, defaulting to 0 and "NONE".
        return PdfInvoiceGenerator.InvoiceData(
            workshopName = workshopName,
            workshopPhone = mobile,
            workshopAddress = address,
            customerName = customer?.name ?: "",
            customerPhone = customer?.phone ?: "",
            vehicleModel = vehicle?.let { VehicleLabels.of(it.model) } ?: "",
            vehiclePlate = vehicle?.plateNumber?.takeIf { it.isNotEmpty() }?.let { PlateHelper.displayWithIran(it) } ?: "",
            mileage = intake?.currentMileage ?: 0L,
            complaints = complaint,
            operations = operations,
            parts = parts,
            extraCosts = costs,
            laborCost = laborCost,
            depositAmount = intake?.depositAmount
                ?: if (record.snapshotJson.isNotEmpty()) JSONObject(record.snapshotJson).optLong("depositAmount", 0L) else 0L,
            discountType = intake?.discountType
                ?: if (record.snapshotJson.isNotEmpty()) JSONObject(record.snapshotJson).optString("discountType", "NONE") else "NONE",
            discountValue = intake?.discountValue
                ?: if (record.snapshotJson.isNotEmpty()) JSONObject(record.snapshotJson).optLong("discountValue", 0L) else 0L,
            dateLabel = PersianDateUtils.format(serviceDate),
            invoiceNumber = invoiceNumber,
        )
    }

    /**
     * Holds what parseSnapshot recovers, standing in for the DAO lists and intake fields.
     */
    private data class Parsed(
        val operations: List<RepairOperation>,
        val parts: List<RepairPart>,
        val costs: List<RepairExtraCost>,
        val labor: Long,
        val complaint: String,
    )

    private fun parseSnapshot(json: String): Parsed {
        /**
         * An empty snapshot yields empty lists, zero labor and an empty complaint.
         */
        if (json.isEmpty()) return Parsed(emptyList(), emptyList(), emptyList(), 0L, "")
        return try {
            val root = JSONObject(json)
            val opsArr = root.optJSONArray("operations") ?: JSONArray()
            // Each rebuilt row gets its array index as id and intakeId 0, because it is not tied
            // to stored rows.
            val ops = (0 until opsArr.length()).map { i ->
                val o = opsArr.getJSONObject(i)
                RepairOperation(
                    id = i.toLong(), intakeId = 0L,
                    title = o.optString("title", ""),
                    description = o.optString("description", ""),
                    performedBy = o.optString("performedBy", ""),
                    createdAt = o.optLong("createdAt", 0L),
                    laborCost = o.optLong("laborCost", 0L),
                )
            }
            val prtArr = root.optJSONArray("parts") ?: JSONArray()
            val prts = (0 until prtArr.length()).map { i ->
                val pt = prtArr.getJSONObject(i)
                // The snapshot's source text is compared with each PartSource label, and the part
                // carries the matching constant's name.
                val srcLabel = pt.optString("source", "")
                // منبع قطعه با نام enum ذخیره می‌شود؛ برچسب ناشناخته به STORE برمی‌گردد
                val src = PartSource.values().firstOrNull { it.label == srcLabel }?.name ?: "STORE"
                // Quantity defaults to 1.0 and unit to a fixed label when absent. The two unnamed
                // 0L arguments are passed by position.
                RepairPart(
                    id = i.toLong(), intakeId = 0L,
                    name = pt.optString("name", ""),
                    quantity = pt.optDouble("quantity", 1.0),
                    unit = pt.optString("unit", "عدد"),
                    source = src,
                    storeName = pt.optString("storeName", ""),
                    note = pt.optString("note", ""),
                    0L,
                    unitPrice = pt.optLong("unitPrice", 0L),
                    0L,
                )
            }
            val costArr = root.optJSONArray("extraCosts") ?: JSONArray()
            val costs = (0 until costArr.length()).map { i ->
                val ec = costArr.getJSONObject(i)
                RepairExtraCost(
                    id = i.toLong(), intakeId = 0L,
                    title = ec.optString("title", ""),
                    amount = ec.optLong("amount", 0L),
                    note = ec.optString("note", ""),
                    0L,
                )
            }
            Parsed(
                operations = ops,
                parts = prts,
                costs = costs,
                labor = root.optLong("laborCost", 0L),
                complaint = root.optString("complaints", ""),
            )
        } catch (_: Exception) {
            // Any malformed entry or type mismatch drops the whole snapshot and returns the same
            // empty result as an empty string, not partial lists.
            Parsed(emptyList(), emptyList(), emptyList(), 0L, "")
        }
    }
}
