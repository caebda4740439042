package ir.dordabex.customermanager

/** نمایش با نام به‌جای آی‌دی در جواب — reference restore. هر آی‌دی که در
 *  متن آمده (#۵ / مشتری #۵) با نام متناظرش جایگزین می‌شود؛ آی‌دی بی‌نام دست‌نخورده می‌ماند. */
object AiRefRestore {

    /**
     * One to nine ASCII or Arabic-script digits always fit an Int. The lookahead skips longer
     * numbers entirely.
     */
    private val REF = Regex("(?:\u0645\u0634\u062a\u0631\u06cc\\s*)?[#\uff03]\\s*([0-9\u06f0-\u06f9\u0660-\u0669]{1,9})(?![0-9\u06f0-\u06f9\u0660-\u0669])")

    fun apply(text: String, names: Map<Int, String>): String {
        // This is a cheap exit: nothing can be replaced without names or a '#' or '＃'.
        if (names.isEmpty() || (!text.contains('#') && !text.contains('＃'))) return text
        return REF.replace(text) { m ->
            val id = AiNumberCheck.digits(m.groupValues[1]).toIntOrNull() ?: return@replace m.value
            // An unknown id keeps the whole match, including any prefix word.
            names[id] ?: m.value
        }
    }
}
