/*
 * Turns a list of CustomerListItem rows into RecyclerView cards, each with the customer's name and
 * phone, a vehicle line, an optional appointment line, and a colored status bar with a chip. The
 * status is chosen in this order: an intake that is not yet delivered, then an active appointment,
 * then the due state of the latest service. A tap on the card or on any of its three buttons
 * passes that row's Customer to the matching callback given at construction. updateList replaces
 * the whole list and redraws every row.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class CustomerAdapter(
    private var items: List<CustomerListItem>,
    private val onClick: (Customer) -> Unit,
    private val onCall: (Customer) -> Unit,
    private val onSms: (Customer) -> Unit,
    private val onEdit: (Customer) -> Unit
) : RecyclerView.Adapter<CustomerAdapter.ViewHolder>() {

    /**
     * Finds each child view once, when the holder is created, so binding a row does not repeat the
     * lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewStatusBar: View = view.findViewById(R.id.viewStatusBar)
        val textName: TextView = view.findViewById(R.id.textName)
        val textPhone: TextView = view.findViewById(R.id.textPhone)
        val textPlate: TextView = view.findViewById(R.id.textPlate)
        val textAppointmentInfo: TextView = view.findViewById(R.id.textAppointmentInfo)
        val textStatusChip: TextView = view.findViewById(R.id.textStatusChip)
        val buttonCall: ImageButton = view.findViewById(R.id.buttonCall)
        val buttonSms: ImageButton = view.findViewById(R.id.buttonSms)
        val buttonEdit: ImageButton = view.findViewById(R.id.buttonEdit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent lets the item use the parent's layout params; attachToRoot is false
        // because RecyclerView attaches the item itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_customer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val customer = item.customer
        val latestIntake = item.latestIntake
        val latestService = item.latestService
        val latestActiveAppointment = item.latestActiveAppointment
        val context = holder.itemView.context

        holder.textName.text = customer.name
        holder.textPhone.text = customer.phone
        // Prefers the intake model, mapped through VehicleLabels.of, over the raw service model;
        // an empty model is skipped. If neither model is set, the result is an empty string and
        // the placeholder below is shown.
        val plateStr = when {
            latestIntake != null && latestIntake.model.isNotEmpty() ->
                VehicleLabels.of(latestIntake.model)
            latestService != null && latestService.model.isNotEmpty() ->
                latestService.model
            else -> ""
        }
        holder.textPlate.text = plateStr.ifEmpty { "بدون خودرو ثبت‌شده" }

        // Appointment info - compact line
        if (latestIntake == null || latestIntake.status == "DELIVERED") {
            // Only reached when there is no intake or the latest one is DELIVERED, so an open
            // intake hides the appointment line even when an appointment exists.
            if (latestActiveAppointment != null) {
                holder.textAppointmentInfo.visibility = View.VISIBLE
                val dateStr = PersianDateUtils.format(latestActiveAppointment.appointmentTime)
                val timeStr = PersianDateUtils.formatTimeOnly(latestActiveAppointment.appointmentTime)
                holder.textAppointmentInfo.text = "🟡 $dateStr ساعت $timeStr"
            } else {
                holder.textAppointmentInfo.visibility = View.GONE
            }
        } else {
            holder.textAppointmentInfo.visibility = View.GONE
        }

        // Status bar and chip
        if (latestIntake != null && latestIntake.status != "DELIVERED") {
            // valueOf needs the stored status to match an IntakeStatus name exactly, including
            // case; otherwise it throws IllegalArgumentException.
            val style = StatusStyle.forIntake(IntakeStatus.valueOf(latestIntake.status))
            val color = ContextCompat.getColor(context, style.colorRes)
            holder.viewStatusBar.setBackgroundColor(color)

            holder.textStatusChip.visibility = View.VISIBLE
            StatusStyle.apply(holder.textStatusChip, style)
        } else if (latestActiveAppointment != null) {
            val style = StatusStyle.activeAppointment()
            val color = ContextCompat.getColor(context, style.colorRes)
            holder.viewStatusBar.setBackgroundColor(color)

            holder.textStatusChip.visibility = View.VISIBLE
            StatusStyle.apply(holder.textStatusChip, style)
        } else {
            // A customer with no service record passes 0L as the due date.
            val dueStatus = DueStatusHelper.getStatus(latestService?.dueDate ?: 0L)
            if (dueStatus == DueStatus.NONE) {
                // Every branch sets both the bar color and the chip visibility because holders are
                // recycled; a missed branch would show the previous row's color or chip.
                holder.viewStatusBar.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.asa_gray_light)
                )
                holder.textStatusChip.visibility = View.GONE
            } else {
                // NONE is handled above, so the else branch covers every due status other than
                // OVERDUE and NEAR.
                val style = when (dueStatus) {
                    DueStatus.OVERDUE -> StatusStyle.Style("سررسید گذشته", R.color.st_canceled, R.color.st_canceled_bg)
                    DueStatus.NEAR    -> StatusStyle.Style("سررسید نزدیک", R.color.st_in_progress, R.color.st_in_progress_bg)
                    else              -> StatusStyle.Style("سررسید عادی", R.color.st_ready, R.color.st_ready_bg)
                }
                val color = ContextCompat.getColor(context, style.colorRes)
                holder.viewStatusBar.setBackgroundColor(color)

                holder.textStatusChip.visibility = View.VISIBLE
                StatusStyle.apply(holder.textStatusChip, style)
            }
        }

        // Listeners are set again on each bind so that a recycled holder calls back with the
        // current row's customer.
        holder.itemView.setOnClickListener { onClick(customer) }
        holder.buttonCall.setOnClickListener { onCall(customer) }
        holder.buttonSms.setOnClickListener { onSms(customer) }
        holder.buttonEdit.setOnClickListener { onEdit(customer) }
    }

    override fun getItemCount(): Int = items.size

    fun updateList(newList: List<CustomerListItem>) {
        items = newList
        // Rebinds all rows without diffing, so there are no per-item animations.
        notifyDataSetChanged()
    }
}
