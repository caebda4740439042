package ir.dordabex.customermanager

import android.content.Context
import androidx.room.withTransaction
import java.io.File

/**
 * حذف پذیرش‌ها/سوابق همراه با خود مدارک فیزیکی (عکس پذیرش/تعمیر و PDF). DB داخل
 * transaction؛ فایل‌ها فقط بعد از commit موفق حذف می‌شن تا حذف کامل و اتمیک باشه.
 */
object LinkedDelete {

    /** حذف همه‌ی موارد همراه با فایل‌های مرتبط و برگردوندن تعداد ردیف‌های حذف‌شده. */
    suspend fun delete(
        context: Context,
        intakeIds: Collection<Long>,
        recordIds: Collection<Long>
    ): Int = deleteIn(AppDatabase.getInstance(context), intakeIds, recordIds)

    /**
     * [beforeCommit] داخل transaction و درست قبل از commit اجرا می‌شه و [removeFiles]
     * بعد از commit با فهرست فایل‌ها صدا زده می‌شه. اگه قبل از commit خطا رخ بده
     * هیچ فایلی حذف نمی‌شه.
     */
    internal suspend fun deleteIn(
        db: AppDatabase,
        intakeIds: Collection<Long>,
        recordIds: Collection<Long>,
        beforeCommit: suspend () -> Unit = {},
        removeFiles: (DeleteFilePlan) -> Unit = ::removeFilesNow
    ): Int {
        val photos = mutableListOf<String>()
        val pdfs = mutableListOf<String>()
        var n = 0
        db.withTransaction {
            // distinct() keeps a repeated id from being counted twice, and ids with no row are
            // skipped, so n counts only rows actually deleted.
            intakeIds.distinct().forEach { id ->
                val intake = db.intakeDao().getById(id) ?: return@forEach
                // Photo paths are read while the intake row still exists, before its delete.
                photos += db.repairWorkDao().getPhotosSync(intake.id).map { it.photoUri }
                pdfs += intake.invoicePdfPath
                db.intakeDao().delete(intake)
                n++
            }
            recordIds.distinct().forEach { id ->
                val record = db.serviceRecordDao().getById(id) ?: return@forEach
                pdfs += record.invoicePdfPath
                db.serviceRecordDao().delete(record)
                n++
            }
            beforeCommit()
        }
        // Runs only once withTransaction has returned. A throw inside the block, including from
        // beforeCommit, rolls back the rows and leaves every file in place.
        removeFiles(DeleteFilePlan.of(photos, pdfs))
        return n
    }

    // فقط بعد از commit موفق اجرا می‌شه؛ خطای حذف هر فایل نادیده گرفته می‌شه.
    private fun removeFilesNow(plan: DeleteFilePlan) {
        // Each file gets its own runCatching, so one failure doesn't stop the remaining deletes.
        plan.photos.forEach { runCatching { RepairPhotoStorage.delete(it) } }
        plan.pdfs.forEach { path -> runCatching { File(path).takeIf(File::exists)?.delete() } }
    }
}
