package ir.dordabex.customermanager

import android.content.Context

// Lazily encodes the file at `path` as Base64 for the backup JSON.
internal class BackupHelperBuildBackupJson3(private val context: Context, private val path: String) : () -> String? {
    /**
     * Nothing is encoded at construction; only invoke triggers the work.
     */
    override fun invoke(): String? = BackupHelper.encodeFileToBase64(context, path)
}
