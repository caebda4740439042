package ir.dordabex.customermanager

/**
 * The records the AI assistant's queries read: visits and customers, vehicles and
 * their per-day service rows, technicians' operations and issued invoices.
 */
class AiQueryData(
    val visits: List<PerformanceEngine.Visit>,
    val customers: List<Customer>,
    val vehicles: List<Vehicle>,
    val vehicleDays: List<VehicleDay>,
    /** One row per operation technicians have recorded. */
    val operations: List<Operation> = emptyList(),
    /** One row per issued invoice. */
    val invoices: List<Invoice> = emptyList()
) {
    /**
     * A customer whose id is what Vehicle.customerId points to. As a data class, equality compares
     * id, name and phone together, so two rows sharing an id but differing in name or phone are
     * not equal and both survive a distinct() call.
     */
    data class Customer(
        val id: Long,
        val name: String,
        val phone: String
    )

    /** A car, linked to its owner through [customerId]. */
    data class Vehicle(
        val id: Long,
        val customerId: Long,
        val model: String,
        val plate: String = ""
    )

    /**
     * One vehicle's service on a single day. Unlike [PerformanceEngine.Visit] this
     * carries no customer, only the vehicle.
     */
    data class VehicleDay(
        val vehicleId: Long,
        val time: Long,
        val amount: Long,
        val services: List<String>
    )

    /** A technician's recorded work on an intake. */
    data class Operation(
        val intakeId: Long,
        val time: Long,
        val technician: String,
        val laborCost: Long
    )

    /** An issued invoice, broken down into its line types, discount and total. */
    data class Invoice(
        val time: Long,
        val operationsLabor: Long,
        val intakeLabor: Long,
        val parts: Long,
        val extras: Long,
        val discount: Long,
        val total: Long
    )
}
