package ir.dordabex.customermanager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Keeps the ready-delivery form state in a `SavedStateHandle` and runs the
 * delivery write in `viewModelScope`; the `SaveGate`, restored from the saved
 * delivered customer id, blocks a second delivery.
 */
class ReadyDeliveryFormViewModel(
    app: android.app.Application,
    private val h: SavedStateHandle
) : AndroidViewModel(app) {

    /**
     * The gate itself is not saved; init rebuilds its state from the "rd_done" key.
     */
    val gate = SaveGate()

    var headerExpanded: Boolean
        get() = h.get<Boolean>("rd_hdr") ?: false
        set(v) { h.set("rd_hdr", v) }

    var deliveryDateMillis: Long
        get() = h.get<Long>("rd_date") ?: 0L
        set(v) { h.set("rd_date", v) }

    var askPeriodicState: Int
        get() = h.get<Int>("rd_periodic") ?: -1
        set(v) { h.set("rd_periodic", v) }

    /**
     * Shares the "rd_done" key with deliveredCustomerId, so setting the id after success reaches
     * observers.
     */
    val deliveredLive: LiveData<Long> = h.getLiveData("rd_done", 0L)

    private var deliveredCustomerId: Long
        get() = h.get<Long>("rd_done") ?: 0L
        set(v) { h.set("rd_done", v) }

    @Volatile var persisting = false
        private set

    init {
        // Only an id above 0 counts as delivered, so a customerId of 0 would not block a
        // redelivery after restore.
        gate.restore(deliveredCustomerId > 0L)
    }

    fun deliver(intake: Intake, labor: Long, showMoney: Boolean, deliveredAt: Long) {
        // When begin() refuses, the call returns without touching persisting.
        if (!gate.begin()) return
        persisting = true
        viewModelScope.launch {
            try {
                val app = getApplication<android.app.Application>()
                try {
                    val db = AppDatabase.getInstance(app)
                    // Re-reads the stored row so fields changed since the screen loaded are kept;
                    // falls back to the passed intake if no row exists.
                    val current = db.intakeDao().getById(intake.id) ?: intake
                    val updated = current.copy(
                        status = "DELIVERED",
                        deliveredAt = deliveredAt,
                        laborCost = if (showMoney) labor else current.laborCost
                    )
                    db.intakeDao().update(updated)

                    IntakeToHistoryHelper.archiveDeliveredIntake(app, updated)
                    // Only mark the gate done once the update and the archive
                    // have both landed; a failure calls fail() so the user can retry.

                    gate.succeed()
                    deliveredCustomerId = intake.customerId
                } catch (_: Exception) {
                    gate.fail()
                    android.widget.Toast.makeText(
                        app,
                        "ثبت تحویل ممکن نشد؛ دوباره تلاش کنید",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // Cleared on both success and failure.
                persisting = false
            }
        }
    }
}
