/*
 * Holds the service-management form's state in SavedStateHandle: the checked set, pending periodic
 * flags, and a saved flag that savedLive reports. save() runs only when gate.begin() allows it. It
 * then launches a coroutine that stores the enabled services, records an owner edit, writes each
 * periodic flag through the DAO and refreshes the periodic catalog. The saved flag is set only
 * after all of that succeeds.
 */
package ir.dordabex.customermanager

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * پیش‌نویس فرم مدیریت خدمات؛ وضعیت فرم در SavedStateHandle نگه داشته می‌شود.
 */
class ManageServicesFormViewModel(
    app: Application,
    private val h: SavedStateHandle,
) : AndroidViewModel(app) {

    val savedLive: LiveData<Boolean> = h.getLiveData(KEY_SAVED, false)

    /** گارد ذخیره؛ از وضعیت ذخیره‌شده بازیابی می‌شود. */
    val gate = SaveGate().also { it.restore(h.get<Boolean>(KEY_SAVED) ?: false) }

    var checked: Set<String>?
        get() = h.get<ArrayList<String>>(KEY_CHECKED)?.toSet()
        set(v) {
            // Null removes the key, so the getter returns null instead of an empty set.
            if (v == null) {
                h.remove<ArrayList<String>>(KEY_CHECKED)
            } else {
                h.set(KEY_CHECKED, ArrayList(v))
            }
        }

    /** تغییرات ادواری که تا ذخیره در پیش‌نویس جمع می‌شوند؛ هر ورودی به شکل «شناسه=۰/۱» نگه داشته می‌شود. */
    val periodicChanges: Map<String, Boolean>
        get() {
            val list = h.get<ArrayList<String>>(KEY_PERIODIC) ?: ArrayList()
            // Splitting at the last '=' keeps ids that contain '='. For example, "a=b=1" becomes
            // "a=b" to true. If an id appears twice, associate keeps the later entry.
            return list.associate { val i = it.substringBeforeLast('='); i to (it.substringAfterLast('=') == "1") }
        }

    fun setPeriodic(serviceId: String, periodic: Boolean) {
        val m = periodicChanges.toMutableMap()
        m[serviceId] = periodic
        // Rewrites the whole list from the map, so each id is stored exactly once.
        h.set(KEY_PERIODIC, ArrayList(m.map { (k, v) -> "$k=${if (v) 1 else 0}" }))
    }

    /** ذخیرهٔ خدمات فعال و تغییرات ادواری؛ فقط اگر گارد اجازه دهد. */
    fun save(enabled: List<String>) {
        if (!gate.begin()) return
        // This snapshot is taken before launching, so setPeriodic calls made during the save do
        // not change what is written.
        val periodics = periodicChanges
        viewModelScope.launch {
            val app = getApplication<Application>()
            try {
                ServiceCatalogPrefs.setEnabledServices(app, enabled.distinct())
                WorkshopProfileSync.markOwnerEdit(app)
                val dao = AppDatabase.getInstance(app).serviceCatalogDao()
                periodics.forEach { (id, p) -> dao.setPeriodic(id, p) }
                PeriodicServiceCatalog.refresh(app)
                Toast.makeText(app, "${enabled.distinct().size} خدمت فعال ذخیره شد", Toast.LENGTH_SHORT).show()
                gate.succeed()
                // Setting this after gate.succeed() also updates savedLive. A failed save leaves
                // it unchanged.
                h.set(KEY_SAVED, true)
            } catch (e: Exception) {
                gate.fail()
                Toast.makeText(app, "ذخیره ممکن نشد؛ دوباره تلاش کنید", Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        private const val KEY_SAVED = "ms_saved"
        private const val KEY_CHECKED = "ms_checked"
        private const val KEY_PERIODIC = "ms_periodic"
    }
}
