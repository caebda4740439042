package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the business license key against the license server.
 *
 * A cached status + timestamp support an offline grace period (see [OFFLINE_GRACE_DAYS]).
 */
object LicenseChecker {

    private const val PREFS_NAME = "garageos_license"
    private const val KEY_API_URL = "api_url"
    private const val KEY_APP_API_KEY = "app_api_key"
    private const val KEY_LICENSE_KEY = "license_key"
    private const val KEY_LAST_STATUS = "last_status"
    private const val KEY_LAST_CHECK = "last_check_millis"
    private const val KEY_PLAN_NAME = "plan_name"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_TENANT_NAME = "tenant_name"
    private const val KEY_PLAN_CODE = "plan_code"
    private const val KEY_TERM_TYPE = "term_type"
    private const val KEY_GRACE_UNTIL = "grace_until"
    private const val KEY_SOURCE = "source"
    private const val KEY_ENTITLEMENTS = "entitlements_json"
    private const val KEY_NOTICE = "notice_json"
    private const val KEY_DEVICE_STATUS = "device_status"
    private const val KEY_DEVICE_REASON = "device_revoked_reason"
    private const val KEY_ONLINE = "online_json"
    private const val KEY_TERMS_PENDING = "terms_pending"
    private const val KEY_TERMS_REASON = "terms_pending_reason"

    private const val KEY_MAX_SEEN = "max_seen_millis"

    private const val DAY_MILLIS = 86_400_000L

    // Offline grace period (days): how long a cached ACTIVE result keeps working without network.
    private const val OFFLINE_GRACE_DAYS = 7

    // Maximum age (days) of the last check for the cached status to count as fresh.
    const val PAID_FEATURES_OFFLINE_DAYS = 14

    // Cached reason for a device revocation, or null when blank.
    fun getCachedDeviceRevokeReason(ctx: Context): String? =
        prefs(ctx).getString(KEY_DEVICE_REASON, null)?.takeIf { it.isNotBlank() }

