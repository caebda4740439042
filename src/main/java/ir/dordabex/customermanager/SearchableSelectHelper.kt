/*
 * Opens a searchable single-choice dialog by forwarding to GlassDialog.showSingleSelect, which
 * receives the chosen string through onSelected. One entry point can add a neutral button; the
 * other marks a preselected item instead. Both use the same Persian default search hint.
 */
package ir.dordabex.customermanager

import android.content.Context

/**
 * دیالوگ انتخاب‌تکی با جعبهٔ جستجو.
 */
object SearchableSelectHelper {

    /**
     * دیالوگ انتخاب با امکان دکمهٔ خنثی.
     * @param neutralButtonText متن دکمهٔ خنثی؛ پیش‌فرض null.
     * @param onNeutralClick کنش دکمهٔ خنثی؛ پیش‌فرض null.
     */
    fun show(
        context: Context,
        title: String,
        items: List<String>,
        searchHint: String = "برای جستجو تایپ کنید...",
        neutralButtonText: String? = null,
        onNeutralClick: (() -> Unit)? = null,
        onSelected: (String) -> Unit,
    ) {
        // No selectedItem argument is passed here, so GlassDialog's own default applies. Neutral
        // text and action are forwarded even when null.
        GlassDialog.showSingleSelect(
            context = context,
            title = title,
            items = items,
            searchHint = searchHint,
            neutralButtonText = neutralButtonText,
            onNeutralClick = onNeutralClick,
            onSelected = onSelected,
        )
    }

    /**
     * Neutral-button arguments cannot be set through this variant. selectedItem may be null.
     */
    fun showWithSelection(
        context: Context,
        title: String,
        items: List<String>,
        selectedItem: String?,
        searchHint: String = "برای جستجو تایپ کنید...",
        onSelected: (String) -> Unit
    ) {
        GlassDialog.showSingleSelect(
            context = context,
            title = title,
            items = items,
            searchHint = searchHint,
            selectedItem = selectedItem,
            onSelected = onSelected,
        )
    }
}
