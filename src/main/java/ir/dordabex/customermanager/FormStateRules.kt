package ir.dordabex.customermanager

/**
 * قواعد خالص (android-free) برای حالت‌های فرم.
 */
object FormStateRules {

    /**
     * اندیس خودرویی که پس از بازسازی فرم باید در اسپینر «انتخاب‌شده» باشد.
     *
     * اولویت:
     *   1) خودروی ذخیره‌شده (savedId)؛
     *   2) خودروی پیش‌انتخاب (preselectId)؛
     *   3) اولین خودرو — وقتی هیچ‌کدام نه.
     *   4) -1 — خودرویی نیست.
     */
    fun vehicleIndex(vehicleIds: List<Long>, savedId: Long, preselectId: Long): Int {
        if (vehicleIds.isEmpty()) return -1
        // A saved id missing from the list falls through to the preselect rule instead of
        // returning -1. For ids [7, 9], saved 5 and preselect 9, the result is 1.
        if (savedId > 0) vehicleIds.indexOf(savedId).takeIf { it >= 0 }?.let { return it }
        if (preselectId > 0) vehicleIds.indexOf(preselectId).takeIf { it >= 0 }?.let { return it }
        // With both ids unset or absent, the first vehicle is chosen. For ids [7, 9] and 0, 0, the
        // result is 0.
        return 0
    }

    /**
     * آیا باید پرسید روی کدام خودرو؟ فقط برای فرم جدید با دست‌کم دو خودرو،
     * وقتی نه خودروی ذخیره‌شده و نه خودروی پیش‌انتخاب در لیست مشخص است.
     */
    fun needsVehicleChoice(
        isNew: Boolean,
        vehicleIds: List<Long>,
        savedId: Long,
        preselectId: Long,
    ): Boolean =
        isNew && vehicleIds.size >= 2 &&
                !(savedId > 0 && savedId in vehicleIds) &&
                (preselectId <= 0 || preselectId !in vehicleIds)

    /**
     * اندیس شهر مشتری: اول شهرِ ذخیره‌شدهٔ مشتری، وگرنه اولین شهر؛
     * -1 وقتی لیست شهرها خالی است.
     */
    fun cityIndex(cities: List<String>, savedCity: String?): Int {
        if (cities.isEmpty()) return -1
        // A null or empty saved city skips the lookup. An unknown city also falls back to 0, so a
        // non-empty list never yields -1.
        val i = if (savedCity.isNullOrEmpty()) -1 else cities.indexOf(savedCity)
        return if (i >= 0) i else 0
    }

    /** عکسِ گرفته‌شده ارزش ذخیره دارد یا باید دور ریخته شود. */
    enum class CameraAction { SAVE, DISCARD }

    /**
     * عکسِ گرفته‌شده واقعاً روی دیسک نوشته شده؟ فقط وقتی موفق بوده، مسیر دارد
     * و فایلِ ناخالی وجود دارد ذخیره می‌شود؛ وگرنه دور ریخته می‌شود.
     */
    fun cameraAction(success: Boolean, path: String?, fileExists: Boolean, fileLength: Long): CameraAction =
        if (success && !path.isNullOrEmpty() && fileExists && fileLength > 0L)
            /**
             * A reported success with an existing but zero-length file is still discarded.
             */
            CameraAction.SAVE else CameraAction.DISCARD

    /**
     * کاربرِ محدود در حالت آفلاین نباید ذخیره کند.
     */
    fun blockSaveOffline(isLimited: Boolean, online: Boolean): Boolean =
        isLimited && !online

    /**
     * فرم ویرایش برای کاربرِ محدود در حالت آفلاین بسته می‌شود،
     * مگر وقتی فرم دوباره ساخته شده باشد (recreated).
     */
    fun closeEditorOffline(
        isLimited: Boolean, isEditor: Boolean, online: Boolean, recreated: Boolean,
    ): Boolean = isLimited && isEditor && !online && !recreated

    /**
     * باید فرم را از مقدارِ پیش‌فرض پر کرد؟ وقتی حالت ذخیره‌شده داریم، نباید رویش نوشت.
     */
    fun shouldPrefill(hasSavedState: Boolean): Boolean = !hasSavedState
}
