/*
 * Fetches SyncEngine's rejected rows and returns an empty list instead of throwing when the lookup
 * fails; it does not switch dispatcher, so the caller picks the thread.
 */
package ir.dordabex.customermanager

import androidx.appcompat.app.AppCompatActivity
import kotlin.collections.emptyList

suspend fun rejectedRowsOrEmpty(a: AppCompatActivity): List<SyncEngine.RejectedRow> {
        return try { SyncEngine.rejectedRows(a) } catch (_: Exception) { emptyList() }
    }
