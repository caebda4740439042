package ir.dordabex.customermanager

/** مسیرهای عکس و PDF برای پاک‌کردن از دیسک، پیراسته و بدون تکرار. */
data class DeleteFilePlan(val photos: List<String>, val pdfs: List<String>) {
    companion object {
        /**
         * Trimming before distinct merges space-padded duplicates. Blanks are dropped, and
         * first-seen order is kept.
         */
        fun of(photos: List<String>, pdfs: List<String>): DeleteFilePlan = DeleteFilePlan(
            photos = photos.map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
            pdfs = pdfs.map { it.trim() }.filter { it.isNotEmpty() }.distinct(),
        )
    }
}
