/*
 * Loads the relay log lines on IO and shows each one as its own TextView in a scrolling dialog
 * with a single close button, or shows a plain message when there are none.
 */
package ir.dordabex.customermanager

import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The relay log — the SMS messages members have sent through this phone.
 */
suspend fun AppCompatActivity.showRelayLog() {
    // loadRelayLogLines swallows exceptions, so a query that fails before reading any row also
    // gives an empty list and shows the same no-messages text.
    val lines = withContext(Dispatchers.IO) { loadRelayLogLines() }
    if (lines.isEmpty()) {
        GlassDialog.showMessage(
            this, "پیامک‌های ارسالی اعضا",
            "هنوز هیچ عضوی از راه این گوشی پیامک نفرستاده است."
        )
        return
    }
    val layout = GroupAccount.vertical(this)
    for (l in lines) {
        TextView(this).apply {
            // Each line already holds a newline between header and body, so one TextView shows
            // both.
            text = l
            textSize = 12.5f
            setTextColor(ContextCompat.getColor(this@showRelayLog, R.color.asa_text_primary))
            setPadding(0, GroupAccount.dp(this@showRelayLog, 6), 0, GroupAccount.dp(this@showRelayLog, 6))
        }.also { layout.addView(it) }
    }
    val scroll = ScrollView(this).apply { addView(layout) }
    GlassDialog.showCustom(this, "پیامک‌های ارسالی اعضا", scroll, "بستن", "") { true }
}
