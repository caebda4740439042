/*
 * Every dialog here is built from one inflated layout. buildDialog sizes and styles the window and
 * returns a Holder of its views, and each show method then reconfigures those views: it hides the
 * search box and list, fills in text, or inserts its own content, then shows the dialog. The list
 * dialogs share RowAdapter, and the calling method owns the selection set, so row clicks and the
 * confirm button read the same set. attachSearch refilters the full item list through normalize on
 * each text change, and showMessage and showTimePicker are thin wrappers over showCustom.
 */
package ir.dordabex.customermanager

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * دیالوگ‌های شیشه‌ای اپلیکیشن (تک‌انتخابی، چندانتخابی با جستجو، پیام، تایید، ساعت و محتوای دلخواه).
 */
object GlassDialog {

    /**
     * دیالوگ تک‌انتخابی؛ با انتخاب یک ردیف، [onSelected] صدا زده و دیالوگ بسته می‌شود.
     */
    fun showSingleSelect(
        context: Context,
        title: String,
        items: List<String>,
        searchHint: String = "جستجو...",
        selectedItem: String? = null,
        neutralButtonText: String? = null,
        onNeutralClick: (() -> Unit)? = null,
        showSearch: Boolean = true,
        onDismissed: (() -> Unit)? = null,
        cancelable: Boolean = true,
        onCancel: (() -> Unit)? = null,
        onSelected: (String) -> Unit
    ): Dialog {
        // With showConfirm false the confirm button keeps its layout visibility, so tapping a row
        // is the normal way to pick.
        val holder = buildDialog(context, title, searchHint, showConfirm = false)
        if (!showSearch) holder.search.visibility = View.GONE
        // A non-cancelable dialog closes only through a row or the neutral button; onCancel runs
        // only for back or an outside tap.
        holder.dialog.setCancelable(cancelable)
        // Listeners are installed only when a callback is given. The dialog's own cancel button
        // calls cancel() (see buildDialog), so onCancel also fires for that button.
        onCancel?.let { callback -> holder.dialog.setOnCancelListener { callback() } }
        onDismissed?.let { callback -> holder.dialog.setOnDismissListener { callback() } }

        // In single-select mode the adapter never changes this set, so it only highlights the
        // preselected row.
        val selectedSet = mutableSetOf<String>()
        if (selectedItem != null) selectedSet.add(selectedItem)

        // onSelected runs while the dialog is still showing; dismiss follows.
        val adapter = RowAdapter(items, selectedSet, singleSelect = true) { picked ->
            onSelected(picked)
            holder.dialog.dismiss()
        }
        holder.recycler.adapter = adapter
        // Search is wired even when hidden. With showSearch false the text never changes, so the
        // full list stays.
        attachSearch(holder, items, adapter)

        if (neutralButtonText != null) {
            holder.neutral.visibility = View.VISIBLE
            holder.neutral.text = neutralButtonText
            holder.neutral.setOnClickListener {
                // This path closes without a pick, and onSelected is never called for it.
                holder.dialog.dismiss()
                onNeutralClick?.invoke()
            }
        }
        holder.dialog.show()
        return holder.dialog
    }

    // ─── دیالوگ چندانتخابی با شمارنده ───────────────────

    /**
     * دیالوگ چندانتخابی با شمارنده؛ دکمه «تایید» فهرست انتخاب‌شده را به [onConfirmed] می‌دهد و دیالوگ را می‌بندد.
     */
    fun showMultiSelect(
        context: Context,
        title: String,
        items: List<String>,
        currentSelection: List<String>,
        searchHint: String = "جستجو...",
        neutralButtonText: String? = null,
        onNeutralClick: (() -> Unit)? = null,
        onConfirmed: (List<String>) -> Unit
    ) {
        // The count is the size of the whole set, including entries from currentSelection that are
        // not in items and so have no visible row.
        fun updateCounter(holder: Holder, set: Set<String>) {
            holder.counter.text = if (set.isEmpty()) "هنوز موردی انتخاب نشده"
            else "${PersianDateUtils.toPersianDigits(set.size.toString())} مورد انتخاب شده"
        }

        val holder = buildDialog(context, title, searchHint, showConfirm = true)
        // toMutableSet copies the caller's list and drops duplicates. Toggles touch only this
        // copy, so closing without confirm discards them.
        val selectedSet = currentSelection.toMutableSet()

        holder.counter.visibility = View.VISIBLE
        updateCounter(holder, selectedSet)

        // The adapter toggles the set itself before calling back, so this callback only refreshes
        // the counter.
        val adapter = RowAdapter(items, selectedSet, singleSelect = false) {
            updateCounter(holder, selectedSet)
        }
        holder.recycler.adapter = adapter
        attachSearch(holder, items, adapter)

        if (neutralButtonText != null) {
            holder.neutral.visibility = View.VISIBLE
            holder.neutral.text = neutralButtonText
            holder.neutral.setOnClickListener {
                holder.dialog.dismiss()
                onNeutralClick?.invoke()
            }
        }

        holder.confirm.setOnClickListener {
            // The set keeps insertion order. Starting from [A], tapping C then B confirms [A, C,
            // B], and tapping A twice moves it to the end.
            onConfirmed(selectedSet.toList())
            holder.dialog.dismiss()
        }
        holder.dialog.show()
    }

