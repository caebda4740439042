package ir.dordabex.customermanager

/**
 * Pure decision rules for the device-bind UX, with the user-facing texts for device
 * and licence errors. No Android dependencies.
 */
object LicenseDeviceRules {

    /**
     * Any status string parse() does not recognise ends up as UNKNOWN, which deviceAllowsPaid()
     * still treats as allowed.
     */
    enum class DeviceState { ACTIVE, NOT_REGISTERED, REVOKED, UNKNOWN }
    enum class Next { NONE, REGISTER, REVOKED }

    /**
     * Case and surrounding whitespace are ignored. Null, blank or unrecognised values give
     * UNKNOWN.
     */
    fun parse(raw: String?): DeviceState = when (raw?.trim()?.uppercase()) {
        "ACTIVE" -> DeviceState.ACTIVE
        "NOT_REGISTERED" -> DeviceState.NOT_REGISTERED
        "REVOKED" -> DeviceState.REVOKED
        else -> DeviceState.UNKNOWN
    }

    /** Group/Team licences are not bound to a single phone. */
    fun isGroup(planCode: String): Boolean = planCode.trim().uppercase() in setOf("GROUP", "TEAM")

    /**
     * Whether paid access is allowed on this device: always for a group/team licence,
     * otherwise unless the device is known to be unregistered or revoked.
     */
    fun deviceAllowsPaid(planCode: String, device: DeviceState): Boolean =
        isGroup(planCode) || device == DeviceState.ACTIVE || device == DeviceState.UNKNOWN

    /** What the card should do next, given the licence window and certainty about this device. */
    fun next(planCode: String, licenseActive: Boolean, device: DeviceState): Next = when {
        // Only a personal (device-bound) licence ever needs registering on this phone.
        !licenseActive || isGroup(planCode) -> Next.NONE
        // Reached only for an active personal licence. UNKNOWN falls through to NONE, so the card
        // prompts only when the device state is known.
        device == DeviceState.NOT_REGISTERED -> Next.REGISTER
        device == DeviceState.REVOKED -> Next.REVOKED
        else -> Next.NONE
    }

    /** Licence statuses for which this phone may be registered. */
    fun registrable(status: String): Boolean =
        status.trim().uppercase() in setOf("ACTIVE", "EXPIRED", "SUSPENDED")

    /**
     * EXPIRED and SUSPENDED licences count as active here. For example, a personal plan with
     * status " expired " and NOT_REGISTERED gives REGISTER.
     */
    fun nextFor(planCode: String, licenseStatus: String, device: DeviceState): Next =
        next(planCode, registrable(licenseStatus), device)

    /**
     * Unlike parse(), the reason is matched exactly, with no trimming or case folding. Null or
     * other reasons get the generic sentence, and every variant ends with the same instructions.
     */
    fun revokedMessage(reason: String?): String = when (reason) {
        "REVOKED_BY_SUPPORT" -> "این گوشی به درخواست پشتیبانی از لایسنس جدا شده است."
        "LICENSE_REVOKED" -> "لایسنس این تعمیرگاه باطل شده است."
        else -> "این گوشی از لایسنس جدا (ابطال) شده است."
    } + " امکانات اشتراک روی این گوشی بسته\u200cاند. اگر می\u200cخواهید دوباره روی همین گوشی کار کنید: «اشتراک ← فعال\u200cسازی / تمدید لایسنس ← فعال\u200cسازی»."

    /** Text for a server error code; falls back to the HTTP code, or to a connection error when there is none. */
    fun errorText(detail: String, httpCode: Int): String = when (detail) {
        "LICENSE_DEVICE_OR_SESSION_REQUIRED", "WORKSPACE_SESSION_REQUIRED" ->
            "برای این کار باید با حساب مدیر/شریک وارد باشید."
        "WORKSPACE_LOGIN_REQUIRED" -> "در پلن گروهی، گوشی با ورود هر عضو ثبت می\u200cشود."
        "WRONG_LICENSE" -> "این دستگاه مربوط به لایسنس دیگری است."
        "LICENSE_NOT_FOUND" -> "لایسنس این تعمیرگاه پیدا نشد."
        "DEVICE_IN_USE_BY_MANAGER" ->
            "مدیر یا شریکی الان روی این گوشی وارد است؛ فقط صاحب تعمیرگاه می\u200cتواند آن را باطل کند."
        "DEVICE_NOT_ACTIVE" ->
            "این گوشی روی لایسنس فعال نیست؛ دستگاه\u200cها را فقط از گوشی\u0650 فعال می\u200cتوان دید و باطل کرد."
        "FULL_ROLE_REQUIRED" -> "این بخش فقط برای مدیر/شریک است."
        "DEVICE_NOT_FOUND" -> "این دستگاه پیدا نشد؛ فهرست را دوباره باز کنید."
        "APP_UPDATE_REQUIRED" -> "برای ادامه، برنامه را به آخرین نسخه به\u200cروز کنید."
        "MAX_DEVICES_REACHED" -> "سقف دستگاه\u200cهای این لایسنس پر است."
        "OWNER_ONLY" ->
            "این گوشی\u0650 مدیر/شریک است؛ فقط صاحب تعمیرگاه می\u200cتواند آن را باطل کند."
        else -> if (httpCode > 0) "انجام نشد (کد $httpCode)" else "عدم اتصال به سرور لایسنس"
    }

    /**
     * A group licence is told to revoke an old phone. A personal licence is told it is bound to
     * another phone.
     */
    fun limitMessage(group: Boolean): String =
        if (group) {
            "سقف گوشی\u200cهای این لایسنس پر است. صاحب تعمیرگاه یا شریک از «منو ← حساب تعمیرگاه ← دستگاه\u200cهای لایسنس» یک گوشی قدیمی را باطل کند."
        } else {
            "این لایسنس روی گوشی دیگری فعال است. روی همان گوشی: «منو ← اشتراک ← دستگاه\u200cها ← ابطال». اگر آن گوشی گم شده یا خراب است، با پشتیبانی تماس بگیرید تا از پنل فروش آزادش کنند."
        }

}
