/*
 * Room join entity that links a service record to a Service and copies the service's name and
 * category into the row when it is written. The composite key allows each Service only once per
 * record.
 */
package ir.dordabex.customermanager

import androidx.room.ForeignKey
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "service_record_items",
    primaryKeys = ["serviceRecordId", "serviceId"],
    foreignKeys = [
        ForeignKey(entity = ServiceRecord::class, parentColumns = ["id"], childColumns = ["serviceRecordId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Service::class, parentColumns = ["id"], childColumns = ["serviceId"], onDelete = ForeignKey.RESTRICT)
    ],
    indices = [Index("serviceId")]
)
data class ServiceRecordItem(
    val serviceRecordId: Long,
    val serviceId: String,
    val serviceNameSnapshot: String,
    val categoryIdSnapshot: String = "",
    val categoryNameSnapshot: String = ""
)
