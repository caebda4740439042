/*
 * Captures the database, pulled change array, shared mutable changed flag, context and recovery
 * flag, then forwards all five unchanged to SyncEngine.runBatch when run.
 */
package ir.dordabex.customermanager

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/** Runnable that hands its captured state to SyncEngine. */
class ApplyPulledChanges(
    val database: SupportSQLiteDatabase,
    val changes: JSONArray,
    val changed: Ref.BooleanRef,
    val context: Context,
    val recovering: Boolean
) : Runnable {
    override fun run() {
        SyncEngine.runBatch(database, changes, changed, context, recovering)
    }
}
