package ir.dordabex.customermanager

import android.location.Location
import android.location.LocationManager

// Newest last-known fix from the network and GPS providers, without requesting updates.
class LastKnownLocationFinder(private val locationManager: LocationManager) {
    /**
     * The fix with the newest timestamp wins. Returns null when neither provider has one.
     */
    fun find(): Location? =
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .mapNotNull {
                // A provider the app lacks permission for is skipped instead of failing the whole
                // lookup.
                try {
                    locationManager.getLastKnownLocation(it)
                } catch (e: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }
}
