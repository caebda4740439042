/*
 * Maps intake and appointment statuses to a Style holding a Persian label plus text and background
 * color resources, and paints a badge TextView from one. Callers pick a Style through forIntake,
 * forAppointment or activeAppointment, then pass it to apply, which can swap the label while
 * keeping the colors.
 */
package ir.dordabex.customermanager

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Single source of truth for how a status is shown. The label text and its
 * color both come from the same Style, so text and color can never disagree.
 */
object StatusStyle {

    /**
     * colorRes colors the text and the badge outline, and bgColorRes fills the badge; both are
     * resource ids resolved against the view's context in apply.
     */
    data class Style(val label: String, val colorRes: Int, val bgColorRes: Int)

    fun forIntake(status: IntakeStatus): Style = when (status) {
        IntakeStatus.RECEIVED -> Style("پذیرش شده", R.color.st_received, R.color.st_received_bg)
        IntakeStatus.IN_PROGRESS -> Style("در حال تعمیر", R.color.st_in_progress, R.color.st_in_progress_bg)
        IntakeStatus.READY -> Style("آماده تحویل", R.color.st_ready, R.color.st_ready_bg)
        IntakeStatus.DELIVERED -> Style("تحویل شده", R.color.st_delivered, R.color.st_delivered_bg)
    }

    /**
     * Several statuses share colors: REGISTERED and CONFIRMED both use the appointment colors, and
     * CANCELED and NO_SHOW both use the canceled colors, so only their labels tell them apart.
     */
    fun forAppointment(status: AppointmentStatus): Style = when (status) {
        AppointmentStatus.REGISTERED -> Style("ثبت نوبت", R.color.st_appointment, R.color.st_appointment_bg)
        AppointmentStatus.CONFIRMED -> Style("نوبت تأیید شده", R.color.st_appointment, R.color.st_appointment_bg)
        AppointmentStatus.CONVERTED -> Style("تبدیل به پذیرش", R.color.st_received, R.color.st_received_bg)
        AppointmentStatus.DONE -> Style("انجام شد", R.color.st_ready, R.color.st_ready_bg)
        AppointmentStatus.RESCHEDULED -> Style("انتقال یافته", R.color.st_in_progress, R.color.st_in_progress_bg)
        AppointmentStatus.CANCELED -> Style("لغو شد", R.color.st_canceled, R.color.st_canceled_bg)
        AppointmentStatus.NO_SHOW -> Style("عدم مراجعه", R.color.st_canceled, R.color.st_canceled_bg)
    }

    /** Style for an active appointment. */
    fun activeAppointment(): Style = Style("نوبت فعال", R.color.st_appointment, R.color.st_appointment_bg)

    /** Applies the style's text and color to a badge TextView. */
    fun apply(textView: TextView, style: Style, overrideLabel: String? = null) {
        val ctx = textView.context
        textView.text = overrideLabel ?: style.label
        textView.setTextColor(ContextCompat.getColor(ctx, style.colorRes))
        // mutate() stops the recolor from reaching other views that share this background
        // drawable; a background that is not a GradientDrawable keeps its colors and only the text
        // changes.
        val bg = textView.background?.mutate()
        if (bg is GradientDrawable) {
            bg.setColor(ContextCompat.getColor(ctx, style.bgColorRes))
            // Stroke width is 1dp in pixels, truncated: a density of 2.75 gives 2 px.
            bg.setStroke(
                (1 * ctx.resources.displayMetrics.density).toInt(),
                ContextCompat.getColor(ctx, style.colorRes)
            )
        }
    }
}
