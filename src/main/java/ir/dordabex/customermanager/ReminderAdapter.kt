/*
 * Renders reminder rows, each with a checkbox, and tracks which rows are ticked by service-record
 * id in a set held by the adapter. updateList replaces the rows and ticks all of them. Binding
 * restores each checkbox from the set, and getSelectedItems returns the current rows whose ids are
 * in the set.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ReminderAdapter(
    private var items: List<ReminderItem>
) : RecyclerView.Adapter<ReminderAdapter.ViewHolder>() {

    private val selectedIds = mutableSetOf<Long>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox: CheckBox  = view.findViewById(R.id.checkboxSelect)
        val textName: TextView  = view.findViewById(R.id.textName)
        val textPhone: TextView = view.findViewById(R.id.textPhone)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_customer_checkbox, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        ReminderPrefs.elapsedMonths(item.record.serviceDate)

        holder.textName.text = item.customer.name
        val record = item.record

        val mileageText = if (record.dueMileageKm > 0) {
            "${MileageEstimates.formatKm(record.dueMileageKm)} کیلومتر"
        } else ""

        // Estimated due month, shown as an approximate phrase
        val predictedText = if (item.predictedDate > 0) {
            " — حدود ${MileageEstimates.approxMonthText(item.predictedDate)} (برآوردی)"
        } else ""

        // An unknown mode gives an empty due text. With DATE_AND_MILEAGE, a zero dueDate or a
        // non-positive mileage drops that part, so if both are missing only the prefix and any
        // predicted phrase remain.
        val dueText = when (record.reminderMode) {
            "MILEAGE" -> "سررسید: $mileageText$predictedText"
            "DATE" -> "سررسید: ${PersianDateUtils.format(record.dueDate)}"
            "DATE_AND_MILEAGE" -> "سررسید: " + listOfNotNull(
                if (record.dueDate > 0) PersianDateUtils.format(record.dueDate) else null,
                mileageText.ifEmpty { null }
            ).joinToString(" یا ") + predictedText
            else -> ""
        }

        holder.textPhone.text = "${item.customer.phone} — ${ReminderRefs.serviceLabel(item.record)} — $dueText"

        // The listener is cleared first because a recycled holder still carries the previous
        // item's listener; setting isChecked while it is attached would add or remove that other
        // item's id.
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.checkbox.isChecked = selectedIds.contains(item.record.id)
        holder.checkbox.setOnCheckedChangeListener { _, isChecked ->
            val id = item.record.id
            if (isChecked) selectedIds.add(id) else selectedIds.remove(id)
        }
    }

    override fun getItemCount() = items.size

    fun updateList(newList: List<ReminderItem>) {
        items = newList
        // Replacing the list resets the selection, so every new row starts ticked and no ids from
        // the old list linger.
        selectedIds.clear()
        selectedIds.addAll(newList.map { it.record.id })
        notifyDataSetChanged()
    }

    fun getSelectedItems(): List<ReminderItem> =
        items.filter { selectedIds.contains(it.record.id) }
}
