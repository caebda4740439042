package ir.dordabex.customermanager

import kotlin.comparisons.compareValues

/** Orders entries by push order; deletes come after upserts, in reverse push order. */
class PushAllEntryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val entry = a as SyncEngine.Entry
        val entry1 = b as SyncEngine.Entry
        // Example: a table at index 2 ranks 2 as upsert and 998 as delete. This assumes PUSH_ORDER
        // has fewer than 1000 entries.
        return compareValues(
            if (entry.op == "DELETE") 1000 - SyncEngine.PUSH_ORDER.indexOf(entry.tbl) else SyncEngine.PUSH_ORDER.indexOf(entry.tbl),
            if (entry1.op == "DELETE") 1000 - SyncEngine.PUSH_ORDER.indexOf(entry1.tbl) else SyncEngine.PUSH_ORDER.indexOf(entry1.tbl)
        )
    }
}
