/*
 * Loads the rejected sync changes on the IO dispatcher and, back on the caller's context, shows
 * either a plain message when there are none or a scrolling dialog. The dialog has an intro line
 * and then, for each change, a bold heading with the table label, optional title and time,
 * followed by a line with the reason and this phone's version. The dialog's first button clears
 * the list.
 */
package ir.dordabex.customermanager

import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** بارخوانی ردشده‌ها روی IO و نمایش. */
suspend fun AppCompatActivity.showRejectedChanges() {
    // Only the read runs on IO; withContext resumes on the caller's context, which must be the
    // main thread for the TextView work below.
    val rows = withContext(Dispatchers.IO) {
        rejectedRowsOrEmpty(this@showRejectedChanges)
    }
    if (rows.isEmpty()) {
        GlassDialog.showMessage(this, "تغییرهای ردشده", "هیچ تغییری رد نشده است.")
        return
    }
    val layout = GroupAccount.vertical(this)
    TextView(this).apply {
        text = "این تغییرها به سرور نرسیدند یا نسخه‌ی تعمیرگاه جایشان آمد. اگر لازم است، همان‌ها را دوباره وارد کنید."
        textSize = 12.5f
        setTextColor(ContextCompat.getColor(this@showRejectedChanges, R.color.asa_text_secondary))
        setPadding(0, 0, 0, GroupAccount.dp(this@showRejectedChanges, 8))
    }.also { layout.addView(it) }
    for (row in rows) {
        val r = row.r
        TextView(this).apply {
            val title = SyncProtocol.title(r)
            // A blank title drops the colon part, so the heading is just the table label with the
            // time on a second line.
            text = SyncProtocol.tableLabel(r.table) + (if (title.isBlank()) "" else ": $title") +
                "\n${PersianDateUtils.formatWithTime(r.at)}"
            textSize = 14f
            // Each heading is bold at 14sp with top padding, which separates it from the change
            // above.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@showRejectedChanges, R.color.asa_text_primary))
            setPadding(0, GroupAccount.dp(this@showRejectedChanges, 8), 0, 0)
        }.also { layout.addView(it) }
        TextView(this).apply {
            val mine = SyncProtocol.localSummary(r)
            // When the local summary is blank, only the reason is shown.
            text = SyncProtocol.reason(r) +
                (if (mine.isBlank()) "" else "\nنسخه‌ی این گوشی: $mine")
            textSize = 12.5f
            setTextColor(ContextCompat.getColor(this@showRejectedChanges, R.color.asa_text_primary))
            setPadding(0, GroupAccount.dp(this@showRejectedChanges, 2),
                0, GroupAccount.dp(this@showRejectedChanges, 8))
        }.also { layout.addView(it) }
    }
    val scroll = ScrollView(this).apply { addView(layout) }
    GlassDialog.showCustom(this, "تغییرهای ردشده", scroll, "پاک کردن فهرست", "بستن") {
        // The rows are cleared on IO without waiting; the dialog closes at once.
        ClearRejectedAction(this@showRejectedChanges)()
        GroupAccount.toast(this@showRejectedChanges, "پاک شد")
        true
    }
}
