package ir.dordabex.customermanager

/**
 * ساختار گروه‌های «تنظیمات»: فهرست گروه‌های قابل نمایش، رفتار هر گروه
 * و بازیابی آخرین گروه ذخیره‌شده.
 */
object SettingsGroups {
    /** گروه‌های منوی اصلی تنظیمات، به ترتیب نمایش. */
    enum class Group { WORKSHOP, ACCOUNT, SUBSCRIPTION, SMS, CALLER_ID, BACKUP, TOOLS, HELP }

    /** کاری که با لمس یک گروه انجام می‌شود. */
    enum class Action { SHOW_ROWS, ACCOUNT_MENU, SUBSCRIPTION, ORPHAN_CHECK }

    /** گروه ACCOUNT فقط در پلن گروهی نمایش داده می‌شود؛ بقیه همیشه دیده می‌شوند. */
    fun visible(groupPlan: Boolean): List<Group> =
        Group.entries.filter { it != Group.ACCOUNT || groupPlan }

    /** ACCOUNT منوی حساب را باز می‌کند، SUBSCRIPTION مسیر اشتراک و TOOLS بررسی موارد بی‌صاحب را؛ بقیه ردیف‌ها را نشان می‌دهند. */
    fun actionFor(g: Group): Action = when (g) {
        // restore accepts only SHOW_ROWS groups, so ACCOUNT, SUBSCRIPTION and TOOLS are never
        // reopened from a saved name; adding a case here also keeps that group from being
        // restored.
        Group.ACCOUNT -> Action.ACCOUNT_MENU
        Group.SUBSCRIPTION -> Action.SUBSCRIPTION
        Group.TOOLS -> Action.ORPHAN_CHECK
        else -> Action.SHOW_ROWS
    }

    /**
     * آخرین گروه ذخیره‌شده را فقط وقتی برمی‌گرداند که نامش شناخته‌شده باشد،
     * رفتارش نمایش ردیف‌ها باشد و در فهرست فعلی دیده شود؛ در غیر این صورت null.
     */
    fun restore(saved: String?, groupPlan: Boolean): Group? =
        Group.entries.firstOrNull { it.name == saved }
            ?.takeIf { actionFor(it) == Action.SHOW_ROWS && it in visible(groupPlan) }
}
