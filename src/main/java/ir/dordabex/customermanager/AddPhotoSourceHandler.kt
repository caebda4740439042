/*
 * Routes a chosen photo source: the camera label launches the camera, and any other value opens
 * the image picker.
 */
package ir.dordabex.customermanager

class AddPhotoSourceHandler(
    private val camera: String,
    private val activity: RepairCenterActivity
) : (String) -> Unit {
    override fun invoke(source: String) {
        if (source == camera) {
            activity.launchCamera()
        } else {
            AppLock.expectReturn()
            activity.pickImage.launchLocked(arrayOf("image/*"))
        }
    }
}
