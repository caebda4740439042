/*
 * Room table row holding at most one warning per service name, with title, body and an enabled
 * flag.
 */
package ir.dordabex.customermanager

import androidx.room.Entity
import androidx.room.PrimaryKey
@Entity(tableName = "service_warnings")
data class ServiceWarning(
    @PrimaryKey val serviceName: String,
    val title: String = "",
    val body: String = "",
    val enabled: Boolean = true
)
