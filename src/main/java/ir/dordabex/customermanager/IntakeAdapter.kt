/*
 * Shows IntakeListRow items as item_intake rows in a RecyclerView, with customer name, vehicle
 * label, intake date, complaints and a styled status badge. Tapping a row hands its Intake to
 * onClick, and updateList replaces the whole list.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class IntakeAdapter(
    private var items: List<IntakeListRow>,
    private val onClick: (Intake) -> Unit
) : RecyclerView.Adapter<IntakeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textCustomer: TextView = view.findViewById(R.id.textIntakeCustomer)
        val textVehicle: TextView = view.findViewById(R.id.textIntakeVehicle)
        val textDate: TextView = view.findViewById(R.id.textIntakeDate)
        val textComplaints: TextView = view.findViewById(R.id.textIntakeComplaints)
        val textStatus: TextView = view.findViewById(R.id.textIntakeStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_intake, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = items[position]
        val intake = row.intake
        
        // Empty names and vehicle labels fall back to fixed placeholder text rather than a blank
        // line.
        holder.textCustomer.text = row.customerName.ifEmpty { "بدون نام" }
        holder.textVehicle.text = row.vehicleLabel.ifEmpty { "خودرو ثبت\u200cنشده" }
        holder.textDate.text = PersianDateUtils.format(intake.intakeDate)
        
        // Holders are recycled, so both branches must set visibility, or a row without complaints
        // could stay visible with an earlier row's text.
        if (intake.customerComplaints.isNotEmpty()) {
            holder.textComplaints.visibility = View.VISIBLE
            holder.textComplaints.text = intake.customerComplaints
        } else {
            holder.textComplaints.visibility = View.GONE
        }
        
        // The status string must exactly match an IntakeStatus constant name; any other value
        // throws IllegalArgumentException during binding.
        val statusEnum = IntakeStatus.valueOf(intake.status)
        StatusStyle.apply(holder.textStatus, StatusStyle.forIntake(statusEnum))
        
        // The listener is set again on each bind so a recycled view reports its current intake.
        holder.itemView.setOnClickListener { onClick(intake) }
    }

    override fun getItemCount() = items.size

    fun updateList(newList: List<IntakeListRow>) {
        items = newList
        // Every row is rebound, with no item animations.
        notifyDataSetChanged()
    }
}