    // Server-reported "terms not accepted" flag and its reason.
    fun isTermsPending(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_TERMS_PENDING, false)
    fun setTermsPending(ctx: Context, pending: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_TERMS_PENDING, pending).apply()
    }
    fun getTermsPendingReason(ctx: Context): TermsRules.Reason =
        TermsRules.reasonFromStored(prefs(ctx).getString(KEY_TERMS_REASON, null))

    // Cached "online" descriptor from the last check; null JSON when absent or malformed.
    fun getOnline(ctx: Context): ContractRules.Online {
        val s = prefs(ctx).getString(KEY_ONLINE, null)
        val json = s?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        return ContractRules.onlineFrom(json)
    }

    // Cached device status from the last check.
    fun getCachedDeviceState(ctx: Context): LicenseDeviceRules.DeviceState =
        LicenseDeviceRules.parse(prefs(ctx).getString(KEY_DEVICE_STATUS, null))

    fun setCachedDeviceState(ctx: Context, status: String, reason: String? = null) {
        prefs(ctx).edit().putString(KEY_DEVICE_STATUS, status).putString(KEY_DEVICE_REASON, reason ?: "").apply()
    }

    internal fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getApiUrl(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_API_URL, "").orEmpty().trim()
        if (ServerUrlRules.acceptStoredUrl(stored, "https://api.licensing.example", isRelease())) {
            return stored.trimEnd(*charArrayOf())
        }
        // A rejected stored URL is dropped.
        if (stored.isNotBlank()) {
            prefs(ctx).edit().remove(KEY_API_URL).apply()
        }
        return "https://api.licensing.example".trimEnd(*charArrayOf())
    }

    fun setApiUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_API_URL, url.trimEnd(*charArrayOf())).apply()
    }

    // Resolve which app key to send.
    fun getAppApiKey(ctx: Context): String {
        val stored = prefs(ctx).getString(KEY_APP_API_KEY, "").orEmpty()
        return ServerUrlRules.chooseAppKey(stored, "", isRelease())
    }

    fun setAppApiKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString(KEY_APP_API_KEY, key).apply()
    }

    fun getLicenseKey(ctx: Context): String? =
        prefs(ctx).getString(KEY_LICENSE_KEY, null)

    // A different license key invalidates this install's device trust: drop the cached device
    // state and the local device, and end any workspace session.
    fun setLicenseKey(ctx: Context, key: String) {
        val changed = getLicenseKey(ctx) != key
        val edit = prefs(ctx).edit().putString(KEY_LICENSE_KEY, key)
        if (changed) {
            // Reset the stale device snapshot — it belonged to the previous key/device.
            edit.remove(KEY_DEVICE_STATUS).remove(KEY_DEVICE_REASON)
        }
        edit.apply()
        if (changed) {
            DeviceManager.clear(ctx)
            // The old tenant's session must not survive a key change.
            if (WorkspacePrefs.token(ctx) != null) WorkspacePrefs.endSession(ctx, "LICENSE_CHANGED")
        }
    }

    fun clearLicense(ctx: Context) {
        // Clearing a license also drops the bound device — it no longer belongs to anything.
        prefs(ctx).edit()
            .remove(KEY_LICENSE_KEY)
            .remove(KEY_LAST_STATUS)
            .remove(KEY_LAST_CHECK)
            .remove(KEY_PLAN_NAME)
            .remove(KEY_PLAN_CODE)
            .remove(KEY_TERM_TYPE)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_TENANT_NAME)
            .remove(KEY_GRACE_UNTIL)
            .remove(KEY_SOURCE)
            .remove(KEY_ENTITLEMENTS)
            .remove(KEY_NOTICE)
            .remove(KEY_DEVICE_STATUS)
            .remove(KEY_DEVICE_REASON)
            .remove(KEY_TERMS_PENDING)
            .remove(KEY_TERMS_REASON)
            .remove(KEY_ONLINE)
            .apply()
        DeviceManager.clear(ctx)
    }

    fun hasLicenseKey(ctx: Context): Boolean = !getLicenseKey(ctx).isNullOrBlank()
    fun getCachedStatus(ctx: Context): String = prefs(ctx).getString(KEY_LAST_STATUS, "UNKNOWN") ?: "UNKNOWN"
    fun getCachedPlan(ctx: Context): String = prefs(ctx).getString(KEY_PLAN_NAME, "") ?: ""
    fun getCachedPlanCode(ctx: Context): String = prefs(ctx).getString(KEY_PLAN_CODE, "") ?: ""
    fun getCachedExpiry(ctx: Context): String = prefs(ctx).getString(KEY_EXPIRES_AT, "") ?: ""
    fun getCachedTenant(ctx: Context): String = prefs(ctx).getString(KEY_TENANT_NAME, "") ?: ""
    fun getCachedGraceUntil(ctx: Context): String = prefs(ctx).getString(KEY_GRACE_UNTIL, "") ?: ""
    fun getCachedSource(ctx: Context): String = prefs(ctx).getString(KEY_SOURCE, "") ?: ""

    // Cached entitlements from the last check as a flat string map. Empty when absent or malformed.
    fun getCachedEntitlements(ctx: Context): Map<String, String> {
        val raw = prefs(ctx).getString(KEY_ENTITLEMENTS, "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return try {
            val obj = JSONObject(raw)
            obj.keys().asSequence().associateWith { obj.optString(it, "") }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // Cached server notice from the last check, or null when absent or malformed.
    fun getCachedNotice(ctx: Context): JSONObject? {
        val raw = prefs(ctx).getString(KEY_NOTICE, "") ?: ""
        if (raw.isBlank()) return null
        return try { JSONObject(raw) } catch (e: Exception) { null }
    }

    sealed class Result {
        data class Active(
            val planCode: String,
            val planName: String,
            val termType: String,
            val expiresAt: String?,
            val tenantName: String,
        ) : Result()
        data class Suspended(val message: String = "حساب شما تعلیق شده است") : Result()
        data class Expired(val message: String = "اشتراک شما منقضی شده است") : Result()
        data class Revoked(val message: String = "لایسنس شما ابطال شده است") : Result()
        data class Invalid(val message: String = "کلید لایسنس نامعتبر است") : Result()
        object NoKey : Result()
        // allowOffline true => recent ACTIVE cache still inside grace window, user may continue.
        data class NetworkError(val message: String, val allowOffline: Boolean) : Result()
    }

    fun isRelease(): Boolean = true

    // Call the license endpoint and refresh the local cache. On failure, allowOffline tells
    // whether the last cached ACTIVE result is still inside the offline grace window.
    suspend fun check(ctx: Context): Result = withContext(Dispatchers.IO) {
        val key = getLicenseKey(ctx) ?: return@withContext Result.NoKey
        if (key.isBlank()) return@withContext Result.NoKey

        val encodedKey = URLEncoder.encode(key, "UTF-8")
        // The device fingerprint is sent along so the server can report this device's status.
        val deviceFp = URLEncoder.encode(DeviceManager.fingerprint(ctx), "UTF-8")
        val path = "/licenses/$encodedKey?device_fingerprint=$deviceFp"
        try {
            val conn = ServerHttp.open(ctx, path)
            val code = conn.responseCode
            if (code == 200) {
                val body = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(body)
                val status = json.optString("status", "UNKNOWN")

                val plan = json.optJSONObject("plan")
                val planCode = plan?.optString("code", "") ?: ""
                val planName = plan?.optString("name", "") ?: ""
                val termType = json.optString("term_type", "")
                val expiresAt = json.optString("expires_at", null)
                val tenantName = json.optJSONObject("tenant")?.optString("name", "") ?: ""
                val graceUntil = json.optString("grace_until", "")
                val source = json.optString("source", "")
                val entitlements = json.optJSONObject("entitlements")?.toString() ?: ""
                val notice = json.optJSONObject("notice")?.toString() ?: ""
                // Device status is stored as the server sent it; empty when absent.
                val deviceStatus = json.optString("device_status", "")
                val revokeReason = if (json.isNull("device_revoked_reason")) ""
                    else json.optString("device_revoked_reason", "")

                prefs(ctx).edit()
                    .putString(KEY_LAST_STATUS, status)
                    .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
                    .putString(KEY_PLAN_CODE, planCode)
                    .putString(KEY_PLAN_NAME, planName)
                    .putString(KEY_TERM_TYPE, termType)
                    .putString(KEY_EXPIRES_AT, expiresAt ?: "")
                    .putString(KEY_TENANT_NAME, tenantName)
                    .putString(KEY_GRACE_UNTIL, if (graceUntil == "null") "" else graceUntil)
                    .putString(KEY_SOURCE, source)
                    .putString(KEY_ENTITLEMENTS, entitlements)
                    .putString(KEY_NOTICE, notice)
                    .putString(KEY_DEVICE_STATUS, deviceStatus)
                    .putString(KEY_DEVICE_REASON, revokeReason)
                    .putBoolean(KEY_TERMS_PENDING, TermsRules.pendingFrom(json))
                    .putString(KEY_TERMS_REASON, TermsRules.reasonFrom(json).name)
                    .putString(KEY_ONLINE, json.optJSONObject("online")?.toString() ?: "")
                    .apply()

                when (status) {
                    "ACTIVE" -> Result.Active(planCode, planName, termType, expiresAt, tenantName)
                    "SUSPENDED" -> Result.Suspended()
                    "EXPIRED" -> Result.Expired()
                    "REVOKED" -> Result.Revoked()
                    else -> Result.Invalid("وضعیت نامشخص: $status")
                }
            } else {
                when (code) {
                    401 -> return@withContext Result.Invalid("کلید API نامعتبر — تنظیمات را بررسی کنید")
                    404 -> {
                        prefs(ctx).edit().putString(KEY_LAST_STATUS, "INVALID").apply()
                        return@withContext Result.Invalid()
                    }
                    // Server requires a newer app version: surface the upgrade requirement
                    // instead of treating it as a generic server error.
                    426 -> {
                        val offline = checkOfflineGrace(ctx)
                        return@withContext Result.NetworkError("برای ادامه، برنامه را به آخرین نسخه به\u200cروز کنید", allowOffline = offline)
                    }
                }
                // Drain the error body; its content is not used.
                try { conn.errorStream?.bufferedReader()?.readText() } catch (e: Exception) { }
                val offline = checkOfflineGrace(ctx)
                return@withContext Result.NetworkError("خطای سرور ($code)", allowOffline = offline)
            }
        } catch (e: Exception) {
            val offline = checkOfflineGrace(ctx)
            return@withContext Result.NetworkError("عدم اتصال به سرور لایسنس", allowOffline = offline)
        }
    }

    // True if the cached status can be trusted without network. Fails closed on tampering.
    fun isFresh(ctx: Context): Boolean {
        val prefs = prefs(ctx)
        val now = System.currentTimeMillis()
        val maxSeen = prefs.getLong(KEY_MAX_SEEN, 0L)

        // Ratchet the anti-rollback anchor forward (never backward).
        if (now > maxSeen) prefs.edit().putLong(KEY_MAX_SEEN, now).apply()

        // Fail closed: device clock goes backwards beyond tolerance => treat as untrusted.
        if (maxSeen - now > DAY_MILLIS) return false

        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        if (last <= 0L) return false
        if (now - last > PAID_FEATURES_OFFLINE_DAYS * DAY_MILLIS) return false

        val graceUntil = (prefs.getString(KEY_GRACE_UNTIL, "") ?: "")
            .ifBlank { prefs.getString(KEY_EXPIRES_AT, "") ?: "" }
        if (graceUntil.isNotBlank()) {
            try {
                val end = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(graceUntil.take(10))
                if (end != null && now >= end.time + DAY_MILLIS) return false
            } catch (e: Exception) { /* ignore parse errors, fall through */ }
        }
        return true
    }

    // True when a previous successful check within the grace window had status ACTIVE.
    internal fun checkOfflineGrace(ctx: Context): Boolean {
        val last = prefs(ctx).getLong(KEY_LAST_CHECK, 0L)
        val cached = prefs(ctx).getString(KEY_LAST_STATUS, "UNKNOWN") ?: "UNKNOWN"
        if (last == 0L || cached != "ACTIVE") return false

        val graceUntil = (prefs(ctx).getString(KEY_GRACE_UNTIL, "") ?: "")
            .ifBlank { prefs(ctx).getString(KEY_EXPIRES_AT, "") ?: "" }
        if (graceUntil.isNotBlank()) {
            try {
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val end = fmt.parse(graceUntil.take(10))
                if (end != null && System.currentTimeMillis() >= end.time + DAY_MILLIS) {
                    return false
                }
            } catch (_: Exception) { /* ignore */ }
        }

        // Within the offline grace window of the last successful check.
        return System.currentTimeMillis() - last < OFFLINE_GRACE_DAYS * DAY_MILLIS
    }
}
