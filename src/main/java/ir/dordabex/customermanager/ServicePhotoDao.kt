/*
 * Room access to service photos: a LiveData list of one record's photos that re-emits on change, a
 * suspend insert that returns the new row id, and a delete matched by primary key.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ServicePhotoDao {
    @Query("SELECT * FROM service_photos WHERE serviceRecordId = :serviceRecordId")
    fun getForRecord(serviceRecordId: Long): LiveData<List<ServicePhoto>>

    @Insert
    suspend fun insert(photo: ServicePhoto): Long

    @Delete
    suspend fun delete(photo: ServicePhoto)
}
