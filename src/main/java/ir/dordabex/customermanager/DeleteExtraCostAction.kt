/*
 * Deletes one extra cost through the DAO as a suspend call.
 */
package ir.dordabex.customermanager

/** حذف هزینه. */
private class DeleteExtraCostAction(
    private val dao: RepairWorkDao,
    private val cost: RepairExtraCost,
) {
    suspend operator fun invoke() { dao.deleteExtraCost(cost) }
}
