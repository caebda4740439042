/*
 * Shows a two-step picker for services: the user first picks one active catalog category, then
 * checks several services inside it. The new picks are merged into the caller's current names and
 * ids. Category and service lists are read from AppDatabase inside the activity's lifecycleScope.
 * openCategory shows the multi-select dialog, and its neutral button opens showAddNewFaultDialog.
 * After a successful insert, that dialog calls back into openCategory, so the same category is
 * shown again with the new entry. Only the result of a category's multi-select reaches
 * onConfirmed.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Helper برای دیالوگ انتخاب چند خدمت.
 */
object MultiSelectHelper {

    /**
     * دیالوگ انتخاب: اول انتخاب رسته، سپس انتخاب چند-گزینه‌ای خدمات همان رسته.
     * @param currentSelection لیست خدمات فعلی (برای prefill)
     * @param currentServiceIds شناسه خدماتِ انتخاب‌شده فعلی (در کاتالوگ).
     * @param onConfirmed (نام‌ها، شناسه‌ها) را برمی‌گرداند.
     */
    fun showFaultSelector(
        context: Context,
        currentSelection: List<String>,
        currentServiceIds: Set<String>,
        onConfirmed: (fault: List<String>, requiredServiceIds: Set<String>) -> Unit
    ) {
        // lifecycleScope needs an AppCompatActivity, so any other Context gets a toast and no
        // dialog.
        val activity = context as? AppCompatActivity ?: run {
            Toast.makeText(context, "امکان انتخاب خدمات در این صفحه وجود ندارد", Toast.LENGTH_SHORT).show()
            return
        }
        activity.lifecycleScope.launch {
            val db = AppDatabase.getInstance(context)
            // Only active categories are offered, ordered by sortOrder. If the list is empty, a
            // toast is shown and no dialog opens.
            val categories = db.serviceCatalogDao().getAllCategories().filter { it.isActive }.sortedBy { it.sortOrder }
            if (categories.isEmpty()) {
                Toast.makeText(context, "بانک خدمات خالی است", Toast.LENGTH_SHORT).show()
                return@launch
            }
            GlassDialog.showSingleSelect(
                context, "انتخاب رسته خدمات",
                categories.map { it.name },
                "جستجوی رسته..."
            ) { catName ->
                val category = categories.find { it.name == catName } ?: return@showSingleSelect
                // The category is looked up by its displayed name, so with duplicate names find
                // returns the first match.
                openCategory(activity, db, context, currentServiceIds, currentSelection, onConfirmed, category)
            }
        }
    }

    private fun openCategory(
        activity: AppCompatActivity,
        db: AppDatabase,
        context: Context,
        currentServiceIds: Set<String>,
        currentSelection: List<String>,
        onConfirmed: (List<String>, Set<String>) -> Unit,
        category: ServiceCategory
    ) {
        // Services are read again on every call, so reopening after an insert lists the newly
        // stored service.
        activity.lifecycleScope.launch {
            val services = db.serviceCatalogDao().getActiveServices(category.id)
            val enabled = ServiceCatalogPrefs.getEnabledServices(context).toSet()
            // An empty enabled set means no filter, so every active service in the category is
            // shown.
            val shown = services.filter { enabled.isEmpty() || it.name in enabled }
            val allNames = shown.map { it.name }
            // prefill: از شناسه‌های فعلی؛ اگر خالی بود، از نام‌های قدیمی
            val preselect = shown.filter { svc ->
                svc.id in currentServiceIds || (currentServiceIds.isEmpty() && svc.name in currentSelection)
            }.map { it.name }
            // The callback for the neutral button reopens this category with the original
            // currentServiceIds and currentSelection, not with unconfirmed checks.
            GlassDialog.showMultiSelect(
                context, category.name, allNames, preselect,
                "جستجوی خدمت...",
                "افزودن خدمت جدید",
                onNeutralClick = { showAddNewFaultDialog(context, category) { openCategory(activity, db, context, currentServiceIds, currentSelection, onConfirmed, category) } }
            ) { selectedNames ->
                // خدمات این دسته را بر مبنای نام انتخاب‌شده باز-شناسایی و شناسه‌هایشان را نگه می‌داریم
                val selectedInCategory = shown.filter { it.name in selectedNames }
                val catIds = shown.map { it.id }.toSet()
                // Only this category's ids are replaced, and ids from other categories are kept.
                // For example, current {a, x} with shown {a, b} and a selection of b gives {x, b}.
                val newIds = currentServiceIds.toMutableSet().apply {
                    removeAll(catIds)
                    addAll(selectedInCategory.map { it.id })
                }
                val newNames = currentSelection.toMutableList().apply {
                    // Names follow the same rule: every shown name is removed, then the checked
                    // names are added back. distinct() then drops any repeats that were already in
                    // currentSelection.
                    removeAll(shown.map { it.name }.toSet())
                    addAll(selectedInCategory.map { it.name })
                }
                onConfirmed(newNames.distinct(), newIds)
            }
        }
    }

    private fun showAddNewFaultDialog(context: Context, category: ServiceCategory, onAdded: () -> Unit) {
        val density = context.resources.displayMetrics.density
        val dlgInputLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dlgEditText = EditText(context).apply {
            hint = "عنوان خدمت جدید در «${category.name}»"
            setSingleLine()
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        }
        dlgInputLayout.addView(dlgEditText)

        GlassDialog.showCustom(context, "افزودن خدمت جدید", dlgInputLayout, "افزودن", "انصراف") {
            val newName = dlgEditText.text.toString().trim()
            // An empty title returns false with a toast. Otherwise the lambda returns true at
            // once, before the coroutine below finishes.
            if (newName.isEmpty()) {
                Toast.makeText(context, "عنوان خدمت را وارد کنید", Toast.LENGTH_SHORT).show()
                return@showCustom false
            }
            val db = AppDatabase.getInstance(context)
            val newSvc = Service(CatalogIds.customServiceId(category.id, newName), category.id, newName, Int.MAX_VALUE, false, true, false)
            CoroutineScope(Dispatchers.Main).launch {
                // The duplicate check is by name across the whole catalog, not just this category.
                // A match shows a toast, and nothing is inserted, enabled or reopened.
                val has = db.serviceCatalogDao().getByName(newName)
                if (has != null) { Toast.makeText(context, "این خدمت قبلاً در بانک وجود دارد", Toast.LENGTH_SHORT).show(); return@launch }
                db.serviceCatalogDao().insertServices(listOf(newSvc))
                // The new name is added to the stored enabled list before the owner edit is marked
                // and onAdded reopens the category.
                val current = ServiceCatalogPrefs.getEnabledServices(context).toMutableSet()
                current.add(newName)
                ServiceCatalogPrefs.setEnabledServices(context, current.toList())
                WorkshopProfileSync.markOwnerEdit(context)
                onAdded()
            }
            true
        }
    }
}
