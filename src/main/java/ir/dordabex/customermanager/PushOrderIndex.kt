/*
 * Maps a table name to its SyncEngine.PUSH_ORDER position, or -1.
 */
package ir.dordabex.customermanager

internal object PushOrderIndex : Function1<String, Int> {
    override fun invoke(type: String): Int {
        return SyncEngine.PUSH_ORDER.indexOf(type)
    }
}
