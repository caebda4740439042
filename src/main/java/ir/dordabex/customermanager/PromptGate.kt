/*
 * Serializes which prompt may be shown: one owner/holder pair holds the gate at a time, and every
 * method synchronizes on the instance. One-time prompts are refused while an update is flagged
 * pending. Callers acquire before showing and release by holder or owner afterwards.
 */
package ir.dordabex.customermanager

/**
 * داور بین به‌روزرسانی و اعلان‌های یک‌بار.
 *
 * یک قفل واحد: هر کسی که بخواهد چیزی باز کند، اول اینجا رزرو می‌کند.
 * اعلان یک‌بار فقط وقتی باز می‌شود که به‌روزرسانی‌ای در انتظار نباشد.
 */
class PromptGate {

    enum class Priority {
        UPDATE_FORCED,

        UPDATE_OPTIONAL,

        /** فقط وقتی به‌روزرسانی در انتظار نیست. */
        ONE_TIME,
    }

    private var holder: String? = null
    private var owner: String? = null
    private var updatePending: Boolean = false

    /** به‌روزرسانی هرگاه نسخهٔ تازه‌ای برای نمایش داشته باشد آن را خبر می‌دهد. */
    @Synchronized
    fun setUpdatePending(pending: Boolean) {
        updatePending = pending
    }

    /**
     * اگر باز شود true می‌دهد و قفل برای [ownerName] می‌ماند تا آزاد شود.
     */
    @Synchronized
    fun tryAcquire(ownerName: String, holderName: String, priority: Priority): Boolean {
        // Any second caller is refused whatever its priority, so an update prompt never preempts
        // an existing holder.
        if (this.owner != null) return false
        // Only ONE_TIME checks updatePending; both update priorities acquire whenever the gate is
        // free.
        if (priority == Priority.ONE_TIME && updatePending) return false
        this.owner = ownerName
        this.holder = holderName
        return true
    }

    /** قفل را فقط وقتی آزاد می‌کند که [holderName] همان گیرندهٔ فعلی باشد. */
    @Synchronized
    fun release(holderName: String) {
        // A release with a holder name that does not match is ignored, leaving the current lock in
        // place.
        if (this.holder != holderName) return
        this.owner = null
        this.holder = null
    }

    /**
     * فقط قفل همین صاحب را برمی‌دارد.
     */
    @Synchronized
    fun releaseOwner(ownerName: String) {
        // Both fields are cleared, so an owner frees the gate whatever holder name it acquired
        // with.
        if (this.owner != ownerName) return
        this.owner = null
        this.holder = null
    }

    /** توضیح کسی که الان فضا را گرفته، یا null. */
    @Synchronized
    fun currentHolder(): String? = holder
}
