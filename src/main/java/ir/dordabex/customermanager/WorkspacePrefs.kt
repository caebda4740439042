package ir.dordabex.customermanager

import android.content.Context
import android.content.SharedPreferences

object WorkspacePrefs {
    private const val PREFS = "workspace_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "display_name"
    private const val KEY_ROLE = "role"
    private const val KEY_MEMBER_ID = "member_id"
    private const val KEY_OWNER = "is_owner"
    // علت قطع اخیرِ نشست
    private const val KEY_END_REASON = "end_reason"

    // دلایلی که کاربر را به‌اجبار از نشست بیرون می‌کنند.
    val FORCED_REASONS = setOf(
        "WORKSPACE_SESSION_REPLACED",   // حسابت رو گوشی دیگری وارد شده
        "DEVICE_REVOKED",               // دستگاهت از لایسنس جدا شده
        "WORKSPACE_USER_LIMIT",         // سقف اعضا پُر
        "WORKSPACE_USER_DISABLED",      // دسترسی این حساب غیرفعال شده
        "PIN_RESET",                    // پینت عوض شده
        "LOGGED_OUT",                   // از حساب خارج شده
        "LICENSE_CHANGED",              // کلید لایسنس دستگاه عوض شده
        "WORKSPACE_CHANGED"             // تعمیرگاه عوض شده
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // commit (نه apply) تا نوشتن همزمان روی دیسک انجام شود.
    fun save(ctx: Context, token: String, displayName: String, role: String, memberId: String) {
        // The owner flag is not written here and keeps its earlier value. Removing the end reason
        // makes isForcedOut false after a successful login.
        prefs(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, displayName)
            .putString(KEY_ROLE, role)
            .putString(KEY_MEMBER_ID, memberId)
            .remove(KEY_END_REASON)   // با ورود موفق، علت قطع قبلی پاک می‌شود
            .commit()
    }

    /**
     * A stored blank value is treated the same as a missing one and gives null.
     */
    fun memberId(ctx: Context): String? =
        prefs(ctx).getString(KEY_MEMBER_ID, null).takeIf { !it.isNullOrBlank() }

    fun token(ctx: Context): String? =
        prefs(ctx).getString(KEY_TOKEN, null).takeIf { !it.isNullOrBlank() }

    fun displayName(ctx: Context): String = prefs(ctx).getString(KEY_NAME, "") ?: ""

    fun role(ctx: Context): String = prefs(ctx).getString(KEY_ROLE, "") ?: ""

    fun isFull(ctx: Context): Boolean = role(ctx) == "FULL"

    /**
     * Both token and member id must be non-blank. A kept member id alone is not enough.
     */
    fun isLoggedIn(ctx: Context): Boolean = token(ctx) != null && memberId(ctx) != null

    fun updateRole(ctx: Context, role: String) {
        // apply writes asynchronously, unlike the commit in save.
        prefs(ctx).edit().putString(KEY_ROLE, role).apply()
    }

    fun isOwner(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_OWNER, false)

    fun setOwner(ctx: Context, owner: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_OWNER, owner).apply()
    }

    fun clearToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    /** پایان نشست با علت مشخص: توکن پاک می‌شود ولی علت برای صفحه‌ی پیام نگه داشته می‌شود. */
    fun endSession(ctx: Context, reason: String) {
        // Only the token is removed. The member id and role stay, so isLoggedIn turns false while
        // the reason stays readable for the message screen until the next save or clear.
        prefs(ctx).edit()
            .remove(KEY_TOKEN)
            .putString(KEY_END_REASON, reason)
            .apply()
    }

    fun endReason(ctx: Context): String = prefs(ctx).getString(KEY_END_REASON, "") ?: ""

    /**
     * Only reasons in FORCED_REASONS count. An empty reason (none recorded) and the two app-update
     * reasons have message text but never count as forced out.
     */
    fun isForcedOut(ctx: Context): Boolean = endReason(ctx) in FORCED_REASONS

    /**
     * Gives "" for no recorded reason or an unknown one.
     */
    fun endReasonText(ctx: Context): String = when (endReason(ctx)) {
        "WORKSPACE_SESSION_REPLACED" ->
            "حساب شما روی گوشی دیگری وارد شد، پس از این گوشی خارج شدید. هر نفر فقط با یک گوشی می‌تواند وارد باشد. اگر خودتان نبودید، همین حالا به مدیر تعمیرگاه خبر دهید تا پین شما را بازنشانی کند؛ یا پس از ورود، از «حساب تعمیرگاه ← تغییر پین من» خودتان عوضش کنید."
        "DEVICE_REVOKED" ->
            "مدیر این گوشی را از لایسنس تعمیرگاه جدا کرده است. برای ادامه، مدیر باید جای خالی در «دستگاه‌های لایسنس» داشته باشد."
        "PIN_RESET" ->
            "مدیر تعمیرگاه پین شما را عوض کرده است. با پین تازه وارد شوید."
        "WORKSPACE_USER_DISABLED" ->
            "مدیر تعمیرگاه دسترسی این حساب را غیرفعال کرده است. برای ادامه با مدیر تماس بگیرید."
        "WORKSPACE_USER_LIMIT" ->
            "سقف اعضای فعال این پلن پر است و این حساب جزو اعضای مجاز نیست. با مدیر تماس بگیرید."
        "LOGGED_OUT" ->
            "از این حساب خارج شده‌اید. برای ادامه دوباره وارد شوید."
        "LICENSE_CHANGED" ->
            "کلید لایسنس این گوشی عوض شد. با نام و پین خودتان در تعمیرگاه تازه وارد شوید."
        "WORKSPACE_CHANGED" ->
            "این گوشی به تعمیرگاه دیگری وصل شده است. دوباره وارد شوید؛ درباره‌ی تغییرهای ارسال‌نشده‌ی قبلی از شما پرسیده می‌شود."
        // فقط برای اطلاع — بدون خروج اجباری
        "APP_UPDATE_REQUIRED" ->
            "برای ورود، برنامه را از منوی بالا به آخرین نسخه به‌روز کنید."
        "APP_UPDATED_RELOGIN" ->
            "برنامه به‌روز شد. یک بار دوباره با نام و پین خودتان وارد شوید."
        else -> ""
    }

    fun clear(ctx: Context) {
        // Also wipes the end reason and owner flag, so endReasonText then gives "".
        prefs(ctx).edit().clear().apply()
    }
}
