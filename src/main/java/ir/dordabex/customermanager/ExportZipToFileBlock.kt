package ir.dordabex.customermanager

import android.content.Context
import java.io.File

/** Writes the ZIP backup into the temporary file [tmp]. */

internal class ExportZipToFileBlock(
    private val context: Context,
) : (File) -> Unit {
    override fun invoke(tmp: File) {
        // use closes the stream even when writeZip throws, releasing tmp's handle.
        tmp.outputStream().use { out -> BackupHelper.writeZip(context, out) }
    }
}
