package ir.dordabex.customermanager

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import androidx.room.withTransaction
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full backup/restore of the workshop database and its settings.
 * A backup is either a ZIP (`backup.json`, an AI field guide and the
 * attached files under `files/`) or a plain `backup.json`.
 * Unknown fields are ignored on restore.
 */
object BackupHelper {

    const val ANALYSIS_NOT_RESTORABLE =
        "این فایل «نسخه برای تحلیل» است (بی نام، تلفن و پلاک) و قابل بازیابی نیست؛ هیچ تغییری انجام نشد. برای بازیابی، فایل «نسخه پشتیبان» را انتخاب کنید."

    /**
     * The import side looks up the literal "backup.json" rather than this constant, so a rename
     * must change both places.
     */
    private const val ZIP_JSON_ENTRY = "backup.json"

    /** Writes the full backup to [uri] off the main thread and returns the save verdict. */
    suspend fun exportToUri(context: Context, uri: Uri): BackupCopyRules.Verdict =
        withContext(Dispatchers.IO) { exportBackupZipToUri(context, uri) }

    /**
     * Analysis-copy export ("نسخه برای تحلیل") — an anonymous file without
     * names, phones or plates. It cannot be restored: [importFromUri]
     * rejects it with [ANALYSIS_NOT_RESTORABLE].
     */
    suspend fun exportAnalysisToUri(context: Context, uri: Uri, limited: Boolean): BackupCopyRules.Verdict =
        withContext(Dispatchers.IO) { exportAnalysisZipToUri(context, limited, uri) }

