package ir.dordabex.customermanager

import android.widget.Toast

// وقتی مشخصات کارگاه روی سرور با این گوشی فرق دارد، انتخاب کاربر را اعمال می‌کند:
// یا مشخصات سرور روی گوشی گذاشته می‌شود یا مشخصات گوشی نگه داشته می‌شود.
class ProfileConflictChoice(
    private val optServer: String,
    private val activity: DashboardActivity,
    private val pending: String,
    private val optLocal: String,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        // Options match by exact string equality; if optServer equals optLocal, the server branch
        // wins.
        when (picked) {
            optServer -> {
                // The name field and toast update only when useServer succeeds; on false the
                // screen stays unchanged.
                if (WorkshopProfileSync.useServer(activity, pending)) {
                    activity.binding.textWorkshopName.text =
                        WorkshopPrefs.getWorkshopName(activity)
                    Toast.makeText(
                        activity, "مشخصات سرور روی این گوشی گذاشته شد",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            optLocal -> {
                // The useLocal result is not checked, so this toast always shows.
                WorkshopProfileSync.useLocal(activity)
                Toast.makeText(
                    activity, "مشخصات این گوشی در همگام‌سازی بعدی به سرور "
                            + "فرستاده می‌شود", Toast.LENGTH_LONG
                ).show()
            }
            // گزینه‌های دیگر کاری نمی‌کنند.
        }
    }
}
