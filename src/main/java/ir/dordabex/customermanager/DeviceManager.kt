package ir.dordabex.customermanager

import android.content.Context
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.UUID

/**
 * Device registration + remote device management for the app-internal
 * licence (مدیریت دستگاه‌ها).
 *
 * Two identities:
 *  • device_id  — returned at registration and cached locally.
 *  • device_fingerprint — the stable identity of THIS device, sent with the
 *    licence key on list/revoke calls for key plans.
 *
 * GROUP plans authenticate management calls with the workspace session
 * token instead of key + fingerprint, and cannot register from here.
 */
object DeviceManager {

    private const val PREFS_NAME = "garageos_device"
    private const val KEY_FINGERPRINT = "device_fingerprint"
    private const val KEY_REGISTERED = "registered_for_key"
    private const val KEY_DEVICE_ID = "device_id"

    data class DeviceInfo(
        val id: String,
        val name: String,
        val fingerprint: String,
        val isThisDevice: Boolean,
        // The seat's workspace member name ("" when the server sends none).
        val memberName: String = "",
    )

    sealed class ListResult {
        data class Ok(val devices: List<DeviceInfo>) : ListResult()
        data class Failed(val message: String) : ListResult()
    }

    sealed class Result {
        object Success : Result()
        data class LimitReached(val max: Long) : Result()
        data class Failed(val message: String) : Result()
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** THIS device's stable management identity, generated once and then
     *  kept in prefs. */
    fun fingerprint(ctx: Context): String {
        val p = prefs(ctx)
        val saved = p.getString(KEY_FINGERPRINT, "").orEmpty()
        // A stored fingerprint always wins, so the identity never changes later, even if
        // ANDROID_ID or the model string would now give a different value.
        if (saved.isNotBlank()) return saved
        val androidId = (try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }).orEmpty()
        // No ANDROID_ID → fall back to a generated id, persisted below like
        // any other so the device keeps one stable identity.
        val idPart = androidId.ifBlank { UUID.randomUUID().toString() }.take(16)
        val modelPart = Build.MODEL.filter { it.isLetterOrDigit() }.take(8)
        // Format is "and-" + 16 id chars + "-" + up to 8 letters/digits of the model, e.g. model
        // "SM-A515F" gives the tail "SMA515F".
        val fp = "and-$idPart-$modelPart"
        p.edit().putString(KEY_FINGERPRINT, fp).apply()
        return fp
    }

