package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

object ServiceCatalogPrefs {

    private const val PREFS_NAME = "service_catalog_prefs"
    private const val KEY_ENABLED = "enabled_services"
    private const val KEY_INITIALIZED = "initialized"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * On the first read ever, seeds the enabled set from the workshop's
     * existing offered services (WorkshopPrefs). If the workshop offers
     * nothing yet, falls back to enabling the whole catalog.
     */
    private fun ensureInitialized(context: Context) {
        val p = prefs(context)
        // Once the initialized flag is set, the stored list is used as is, even when it is empty.
        if (p.getBoolean(KEY_INITIALIZED, false)) return

        val offered = WorkshopPrefs.getOfferedServices(context)
        val seedFromWorkshop = offered
            .flatMap { ServiceCatalog.servicesOf(it) }
            .distinct()
        // The whole catalog is enabled when nothing is offered or when none of the offered entries
        // map to catalog services.
        val initial = if (offered.isEmpty() || seedFromWorkshop.isEmpty()) {
            ServiceCatalog.allServices()
        } else {
            seedFromWorkshop
        }
        setEnabledServices(context, initial)
        p.edit().putBoolean(KEY_INITIALIZED, true).apply()
    }

    fun getEnabledServices(context: Context): List<String> {
        ensureInitialized(context)
        // A missing key reads as an empty list. Entries come back in stored order.
        val raw = prefs(context).getString(KEY_ENABLED, "[]") ?: "[]"
        val array = JSONArray(raw)
        return (0 until array.length()).map { array.getString(it) }
    }

    fun setEnabledServices(context: Context, services: List<String>) {
        // Duplicates are dropped. The flag is set here too, so a list saved before the first read
        // is never replaced by the seed.
        prefs(context).edit()
            .putString(KEY_ENABLED, JSONArray(services.distinct()).toString())
            .putBoolean(KEY_INITIALIZED, true)
            .apply()
    }

    fun isEnabled(context: Context, service: String): Boolean =
        getEnabledServices(context).contains(service)

    /**
     * Keeps the enabled-services selection in step with the given branches:
     *  - Services belonging to a given branch that aren't enabled yet
     *    get added.
     *  - Catalog services that belong to none of the given branches get
     *    removed. Services outside the catalog (custom ones) are never
     *    touched here.
     */
    fun syncWithBranches(context: Context, branches: List<String>) {
        val current = getEnabledServices(context).toMutableSet()
        val selectedServices = branches.flatMap { ServiceCatalog.servicesOf(it) }.toSet()
        val catalogUniverse = ServiceCatalog.allServices().toSet()

        // Only ever remove catalog services — leave user-added custom
        // services untouched (they're not owned by any branch).
        current.removeAll { it in catalogUniverse && it !in selectedServices }
        current.addAll(selectedServices)

        // The set from toMutableSet keeps insertion order: kept entries stay in place and newly
        // added ones follow.
        setEnabledServices(context, current.toList())
    }
}
