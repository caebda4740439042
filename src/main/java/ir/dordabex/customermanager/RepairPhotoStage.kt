package ir.dordabex.customermanager

/**
 * Which point in the repair lifecycle a photo documents. Stored by name in
 * [RepairPhoto.stage].
 */
enum class RepairPhotoStage(val label: String) {
    /**
     * Default stage for new photos; renaming any constant strands stored names.
     */
    BEFORE("قبل از تعمیر"),
    DURING("حین تعمیر"),
    AFTER("بعد از تعمیر"),
}
