/*
 * Binds a list of vehicles to chip rows in a RecyclerView, each showing model, plate, a kilometre
 * text, an optional mileage estimate and an optional target line. The extra texts come from three
 * maps keyed by Vehicle.id, and each map is set through its own setter, apart from the vehicle
 * list. Every setter and updateList swaps the stored reference and calls notifyDataSetChanged, so
 * all visible rows rebind. Tapping a row passes its bound vehicle to onClick.
 */
package ir.dordabex.customermanager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class VehicleChipAdapter(
    private var vehicles: List<Vehicle>,
    private val onClick: (Vehicle) -> Unit
) : RecyclerView.Adapter<VehicleChipAdapter.ViewHolder>() {

    /**
     * Keyed by Vehicle.id; a vehicle absent from the map shows a fixed not-recorded text.
     */
    private var kmTexts: Map<Long, String> = emptyMap()
    private var estimates: Map<Long, MileagePredictor.Result> = emptyMap()
    private var targets: Map<Long, String> = emptyMap()

    /**
     * Replaces the whole map rather than merging, so any vehicle left out of the new map falls
     * back to the default text on the next bind.
     */
    fun setKmTexts(map: Map<Long, String>) {
        kmTexts = map
        notifyDataSetChanged()
    }

    fun setEstimates(map: Map<Long, MileagePredictor.Result>) {
        estimates = map
        notifyDataSetChanged()
    }

    fun setTargets(map: Map<Long, String>) {
        targets = map
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textVehicleTitle: TextView    = view.findViewById(R.id.textVehicleTitle)
        val textVehiclePlate: TextView    = view.findViewById(R.id.textVehiclePlate)
        val textVehicleEstimate: TextView = view.findViewById(R.id.textVehicleEstimate)
        val textVehicleTarget: TextView   = view.findViewById(R.id.textVehicleTarget)
        val textVehicleKm: TextView       = view.findViewById(R.id.textVehicleKm)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle_chip, parent, false)
        return ViewHolder(view)
    }

    /**
     * Recycled holders keep the previous vehicle's texts and visibility, so the estimate and
     * target lines set their visibility on every bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vehicle = vehicles[position]
        holder.textVehicleTitle.text =
            VehicleLabels.ofOr(vehicle.model, "خودرو")
        holder.textVehicleKm.text =
            kmTexts[vehicle.id] ?: "کیلومتر ثبت نشده"
        // Only an empty plate gets the placeholder; a whitespace-only plate still goes through
        // PlateHelper.
        holder.textVehiclePlate.text =
            if (vehicle.plateNumber.isNotEmpty()) {
                PlateHelper.displayWithIran(vehicle.plateNumber)
            } else {
                "بدون پلاک"
            }
        when (val est = estimates[vehicle.id]) {
            is MileagePredictor.Result.Available -> {
                holder.textVehicleEstimate.text = MileageEstimates.rateText(est.estimate)
                holder.textVehicleEstimate.visibility = View.VISIBLE
            }
            is MileagePredictor.Result.Unavailable -> {
                holder.textVehicleEstimate.text = MileageEstimates.reasonText(est.reason)
                holder.textVehicleEstimate.visibility = View.VISIBLE
            }
            null -> {
                // No estimate for this vehicle: hide the line.
                holder.textVehicleEstimate.visibility = View.GONE
            }
        }
        val target = targets[vehicle.id]
        holder.textVehicleTarget.text = target ?: ""
        // A missing entry and an empty string both hide the line; for example, targets[5] = ""
        // gives GONE.
        holder.textVehicleTarget.visibility =
            if (target.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Set on every bind so a recycled row reports the vehicle it now shows, not an earlier
        // one.
        holder.itemView.setOnClickListener { onClick(vehicle) }
    }

    override fun getItemCount() = vehicles.size

    fun updateList(newList: List<Vehicle>) {
        vehicles = newList
        notifyDataSetChanged()
    }
}
