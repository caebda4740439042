/*
 * Room entity that ties a photo URI to a ServiceRecord. Deleting the record cascades to its
 * photos, and each row gets a random UUID syncId that a unique index keeps distinct.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "service_photos",
    foreignKeys = [ForeignKey(
        entity = ServiceRecord::class,
        parentColumns = ["id"],
        childColumns = ["serviceRecordId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("serviceRecordId"), Index(value = ["syncId"], unique = true)]
)
data class ServicePhoto(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serviceRecordId: Long,
    val uri: String,
    val syncId: String = UUID.randomUUID().toString()
)
