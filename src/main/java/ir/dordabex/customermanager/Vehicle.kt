/*
 * Room entity for one row of the vehicles table, owned by a customer through customerId, so
 * deleting that customer also deletes its vehicles by cascade. A default id of 0 lets Room assign
 * the key on insert. Each new instance draws a fresh random syncId, which the unique index keeps
 * distinct.
 */
package ir.dordabex.customermanager

import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "vehicles",
    foreignKeys = [ForeignKey(entity = Customer::class, parentColumns = ["id"], childColumns = ["customerId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("customerId"), Index(value = ["syncId"], unique = true)]
)
/**
 * With these defaults a row can be built from customerId alone.
 */
data class Vehicle(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerId: Long,
    val model: String = "",
    val color: String = "",
    val plateNumber: String = "",
    val note: String = "",
    val year: Int = 0,
    val yearIsShamsi: Boolean = true,
    val currentMileage: Long = 0,
    val vehicleUid: String = "",
    val qrCodeValue: String = "",
    val qrPrinted: Boolean = false,
    val qrPrintedDate: Long? = null,
    val qrVersion: Int = 1,
    val syncId: String = UUID.randomUUID().toString()
)
