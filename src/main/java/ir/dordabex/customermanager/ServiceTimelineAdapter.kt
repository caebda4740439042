/*
 * RecyclerView adapter that turns TimelineItem entries, each a ServiceRecord with an optional
 * vehicle, into item_service_record rows. Each row shows the service type's icon, a vehicle label,
 * the service date and any recorded due date or mileage. Tapping a row passes its record to
 * onClick. The whole list is swapped through updateList.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

/**
 * items is a var so updateList can replace it. onClick receives the item's record, not the
 * TimelineItem itself.
 */
class ServiceTimelineAdapter(
    private var items: List<TimelineItem>,
    private val onClick: (ServiceRecord) -> Unit
) : RecyclerView.Adapter<ServiceTimelineAdapter.ViewHolder>() {

    /**
     * Looks up the views once per holder, so the inflated layout must contain all six ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageServiceIcon: ImageView = view.findViewById(R.id.imageServiceIcon)
        val textServiceType: TextView = view.findViewById(R.id.textServiceType)
        val textVehicleInfo: TextView = view.findViewById(R.id.textVehicleInfo)
        val textServiceDate: TextView = view.findViewById(R.id.textServiceDate)
        val textDueDate: TextView = view.findViewById(R.id.textDueDate)
        val textAmount: TextView = view.findViewById(R.id.textAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_service_record, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so each view whose visibility varies is set in both branches.
     * Otherwise a GONE left by an earlier row would carry over.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val record = item.record
        val ctx = holder.itemView.context

        // Icon for the service type
        holder.imageServiceIcon.setImageResource(ServiceIconHelper.iconFor(record.serviceType))

        // Service type as title
        holder.textServiceType.text = record.serviceType

        // Vehicle info: model and plate, when the item carries a vehicle.
        val v = item.vehicle
        if (v != null) {
            val plate = v.plateNumber
            val car = VehicleLabels.of(v.model)
            holder.textVehicleInfo.visibility = View.VISIBLE
            // With both model and plate the label is "model - plate". With neither, the text is
            // empty but the view stays visible.
            holder.textVehicleInfo.text = when {
                car.isNotEmpty() && plate.isNotEmpty() -> "$car - ${PlateHelper.displayWithIran(plate)}"
                car.isNotEmpty() -> car
                plate.isNotEmpty() -> PlateHelper.displayWithIran(plate)
                else -> ""
            }
        } else {
            holder.textVehicleInfo.visibility = View.GONE
        }

        // Service date
        holder.textServiceDate.text =
            "تاریخ انجام: ${PersianDateUtils.format(record.serviceDate)}"

        // Due date / mileage as recorded on the service
        val parts = mutableListOf<String>()
        if (record.dueDate > 0) {
            parts.add("سررسید ${PersianDateUtils.format(record.dueDate)}")
        }
        if (record.dueMileageKm > 0) {
            // Locale.US gives comma grouping whatever the device locale, e.g. 15000 shows as
            // "15,000".
            parts.add("کیلومتر ${NumberFormat.getNumberInstance(Locale.US).format(record.dueMileageKm)}")
        }
        if (parts.isEmpty()) {
            holder.textDueDate.visibility = View.GONE
        } else {
            holder.textDueDate.visibility = View.VISIBLE
            // Colour comes from the due date's status only. A mileage-only reminder always uses
            // status_normal.
            val colorRes = if (record.dueDate > 0) when (DueStatusHelper.getStatus(record.dueDate)) {
                DueStatus.OVERDUE -> R.color.status_overdue
                DueStatus.NEAR -> R.color.status_near
                else -> R.color.status_normal
            } else R.color.status_normal
            holder.textDueDate.setTextColor(ContextCompat.getColor(ctx, colorRes))
            val sentSuffix = if (record.reminderSent) " — ارسال شده" else ""
            // Date and mileage parts are joined with " · " on one line.
            holder.textDueDate.text = "🔔 یادآوری ثبت شده: ${parts.joinToString(" · ")}$sentSuffix"
        }

        // No price on this screen.
        holder.textAmount.visibility = View.GONE

        // Set on every bind so a recycled row reports its current record.
        holder.itemView.setOnClickListener { onClick(record) }
    }

    override fun getItemCount(): Int = items.size

    fun updateList(newList: List<TimelineItem>) {
        items = newList
        // Redraws every row, with no diffing.
        notifyDataSetChanged()
    }
}
