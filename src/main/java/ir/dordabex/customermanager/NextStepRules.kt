package ir.dordabex.customermanager

/**
 * تصمیم خالصِ محاورهٔ «قدم بعدی» پس از ثبت.
 *
 * وقتی مقصد معلوم است ([After]) فرم مقصد مستقیم باز می‌شود؛
 * در غیر این صورت محاوره نشان داده می‌شود.
 */
object NextStepRules {

    /** قدمِ بعدی کدام فرم است. */
    enum class After { INTAKE, APPOINTMENT }

    /** کلید extra برای انتقال [After] به فرمِ مقصد. */
    const val EXTRA_AFTER = "after_create"

    /**
     * برای پذیرش INTAKE، وگرنه APPOINTMENT.
     */
    fun of(forIntake: Boolean): After =
        if (forIntake) After.INTAKE else After.APPOINTMENT

    /** مقدار ذخیره‌شده در extra: نام enum. */
    fun extraValue(after: After): String = after.name

    /** رمزگشایی در مقصد؛ unknown → نال (یعنی محاوره). */
    fun parse(raw: String?): After? {
        // A null, blank or unknown raw value gives null, which makes askNextStep true; " intake "
        // still matches.
        val v = raw?.trim()?.uppercase() ?: return null
        return when (v) {
            // Matches enum names, so extraValue round-trips; renaming a constant changes the
            // stored extra value.
            After.INTAKE.name -> After.INTAKE
            After.APPOINTMENT.name -> After.APPOINTMENT
            else -> null
        }
    }

    /**
     * آیا محاوره باید بپرسد؟
     * فقط وقتی مقصد معلوم نیست (نال) سؤال پرسیده می‌شود.
     */
    fun askNextStep(after: After?): Boolean = after == null
}