    /** Query how many bytes the destination currently holds (for an honest
     *  post-write size check). Returns null if the provider won't say. */
    internal fun destinationSize(context: Context, uri: Uri): Long? {
        try {
            // statSize is negative when the provider cannot report a size, for example for a pipe.
            // In that case the OpenableColumns.SIZE query is tried next.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val s = pfd.statSize
                if (s >= 0) return s
            }
        } catch (_: Exception) {}
        try {
            context.contentResolver.query(
                uri, arrayOf(android.provider.OpenableColumns.SIZE),
                null, null, null
            )?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
            }
        } catch (_: Exception) {}
        // Both lookups failed or threw, so the size is unknown.
        return null
    }

    /** Fallback: count the bytes that can actually be READ back from the
     *  destination. Never throws; returns null only if unreadable. */
    internal fun countByReadBack(context: Context, uri: Uri): Long? {
        try {
            // The whole destination is read through a 64 KiB buffer. An error part-way through
            // returns null, never a partial count.
            context.contentResolver.openInputStream(uri)?.use { ins ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    total += n
                }
                return total
            }
        } catch (_: Exception) {}
        return null
    }

    /** File-based variant: writes the JSON-only backup atomically to [file]. */
    suspend fun exportToFile(context: Context, file: File) {
        // NONE mode ships no invoice PDFs, repair photos or ai_chats, only the rows and settings.
        val json = buildBackupJson(context, FileMode.NONE, null)
        BackupFiles.writeAtomically(file, BackupJsonValidator(), ExportJsonToFileBlock(json))
    }

    /**
     * Full ZIP backup (backup.json + every attached invoice PDF and repair
     * photo under files/). Writes atomically to [file]; the caller may then
     * copy it elsewhere.
     */
    suspend fun exportZipToFile(context: Context, file: File) {
        BackupFiles.writeAtomically(file, BackupZipValidator, ExportZipToFileBlock(context))
    }

    /** Shared ZIP writer (backup.json + files/ attachments), streamed so large
     *  attachment sets never need to fit in heap. Used by [exportZipToFile]. */
    internal fun writeZip(context: Context, out: OutputStream) {
        val attachments = mutableListOf<Pair<String, String>>()
        // buildBackupJson fills attachments with (entry name, source path) pairs. It must finish
        // before the loop below reads the list.
        val root = buildBackupJson(context, FileMode.ZIP, attachments)
        ZipOutputStream(BufferedOutputStream(out)).use { zip ->
            zip.putNextEntry(ZipEntry(ZIP_JSON_ENTRY))
            zip.write(root.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // AI field-guide for this user's data.
            zip.putNextEntry(ZipEntry("README_AI_FA.md"))
            zip.write(BackupAiGuide.text(false).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // An attachment that cannot be opened is skipped silently. Its JSON row still names
            // the entry, so on restore zipBytes finds nothing and the inline fallback is empty.
            for ((name, pathOrUri) in attachments) {
                val stream = try {
                    if (pathOrUri.startsWith("content://")) {
                        context.contentResolver.openInputStream(Uri.parse(pathOrUri))
                    } else {
                        val f = File(pathOrUri)
                        if (f.exists()) f.inputStream() else null
                    }
                } catch (_: Exception) {
                    null
                }
                if (stream != null) {
                    stream.use { ins ->
                        zip.putNextEntry(ZipEntry(name))
                        ins.copyTo(zip, bufferSize = 64 * 1024)
                        zip.closeEntry()
                    }
                }
            }
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /** Where the heavy attachment bytes go in the JSON. */
    internal enum class FileMode { INLINE, ZIP, NONE }

    /**
     * Embeds a file pointed to by [path]. In [FileMode.INLINE] the
     * base64 goes into [dataKey]; in [FileMode.ZIP] the raw file goes
     * into the archive under [entryName] and only that entry name is
     * written to [entryKey]. In [FileMode.NONE] nothing is written.
     * Shared by `service_records`, `intakes` and `repair_photos`.
     */
    private fun JSONObject.attachFile(
        mode: FileMode,
        files: MutableList<Pair<String, String>>?,
        dataKey: String,
        entryKey: String,
        entryName: String,
        path: String,
        getBase64: () -> String?,
    ) {
        when (mode) {
            // A null from getBase64 leaves dataKey absent, and restore then treats the file as
            // missing.
            FileMode.INLINE -> getBase64()?.let { put(dataKey, it) }
            FileMode.ZIP -> {
                put(entryKey, entryName)
                // In ZIP mode with a null list, the entry name is still written but no file is
                // queued for the archive.
                files?.add(entryName to path)
            }
            FileMode.NONE -> {}
        }
    }

    /**
     * Builds the version-4 backup document. In [FileMode.INLINE] files
     * are embedded as Base64; in [FileMode.ZIP] the raw files are
     * returned via [files] to be added as `files/` entries and only the
     * archive entry path is written; in [FileMode.NONE] no files are
     * attached.
     */
    internal fun buildBackupJson(
        context: Context,
        mode: FileMode,
        files: MutableList<Pair<String, String>>?,
    ): JSONObject {
        val db = AppDatabase.getInstance(context)
        return JSONObject().apply {
            // The version number is written into every backup document, and nothing in this file
            // checks it on restore.
            put("version", 4)
            put("exportedAt", System.currentTimeMillis())
            // The AI field-guide travels with the data so a backup file is
            // self-describing.
            put("ai_guide", BackupAiGuide.text(false))
            put("customers", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM customers")))
            put("vehicles", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM vehicles")))
            val recordsArr = cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM service_records"))
            // Embed invoice PDFs: base64 inline or raw bytes in a ZIP
            // entry. `invoicePdfPath` is a local path that means nothing
            // on another device, so the actual file is shipped and
            // re-written to this device's own filesDir/invoices/ on restore.
            for (i in 0 until recordsArr.length()) {
                val obj = recordsArr.getJSONObject(i)
                val rawPath = obj.optString("invoicePdfPath", "")
                // In NONE mode invoicePdfPath stays in the JSON as the exporting device's path. On
                // restore there is no entry and no data, so the record gets a null path.
                if (rawPath.isNotEmpty() && mode != FileMode.NONE) {
                    obj.put("invoicePdfFileName", fileNameOfPath(rawPath))
                    // The prefix (sr_, in_, photo_) plus the row id keeps entry names unique
                    // across tables. Example: service record 17 becomes "files/sr_17.pdf".
                    obj.attachFile(
                        mode, files, "invoicePdfData", "invoicePdfEntry",
                        "files/sr_${obj.optLong("id")}.pdf", rawPath,
                        getBase64 = { encodeFileToBase64(context, rawPath) }
                    )
                }
            }
            put("service_records", recordsArr)
            put("service_categories", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM service_categories ORDER BY sortOrder")))
            put("services", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM services ORDER BY categoryId, sortOrder")))
            put("service_record_items", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM service_record_items")))
            put("service_reminders", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM service_reminders")))
            put("service_warnings", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM service_warnings")))
            put("warning_acks", cursorToJsonArray(
                db.openHelper.readableDatabase
                    .query("SELECT * FROM warning_acks")))
            // Customer signature images as base64, keyed by warning_acks id.
            put("warning_signatures", JSONObject().apply {
                // Signatures are read in a separate pass. An ack whose image yields null has no
                // key, and the keys are id strings such as "42".
                db.openHelper.readableDatabase.query("SELECT id FROM warning_acks")
                    .use { c ->
                        while (c.moveToNext()) {
                            val ackId = c.getLong(0)
                            WarningSignatures.toBase64(context, ackId)?.let {
                                put(ackId.toString(), it)
                            }
                        }
                    }
            })
            // AI chat conversations are included only when attachments are
            // embedded (INLINE/ZIP), like the PDFs.
            if (mode != FileMode.NONE) {
                // A NONE backup omits ai_chats entirely, so restoring it leaves the existing chats
                // untouched.
                put("ai_chats", AiChatStore.exportAll(context))
            }
            put("appointments", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM appointments")))
            val intakesArr = cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM intakes"))
            for (i in 0 until intakesArr.length()) {
                val obj = intakesArr.getJSONObject(i)
                val rawPath = obj.optString("invoicePdfPath", "")
                if (rawPath.isNotEmpty() && mode != FileMode.NONE) {
                    obj.put("invoicePdfFileName", fileNameOfPath(rawPath))
                    obj.attachFile(
                        mode, files, "invoicePdfData", "invoicePdfEntry",
                        "files/in_${obj.optLong("id")}.pdf", rawPath,
                        getBase64 = { encodeFileToBase64(context, rawPath) }
                    )
                }
            }
            put("intakes", intakesArr)
            // Workshop diagnosis-center (repair order) data.
            put("diag_vehicles", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM diag_vehicles")))
            put("repair_operations", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM repair_operations")))
            put("repair_parts", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM repair_parts")))
            put("repair_extra_costs", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM repair_extra_costs")))
            // repair_photos embed their image like invoice PDFs: the local
            // path is device-specific, so the file ships with a canonical name.
            val photosArr = cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM repair_photos"))
            for (i in 0 until photosArr.length()) {
                val obj = photosArr.getJSONObject(i)
                val rawPath = obj.optString("photoUri", "")
                if (rawPath.isNotEmpty() && mode != FileMode.NONE) {
                    obj.put("photoFileName", RepairPhotoStorage.fileNameOf(rawPath))
                    obj.attachFile(
                        mode, files, "photoData", "photoEntry",
                        "files/photo_${obj.optLong("id")}.jpg", rawPath,
                        getBase64 = RepairPhotoBase64(rawPath)
                    )
                }
            }
            put("repair_photos", photosArr)
            put("repair_quality_checks", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM repair_quality_checks")))
            put("custom_repair_operations", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM custom_repair_operations")))
            put("custom_extra_costs", cursorToJsonArray(
                db.openHelper.readableDatabase.query("SELECT * FROM custom_extra_costs")))
            // Custom lists (models, service types, offered branches).
            put("custom_vehicle_models", JSONArray(VehicleOptionsPrefs.getCustomModelsForBackup(context)))
            put("custom_service_types", JSONArray(VehicleOptionsPrefs.getCustomFaultsForBackup(context)))
            put("offered_branches", JSONArray(WorkshopPrefs.getOfferedServices(context)))
            // Dynamic service catalogue (enablement) — the catalog rows
            // themselves travel in service_categories/services above.
            put("enabled_services", JSONArray(ServiceCatalogPrefs.getEnabledServices(context)))
            // Parts catalog + dictionaries.
            put("custom_parts", JSONArray(PartsCatalog.getCustomParts(context)))
            put("stores", JSONArray(PartsCatalog.getStores(context)))
            put("technicians", JSONArray(PartsCatalog.getTechnicians(context)))
            // Workshop + bank (shaba) settings.
            put("workshop_info", JSONObject().apply {
                put("name", WorkshopPrefs.getWorkshopName(context))
                put("owner", WorkshopPrefs.getOwnerName(context))
                put("mobile", WorkshopPrefs.getMobile(context))
                put("province", WorkshopPrefs.getProvince(context))
                put("city", WorkshopPrefs.getCity(context))
                put("address", WorkshopPrefs.getAddress(context))
                put("maps_link", WorkshopPrefs.getMapsLink(context))
                put("card1", WorkshopPrefs.getCard1(context))
                put("card1_owner", WorkshopPrefs.getCard1Owner(context))
                put("card2", WorkshopPrefs.getCard2(context))
                put("card2_owner", WorkshopPrefs.getCard2Owner(context))
                put("account1", WorkshopPrefs.getAccount1(context))
                put("account2", WorkshopPrefs.getAccount2(context))
                put("card3", WorkshopPrefs.getCard3(context))
                put("card3_owner", WorkshopPrefs.getCard3Owner(context))
                put("account3", WorkshopPrefs.getAccount3(context))
                put("card4", WorkshopPrefs.getCard4(context))
                put("card4_owner", WorkshopPrefs.getCard4Owner(context))
                put("account4", WorkshopPrefs.getAccount4(context))
            })
        }
    }

    /** Reads [pathOrUri] (SAF content:// or a local file) and returns it as
     *  Base64, or null when it cannot be read. */
    internal fun encodeFileToBase64(context: Context, pathOrUri: String): String? {
        // The whole file is loaded into memory before encoding. A null content stream, a missing
        // file or any exception returns null.
        return try {
            val bytes = if (pathOrUri.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(pathOrUri))?.use {
                    it.readBytes()
                } ?: return null
            } else {
                val f = File(pathOrUri)
                if (!f.exists()) return null
                f.readBytes()
            }
            // NO_WRAP produces one line without line breaks, and the decoders in this file use the
            // same flag.
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (_: Exception) { null }
    }

    /** Open ZipFile, set by [importFromUri] for the duration of a ZIP
     *  restore so the per-file extraction helpers can read entries. */
    @Volatile private var zipForRestore: ZipFile? = null

    /**
     * Returns null for a blank name, for a plain-JSON restore where no ZipFile is open, or for a
     * missing entry. Read errors are not caught.
     */
    internal fun zipBytes(entry: String): ByteArray? {
        if (entry.isBlank()) return null
        val z = zipForRestore ?: return null
        val e = z.getEntry(entry) ?: return null
        return z.getInputStream(e).use { it.readBytes() }
    }

    /**
     * Writes a restored invoice PDF into this device's
     * filesDir/invoices/ and returns the new absolute path to store
     * on the record. Prefers the ZIP entry, then the inline base64.
     */
    internal fun restoredInvoicePath(context: Context, obj: JSONObject): String? {
        val name = obj.optString("invoicePdfFileName", "")
        val entry = obj.optString("invoicePdfEntry", "")
        // The ZIP entry takes priority. Inline base64 is used only when there is no entry, or no
        // ZIP is open.
        zipBytes(entry)?.let { return writeInvoiceFile(context, it, name) }
        val data = obj.optString("invoicePdfData", "")
        return if (data.isEmpty()) null else decodeFileFromBase64(context, data, name)
    }

    private fun writeInvoiceFile(context: Context, bytes: ByteArray, originalName: String): String? =
        try {
            val dir = File(context.filesDir, "invoices").apply { if (!exists()) mkdirs() }
            // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_'. Example: "my
            // invoice(2).pdf" becomes "my_invoice_2_.pdf". A file that already has that name is
            // overwritten.
            val safeName = (originalName.ifEmpty { "invoice_restored_${System.currentTimeMillis()}.pdf" })
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
            val outFile = File(dir, safeName)
            outFile.writeBytes(bytes)
            outFile.absolutePath
        } catch (_: Exception) { null }

    private fun decodeFileFromBase64(context: Context, base64: String, originalName: String): String? =
        try {
            val dir = File(context.filesDir, "invoices").apply { if (!exists()) mkdirs() }
            val safeName = (originalName.ifEmpty { "invoice_restored_${System.currentTimeMillis()}.pdf" })
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
            val outFile = File(dir, safeName)
            // A Base64 string that does not decode is caught and yields null, not an exception.
            outFile.writeBytes(Base64.decode(base64, Base64.NO_WRAP))
            outFile.absolutePath
        } catch (_: Exception) { null }

    private fun fileNameOfPath(pathOrUri: String): String = try {
        if (pathOrUri.startsWith("content://")) {
            // Cannot reliably read display name here without Context; use a derived name.
            "invoice_${System.currentTimeMillis()}_${UUID.randomUUID()}.pdf"
        } else File(pathOrUri).name
    } catch (_: Exception) { "invoice.pdf" }

    private fun cursorToJsonArray(c: Cursor): JSONArray {
        val arr = JSONArray()
        c.use { cur ->
            while (cur.moveToNext()) {
                val obj = JSONObject()
                for (i in 0 until cur.columnCount) {
                    val name = cur.getColumnName(i)
                    // BLOB and NULL columns both fall into the else branch, so blob contents are
                    // written as JSON null.
                    when (cur.getType(i)) {
                        // Integers are always stored as Long. On restore they come back through
                        // the Int or Long branch.
                        Cursor.FIELD_TYPE_INTEGER -> obj.put(name, cur.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> obj.put(name, cur.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> obj.put(name, cur.getString(i))
                        else -> obj.put(name, JSONObject.NULL)
                    }
                }
                arr.put(obj)
            }
        }
        return arr
    }

    data class ImportResult(
        val customers: Int,
        val vehicles: Int,
        val services: Int,
        val appointments: Int = 0,
        val intakes: Int = 0,
        /** True when only the settings were applied; no customers/records were imported. */
        val settingsOnly: Boolean = false,
    )

    /** The row's syncId, or a fresh UUID when it has none. */
    internal fun syncIdOrNew(o: JSONObject): String =
        o.optString("syncId", "").ifBlank { UUID.randomUUID().toString() }

    /** Whitelist an enum value imported from a backup. Backups come from
     *  arbitrary user files, so a row may carry a value the current build
     *  doesn't define. Unknown values fold to [fallback]. */
    internal fun safeEnum(value: String, allowed: List<String>, fallback: String): String {
        // The value is trimmed and upper-cased before the whitelist check, so the stored value is
        // always one of the allowed values.
        val up = value.trim().uppercase()
        return if (up in allowed) up else fallback
    }

    suspend fun importFromUri(context: Context, uri: Uri): ImportResult {
        // Group devices only take the settings from a backup and let sync
        // bring the records.
        val settingsOnlyDevice = RoleGuard.inGroup(context) || RoleGuard.isGroupPlan(context)
        // Copy to cache first because we may re-read the stream.
        val tmp = File(context.cacheDir, "restore_${System.currentTimeMillis()}.bak")
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("فایل قابل خواندن نیست")
        input.use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }

        // Sniff ZIP ("PK") vs plain JSON. If it is a ZIP, keep the
        // ZipFile open for attachment extraction.
        val isZip = tmp.inputStream().use { ins ->
            val sig = ByteArray(2)
            // Every ZIP starts with a "PK" local header. A file shorter than two bytes, or with
            // any other start, is parsed as plain JSON.
            ins.read(sig) == 2 && sig[0] == 'P'.code.toByte() && sig[1] == 'K'.code.toByte()
        }
        // zipBytes reads this field while the transaction below restores invoices, so it must stay
        // open until then. The finally block closes it and sets it back to null on every exit.
        try {
        zipForRestore = if (isZip) ZipFile(tmp) else null
        val rootText = zipForRestore?.let { z ->
            // An "analysis" ZIP is never a full backup: refuse it up-front
            // instead of looking for a non-existent backup.json.
            if (z.getEntry("backup.json") == null && z.getEntry("analysis.json") != null) {
                throw IllegalArgumentException(ANALYSIS_NOT_RESTORABLE)
            }
            val entry = z.getEntry("backup.json")
                ?: throw IllegalArgumentException("این فایل پشتیبان این برنامه نیست")
            z.getInputStream(entry).use { it.bufferedReader(Charsets.UTF_8).readText() }
        } ?: tmp.readText(Charsets.UTF_8)
        // Malformed text throws JSONException here, before any data or setting has been changed.
        val root = JSONObject(rootText)
        // An analysis document mislabelled as backup.json is rejected too.
        if (AnalysisExportRules.isAnalysis(root)) {
            throw IllegalArgumentException(ANALYSIS_NOT_RESTORABLE)
        }
        // This path returns before the customer checks and the safety backup. No table is touched,
        // only the settings are applied.
        if (settingsOnlyDevice) {
            restoreSettings(context, root)
            SyncWorker.kick(context)
            return ImportResult(0, 0, 0, settingsOnly = true)
        }
        // Missing arrays become empty ones, so the counts in the result may be zero.
        val customers = root.optJSONArray("customers") ?: JSONArray()
        val vehicles = root.optJSONArray("vehicles") ?: JSONArray()
        val services = root.optJSONArray("service_records") ?: JSONArray()
        val appointments = root.optJSONArray("appointments") ?: JSONArray()
        val intakes = root.optJSONArray("intakes") ?: JSONArray()

        val db = AppDatabase.getInstance(context)

        // Validate BEFORE anything is replaced: a file without a customers
        // array is not a backup, and an empty backup may only replace an
        // already-empty device.
        if (root.optJSONArray("customers") == null) {
            throw IllegalArgumentException(
                "این فایل، پشتیبان معتبر برنامه نیست؛ هیچ تغییری انجام نشد.")
        }
        val localCustomers = db.openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM customers")
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Example: a file with 0 customers on a device holding 12 is rejected, while the same file
        // on a device holding 0 proceeds.
        if (customers.length() == 0 && localCustomers > 0) {
            throw IllegalArgumentException(
                "فایل پشتیبان هیچ مشتری\u200cای ندارد؛ بازیابی انجام نشد تا اطلاعات فعلی پاک نشود."
            )
        }

        // A copy of the CURRENT database is written before any data is
        // touched; if it cannot be written, the restore is rejected here.
        try {
            // The safety copy is taken before the transaction opens, so it holds the data exactly
            // as it was before the wipe.
            BackupSafety.writeSafetyBackup(context)
        } catch (_: Exception) {
            throw IllegalStateException(
                "پشتیبان ایمنی از اطلاعات فعلی ساخته نشد؛ بازیابی انجام نشد."
            )
        }

        // Restored signature images are decoded into this staging dir and
        // only promoted to permanent storage after the transaction succeeds.
        val warningSigStaging = WarningSignatures.stagingDir(context)

        // Restore runs inside ONE Room transaction: any exception rolls the
        // whole batch back and the staged signature files are discarded.
        val result = try {
            db.withTransaction {
                importFromUriResult(
                    db, customers, vehicles, services, root, appointments, intakes,
                    context, warningSigStaging,
                )
            }
        } catch (e: Throwable) {
            // Throwable also covers coroutine cancellation. Either way the staged signatures are
            // dropped and the error is rethrown unchanged.
            warningSigStaging.deleteRecursively()
            throw e
        }
        // Everything from here runs after the transaction has committed. Failures in these steps
        // are swallowed and do not undo the restored rows.
        try {
            WarningSignatures.commitStaging(context, warningSigStaging)
        } catch (_: Exception) {}
        // Only INLINE and ZIP backups carry ai_chats. A JSON-only backup leaves the existing chats
        // in place.
        root.optJSONObject("ai_chats")?.let { chats ->
            AiChatStore.deleteAll(context)
            AiChatStore.importAll(context, chats)
        }
        try {
            ServiceCatalogSeeder.backfillHistoricalLinks(db.openHelper.writableDatabase)
        } catch (_: Exception) {}
        // Exceptions from restoreSettings propagate even though the database rows are already
        // committed.
        restoreSettings(context, root)
        try {
            val writableDatabase = db.openHelper.writableDatabase
            ServiceCatalogSeeder.forgetVersion(writableDatabase)
            val renamed = ServiceCatalogSeeder.upgradeIfNeeded(
                writableDatabase,
                AppDatabase.catalogLocalOnly?.invoke() == true
            )
            // catalogRenamed is called only when at least one rename is reported. A null
            // catalogLocalOnly hook counts as false.
            if (renamed.isNotEmpty()) {
                AppDatabase.catalogRenamed?.invoke(renamed)
            }
        } catch (_: Exception) {}
        return result
        } finally {
            // This runs on every exit, including the settings-only return and the early
            // rejections, so the cached copy in the cache dir is always deleted.
            try { zipForRestore?.close() } catch (_: Exception) {}
            zipForRestore = null
            tmp.delete()
        }
    }

    /**
     * Re-applies the settings a backup carries (custom vehicle models +
     * service types, offered branches, enabled services, parts lists,
     * workshop identity + bank cards).
     *
     * The setup wizard is only marked done when the backup actually
     * carries a workshop name.
     */
    private fun restoreSettings(context: Context, root: JSONObject) {
        val modelArr = root.optJSONArray("custom_vehicle_models") ?: JSONArray()
        val faultArr = root.optJSONArray("custom_service_types") ?: JSONArray()
        val models = (0 until modelArr.length()).map { modelArr.getString(it) }
        val faults = (0 until faultArr.length()).map { faultArr.getString(it) }
        // When both lists are empty, the existing custom models and service types are kept.
        if (models.isNotEmpty() || faults.isNotEmpty()) {
            VehicleOptionsPrefs.restoreCustomLists(context, models, faults)
        }
        val branches = root.optJSONArray("offered_branches")
        // An absent or empty array keeps the current offered branches.
        if (branches != null && branches.length() > 0) {
            WorkshopPrefs.setOfferedServices(
                context, (0 until branches.length()).map { branches.getString(it) }
            )
        }
        // Service-catalogue enablement (which built-in services are on).
        root.optJSONArray("enabled_services")?.takeIf { it.length() > 0 }?.let { arr ->
            ServiceCatalogPrefs.setEnabledServices(
                context, (0 until arr.length()).map { arr.getString(it) }
            )
        }

        // Parts catalog + dictionaries. A backup without these keys
        // restores empty lists.
        PartsCatalog.restoreLists(
            context,
            root.optJSONArray("custom_parts")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            root.optJSONArray("stores")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            root.optJSONArray("technicians")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
        )

        // Without workshop_info, the workshop identity, bank details and setup flag are left
        // unchanged.
        val wi = root.optJSONObject("workshop_info") ?: return

        WorkshopPrefs.saveWorkshopInfo(
            context,
            workshopName = wi.optString("name", ""),
            ownerName = wi.optString("owner", ""),
            mobile = wi.optString("mobile", ""),
            province = wi.optString("province", ""),
            city = wi.optString("city", ""),
            address = wi.optString("address", ""),
            mapsLink = wi.optString("maps_link", ""),
        )
        WorkshopPrefs.saveBankInfo(
            context,
            card1 = wi.optString("card1", ""), card1Owner = wi.optString("card1_owner", ""),
            card2 = wi.optString("card2", ""), card2Owner = wi.optString("card2_owner", ""),
            account1 = wi.optString("account1", ""), account2 = wi.optString("account2", ""),
            card3 = wi.optString("card3", ""), card3Owner = wi.optString("card3_owner", ""),
            account3 = wi.optString("account3", ""),
            card4 = wi.optString("card4", ""), card4Owner = wi.optString("card4_owner", ""),
            account4 = wi.optString("account4", ""),
        )
        // An empty name leaves the setup wizard as it was.
        if (wi.optString("name", "").isNotEmpty()) {
            WorkshopPrefs.markSetupDone(context)
        }
    }
}
