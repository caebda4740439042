package ir.dordabex.customermanager

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Sends GET and POST requests to the server's license endpoints and turns the replies into JSON
 * objects. Each request is opened through ServerHttp and gets a workspace token header when the
 * cached plan is GROUP or TEAM. One shared reader throws ServerError for any non-2xx status. POST
 * bodies gain the device fingerprint unless the caller already set one, and fetchActions builds
 * its query from the stored license key and that fingerprint.
 */
object LicenseActionsClient {

    /** آیا پلن ذخیره‌شده گروه/تیم است؟ */
    private fun isGroup(ctx: Context): Boolean =
        LicenseChecker.getCachedPlanCode(ctx).uppercase() in setOf("GROUP", "TEAM")

    /** هدر توکن کارگاه را اضافه می‌کند (فقط برای گروه/تیم). */
    private fun applyAuth(ctx: Context, conn: java.net.HttpURLConnection) {
        // Plan codes match case-insensitively, and a missing token means no header is sent.
        if (isGroup(ctx)) WorkspacePrefs.token(ctx)?.let {
            conn.setRequestProperty("X-Workspace-Token", it)
        }
    }

    fun deviceQuery(ctx: Context): String =
        "device_fingerprint=" + Uri.encode(DeviceManager.fingerprint(ctx))

    fun get(ctx: Context, pathWithQuery: String): JSONObject {
        val conn = ServerHttp.open(ctx, pathWithQuery, "GET")
        applyAuth(ctx, conn)
        return read(conn)
    }

    fun post(ctx: Context, path: String, body: JSONObject): JSONObject {
        val conn = ServerHttp.open(ctx, path, "POST")
        applyAuth(ctx, conn)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // The fingerprint is put into the caller's JSONObject itself, so the passed body is
        // changed.
        if (!body.has("device_fingerprint"))
            body.put("device_fingerprint", DeviceManager.fingerprint(ctx))
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return read(conn)
    }

    private fun read(conn: java.net.HttpURLConnection): JSONObject {
        if (conn.responseCode !in 200..299)
            // The server's error detail becomes the code; when it is blank, status 403, for
            // example, gives the code HTTP_403.
            throw ServerError(ServerHttp.errorDetail(conn).ifBlank { "HTTP_${conn.responseCode}" }, conn.responseCode)
        return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
            .use { JSONObject(it.readText()) }
    }

    /** اکشن‌های لایسنس فعلی از سرور (بدون کلید لایسنس null). */
    fun fetchActions(ctx: Context): PurchaseModes.Actions? {
        // A missing or blank key returns null without any network call.
        val key = LicenseChecker.getLicenseKey(ctx)?.takeIf { it.isNotBlank() } ?: return null
        return PurchaseModes.parse(
            get(ctx, "/app/license-actions?license_key=${Uri.encode(key)}&${deviceQuery(ctx)}")
        )
    }

    /** پیام فارسی یک خطای عملکرد. */
    fun friendly(e: Throwable): String = if (e is ServerError)
        /**
         * A code with no known text falls back to a fixed message with the code appended in
         * parentheses.
         */
        PurchaseModes.errorText(e.code) ?: "\u062e\u0637\u0627\u06cc \u0633\u0631\u0648\u0631 (${e.code})"
    else UserMessages.friendly(e)

    class ServerError(val code: String, val http: Int) : Exception(code)
}
