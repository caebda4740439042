package ir.dordabex.customermanager

import org.json.JSONArray
import org.json.JSONObject

/**
 * The "analysis package" the owner hands to an external AI: a prepared,
 * anonymised view of the workshop data, not the backup itself.
 *
 *  • Real ids become readable codes (customer 1→"C-0001", car 1→"V-0001"), so the AI
 *    can join rows to customers/cars without ever seeing a real id.
 *  • Names, phones and plates found in free text are masked.
 *  • When the money choice is off, the finance keys of each table are dropped.
 */
object AnalysisExportRules {

    const val FORMAT = "garageos-analysis"
    const val ZIP_ENTRY = "analysis.json"

    // Tables and keys left out of the package entirely.
    val DROP_TABLES = setOf(
        "repair_photos", "warning_signatures", "warning_acks", "ai_chats", "workshop_info",
    )
    val DROP_KEYS = mapOf(
        "*" to setOf(
            "syncId",
            "invoicePdfPath", "invoicePdfFileName", "invoicePdfData", "invoicePdfEntry",
            "photoUri", "photoFileName", "photoData", "photoEntry",
            "snapshotJson",
        ),
        "customers" to setOf("name", "phone", "secondaryPhone", "addressDetail"),
        "vehicles" to setOf("plateNumber", "vehicleUid", "qrCodeValue"),
    )

    /** Free-text fields passed through the name masker. */
    val FREE_TEXT_KEYS = setOf(
        "note", "customerComplaints",
        "expectedServices", "technicianNote", "serviceType", "reason", "description",
        "title", "storeName", "reminderServiceName", "reminderServiceType", "performedBy",
    )

    /** True for an analysis package. */
    fun isAnalysis(root: JSONObject?): Boolean = root?.optString("format") == FORMAT

    /**
     * index is zero-based, so code("C", 0) gives "C-0001". Past 9999 the number grows to five
     * digits and is never cut.
     */
    fun code(prefix: String, index: Int): String = prefix + "-" + (index + 1).toString().padStart(4, '0')

    /**
     * Builds the prepared payload. [backup] is a full app backup JSON; [limited]
     * drops the finance keys. The guide is embedded in the payload.
     */
    fun build(backup: JSONObject, limited: Boolean, guide: String): JSONObject {
        val customers = backup.optJSONArray("customers") ?: JSONArray()
        val vehicles = backup.optJSONArray("vehicles") ?: JSONArray()

        // Real personal values to pull out of free text.
        val names = ArrayList<String>()
        val phones = ArrayList<String>()
        val plates = ArrayList<String>()
        for (i in 0 until customers.length()) {
            val c = customers.optJSONObject(i) ?: continue
            names += c.optString("name"); phones += c.optString("phone"); phones += c.optString("secondaryPhone")
        }
        for (i in 0 until vehicles.length()) {
            // Entries that are not objects are skipped. A missing plate reads as "" and is
            // filtered out before masking.
            plates += vehicles.optJSONObject(i)?.optString("plateNumber") ?: continue
        }
        // Blank values are filtered out before they reach the masker.
        val masker = AiNameMasker(
            AiNameMasker.Directory(
                names = names.filter { it.isNotBlank() },
                phones = phones.filter { it.isNotBlank() },
                plates = plates.filter { it.isNotBlank() },
            )
        )

        // Real id → readable code, assigned 0001…n in real-id order.
        val customerCode = idCodes(customers, "C")
        val vehicleCode = idCodes(vehicles, "V")

        val out = JSONObject()
        out.put("format", FORMAT)
        out.put("formatVersion", 1)
        // A backup without exportedAt is stamped 0.
        out.put("exportedAt", backup.optLong("exportedAt", 0L))
        out.put("moneyIncluded", !limited)
        out.put("ai_guide", guide)
        // Only the province and city of the workshop are exported.
        val ws = backup.optJSONObject("workshop_info")
        // A missing workshop_info still yields both keys, as empty strings.
        out.put("workshop", JSONObject()
            .put("province", ws?.optString("province") ?: "")
            .put("city", ws?.optString("city") ?: ""))

        for (table in backup.keys().asSequence().toList()) {
            // version and exportedAt are skipped because the package header above already carries
            // its own format, version and timestamp.
            if (table in DROP_TABLES || table == "ai_guide" || table in setOf("version", "exportedAt")) continue
            val arr = backup.get(table)
            // Top-level scalars are copied as they are. Nested objects other than arrays are left
            // out of the package.
            if (arr !is JSONArray) { if (arr !is JSONObject) out.put(table, arr) ; continue }
            out.put(table, cleanArray(table, arr, limited, masker, customerCode, vehicleCode))
        }
        return out
    }

    private fun idCodes(arr: JSONArray, prefix: String): Map<Long, String> {
        // Rows with no id, or id 0, get no code. Duplicate ids keep the later index: ids [7, 3, 7]
        // sort to [3, 7, 7], giving 3→"C-0001" and 7→"C-0003".
        val ids = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optLong("id", 0L) }
            .filter { it != 0L }.sorted()
        return ids.withIndex().associate { (i, id) -> id to code(prefix, i) }
    }

    private fun cleanArray(
        table: String, arr: JSONArray, limited: Boolean, masker: AiNameMasker,
        customerCode: Map<Long, String>, vehicleCode: Map<Long, String>,
    ): JSONArray {
        // Finance keys are added to the drop set only in limited mode. Keys dropped for every
        // table apply before any per-table rule.
        val drop = DROP_KEYS["*"].orEmpty() + DROP_KEYS[table].orEmpty() +
            (if (limited) FinancePolicy.FIELDS[table] else null).orEmpty()
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val row = arr.get(i)
            // Rows that are not objects pass through unchanged.
            if (row !is JSONObject) { out.put(row); continue }
            val obj = JSONObject()
            for (key in row.keys().asSequence().toList()) {
                if (key in drop) continue
                val value = row.get(key)
                when {
                    // An id with no code (0 or missing) becomes the placeholder "C-?", so the row
                    // keeps an id key.
                    table == "customers" && key == "id" -> obj.put("id", customerCode[row.optLong(key)] ?: "C-?")
                    table == "vehicles" && key == "id" -> obj.put("id", vehicleCode[row.optLong(key)] ?: "V-?")
                    // Applies in every table. A reference to an unknown customer becomes "", never
                    // the real id.
                    key == "customerId" -> obj.put(key, customerCode[row.optLong(key)] ?: "")
                    key == "vehicleId" -> obj.put(key, vehicleCode[row.optLong(key)] ?: "")
                    // Text that looks like JSON is masked like any other free text.
                    value is String && key in FREE_TEXT_KEYS -> obj.put(key, masker.mask(value))
                    else -> obj.put(key, value)
                }
            }
            out.put(obj)
        }
        return out
    }
}
