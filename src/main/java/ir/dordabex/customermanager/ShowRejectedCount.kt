/*
 * Reads the rejected-change count on the IO dispatcher, then either labels the given row with that
 * count or hides it.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showRejectedCount(rejectedRow: TextView, a: AppCompatActivity) {
            val rejected = withContext(Dispatchers.IO) {
                // A failed lookup counts as 0, which hides the row instead of showing an error.
                try { SyncEngine.rejectedCount(a) } catch (_: Exception) { 0 }
            }
            // The view updates run back on the caller's dispatcher, so call this from the main
            // thread; for example, a count of 3 is shown through toPersianDigits, while 0 sets
            // GONE and leaves the text as it was.
            if (rejected > 0) rejectedRow.text =
                "تغییرهای ردشده (${PersianDateUtils.toPersianDigits(rejected.toString())})"
            else rejectedRow.visibility = View.GONE
}
