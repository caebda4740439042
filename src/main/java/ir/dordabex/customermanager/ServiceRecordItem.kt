package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.Index

/**
 * A service appears at most once per record. Names are stored here, not looked up.
 */
@Entity(
    tableName = "service_record_items",
    primaryKeys = ["serviceRecordId", "serviceId"],
    indices = [Index("serviceRecordId")]
)
data class ServiceRecordItem(
    val serviceRecordId: Long,
    val serviceId: String,
    val serviceNameSnapshot: String,
    val categoryIdSnapshot: String = "",
    val categoryNameSnapshot: String = ""
)
