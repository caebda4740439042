/*
 * Turns each WarningAck into a padded vertical card. The card holds a text summary of the title,
 * date, warning text and SMS status. Below it comes the customer's signature image, when one loads
 * from WarningSignatures for the ack's id.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * نمایش بلوک‌های تأییدیهٔ هشدار. هر بلوک: متن هشدار + در صورت وجود، امضای مشتری.
 */
object WarningAckViews {

    /**
     * Returns one new LinearLayout per ack in input order, and an empty list gives an empty
     * result. Each block carries its own layout params with an 8 dp bottom margin, so stacked
     * cards are spaced apart.
     */
    fun blocks(context: Context, acks: List<WarningAck>): List<LinearLayout> {
        val density = context.resources.displayMetrics.density
        val secondary = ContextCompat.getColor(context, R.color.asa_text_secondary)
        return acks.map { ack ->
            val block = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_stat_pill)
                setPadding((12 * density).toInt(), (12 * density).toInt(),
                    (12 * density).toInt(), (12 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * density).toInt() }
            }

            // The phone appears only when smsSent is true. smsSentAt is not shown.
            val smsLine = if (ack.smsSent) "پیامک به ${ack.phone} ارسال شد" else "پیامک ارسال نشد"

            val signFile = WarningSignatures.file(context, ack.id)
            // A missing signature file and a file that fails to decode both leave signBitmap null.
            // Either way, the card gets the no-signature line and no image.
            val signBitmap = signFile?.let { BitmapFactory.decodeFile(it.path) }

            val text = TextView(context).apply {
                text = "${ack.warningTitle} — ${PersianDateUtils.format(ack.acknowledgedAt)}\n" +
                    "${ack.warningText}\n" +
                    smsLine + (if (signBitmap == null) "\nبدون امضای مشتری" else "")
                textSize = 12.5f
                setLineSpacing(0f, 1.35f)
                setTextColor(secondary)
            }
            block.addView(text)

            // The signature caption and image are added only when decoding succeeded, matching the
            // text suffix above.
            if (signBitmap != null) {
                block.addView(TextView(context).apply {
                    this.text = "امضای مشتری:"
                    textSize = 12f
                    setTextColor(secondary)
                    setPadding(0, (8 * density).toInt(), 0, (4 * density).toInt())
                })
                val imageView = ImageView(context).apply {
                    setImageBitmap(signBitmap)
                    adjustViewBounds = true
                    setBackgroundColor(android.graphics.Color.WHITE)
                    contentDescription = "امضای مشتری"
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // Fixed 240×100 dp box. FIT_CENTER scales the signature inside it, keeping its
                    // aspect ratio, over a white background.
                    layoutParams = LinearLayout.LayoutParams((240 * density).toInt(), (100 * density).toInt())
                }
                block.addView(imageView)
            }

            block
        }
    }
}
