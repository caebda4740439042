package ir.dordabex.customermanager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

/**
 * Info shown for a caller: either a known customer (name, vehicle, intake status,
 * last visit, due reminder), a phone-book contact that is not yet a customer, or
 * an unknown number.
 *
 * Kept free of Android UI types so it can be built on a background thread; the
 * Info then drives [CallerIdNotificationHelper] for the UI.
 */
object CallerIdInfo {

    data class Info(
        val title: String,
        val lines: List<String>,
        val known: Boolean,
        val customerId: Long,
        /** Non-null only when this number is saved in the phone book and is NOT an
         *  existing customer. */
        val contactName: String?
    )

    suspend fun build(context: Context, number: String): Info {
        val db = AppDatabase.getInstance(context)
        /**
         * Lookup uses the number exactly as given. With no customer match, it falls back to a
         * phone-book name or plain unknown-caller info.
         */
        val customer = db.customerDao().findByPhone(number)
            ?: return unknownInfo(context, number)

        val lines = mutableListOf<String>()
        val vehicles = db.vehicleDao().getForCustomerSync(customer.id)
        /**
         * Only the latest intake counts. If that one is DELIVERED, nothing is treated as in the
         * shop, even when older intakes are open.
         */
        val activeIntake = db.intakeDao().getLatestForCustomerSync(customer.id)
            ?.takeUnless { it.status == "DELIVERED" }

        // Prefer the vehicle currently in the shop, otherwise the first one.
        val vehicle = if (activeIntake != null)
            /**
             * If the intake's vehicle is not among the customer's vehicles, the first vehicle is
             * used instead.
             */
            vehicles.firstOrNull { it.id == activeIntake.vehicleId } ?: vehicles.firstOrNull()
        else vehicles.firstOrNull()

        vehicle?.let { v ->
            val plate = if (v.plateNumber.isNotEmpty())
                PlateHelper.displayWithIran(v.plateNumber) else ""
            val extra = if (vehicles.size > 1)
                " (+${formatPersianNumber((vehicles.size - 1).toLong())} خودروی دیگر)" else ""
            // Empty parts are dropped so no bare " — " appears. With three vehicles, the suffix
            // counts two others.
            lines += "${listOf(v.model, plate).filter { it.isNotEmpty() }.joinToString(" — ")}$extra"
        }

        activeIntake?.let { intake ->
            val status = runCatching { IntakeStatus.valueOf(intake.status).label }.getOrDefault("")
            if (status.isNotEmpty()) lines += "الان در تعمیرگاه: $status"
        }

        val history = db.serviceRecordDao().getHistoryForCustomerSync(customer.id)
        /**
         * Picks the newest visit by serviceDate whatever order the DAO returns.
         */
        val lastVisit = history.maxByOrNull { it.serviceDate }
        lastVisit?.let { hist ->
            val reason = hist.serviceType.ifEmpty { "خدمات" }
            lines += "آخرین مراجعه: ${relativeTime(hist.serviceDate)}، $reason"
        }

        val now = System.currentTimeMillis()
        var hasDueReminder = false
        for (r in history) {
            // A dueDate of 0 or less means unset and a future date is not yet due. One match is
            // enough, so the loop stops there.
            if (!r.reminderSent && r.dueDate in 1..now) {
                hasDueReminder = true
                break
            }
        }
        if (hasDueReminder) lines += "یادآوری سرویس سررسید شده"

        return Info(
            title = "تماس از ${customer.name.trim()}",
            lines = lines,
            known = true,
            customerId = customer.id,
            contactName = null
        )
    }

    private fun unknownInfo(context: Context, number: String): Info {
        val name = contactName(context, number)
        return if (name != null) {
            // Phone-book contact that is not a customer yet.
            Info(
                title = "تماس از $name",
                lines = listOf("$number — از مخاطبین، هنوز مشتری ثبت نشده"),
                known = false,
                customerId = 0L,
                contactName = name
            )
        } else {
            Info(
                title = "تماس ورودی",
                lines = listOf("$number — در فهرست مشتریان نیست"),
                known = false,
                customerId = 0L,
                contactName = null
            )
        }
    }

    /**
     * Phone-book display name for this number, or null when the app isn't allowed
     * to read contacts (we fail silent in that case), the lookup fails or the
     * number isn't saved.
     */
    fun contactName(context: Context, number: String): String? {
        if (number.isBlank()) return null
        // Checking the permission first avoids the SecurityException a denied query would throw.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return null
        return try {
            // Encoding keeps characters such as '+' or '#' intact inside the path segment.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.trim()?.takeIf { it.isNotEmpty() } else null
            }
        } catch (e: Exception) {
            // Any lookup failure reads the same as "not saved".
            null
        }
    }

    private fun relativeTime(ms: Long): String {
        // Integer division floors. A future ms gives negative days and lands in the first branch.
        // 45 days shows as 1 month and 400 days as 1 year.
        val days = (System.currentTimeMillis() - ms) / 86_400_000L
        return when {
            days < 1L -> "امروز"
            days < 30L -> "${formatPersianNumber(days)} روز پیش"
            // A month is taken as 30 days and a year as 365.
            days < 365L -> "${formatPersianNumber(days / 30)} ماه پیش"
            else -> "${formatPersianNumber(days / 365)} سال پیش"
        }
    }

    private fun formatPersianNumber(value: Long): String =
        PersianDateUtils.toPersianDigits(value.toString())
}
