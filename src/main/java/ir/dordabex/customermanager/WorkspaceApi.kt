package ir.dordabex.customermanager

import android.content.Context
import java.net.HttpURLConnection
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * درخواست‌های فضای کاری تعمیرگاه (اعضا، پین‌ها، نقش‌ها، نشست‌ها و حذف‌شده‌ها) به سرور.
 * نشست با هدر X-Workspace-Token فرستاده می‌شود. همه‌ی توابع شبکه را مستقیم صدا می‌زنند؛
 * روی IO صدا زده شوند.
 */
object WorkspaceApi {

    const val TOKEN_HEADER = "X-Workspace-Token"

    /** پاسخ ناموفق سرور؛ [message] متن فارسی برای کاربر است و [code] کد خطای سرور. */
    class ApiException(val code: String, val httpCode: Int, message: String) : Exception(message)

    /** متن فارسی هر کد خطای سرور. */
    fun messageFor(code: String, httpCode: Int): String = when (code) {
        "WRONG_PIN" -> "پین اشتباه است."
        "PIN_LOCKED" -> "این حساب پس از چند پین اشتباه قفل شد. مدیر تعمیرگاه باید پین شما را بازنشانی کند."
        "INVALID_PIN" -> "پین باید ۴ رقم باشد."
        "USER_NOT_FOUND" -> "این عضو در تعمیرگاه پیدا نشد."
        "NAME_REQUIRED" -> "نام را وارد کنید."
        "NAME_TAKEN" -> "این نام پیش‌تر در تعمیرگاه ثبت شده است."
        "INVALID_ROLE" -> "نقش انتخاب‌شده معتبر نیست."
        "WORKSPACE_EXISTS" -> "این تعمیرگاه پیش‌تر حساب صاحب دارد؛ با نام و پین خودتان وارد شوید."
        "LICENSE_KEY_REQUIRED" -> "لایسنس فعالی روی این دستگاه پیدا نشد."
        "OWNER_ONLY" -> "این کار فقط با صاحب تعمیرگاه است."
        "OWNER_PROTECTED" -> "حساب صاحب تعمیرگاه و حساب خودتان را از این‌جا نمی‌شود تغییر داد."
        "FORBIDDEN_ROLE" -> "این کار فقط با مدیر/شریک تعمیرگاه است."
        "NOT_FOUND" -> "این مورد دیگر روی سرور نیست."
        "WORKSPACE_USER_DISABLED" ->
            "مدیر تعمیرگاه دسترسی این حساب را غیرفعال کرده است. برای ادامه با مدیر تماس بگیرید."
        else -> if (httpCode == 401) "نشست شما پایان یافته است؛ دوباره وارد شوید."
        else "خطای سرور ($httpCode) $code".trim()
    }

    fun staffList(ctx: Context, licenseKey: String): JSONArray =
        JSONArray(call(ctx, null, "GET", "/workspace/staff?license_key=" + enc(licenseKey)))

    /** ساخت حساب صاحب تعمیرگاه؛ پاسخ همان پاسخ ورود است. */
    fun bootstrap(ctx: Context, licenseKey: String, name: String, pin: String, ownerCode: String): JSONObject =
        JSONObject(call(ctx, null, "POST", "/workspace/bootstrap", JSONObject()
            .put("license_key", licenseKey).put("display_name", name)
            .put("pin", pin).put("owner_code", ownerCode)))

    /** token, display_name, role, is_owner, member_id, workspace_id */
    fun login(ctx: Context, licenseKey: String, userId: String, pin: String): JSONObject =
        JSONObject(call(ctx, null, "POST", "/workspace/login", JSONObject()
            .put("license_key", licenseKey).put("user_id", userId).put("pin", pin)))

    fun logout(ctx: Context, token: String) {
        call(ctx, token, "POST", "/workspace/logout", JSONObject())
    }

    /** همه‌ی اعضا با is_active، is_owner و is_me؛ فقط برای مدیر/شریک. */
    fun listStaffManage(ctx: Context, token: String): JSONArray =
        JSONArray(call(ctx, token, "GET", "/workspace/staff/manage"))

    fun addStaff(ctx: Context, token: String, licenseKey: String, name: String, pin: String, role: String): JSONObject =
        JSONObject(call(ctx, token, "POST", "/workspace/staff", JSONObject()
            .put("license_key", licenseKey).put("display_name", name).put("pin", pin).put("role", role)))

    fun changeRole(ctx: Context, token: String, staffId: String, role: String) {
        call(ctx, token, "POST", "/workspace/staff/${enc(staffId)}/role", JSONObject().put("role", role))
    }

    fun resetPin(ctx: Context, token: String, staffId: String, pin: String) {
        call(ctx, token, "POST", "/workspace/staff/${enc(staffId)}/pin", JSONObject().put("pin", pin))
    }

    fun disableStaff(ctx: Context, token: String, staffId: String) {
        call(ctx, token, "POST", "/workspace/staff/${enc(staffId)}/disable", JSONObject())
    }

    fun reactivateStaff(ctx: Context, token: String, staffId: String) {
        call(ctx, token, "POST", "/workspace/staff/${enc(staffId)}/reactivate", JSONObject())
    }

    fun changeOwnPin(ctx: Context, token: String, currentPin: String, newPin: String) {
        call(ctx, token, "POST", "/workspace/me/pin", JSONObject()
            .put("current_pin", currentPin).put("new_pin", newPin))
    }

    /** حذف‌شده‌های ۳۰ روز اخیر: id, table, sync_id, title, deleted_by, deleted_at, type */
    fun listDeleted(ctx: Context, token: String): JSONArray =
        JSONArray(call(ctx, token, "GET", "/workspace/deleted"))

    /** برگرداندن یک مورد فهرست حذف‌شده‌ها؛ تعداد رکوردهای برگشته. */
    fun restore(ctx: Context, token: String, deletedId: String): Int =
        JSONObject(call(ctx, token, "POST", "/workspace/deleted/${enc(deletedId)}/restore", JSONObject()))
            .optInt("restored")

    /** برگرداندن رکورد حذف‌شده با جدول و syncId آن؛ تعداد رکوردهای برگشته. */
    fun restore(ctx: Context, token: String, table: String, syncId: String): Int =
        JSONObject(call(ctx, token, "POST", "/workspace/restore", JSONObject()
            .put("table", table).put("sync_id", syncId))).optInt("restored")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** [body] را به‌صورت JSON (UTF-8) در بدنه‌ی درخواست می‌نویسد؛ SyncEngine هم همین را به کار می‌برد. */
    fun writeJson(conn: HttpURLConnection, body: JSONObject) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }

    /** بدنه‌ی پاسخ موفق؛ در غیر این صورت ApiException با متن فارسی. */
    private fun call(ctx: Context, token: String?, method: String, path: String, body: JSONObject? = null): String {
        val conn: HttpURLConnection = ServerHttp.open(ctx, path, method)
        try {
            if (token != null) conn.setRequestProperty(TOKEN_HEADER, token)
            if (body != null) writeJson(conn, body)
            val code = conn.responseCode
            if (code !in 200..299) {
                val detail = ServerHttp.errorDetail(conn)
                throw ApiException(detail, code, messageFor(detail, code))
            }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
