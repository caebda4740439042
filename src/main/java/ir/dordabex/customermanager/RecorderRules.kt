package ir.dordabex.customermanager

/**
 * منطق خالص تعیین ثبت‌کننده نوبت از روی نوع پلن.
 * در حساب گروهی ثبت‌کننده نام کاربر ثبت‌شده است؛
 * در حساب تک‌نفره همان مقدار فیلد دستی به کار می‌رود.
 */
object RecorderRules {

    data class Recorder(val name: String, val id: String)

    /**
     * ثبت‌کننده نوبت تازه.
     *
     * @param isGroupPlan پلن گروهی است یا نه
     * @param memberName نام کاربر جاری
     * @param memberId شناسه کاربر جاری
     * @param manualName مقدار فیلد دستی فرم (فقط حساب تک‌نفره)
     */
    fun forNew(
        isGroupPlan: Boolean,
        memberName: String?,
        memberId: String?,
        manualName: String
    ): Recorder = if (isGroupPlan) {
        /**
         * A null member name or id becomes an empty string, so Recorder never holds null.
         */
        Recorder((memberName ?: "").trim(), memberId ?: "")
    } else {
        // A new recorder on a single-user plan always gets an empty id.
        Recorder(manualName.trim(), "")
    }

    /**
     * به‌روزرسانی ثبت‌کننده هنگام ویرایش نوبت موجود.
     * در حساب گروهی مقدار قبلی (نام و شناسه اصلی ثبت‌کننده)
     * عیناً حفظ می‌شود؛ در حساب تک‌نفره فقط نام از فیلد دستی
     * به‌روز شده و شناسه حفظ می‌شود.
     *
     * @param existing ثبت‌کننده فعلی نوبت
     * @param manualName مقدار فیلد دستی فرم (فقط حساب تک‌نفره)
     */
    fun forEdit(
        isGroupPlan: Boolean,
        existing: Recorder,
        manualName: String
    ): Recorder = if (isGroupPlan) {
        // For group plans the stored name and id are returned unchanged, and manualName is
        // ignored.
        existing
    } else {
        // For single-user plans only the name is replaced; the id already stored with the
        // appointment is kept.
        Recorder(manualName.trim(), existing.id)
    }

    /**
     * آیا فیلد دستی نام ثبت‌کننده باید در فرم نمایش داده شود؟
     * در حساب گروهی نام از کاربر ثبت‌شده گرفته می‌شود و نیازی
     * به ورود دستی نیست.
     */
    fun showManualField(isGroupPlan: Boolean): Boolean = !isGroupPlan
}
