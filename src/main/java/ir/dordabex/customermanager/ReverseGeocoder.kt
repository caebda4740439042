/*
 * Turns a location into at most one address, asking the platform Geocoder with a Persian locale.
 */
package ir.dordabex.customermanager

import android.location.Address
import android.location.Geocoder
import android.location.Location

import java.util.Locale

class ReverseGeocoder(private val activity: AddEditCustomerActivity, private val location: Location) {
    fun find(): Address? =
        try {
            Geocoder(activity, Locale("fa"))
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
        } catch (_: Exception) {
            null // شبکهٔ غایب یا خطای سرویس
        }
}
