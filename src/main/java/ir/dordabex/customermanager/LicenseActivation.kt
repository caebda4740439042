package ir.dordabex.customermanager

import android.content.Context

/**
 * هماهنگی وضعیت لایسنس با قواعد ثبت دستگاه.
 */
object LicenseActivation {

    data class Outcome(
        val license: LicenseChecker.Result,
        /**
         * نتیجهٔ ثبت دستگاه (Success / LimitReached / Failed)؛ وقتی ثبتی انجام نشده null.
         */
        val device: DeviceManager.Result?,
        /**
         * true یعنی این دستگاه لغوشده است و در این فراخوانی دوباره ثبت نشد.
         */
        val revoked: Boolean = false,
    )

    /**
     * @param registerRevoked وقتی true باشد، دستگاهی که قبلاً لغو شده اینجا دوباره ثبت می‌شود؛
     * وقتی false باشد، فقط لغوشدن گزارش می‌شود.
     */
    suspend fun checkAndRegister(ctx: Context, registerRevoked: Boolean): Outcome {
        var license = LicenseChecker.check(ctx)
        /**
         * Any other result becomes an empty status for the rule lookup.
         */
        val status = when (license) {
            is LicenseChecker.Result.Active -> "ACTIVE"
            is LicenseChecker.Result.Expired -> "EXPIRED"
            is LicenseChecker.Result.Suspended -> "SUSPENDED"
            else -> ""
        }
        val next = LicenseDeviceRules.nextFor(LicenseChecker.getCachedPlanCode(ctx), status, LicenseChecker.getCachedDeviceState(ctx))
        /**
         * A revoked device is registered again only when the caller asks for it.
         */
        val shouldRegister = next == LicenseDeviceRules.Next.REGISTER ||
            (next == LicenseDeviceRules.Next.REVOKED && registerRevoked)
        if (!shouldRegister) {
            return Outcome(
                license = license,
                device = null,
                // دستگاه لغوشده و ثبت دوباره درخواست نشده است.
                revoked = next == LicenseDeviceRules.Next.REVOKED,
            )
        }
        /**
         * Reached only for REGISTER, or for REVOKED with registerRevoked true.
         */
        val dr = DeviceManager.registerThisDevice(ctx)
        // بعد از ثبت موفق دستگاه، وضعیت لایسنس دوباره بررسی می‌شود.
        if (dr is DeviceManager.Result.Success) license = LicenseChecker.check(ctx)
        /**
         * revoked stays false because registration was attempted. dr reports whether it succeeded,
         * hit the limit or failed.
         */
        return Outcome(license, dr)
    }

    /** پیام فارسی برای مشکل دستگاه یا null. */
    fun deviceProblem(ctx: Context, o: Outcome): String? = when (val dr = o.device) {
        is DeviceManager.Result.LimitReached -> LicenseDeviceRules.limitMessage(false)
        is DeviceManager.Result.Failed -> dr.message
        else -> if (o.revoked) LicenseDeviceRules.revokedMessage(LicenseChecker.getCachedDeviceRevokeReason(ctx)) else null
    }
}
