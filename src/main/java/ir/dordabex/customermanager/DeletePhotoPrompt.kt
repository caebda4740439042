/*
 * After the user confirms, removes the photo's database row and then calls
 * RepairPhotoStorage.delete on its URI, in that order, inside a coroutine scoped to the activity.
 */
package ir.dordabex.customermanager

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeletePhotoPrompt(
    private val activity: RepairCenterActivity,
    private val dao: RepairWorkDao,
    private val photo: RepairPhoto
) : () -> Unit {
    override fun invoke() {
        ConfirmDialogHelper.confirmDelete(activity, "این تصویر حذف شود؟") {
            activity.lifecycleScope.launch {
                dao.deletePhoto(photo)
                RepairPhotoStorage.delete(photo.photoUri)
            }
        }
    }
}