    // ─── پیام ساده با دکمه بستن ────────────────────────────

    fun showMessage(
        context: Context,
        title: String,
        message: String,
        buttonText: String = "بستن",
        onClosed: (() -> Unit)? = null
    ): Dialog {
        // The padding is in raw pixels, not dp.
        val tv = TextView(context).apply {
            text = message
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
            gravity = Gravity.CENTER
            setPadding(20, 20, 20, 20)
        }
        // The lambda returns true, so confirm always closes. onClosed runs only from the button,
        // never from back or an outside tap, and the cancel button is hidden directly on the
        // returned dialog.
        return showCustom(context, title, tv, confirmText = buttonText, cancelText = "") {
            onClosed?.invoke()
            true
        }.also { it.findViewById<TextView>(R.id.buttonDialogCancel)?.visibility = View.GONE }
    }

    // ─── دیالوگ انتخاب ساعت شیشه‌ای ───────────────────────

    /**
     * انتخاب ساعت (۲۴ساعته) با TimePicker روی دیالوگ شیشه‌ای.
     */
    fun showTimePicker(
        context: Context,
        initialHour: Int,
        initialMinute: Int,
        onPicked: (hour: Int, minute: Int) -> Unit
    ) {
        // The 4 dp padding is converted by density, for example 4 × 3.0 = 12 px on each side.
        val density = context.resources.displayMetrics.density
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt(), (4 * density).toInt())
        }
        val clockView = LayoutInflater.from(context)
            .inflate(R.layout.view_clock_time_picker, container, false)
        val timePicker = clockView.findViewById<TimePicker>(R.id.clockTimePicker)
        timePicker.setIs24HourView(true)
        // Out-of-range inputs are clamped, for example hour 25 becomes 23 and minute -5 becomes 0.
        timePicker.currentHour = initialHour.coerceIn(0, 23)
        timePicker.currentMinute = initialMinute.coerceIn(0, 59)
        container.addView(timePicker)

        showCustom(
            context,
            title = "انتخاب ساعت",
            contentView = container,
            confirmText = "تایید",
            cancelText = "انصراف"
        ) {
            // The picker is read only at confirm time. Cancelling never calls onPicked.
            onPicked(timePicker.currentHour, timePicker.currentMinute)
            true
        }
    }

    // ─── دیالوگ تایید ساده (بله/خیر) ─────────────────────

    fun showConfirm(
        context: Context,
        title: String,
        message: String,
        confirmText: String = "بله",
        cancelText: String = "خیر",
        onConfirmed: () -> Unit
    ): Dialog {
        // The message is shown in the empty-state TextView, so no list or search is involved. An
        // empty hint leaves the layout's hint untouched.
        val holder = buildDialog(context, title, "", showConfirm = true)
        holder.search.visibility = View.GONE
        holder.recycler.visibility = View.GONE
        holder.empty.visibility = View.VISIBLE
        holder.empty.text = message
        holder.empty.gravity = Gravity.CENTER
        holder.confirm.text = confirmText
        holder.cancel.text = cancelText
        // The callback runs before dismiss, while the dialog is still on screen.
        holder.confirm.setOnClickListener {
            onConfirmed()
            holder.dialog.dismiss()
        }
        holder.dialog.show()
        return holder.dialog
    }

    // ─── محتوای دلخواه ──────────────────────────

    /**
     * دیالوگ با محتوای دلخواه؛ فقط وقتی [onConfirmed] مقدار true برگرداند بسته می‌شود.
     */
    fun showCustom(
        context: Context,
        title: String,
        contentView: View,
        confirmText: String = "ثبت",
        cancelText: String = "انصراف",
        onConfirmed: () -> Boolean
    ): Dialog {
        val holder = buildDialog(context, title, "", showConfirm = true)
        holder.search.visibility = View.GONE
        holder.recycler.visibility = View.GONE
        // Styling runs before the view is wrapped, walking its whole subtree.
        styleCustomContent(contentView, context)

        // isFillViewport stretches content shorter than the scroll area to fill it.
        val scroll = NestedScrollView(context).apply {
            isFillViewport = true
            addView(contentView)
        }
        // Height 0 with weight 1 gives the scroll area the root's leftover space. The margins are
        // 14 dp at the sides and 12 dp on top, for example 28 px and 24 px at density 2.0.
        val scrollParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ).apply {
            val dp = context.resources.displayMetrics.density
            setMargins((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), 0)
        }
        scroll.layoutParams = scrollParams
        // Inserting at the recycler's index places the content where the hidden list sits, ahead
        // of everything that followed it in the root.
        holder.root.addView(scroll, holder.root.indexOfChild(holder.recycler))

        holder.confirm.text = confirmText
        holder.cancel.text = cancelText
        // RenewalRules decides the cancel button's visibility from the cancel text alone.
        if (!RenewalRules.showCancelButton(cancelText)) {
            holder.cancel.visibility = View.GONE
        }
        holder.confirm.setOnClickListener {
            // A false result leaves the dialog open with the entered content intact.
            if (onConfirmed()) holder.dialog.dismiss()
        }
        holder.dialog.show()
        return holder.dialog
    }

    /**
     * This recurses depth-first. An EditText or Spinner at any nesting depth gets the glass
     * background, and an EditText also gets 16 px side and 12 px vertical padding.
     */
    private fun styleCustomContent(view: View, context: Context) {
        when (view) {
            is EditText -> {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_glass_search))
                view.setTextColor(ContextCompat.getColor(context, R.color.asa_text_primary))
                view.setHintTextColor(ContextCompat.getColor(context, R.color.asa_text_secondary))
                val pad = 16
                view.setPadding(pad, 12, pad, 12)
            }
            is Spinner -> view.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_glass_row))
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) styleCustomContent(view.getChildAt(i), context)
        }
    }

    // ─── سازندهٔ مشترک دیالوگ ─────────────────────────────────────────────

    private class Holder(
        val dialog: Dialog,
        val root: LinearLayout,
        val search: View,
        val searchInput: EditText,
        val recycler: RecyclerView,
        val empty: TextView,
        val counter: TextView,
        val cancel: TextView,
        val neutral: TextView,
        val confirm: TextView
    )

    /**
     * This returns the configured dialog without showing it. Each caller calls show() after wiring
     * its buttons.
     */
    private fun buildDialog(
        context: Context,
        title: String,
        searchHint: String,
        showConfirm: Boolean
    ): Holder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_glass_select, null)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        /**
         * If the window is null, sizing, animation and dimming are all skipped.
         */
        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            w.attributes?.let { lp ->
                val margin = (32 * context.resources.displayMetrics.density).toInt()
                // The width is the screen width minus 32 dp in total, for example 1080 − 64 = 1016
                // px at density 2.0.
                lp.width = context.resources.displayMetrics.widthPixels - margin
                w.attributes = lp
            }
            w.setWindowAnimations(R.style.Asa_DialogAnimation)
            w.setDimAmount(0.6f)
        }

        view.findViewById<TextView>(R.id.textDialogTitle).text = title
        val searchInput = view.findViewById<EditText>(R.id.editDialogSearch)
        /**
         * An empty hint keeps the layout's own hint.
         */
        if (searchHint.isNotEmpty()) searchInput.hint = searchHint

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerDialogItems)
        recycler.layoutManager = LinearLayoutManager(context)

        view.findViewById<TextView>(R.id.buttonDialogConfirm).apply {
            if (showConfirm) visibility = View.VISIBLE
        }
        /**
         * cancel() rather than dismiss() means cancel listeners fire for this button as well as
         * dismiss listeners.
         */
        view.findViewById<TextView>(R.id.buttonDialogCancel).setOnClickListener { dialog.cancel() }

        return Holder(
            dialog = dialog,
            root = view as LinearLayout,
            search = view.findViewById(R.id.layoutSearch),
            searchInput = searchInput,
            recycler = recycler,
            empty = view.findViewById(R.id.textDialogEmpty),
            counter = view.findViewById(R.id.textDialogCounter),
            cancel = view.findViewById(R.id.buttonDialogCancel),
            neutral = view.findViewById(R.id.buttonDialogNeutral),
            confirm = view.findViewById(R.id.buttonDialogConfirm)
        )
    }

    // ─── جستجو: ردیف‌هایی که متن نرمال‌شده‌شان عبارت جستجو را در بر دارد ───

    private fun attachSearch(holder: Holder, allItems: List<String>, adapter: RowAdapter) {
        holder.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed, so "  ab " searches for "ab". An all-space query shows
                // every item.
                val raw = s?.toString()?.trim().orEmpty()
                val query = normalize(raw)
                // Both sides are normalized, so a query typed with Arabic digits or letters
                // matches the Persian forms in an item.
                val filtered = if (query.isEmpty()) allItems
                else allItems.filter { item -> normalize(item).contains(query) }
                adapter.updateItems(filtered)
                // The empty view and the list swap visibility, so exactly one of them shows after
                // each change.
                holder.empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
                holder.recycler.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
            }
        })
    }

    /** نرمال‌سازی متن برای جستجو: ارقام فارسی/عربی به لاتین، ی و ک عربی به فارسی، ة به ه و حذف نیم‌فاصله. */
    private fun normalize(text: String): String {
        val sb = StringBuilder()
        // Lowercasing first makes Latin matching case-insensitive.
        for (ch in text.lowercase()) {
            val persian = "۰۱۲۳۴۵۶۷۸۹"
            val arabic = "٠١٢٣٤٥٦٧٨٩"
            val pi = persian.indexOf(ch)
            val ai = arabic.indexOf(ch)
            when {
                // The index in the digit string equals the digit's value, so the character at
                // index 7 appends "7".
                pi >= 0 -> sb.append(pi)
                ai >= 0 -> sb.append(ai)
                ch == '\u064a' -> sb.append('\u06cc')
                ch == '\u0643' -> sb.append('\u06a9')
                ch == '\u0629' -> sb.append('\u0647')
                // This character is dropped, so words written with or without it compare equal.
                ch == '\u200c' -> {}
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    // ─── RowAdapter ───────────────────────────────────────────────────

    private class RowAdapter(
        private var items: List<String>,
        private val selected: MutableSet<String>,
        private val singleSelect: Boolean,
        private val onChanged: (String) -> Unit
    ) : RecyclerView.Adapter<RowAdapter.VH>() {

        /**
         * The three views are looked up once per holder and reused on every bind.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.rowContainer)
            val label: TextView = view.findViewById(R.id.textRowLabel)
            val check: ImageView = view.findViewById(R.id.imageCheck)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_glass_dialog_row, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.label.text = item
            // Selection is matched by string, so duplicate items in the list are highlighted
            // together.
            val isSelected = selected.contains(item)
            holder.container.setBackgroundResource(
                if (isSelected) R.drawable.bg_glass_row_selected else R.drawable.bg_glass_row
            )
            // INVISIBLE keeps the icon's space, so labels stay aligned whether checked or not.
            holder.check.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
            // The listener is replaced on every bind, capturing the item and position of that
            // bind.
            holder.itemView.setOnClickListener {
                if (singleSelect) {
                    onChanged(item)
                } else {
                    // In multi-select the shared set is toggled here, the same set that the owning
                    // dialog's confirm button reads.
                    if (selected.contains(item)) selected.remove(item) else selected.add(item)
                    // Only this row is rebound, updating its background and check icon.
                    notifyItemChanged(position)
                    onChanged(item)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * The whole list is refreshed. Selection survives filtering because the set is independent
         * of which items are visible.
         */
        fun updateItems(newItems: List<String>) {
            items = newItems
            notifyDataSetChanged()
        }
    }
}
