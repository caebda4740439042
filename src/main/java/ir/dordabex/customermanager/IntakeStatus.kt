package ir.dordabex.customermanager

/** وضعیت کار پذیرش همراه با برچسب نمایشی. */
enum class IntakeStatus(val label: String) {
    /**
     * Constant names match the strings IntakeReopenLogic compares; labels are display text only.
     */
    RECEIVED("پذیرش شده"),
    IN_PROGRESS("در حال تعمیر"),
    READY("آماده تحویل"),
    DELIVERED("تحویل شده")
}
