/*
 * Holds the capture state as an immutable value. startCamera sets stage and path, rowInserted
 * clears the path and stores the row id, and descriptionDone clears the id.
 */
package ir.dordabex.customermanager

data class PhotoCaptureState(
    val stage: String = "",
    val cameraPath: String = "",
    val rowId: Long = 0L,
) {
    val isCapturing: Boolean get() = cameraPath.isNotEmpty()
    val needsDescription: Boolean get() = rowId > 0

    fun startCamera(stage: String, path: String) = copy(stage = stage, cameraPath = path, rowId = 0L)
    fun cameraFinished() = copy(cameraPath = "")
    fun rowInserted(id: Long) = copy(cameraPath = "", rowId = id)
    fun descriptionDone() = copy(rowId = 0L)
}
