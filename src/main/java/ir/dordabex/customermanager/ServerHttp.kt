package ir.dordabex.customermanager

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * ServerHttp — لایهٔ مرکزی تهیهٔ اتصالات HTTP به سرور.
 *
 * هر درخواست هدر X-App-Version با مقدار [appVersion] را می‌فرستد.
 */
object ServerHttp {
    const val VERSION_HEADER: String = "X-App-Version"

    /**
     * هدرهای پایهٔ هر درخواست: X-App-Version و در صورت نیاز کلید برنامه.
     *
     * ‎[appKey]‎=true (پیش‌فرض): هدر X-API-Key فقط وقتی فرستاده می‌شود که
     * کلید برنامه خالی نباشد.
     */
    fun apply(ctx: Context, conn: HttpURLConnection, appKey: Boolean = true): HttpURLConnection {
        // The version header is set on every connection, even when appKey is false.
        conn.setRequestProperty(VERSION_HEADER, appVersion())
        if (appKey) {
            val appKeyValue = LicenseChecker.getAppApiKey(ctx)
            // A blank key sends no X-API-Key header at all rather than an empty one.
            if (appKeyValue.isNotBlank()) conn.setRequestProperty("X-API-Key", appKeyValue)
        }
        return conn
    }

    fun open(
        ctx: Context,
        path: String,
        method: String = "GET",
        timeoutMs: Int = 10_000,
        appKey: Boolean = true,
    ): HttpURLConnection {
        val url = URL("${LicenseChecker.getApiUrl(ctx).trimEnd('/')}$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // connectTimeout and readTimeout get the same value, 10 s each by default.
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        return apply(ctx, conn, appKey)
    }

    /** کد خطای بِک‌اند از بدنهٔ پاسخ خطا ("" اگر نشد). */
    fun errorDetail(conn: HttpURLConnection): String {
        return try {
            val body = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            // A "detail" object with no "code" gives "", not the string form. A missing error
            // stream or a non-JSON body also gives "".
            JSONObject(body).optJSONObject("detail")?.optString("code")
                ?: JSONObject(body).optString("detail", "")
        } catch (_: Exception) { "" }
    }

    fun appVersion(): String = "86"
}
