package ir.dordabex.customermanager

import android.content.Context

// Lazily encodes the file at `path` as Base64 for the backup JSON.
internal class BackupHelperBuildBackupJson1(private val context: Context, private val path: String) : () -> String? {
    /**
     * Each invoke encodes again; the result is not stored here.
     */
    override fun invoke(): String? = BackupHelper.encodeFileToBase64(context, path)
}
