package ir.dordabex.customermanager

object BackupCopyRules {

    enum class Verdict { OK, INCOMPLETE, UNVERIFIABLE }

    /**
     * Decides whether a backup copy can be trusted by comparing its size with the source.
     *
     * @param sourceBytes byte count of the data that should be copied; 0 or less is INCOMPLETE
     * @param metaSize reported size of the written file, null if unknown
     * @param readBack reads the size of the written file, null if it cannot be read
     */
    fun verdict(sourceBytes: Long, metaSize: Long?, readBack: () -> Long?): Verdict {
        if (sourceBytes <= 0L) return Verdict.INCOMPLETE
        // readBack is called only when the reported size is missing or differs.
        if (metaSize != null && metaSize == sourceBytes) return Verdict.OK
        val r = readBack()
        // A read-back size overrides a mismatched or missing reported size.
        if (r != null) return if (r == sourceBytes) Verdict.OK else Verdict.INCOMPLETE
        if (metaSize != null) return Verdict.INCOMPLETE
        // Neither size is known here, so the copy is not treated as incomplete.
        return Verdict.UNVERIFIABLE
    }

    /** Farsi status line: a warning is appended when unverifiable, replaced by a failure text when incomplete. */
    fun savedMessage(v: Verdict, okText: String): String = when (v) {
        Verdict.OK -> okText
        Verdict.UNVERIFIABLE ->
            okText + "\nاندازه‌ی فایل در مقصد تأیید نشد؛ فایل را یک بار در همان‌جا بررسی کنید."
        Verdict.INCOMPLETE -> "پشتیبان کامل ذخیره نشد."
    }
}
