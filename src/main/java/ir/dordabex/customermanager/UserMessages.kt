package ir.dordabex.customermanager

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * پیام فارسیِ قابل‌فهم برای خطاها؛ متن فنی استثنا به کاربر نشان داده نمی‌شود.
 */
object UserMessages {

    /**
     * Network failures get a fixed Persian text. Any other exception whose message is already
     * Persian (server and API errors carry the server's own text) is shown as it is; everything
     * else falls back to a generic message.
     */
    fun friendly(e: Throwable): String = when (e) {
        is UnknownHostException, is ConnectException ->
            "اتصال به اینترنت برقرار نیست. اتصال را بررسی کنید و دوباره تلاش کنید."
        is SocketTimeoutException ->
            "پاسخ سرور دیر رسید. کمی بعد دوباره تلاش کنید."
        is SSLException ->
            "اتصال امن به سرور برقرار نشد. تاریخ و ساعت گوشی را بررسی کنید."
        is FileNotFoundException ->
            "فایل پیدا نشد یا اجازهٔ دسترسی به آن نیست."
        is SecurityException ->
            "اجازهٔ لازم برای این کار داده نشده است."
        is OutOfMemoryError ->
            "حافظهٔ گوشی برای این کار کافی نیست."
        else -> {
            val msg = e.message?.trim().orEmpty()
            when {
                msg.isNotEmpty() && isPersian(msg) -> msg
                e is IOException -> "خطا در ارتباط یا خواندن و نوشتن فایل. دوباره تلاش کنید."
                else -> "خطای غیرمنتظره رخ داد. دوباره تلاش کنید."
            }
        }
    }

    /** True when the text holds an Arabic-script (Persian) letter. */
    private fun isPersian(text: String): Boolean = text.any { it in '\u0600'..'\u06FF' }
}
