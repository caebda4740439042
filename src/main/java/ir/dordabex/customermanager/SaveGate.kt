package ir.dordabex.customermanager

/**
 * حالت ذخیره مستقل از نحوه‌ی نمایش دیالوگ.
 *
 * فقط همین مقدار تعیین می‌کند ثبت می‌تواند آغاز شود یا نه. هرگونه
 * نمایش پیام، اسپینر یا دکمه صرفاً برداشت از همین وضعیت است.
 */
class SaveGate {
    private enum class State { IDLE, RUNNING, DONE }

    private var state = State.IDLE

    /**
     * Only IDLE moves to RUNNING, so a repeated tap during or after a save gets false.
     */
    @Synchronized
    fun begin(): Boolean = if (state == State.IDLE) {
        state = State.RUNNING
        true
    } else {
        false
    }

    @Synchronized
    fun succeed() {
        state = State.DONE
    }

    @Synchronized
    fun fail() {
        // A fail after succeed is ignored, so DONE never reopens.
        if (state == State.RUNNING) {
            state = State.IDLE
        }
    }

    /**
     * بازگردانی وضعیت پس از بازسازی صفحه تا نه قفل بماند و نه یک موفقیت
     * قبلی دوباره ثبت شود.
     */
    @Synchronized
    fun restore(done: Boolean) {
        state = if (done) State.DONE else State.IDLE
    }

    val isDone: Boolean
        @Synchronized get() = state == State.DONE

    val isBusy: Boolean
        /**
         * DONE also counts as busy, so a finished save keeps the form locked.
         */
        @Synchronized get() = state != State.IDLE
}
