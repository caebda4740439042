/*
 * Gets a device location with only coarse permission and posts it with the license key to the
 * license server, and tracks how long a send has been pending for a one-time reminder. current
 * prefers the newest cached fix from the enabled network and GPS providers. Only when that fix is
 * 30 minutes old or older does it request one update from the first enabled provider, waiting at
 * most 8 seconds. sendForLicense runs on the IO dispatcher, calls current, and clears the pending
 * mark on a 2xx reply. markPending, secondChanceDue and markSecondAsked drive a reminder that
 * falls due once three days pass without a successful send.
 */
package ir.dordabex.customermanager

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// دسترسی از نوع «تقریبی» کافی است. بهترین محل موجود
// (آخرین موقعیت ارائه‌دهندگان + در صورت لزوم درخواست تک‌نوبتی) به سرور لایسنس
// فرستاده می‌شود.
object WorkshopLocation {

    // اگر آخرین موقعیت از این مدت تازه‌تر باشد همان کافی است
    private const val FRESH_MS = 30L * 60L * 1000L

    private const val PREFS = "workshop_location"
    /**
     * A stored 0 means nothing is pending; markPending and clearPending both rely on that.
     */
    private const val KEY_PENDING_SINCE = "pending_since"
    private const val KEY_SECOND_ASKED = "second_asked"

    // پس از ۳ روز بدون ارسال، مدیر یک‌بار دیگر یادآوری می‌شود
    private const val SECOND_CHANCE_AFTER_MS = 3L * 24 * 60 * 60 * 1000

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // بهترین موقعیت فعلی یا null. بدون مجوز یا موقعیت، null برمی‌گردد.
    suspend fun current(ctx: Context): Location? {
        if (!hasPermission(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // Network comes first, so it is chosen for a fresh request when both providers are
        // enabled; a provider whose check throws counts as disabled.
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter {
                try {
                    lm.isProviderEnabled(it)
                } catch (e: Exception) {
                    false
                }
            }

        // آخرین موقعیت‌های ذخیره‌شده — بدون هزینه باتری
        val cached = providers
            .mapNotNull {
                try {
                    lm.getLastKnownLocation(it)
                } catch (e: Exception) {
                    null
                }
            }
            .maxByOrNull { it.time }
        // For example, a fix 10 minutes old returns at once, while one 45 minutes old falls
        // through but stays as the fallback.
        if (cached != null && System.currentTimeMillis() - cached.time < FRESH_MS) return cached

        // خبری از موقعیت تازه نیست: یک اندازه‌گیری تک‌نوبتی با سقف ۸ ثانیه
        val provider = providers.firstOrNull() ?: return cached
        // On timeout this yields null and the older cached fix is returned; the timeout cancels
        // the inner coroutine, which triggers the listener removal below.
        val fresh = withTimeoutOrNull(8_000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(l: Location) {
                        // The isActive guard prevents a second resume when a callback arrives
                        // after a timeout or a failed request.
                        if (cont.isActive) cont.resume(l)
                    }

                    @Deprecated("deprecated in API")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }
                try {
                    // Callbacks are delivered on the main looper, so the calling thread needs no
                    // looper of its own.
                    lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                } catch (e: Exception) {
                    // A failed request resumes with null immediately instead of waiting out the 8
                    // seconds.
                    if (cont.isActive) cont.resume(null)
                }
                cont.invokeOnCancellation {
                    try {
                        lm.removeUpdates(listener)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return fresh ?: cached
    }

    // === یادآوری سه‌روزه ===

    // زمان شروع انتظار فقط یک‌بار ثبت می‌شود
    fun markPending(ctx: Context) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Keeps the earliest timestamp, so repeated calls do not push the three-day deadline
        // later.
        if (p.getLong(KEY_PENDING_SINCE, 0L) == 0L) {
            p.edit().putLong(KEY_PENDING_SINCE, System.currentTimeMillis()).apply()
        }
    }

    fun clearPending(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_PENDING_SINCE, 0L).apply()
    }

    fun secondChanceDue(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val since = p.getLong(KEY_PENDING_SINCE, 0L)
        // Due only when a send is pending, the reminder has not been shown, more than 3 days have
        // elapsed and a license key exists; for example, pending since hour 0 becomes due after
        // hour 72.
        return since > 0L &&
            !p.getBoolean(KEY_SECOND_ASKED, false) &&
            System.currentTimeMillis() - since > SECOND_CHANCE_AFTER_MS &&
            LicenseChecker.getLicenseKey(ctx) != null
    }

    /**
     * Nothing in this object resets the flag, so secondChanceDue stays false after this call.
     */
    fun markSecondAsked(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SECOND_ASKED, true).apply()
    }

    // ارسال پس‌زمینه به سرور لایسنس. true = ارسال موفق.
    suspend fun sendForLicense(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns false with no network work when there is no key or no location.
        val key = LicenseChecker.getLicenseKey(ctx) ?: return@withContext false
        val loc = current(ctx) ?: return@withContext false
        var conn: HttpURLConnection? = null
        try {
            // trimEnd prevents a double slash when the configured URL ends with '/'.
            val url = URL(LicenseChecker.getApiUrl(ctx).trimEnd('/') + "/app/location")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Content-Type", "application/json")
                ServerHttp.apply(ctx, this)
                doOutput = true
            }
            conn.outputStream.use { os ->
                val body = JSONObject()
                    .put("license_key", key)
                    .put("latitude", loc.latitude)
                    .put("longitude", loc.longitude)
                    .put("accuracy_m", loc.accuracy.toDouble())
                    .toString()
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            // Only a 2xx reply clears the pending mark, so failed sends keep the reminder clock
            // running.
            val ok = conn.responseCode in 200..299
            if (ok) clearPending(ctx)
            ok
        } catch (e: Exception) {
            false
        } finally {
            // Runs on success, failure and early return alike, releasing the connection.
            conn?.disconnect()
        }
    }
}
