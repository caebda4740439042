/*
 * Finds service records that lost the link to their delivered intake, and delivered intakes that
 * have no record, then lets the user relink or delete them through dialogs. start runs scan on the
 * IO dispatcher, which feeds both lists into OrphanMatchRules.match and sorts the result into
 * three groups: relink candidates, ambiguous records that are only described, and deletable items.
 * The summary dialog leads to the relink picker when there are relinks, and the delete picker
 * opens after it. Deleting happens only after an explicit confirm, through LinkedDelete.delete.
 * The public find, label, idFromLabel, delete and findRecordlessIntakes helpers expose the same
 * pieces one at a time.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.room.withTransaction

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object OrphanRecordCleaner {

    /** Orphan service records, loaded on the IO dispatcher. */
    suspend fun find(context: Context): List<OrphanRecordRow> = withContext(Dispatchers.IO) {
        AppDatabase.getInstance(context).serviceRecordDao().getOrphanRecords()
    }

    /**
     * Builds a two-line label: the car and date line, then the service type cut to 40 characters
     * plus the record id in Persian digits. Blank model and plate parts are dropped, so model "X"
     * with an empty plate gives just "X", and when both are blank a fixed word is used. Because
     * the id is included, labels of different records differ, which idFromLabel and the pickers
     * rely on when they match by text.
     */
    fun label(row: OrphanRecordRow): String {
        val car = listOf(row.model.trim(), row.plateNumber.trim())
            .filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "خودرو" }
        // A serviceDate of 0 or below shows a fixed no-date text instead of a formatted date; a
        // zero odometer leaves the mileage part out.
        val dateText = if (row.serviceDate > 0) PersianDateUtils.format(row.serviceDate) else "بدون تاریخ"
        val mileage = if (row.odometerKm > 0) " · ${MileageEstimates.formatKm(row.odometerKm)} کیلومتر" else ""
        val service = row.serviceType.trim().take(40)
        return "$car — $dateText$mileage\n$service (کد ${PersianDateUtils.toPersianDigits(row.id.toString())})"
    }

    /** Maps a dialog row label back to the id of the record it was built from. */
    fun idFromLabel(label: String, rows: List<OrphanRecordRow>): Long? =
        rows.firstOrNull { OrphanRecordCleaner.label(it) == label }?.id

    /**
     * Passes an empty intake list, so only the given record ids are handed to LinkedDelete, and
     * its count is returned as is.
     */
    suspend fun delete(context: Context, ids: Collection<Long>): Int =
        LinkedDelete.delete(context, emptyList(), ids)

    /**
     * Delivered intakes without a service record, each paired with a picker
     * label from [DeleteLinkRules.intakeLabel], which includes the intake id.
     */
    suspend fun findRecordlessIntakes(context: Context): List<Pair<Intake, String>> =
        withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(context)
            // Each intake costs two extra lookups; a missing vehicle or customer becomes empty
            // strings in the label rather than skipping the intake.
            db.intakeDao().getDeliveredWithoutRecord().map { intake ->
                val vehicle = db.vehicleDao().getById(intake.vehicleId)
                val customer = db.customerDao().getById(intake.customerId)
                intake to DeleteLinkRules.intakeLabel(
                    customer?.name ?: "", vehicle?.model ?: "",
                    vehicle?.plateNumber ?: "", intake.deliveredAt, intake.id,
                )
            }
        }

    /**
     * The intake date stored in a service record's snapshot JSON; 0 when the
     * snapshot is blank, has no date or cannot be parsed.
     */
    private fun snapIntakeDate(json: String): Long =
        if (json.isBlank()) 0L else runCatching { JSONObject(json).optLong("intakeDate", 0L) }.getOrDefault(0L)

    /**
     * Loads the orphan records and the delivered unlinked intakes in one IO block, matches them,
     * and maps the matched ids back to rows by building id maps.
     */
    private suspend fun scan(context: Context): Scan = withContext(Dispatchers.IO) {
        val db = AppDatabase.getInstance(context)
        val recordRows = db.serviceRecordDao().getOrphanRecords()
        val intakes = db.intakeDao().getDeliveredUnlinked()
        val result = OrphanMatchRules.match(
            recordRows.map {
                // The fourth value is the intake date read from the record's snapshot, and 0 when
                // the snapshot gives none.
                OrphanMatchRules.Rec(it.id, it.vehicleId, it.serviceDate, snapIntakeDate(it.snapshotJson))
            },
            intakes.map {
                // The last flag is true when the intake still holds a nonzero
                // convertedServiceRecordId.
                OrphanMatchRules.Cand(it.id, it.vehicleId, it.intakeDate, it.convertedServiceRecordId != 0L)
            },
        )
        val recordById = recordRows.associateBy { it.id }
        val intakeById = intakes.associateBy { it.id }
        // A pair whose record id is not among the loaded rows is dropped instead of failing.
        val relinks = result.pairs.mapNotNull { pair ->
            val rec = recordById[pair.recordId] ?: return@mapNotNull null
            // Only EXACT matches get the definite wording; every other strength is labelled as a
            // probable same-day match.
            val how = if (pair.strength == OrphanMatchRules.Strength.EXACT) "قطعی"
                      else "محتمل (همان روز)"
            Relink(
                label = "${label(rec)}\n↔ پذیرش ${PersianDateUtils.toPersianDigits(pair.intakeId.toString())} — $how",
                pair = pair,
            )
        }
        val ambiguousLabels = result.ambiguousRecordIds.mapNotNull { rid ->
            recordById[rid]?.let(::label)
        }
        // Deletable items keep this order: true orphan records first, then recordless intakes.
        // Each item carries either a recordId or an intake, never both.
        val deletable = ArrayList<Item>()
        result.trueOrphanIds.forEach { rid ->
            recordById[rid]?.let { deletable.add(Item(label(it), recordId = rid)) }
        }
        // Intake ids that are not among the loaded intakes are skipped.
        result.recordlessIntakeIds.forEach { iid ->
            val intake = intakeById[iid] ?: return@forEach
            val vehicle = db.vehicleDao().getById(intake.vehicleId)
            val customer = db.customerDao().getById(intake.customerId)
            deletable.add(Item(DeleteLinkRules.intakeLabel(
                customer?.name ?: "", vehicle?.model ?: "", vehicle?.plateNumber ?: "",
                intake.deliveredAt, intake.id,
            ), intake = intake))
        }
        Scan(relinks = relinks, ambiguousLabels = ambiguousLabels, deletable = deletable)
    }

    /**
     * Scans, explains what was found, then offers the relink picker and after
     * it the delete picker. Nothing is deleted without an explicit confirm.
     */
    fun start(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            val found = scan(activity)
            if (found.isEmpty) {
                GlassDialog.showMessage(
                    activity,
                    "سابقه یا پذیرش یتیم پیدا نشد",
                    "همه سابقه‌های ساخته‌شده از پذیرش، هنوز پذیرش خودشان را دارند و همه " +
                        "پذیرش‌های تحویل‌شده هنوز سابقه خودشان را." ,
                )
                return@launch
            }
            // Items with a recordId are orphan records and the rest are intakes; for example, 3
            // records and 2 intakes give strongDead 3 and mayLive 2.
            val strongDead = found.deletable.count { it.recordId != null }
            val mayLive = found.deletable.size - strongDead
            val sections = ArrayList<String>()
            if (found.relinks.isNotEmpty()) sections.add(
                "${PersianDateUtils.toPersianDigits(found.relinks.size.toString())} سابقه که " +
                    "پیوندش با پذیرش خودش شکسته است: پذیرش تحویل‌شده‌ی همان خودرو و " +
                    "همان تاریخ پیدا شد. پیشنهاد: «وصل دوباره» (چیزی پاک نمی‌شود).")
            // At most five ambiguous labels are listed, each on one bullet line with its newline
            // replaced; an ellipsis is added when there are more than five.
            if (found.ambiguousLabels.isNotEmpty()) sections.add(
                "${PersianDateUtils.toPersianDigits(found.ambiguousLabels.size.toString())} سابقه که " +
                    "بیش از یک پذیرش احتمالی دارد؛ برای حذف پیشنهاد نمی‌شود، خودتان از پرونده‌ی مشتری بررسی کنید:\n" +
                    found.ambiguousLabels.take(5).joinToString("\n") { "• ${it.replace("\n", " — ")}" } +
                    if (found.ambiguousLabels.size > 5) "\n…" else "")
            if (strongDead > 0) sections.add(
                "${PersianDateUtils.toPersianDigits(strongDead.toString())} سابقه یتیم: از " +
                    "تحویل یک پذیرش ساخته شده ولی هیچ پذیرشی به آن وصل نیست و پذیرش هم‌خودرو " +
                    "و هم‌تاریخی پیدا نشد؛ در برآورد کارکرد و گزارش‌ها هنوز حساب می‌شود.")
            if (mayLive > 0) sections.add(
                "${PersianDateUtils.toPersianDigits(mayLive.toString())} پذیرش تحویل‌شده بی‌سابقه: " +
                    "سابقه خدمتش از پرونده حذف شده ولی پذیرش و فاکتور و مبلغش هنوز در «مرور روز» " +
                    "و گزارش مالی است.")
            // The title count covers all three groups, including the ambiguous records, which no
            // picker offers.
            val total = found.relinks.size + found.ambiguousLabels.size + found.deletable.size
            // When only ambiguous records were found, the button reads as close and the callback
            // below opens nothing.
            GlassDialog.showMessage(
                activity,
                "${PersianDateUtils.toPersianDigits(total.toString())} مورد پیدا شد",
                sections.joinToString("\n\n") +
                    if (found.relinks.isNotEmpty() || found.deletable.isNotEmpty())
                        "\n\nدر مرحله بعد خودتان انتخاب می‌کنید. پیش از حذف حتماً از تنظیمات پشتیبان " +
                            "بگیرید؛ حذف قابل بازگشت نیست." else "",
                if (found.relinks.isEmpty() && found.deletable.isEmpty()) "بستن" else "ادامه",
            ) {
                // The relink picker comes first when there are relinks and opens the delete picker
                // itself afterwards; otherwise the delete picker opens directly, with nothing
                // preselected.
                if (found.relinks.isNotEmpty()) showRelinkPicker(activity, found)
                else if (found.deletable.isNotEmpty()) showPicker(activity, found.deletable, emptySet())
            }
        }
    }

    private fun showRelinkPicker(activity: AppCompatActivity, scan: Scan) {
        val labels = scan.relinks.map { it.label }
        GlassDialog.showMultiSelect(
            context = activity,
            title = "وصل دوباره‌ی سابقه به پذیرش خودش",
            items = labels,
            currentSelection = labels, // all checked: the relink IS the recommendation
            onConfirmed = {
                val chosen = scan.relinks.filter { row -> row.label in it }
                activity.lifecycleScope.launch {
                    // An empty selection skips the database. Otherwise the relinks run in one Room
                    // transaction, and the number of rows each relinkRecord call reports is added
                    // up.
                    val relinked = if (chosen.isEmpty()) 0 else withContext(Dispatchers.IO) {
                        val db = AppDatabase.getInstance(activity)
                        var n = 0
                        db.withTransaction {
                            chosen.forEach { n += db.intakeDao().relinkRecord(it.pair.intakeId, it.pair.recordId) }
                        }
                        n
                    }
                    if (relinked > 0) Toast.makeText(
                        activity,
                        "${PersianDateUtils.toPersianDigits(relinked.toString())} سابقه دوباره به پذیرش خودش وصل شد",
                        Toast.LENGTH_LONG,
                    ).show()
                    // The delete picker reuses the deletable list from the first scan without
                    // scanning again, and it opens even when nothing was relinked.
                    if (scan.deletable.isNotEmpty()) showPicker(activity, scan.deletable, emptySet())
                }
            },
        )
    }

    /**
     * Chosen labels are mapped back to items by exact text. The neutral button reopens the same
     * picker with every label preselected, and it is hidden once all labels are already
     * preselected.
     */
    private fun showPicker(activity: AppCompatActivity, items: List<Item>, preselected: Set<String>) {
        val labels = items.map { it.label }
        GlassDialog.showMultiSelect(
            context = activity,
            title = "سوابق و پذیرش‌های یتیم — انتخاب برای حذف",
            items = labels,
            currentSelection = preselected.toList(),
            neutralButtonText = if (preselected.size == labels.size) null else "انتخاب همه",
            onNeutralClick = { showPicker(activity, items, labels.toSet()) },
            onConfirmed = picked@{ chosen ->
                val toDelete = items.filter { it.label in chosen }
                // An empty choice closes the picker with no confirm dialog and no delete.
                if (toDelete.isEmpty()) return@picked
                GlassDialog.showConfirm(
                    activity,
                    "حذف ${PersianDateUtils.toPersianDigits(toDelete.size.toString())} مورد",
                    "این ${PersianDateUtils.toPersianDigits(toDelete.size.toString())} مورد برای همیشه " +
                        "حذف می‌شود و از «مرور روز»، برآورد کارکرد و گزارش‌ها بیرون می‌رود. ادامه می‌دهید؟",
                    "حذف",
                    "انصراف",
                ) {
                    activity.lifecycleScope.launch {
                        // Cancellation is rethrown; any other throwable is mapped to -1.
                        val deleted = try {
                            // Intake items give the intake ids and record items give the record
                            // ids, so the two id lists reach LinkedDelete separately.
                            LinkedDelete.delete(
                                activity,
                                toDelete.mapNotNull { it.intake?.id },
                                toDelete.mapNotNull { it.recordId },
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            // A failed delete is reported to the user as -1.
                            Log.w("OrphanRecordCleaner", "delete failed", e)
                            -1
                        }
                        // A negative count means the delete threw, and the failure text is shown
                        // instead of a count.
                        Toast.makeText(
                            activity,
                            if (deleted < 0) "حذف انجام نشد؛ چیزی پاک نشد."
                            else "${PersianDateUtils.toPersianDigits(deleted.toString())} مورد حذف شد",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            },
        )
    }

    /**
     * A proposed relink: the label shown in the relink picker and the matched intake and record
     * ids it stands for.
     */
    private class Relink(val label: String, val pair: OrphanMatchRules.Pair)
    /**
     * The three groups one scan produces; ambiguous records keep only their labels, since they are
     * shown but never acted on.
     */
    private class Scan(
        val relinks: List<Relink>,
        val ambiguousLabels: List<String>,
        val deletable: List<Item>,
    ) {
        /**
         * True only when all three groups are empty, which makes start show the nothing-found
         * message and stop.
         */
        val isEmpty: Boolean get() = relinks.isEmpty() && ambiguousLabels.isEmpty() && deletable.isEmpty()
    }
    /**
     * A delete picker entry that carries either a record id or a whole intake, never both, so that
     * delete can split the chosen items by kind.
     */
    private class Item(val label: String, val recordId: Long? = null, val intake: Intake? = null)
}
