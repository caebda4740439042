/*
 * Opens the system share sheet for an invoice PDF given as either a content URI or a file path.
 * When there is nothing to share, it shows a short toast and stops.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/**
 * اشتراک‌گذاری فایل فاکتور PDF در واتس‌اپ یا هر اپ دیگر با FileProvider.
 */
object PdfShareHelper {

    fun share(context: Context, pathOrUri: String) {
        if (pathOrUri.isEmpty()) {
            Toast.makeText(context, "ابتدا فاکتور را صادر کنید", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = try {
            // Content URIs are shared as given. Plain paths must exist and are turned into a
            // content URI through the app's FileProvider authority.
            if (pathOrUri.startsWith("content://")) {
                Uri.parse(pathOrUri)
            } else {
                val file = File(pathOrUri)
                if (!file.exists()) {
                    Toast.makeText(context, "فایل فاکتور پیدا نشد", Toast.LENGTH_SHORT).show()
                    return
                }
                FileProvider.getUriForFile(context, "ir.dordabex.customermanager.fileprovider", file)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "امکان اشتراک‌گذاری فاکتور نبود", Toast.LENGTH_SHORT).show()
            return
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the URI without holding its own storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // قبل از باز شدن شیت اشتراک‌گذاری، به AppLock می‌گوییم «در انتظار بازگشت هستیم».
        AppLock.expectReturn()
        context.startActivity(Intent.createChooser(shareIntent, "اشتراک‌گذاری فاکتور"))
    }
}
