package ir.dordabex.customermanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

object PdfFileHelper {
    fun exists(context: Context, pathOrUri: String): Boolean = try {
        // Content URIs exist only if a read-only descriptor opens; null gives false.
        if (pathOrUri.startsWith("content://")) context.contentResolver.openAssetFileDescriptor(Uri.parse(pathOrUri), "r")?.use { true } ?: false
        else File(pathOrUri).exists()
    } catch (_: Exception) { false }

    fun view(context: Context, pathOrUri: String) {
        try {
            // File paths become FileProvider content URIs, which the read grant below lets the
            // viewer open.
            val uri = if (pathOrUri.startsWith("content://")) Uri.parse(pathOrUri) else FileProvider.getUriForFile(context, "ir.dordabex.customermanager.fileprovider", File(pathOrUri))
            val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/pdf"); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            AppLock.expectReturn()
            context.startActivity(Intent.createChooser(intent, "مشاهده فاکتور"))
        } catch (_: Exception) { Toast.makeText(context, "برنامه\u200cای برای نمایش PDF پیدا نشد", Toast.LENGTH_SHORT).show() }
    }
}
