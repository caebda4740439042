/*
 * Shows DiagVehicle rows in a RecyclerView list. onCreateViewHolder inflates item_diag_vehicle and
 * keeps its five text views in a ViewHolder, and onBindViewHolder fills them from the row at that
 * position. The stored status string is parsed into DiagRecordStatus, which picks the label and
 * colours, dims rows that are not verified and decides whether the submitter line shows. A tap
 * passes the bound DiagVehicle to onClick, and updateList swaps the whole list and redraws every
 * row.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DiagVehicleAdapter(
        private var items: List<DiagVehicle>,
        private val onClick: (DiagVehicle) -> Unit,
) : RecyclerView.Adapter<DiagVehicleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textName: TextView = view.findViewById(R.id.textDiagName)
        val textCode: TextView = view.findViewById(R.id.textDiagCode)
        val textBrandModel: TextView = view.findViewById(R.id.textDiagBrandModel)
        val textStatus: TextView = view.findViewById(R.id.textDiagStatus)
        val textSubmittedBy: TextView = view.findViewById(R.id.textDiagSubmittedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_diag_vehicle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textName.text = item.commonName
        // کد + نام، در صورتی که نام با کد یکی نباشد
        holder.textCode.text =
                if (item.diagName.isNotEmpty() && item.diagName != item.diagCode)
                        "${item.diagCode} · ${item.diagName}"
                else item.diagCode
        // Joins only the non-empty parts, so brand "A" with an empty model gives "A". When both
        // are empty the result is "" and the view is hidden.
        val brandModel = listOf(item.brand, item.model).filter { it.isNotEmpty() }.joinToString(" — ")
        holder.textBrandModel.setOrHide(brandModel)
        // An unknown or misspelled status string makes valueOf throw, and runCatching turns that
        // into PENDING, so such rows are styled as pending.
        val status = runCatching { DiagRecordStatus.valueOf(item.status) }
                .getOrDefault(DiagRecordStatus.PENDING)
        // The when is an expression over the enum, so it must stay exhaustive: a new
        // DiagRecordStatus constant will not compile until it gets a branch here.
        val style = when (status) {
            DiagRecordStatus.VERIFIED -> StatusStyle.Style(status.label, R.color.st_ready, R.color.st_ready_bg)
            DiagRecordStatus.PENDING -> StatusStyle.Style(status.label, R.color.st_in_progress, R.color.st_in_progress_bg)
            DiagRecordStatus.REJECTED -> StatusStyle.Style(status.label, R.color.st_canceled, R.color.st_canceled_bg)
            DiagRecordStatus.UNVERIFIED -> StatusStyle.Style(status.label, R.color.st_delivered, R.color.st_delivered_bg)
        }
        StatusStyle.apply(holder.textStatus, style)

        // The submitter line shows only for PENDING or UNVERIFIED rows that have a name. Every
        // path sets visibility, because a recycled holder still carries the previous row's state.
        if (status == DiagRecordStatus.PENDING || status == DiagRecordStatus.UNVERIFIED) {
            if (item.submittedBy.isNotEmpty()) {
                holder.textSubmittedBy.visibility = View.VISIBLE
                holder.textSubmittedBy.text = "ثبت‌کننده: ${item.submittedBy}"
            } else {
                holder.textSubmittedBy.visibility = View.GONE
            }
        } else {
            holder.textSubmittedBy.visibility = View.GONE
        }
        // VERIFIED rows draw fully opaque, and every other status draws at 72% opacity.
        holder.itemView.alpha = if (status == DiagRecordStatus.VERIFIED) 1f else 0.72f

        // The listener is set again on each bind and captures this item, so a tap reports the row
        // bound now, not an earlier one.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * For an empty value the view is hidden, not blanked, and its old text stays in place unseen.
     */
    private fun TextView.setOrHide(value: String) {
        if (value.isNotEmpty()) {
            visibility = View.VISIBLE
            text = value
        } else {
            visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Keeps the given list and redraws all rows at once, with no per-item change animation.
     */
    fun updateList(newList: List<DiagVehicle>) {
        items = newList
        notifyDataSetChanged()
    }
}
