/*
 * Binds appointment rows to RecyclerView item views inflated from item_appointment. Each row shows
 * the time, plus the date when showDate is set, then the customer name with an optional vehicle
 * label, the reason, and a status badge. The badge uses the linked intake's status over the
 * appointment's own. Clicks and long clicks pass the row's Appointment to the callbacks, and
 * updateList swaps the whole list and redraws every row.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class AppointmentAdapter(
    private var items: List<AppointmentListItem>,
    /** تاریخ هم کنار ساعت نشان داده شود */
    private val showDate: Boolean = false,
    private val onLongClick: ((Appointment) -> Unit)? = null,
    private val onClick: (Appointment) -> Unit
) : RecyclerView.Adapter<AppointmentAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textTime: TextView = view.findViewById(R.id.textTime)
        val textCustomerVehicle: TextView = view.findViewById(R.id.textCustomerVehicle)
        val textReason: TextView = view.findViewById(R.id.textReason)
        val textStatus: TextView = view.findViewById(R.id.textStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // ساعت: با showDate تاریخ + ساعت؛ وگرنه فقط ساعت
        holder.textTime.text = if (showDate) {
            PersianDateUtils.format(item.appointment.appointmentTime)
        } else {
            PersianDateUtils.formatTimeOnly(item.appointment.appointmentTime)
        }
        // The label is empty when no vehicle is linked, so the row shows only the name, with no "
        // - " suffix.
        val vehLabel = item.vehicle?.let { VehicleLabels.of(it.model) }.orEmpty()
        holder.textCustomerVehicle.text =
            if (vehLabel.isNotEmpty()) "${item.customer.name} - $vehLabel" else item.customer.name
        // ifEmpty substitutes the placeholder only when the reason is an empty string.
        holder.textReason.text = item.appointment.reason.ifEmpty { "بدون توضیح" }

        // A linked intake takes priority: its status string is parsed into IntakeStatus and
        // styled, and only without one is the appointment's own status shown.
        val intakeStatus = item.linkedIntake?.let { IntakeStatus.valueOf(it.status) }
        if (intakeStatus != null) {
            // نوبتی که پذیرش مرتبط دارد: برچسب وضعیت پذیرش نشان داده می‌شود
            StatusStyle.apply(holder.textStatus, StatusStyle.forIntake(intakeStatus))
        } else {
            val st = AppointmentStatus.valueOf(item.appointment.status)
            StatusStyle.apply(holder.textStatus, StatusStyle.forAppointment(st))
        }

        holder.itemView.setOnClickListener { onClick(item.appointment) }
        // Returning true consumes the long press even when onLongClick is null, so no click is
        // dispatched afterwards.
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(item.appointment)
            true
        }
    }

    override fun getItemCount() = items.size

    /**
     * notifyDataSetChanged rebinds all rows; there is no per-item diffing.
     */
    fun updateList(newList: List<AppointmentListItem>) {
        items = newList
        notifyDataSetChanged()
    }
}
