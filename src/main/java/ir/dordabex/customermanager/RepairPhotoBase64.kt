package ir.dordabex.customermanager

// Lazily encodes a repair photo as Base64 for the backup JSON.
internal class RepairPhotoBase64(private val path: String) : () -> String? {
    /**
     * Only the path is captured; photos need no Context here.
     */
    override fun invoke(): String? = RepairPhotoStorage.encodeToBase64(path)
}
