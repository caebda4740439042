/*
 * Binds dashboard feed entries to rows inflated from item_dashboard_feed, filling name, vehicle,
 * formatted date and a styled status badge. Each bind reattaches listeners that capture that row's
 * item: row taps go to onClick, status taps to onStatusClick, and long presses on either go to
 * onLongClick. updateList replaces the whole list and redraws every row.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * items is a var so updateList can replace it, and each callback receives the bound item itself
 * rather than its position.
 */
class DashboardFeedAdapter(
    private var items: List<DashboardFeedItem>,
    private val onClick: (DashboardFeedItem) -> Unit,
    private val onStatusClick: (DashboardFeedItem) -> Unit,
    private val onLongClick: (DashboardFeedItem) -> Unit
) : RecyclerView.Adapter<DashboardFeedAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textCustomerName: TextView = view.findViewById(R.id.textCustomerName)
        val textVehicleLabel: TextView = view.findViewById(R.id.textVehicleLabel)
        val textDate: TextView = view.findViewById(R.id.textDate)
        val textStatus: TextView = view.findViewById(R.id.textStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dashboard_feed, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.textCustomerName.text = item.customerName
        // An empty vehicle label shows a fixed placeholder text instead of a blank field.
        holder.textVehicleLabel.text = item.vehicleLabel.ifEmpty { "بدون خودرو ثبت\u200cشده" }
        holder.textDate.text = PersianDateUtils.format(item.dateMillis)

        StatusStyle.apply(
            holder.textStatus,
            StatusStyle.Style(
                item.statusLabel,
                item.statusColorRes,
                item.statusBgColorRes
            )
        )

        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            true
        }

        // The status view has its own listeners, so a tap on it reaches only onStatusClick. Both
        // long-press handlers return true to consume the event.
        holder.textStatus.setOnClickListener { onStatusClick(item) }
        holder.textStatus.setOnLongClickListener {
            onLongClick(item)
            true
        }
    }

    override fun getItemCount(): Int = items.size

    fun updateList(newList: List<DashboardFeedItem>) {
        items = newList
        notifyDataSetChanged()
    }
}
