package ir.dordabex.customermanager

/**
 * Either saves the backup straight into the remembered folder or lets the
 * user pick a destination.
 */
internal class OnCreatePickHandler(
    private val inFolder: String,
    private val activity: SettingsActivity,
    private val savedFolder: String,
    private val fileName: String,
    private val pick: String
) : Function1<String, Unit> {
    /**
     * Only the two known labels act. Any other choice, such as cancel, does nothing.
     */
    override fun invoke(picked: String) {
        if (picked == inFolder) {
            // savedFolder holds the folder as a Uri string, so it is parsed back before saving.
            activity.saveBackupToFolder(
                android.net.Uri.parse(savedFolder),
                fileName
            )
        } else if (picked == pick) {
            activity.createBackupLauncher.launchLocked(
                fileName
            )
        }
    }
}
