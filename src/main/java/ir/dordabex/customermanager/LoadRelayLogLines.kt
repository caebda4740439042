/*
 * Reads the newest 100 rows of the sms_relay table through Room's raw read helper and turns each
 * into a two-line string: time, sender, phone in Persian digits and a Persian status, then the
 * body on one line. showRelayLog calls it on Dispatchers.IO.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity

/** بارخواندن فهرست روی IO. */
internal fun AppCompatActivity.loadRelayLogLines(): List<String> {
    val out = mutableListOf<String>()
    try {
        val db = AppDatabase.getInstance(this).openHelper.readableDatabase
        db.query(
            "SELECT createdAt, senderName, phone, status, body FROM sms_relay " +
                "ORDER BY createdAt DESC LIMIT 100"
        ).use { c ->
            while (c.moveToNext()) {
                // Known status codes get Persian labels, and any other value is shown as stored.
                val status = when (c.getString(3)) {
                    "SENT" -> "فرستاده شد"
                    "PENDING" -> "در صف"
                    "EXPIRED" -> "منقضی شد"
                    "FAILED" -> "ناموفق"
                    "REJECTED" -> "رد شد (شماره‌ی مشتری نیست)"
                    else -> c.getString(3)
                }
                // تک‌خطی و حداکثر ۸۰ نویسه
                val body = c.getString(4).replace('\n', ' ').let {
                    // A 100-character body becomes its first 80 characters plus an ellipsis, and
                    // one of exactly 80 stays whole.
                    if (it.length > 80) it.take(80) + "…" else it
                }
                out.add(
                    "${PersianDateUtils.formatWithTime(c.getLong(0))} · " +
                        "${c.getString(1)} → ${PersianDateUtils.toPersianDigits(c.getString(2))} · " +
                        "$status\n$body"
                )
            }
        }
    } catch (_: Exception) {
        // در خطا همان ردیف‌های خوانده‌شده برمی‌گردند
    }
    return out
}