    /** Human-readable device label sent at registration: the hardware
     *  manufacturer and model, prefixed with the workshop name when one is
     *  set. */
    fun deviceName(ctx: Context): String {
        val workshop = WorkshopPrefs.getWorkshopName(ctx)
        val hardware = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }.joinToString(" ")
        return when {
            // Blank manufacturer and model fall back to a fixed label, with a shorter one when the
            // workshop name is prefixed.
            workshop.isBlank() -> hardware.ifBlank { "دستگاه اندروید" }
            else -> "$workshop — ${hardware.ifBlank { "اندروید" }}"
        }
    }

    /** True only when the cached device state for the active key is
     *  ACTIVE; any other state reads as "not registered". */
    fun isRegistered(ctx: Context): Boolean =
        LicenseChecker.getCachedDeviceState(ctx) == LicenseDeviceRules.DeviceState.ACTIVE

    /** The server-assigned device id from the last successful registration. */
    fun cachedDeviceId(ctx: Context): String =
        prefs(ctx).getString(KEY_DEVICE_ID, "").orEmpty()

    /** Drops the cached registration + which-key marker. Called when THIS
     *  device has been revoked. */
    fun clear(ctx: Context) {
        // The fingerprint is kept, so a later re-registration reuses the same identity.
        prefs(ctx).edit()
            .remove(KEY_REGISTERED)
            .remove(KEY_DEVICE_ID)
            .apply()
    }

    private fun isGroup(ctx: Context): Boolean =
        LicenseDeviceRules.isGroup(LicenseChecker.getCachedPlanCode(ctx))

    /** Query-string identity + optional workspace header for a management
     *  call: a GROUP member's call carries only the workspace session
     *  token; key plans carry only key + fingerprint. */
    internal fun authFor(ctx: Context, firstParam: Boolean): Pair<String, String?> =
        if (isGroup(ctx)) {
            "" to WorkspacePrefs.token(ctx)
        } else {
            // A key plan's identity is appended either as the first query parameter or after an
            // existing one.
            val q = if (firstParam) "?" else "&"
            "$q" + "license_key=${
                enc(LicenseChecker.getLicenseKey(ctx).orEmpty())
            }&device_fingerprint=${enc(fingerprint(ctx))}" to null
        }

    /** GET /licenses/{key}/devices with the identity from [authFor]. */
    suspend fun listDevices(ctx: Context): ListResult = withContext(Dispatchers.IO) {
        val key = LicenseChecker.getLicenseKey(ctx).orEmpty()
            .ifBlank { return@withContext ListResult.Failed("کلید لایسنس ثبت نشده است") }
        // Read outside the try so rows can be matched against this device's fingerprint when
        // parsing.
        val me = fingerprint(ctx)
        var opened: HttpURLConnection? = null
        try {
            val (q, wsToken) = authFor(ctx, firstParam = true)
            // For GROUP, q is empty and the path carries no query. Identity then travels only in
            // the header.
            val path = "/licenses/${enc(key)}/devices$q"
            val conn = open(ctx, path, "GET", workspaceToken = wsToken).also { opened = it }
            val code = conn.responseCode
            if (code != 200) {
                return@withContext ListResult.Failed(
                    LicenseDeviceRules.errorText(ServerHttp.errorDetail(conn), code)
                )
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            ListResult.Ok(parseDevices(body, me))
        } catch (_: Exception) {
            // Any failure from open or the read ends up with the same connection message, whatever
            // its cause.
            ListResult.Failed("عدم اتصال به سرور لایسنس")
        } finally {
            opened?.disconnect()
        }
    }

    /** Parses the list as a bare array or as {devices:[...]}; REVOKED rows
     *  are left out. */
    private fun parseDevices(body: String, myFingerprint: String): List<DeviceInfo> {
        val arr: JSONArray = try {
            // The shape is picked by the first non-blank character. An unparsable body yields an
            // empty list, which the caller gets as Ok, not Failed.
            if (body.trimStart().startsWith("[")) JSONArray(body)
            else JSONObject(body).optJSONArray("devices") ?: JSONArray()
        } catch (_: Exception) {
            return emptyList()
        }
        val out = mutableListOf<DeviceInfo>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A row without a status counts as ACTIVE; only REVOKED rows are dropped.
            if (o.optString("status", "ACTIVE").equals("REVOKED", ignoreCase = true)) continue
            // Accepts either field spelling. The fingerprint falls back to "" and the id likewise.
            val fp = o.optString("device_fingerprint", o.optString("fingerprint", ""))
            val id = o.optString("id", o.optString("device_id", ""))
            // A row with a blank fingerprint is never marked as this device.
            out += DeviceInfo(
                id = id,
                name = o.optString("device_name", o.optString("name", "دستگاه")),
                fingerprint = fp,
                isThisDevice = fp.isNotBlank() && fp == myFingerprint,
                memberName = o.optString("member_name", ""),
            )
        }
        return out
    }

    /** Registers THIS device for the active key, sending its name and
     *  fingerprint. */
    suspend fun registerThisDevice(ctx: Context): Result = withContext(Dispatchers.IO) {
        val key = LicenseChecker.getLicenseKey(ctx).orEmpty()
        if (key.isBlank()) return@withContext Result.Failed("کلید لایسنس ثبت نشده است")
        // GROUP devices are not registered from here.
        if (isGroup(ctx)) {
            // Code 0 because no HTTP request was made.
            return@withContext Result.Failed(LicenseDeviceRules.errorText("WORKSPACE_LOGIN_REQUIRED", 0))
        }
        // Read before the request, so LimitReached reports the local entitlement's maximum, not a
        // number from the server.
        val max = EntitlementManager.maxDevices(ctx)
        var opened: HttpURLConnection? = null
        try {
            val path = "/licenses/${enc(key)}/devices" +
                "?device_name=${enc(deviceName(ctx))}&device_fingerprint=${enc(fingerprint(ctx))}"
            val conn = open(ctx, path, "POST", null).also { opened = it }
            val code = conn.responseCode
            when (code) {
                in 200..299 -> {
                    var deviceId = ""
                    try {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        deviceId = JSONObject(body).run {
                            optString("device_id", optString("id", ""))
                        }
                    } catch (_: Exception) {
                        // registered server-side; the pref write below
                        // still lands with an empty device id.
                    }
                    // Write the pointer, then mark the cached device state
                    // ACTIVE so isRegistered() turns true right away.
                    prefs(ctx).edit()
                        .putString(KEY_REGISTERED, key)
                        .putString(KEY_DEVICE_ID, deviceId)
                        .apply()
                    // Set after the prefs write so isRegistered() turns true without waiting for a
                    // licence check.
                    LicenseChecker.setCachedDeviceState(ctx, "ACTIVE")
                    Result.Success
                }
                // 409 is taken as "device limit reached"; any other non-2xx goes through the
                // server's error detail.
                409 -> Result.LimitReached(max)
                else -> Result.Failed(
                    LicenseDeviceRules.errorText(ServerHttp.errorDetail(conn), code)
                )
            }
        } catch (_: Exception) {
            // Same catch-all as listDevices; a 2xx that fails to parse is handled inside and still
            // counts as Success.
            Result.Failed("عدم اتصال به سرور لایسنس")
        } finally {
            opened?.disconnect()
        }
    }

    /** Revokes a device (frees its seat) — key + fingerprint identity for
     *  key plans, workspace-token header for GROUP. If it was THIS device,
     *  forget the local registration and, for key plans, mark the cached
     *  device state REVOKED. */
    suspend fun revokeDevice(ctx: Context, deviceId: String): Result = withContext(Dispatchers.IO) {
        // Rejected up front: a blank id would build a malformed path. This also means an empty
        // cached id can never match below.
        if (deviceId.isBlank()) return@withContext Result.Failed("شناسه دستگاه نامعتبر است")
        var opened: HttpURLConnection? = null
        try {
            val (q, wsToken) = authFor(ctx, firstParam = true)
            val path = "/devices/${enc(deviceId)}/revoke$q"
            val conn = open(ctx, path, "POST", workspaceToken = wsToken).also { opened = it }
            val code = conn.responseCode
            if (code in 200..299) {
                // Local state is cleared only when the revoked id equals the cached one. If
                // registration saved an empty id, revoking this device leaves the local
                // registration in place.
                if (deviceId == cachedDeviceId(ctx)) {
                    clear(ctx)
                    // A GROUP member's cached licence state is left as is;
                    // only key plans mark it REVOKED.
                    if (!isGroup(ctx)) {
                        LicenseChecker.setCachedDeviceState(
                            ctx, "REVOKED", "REVOKED_BY_DEVICE"
                        )
                    }
                }
                Result.Success
            } else {
                Result.Failed(LicenseDeviceRules.errorText(ServerHttp.errorDetail(conn), code))
            }
        } catch (_: Exception) {
            Result.Failed("عدم اتصال به سرور لایسنس")
        } finally {
            opened?.disconnect()
        }
    }

    // ── internal ─────────────────────────────────────────────────────────────

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** ServerHttp.open with the optional workspace-token header (GROUP
     *  auth). POST requests are sent without a body: the identity travels
     *  in the query string. */
    private fun open(
        ctx: Context, path: String, method: String, workspaceToken: String?,
    ): HttpURLConnection {
        val conn = ServerHttp.open(ctx, path, method)
        // Only set for GROUP calls; key plans pass null and send no header.
        if (workspaceToken != null) conn.setRequestProperty("X-Workspace-Token", workspaceToken)
        // No body is written, so doOutput stays off even for POST.
        if (method == "POST") conn.doOutput = false
        return conn
    }
}
