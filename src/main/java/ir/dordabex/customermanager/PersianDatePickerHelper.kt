/*
 * Shows a Jalali date picker dialog made of three NumberPickers and returns the chosen moment as
 * epoch millis. The starting Gregorian value is converted to Jalali. Each change to a picker
 * narrows the day range and refreshes the weekday and holiday lines. On confirm, the Jalali date
 * is converted back to Gregorian and the starting hour and minute are kept. With warnOnHoliday
 * set, picking a holiday opens a second confirm dialog before onPicked runs, and holidayLabel
 * feeds both the live preview and that warning.
 */
package ir.dordabex.customermanager

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.Calendar

object PersianDatePickerHelper {

    fun show(
        context: Context,
        initialTimeMillis: Long?,
        warnOnHoliday: Boolean = false,
        onPicked: (Long) -> Unit
    ) {
        // Start from the given value (in millis), or today when none or not positive.
        val cal = Calendar.getInstance()
        // cal also supplies the hour and minute copied into the result, so a null or non-positive
        // input keeps the current time of day.
        if (initialTimeMillis != null && initialTimeMillis > 0L) cal.timeInMillis = initialTimeMillis
        val jalali = PersianDateUtils.gregorianToJalali(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        val dayNameText = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            setPadding(0, 0, 0, 12)
            setTypeface(typeface, Typeface.BOLD)
        }
        val holidayText = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 13f
            setPadding(0, 0, 0, 12)
            setTextColor(ContextCompat.getColor(context, R.color.status_overdue))
            visibility = View.GONE
        }
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // The year range is anchored on today, separately from the starting value.
        val today = PersianDateUtils.gregorianToJalali(
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH) + 1,
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        // Pickers span past-through-future so the initial value is always in range.
        val yearPicker = NumberPicker(context).apply {
            // Example: today 1403 and starting year 1380 give min(1390, 1380, 1383)=1380 and
            // max(1380, 1423)=1423, so the range is 1380..1423.
            minValue = minOf(1390, jalali.year, today.year - 20)
            maxValue = maxOf(jalali.year, today.year + 20)
            value = jalali.year.coerceIn(minValue, maxValue)
        }
        val monthPicker = NumberPicker(context).apply {
            minValue = 1; maxValue = 12
            displayedValues = PersianDateUtils.monthNames
            value = jalali.month
        }
        val dayPicker = NumberPicker(context).apply {
            minValue = 1; maxValue = 31
            // The maximum starts at 31 so any starting day is accepted before updateDayName
            // narrows it.
            value = jalali.day
        }

        // Setting the day maximum before reading dayPicker.value matters, because otherwise day 31
        // in a 30-day month would be converted and labelled.
        val updateDayName = {
            // Limit the day range to the selected month; NumberPicker clamps the value to it.
            dayPicker.maxValue = daysInJalaliMonth(yearPicker.value, monthPicker.value)
            val gc = PersianDateUtils.jalaliToGregorian(yearPicker.value, monthPicker.value, dayPicker.value)
            val c = Calendar.getInstance().apply { set(gc.first, gc.second - 1, gc.third) }
            dayNameText.text = PersianDateUtils.dayOfWeekName(c.timeInMillis)
            // Show whether the selected day is a holiday (official or Friday).
            val info = HolidayCalendar.infoFor(context, yearPicker.value, monthPicker.value, dayPicker.value)
            val label = holidayLabel(info)
            holidayText.text = label
            holidayText.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
        }
        yearPicker.setOnValueChangedListener { _, _, _ -> updateDayName() }
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDayName() }
        dayPicker.setOnValueChangedListener { _, _, _ -> updateDayName() }
        // This first call fills the weekday and holiday lines and narrows the day range before the
        // dialog is shown.
        updateDayName()

        val yearLabel = TextView(context).apply { text = "  سال  "; gravity = Gravity.CENTER }
        val monthLabel = TextView(context).apply { text = "  ماه  "; gravity = Gravity.CENTER }
        val dayLabel = TextView(context).apply { text = "  روز  "; gravity = Gravity.CENTER }

        // Column order: day | month | year
        val dayCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(dayLabel); addView(dayPicker) }
        val monthCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(monthLabel); addView(monthPicker) }
        val yearCol = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(yearLabel); addView(yearPicker) }
        row.addView(dayCol)
        row.addView(monthCol)
        row.addView(yearCol)

        container.addView(dayNameText)
        container.addView(holidayText)
        container.addView(row)

        // It is declared before assignment so the nested confirm callback can dismiss the picker
        // that contains it.
        var pickerDialog: Dialog? = null
        // The lambda's Boolean result tells GlassDialog whether to close the picker: true after a
        // normal pick, false while the holiday confirm is still open.
        pickerDialog = GlassDialog.showCustom(context, "انتخاب تاریخ", container, "تایید", "انصراف") {
            val (gy, gm, gd) = PersianDateUtils.jalaliToGregorian(
                yearPicker.value, monthPicker.value, dayPicker.value
            )
            val gcal = Calendar.getInstance()
            // clear() resets every field, so only the picked date and the starting hour and minute
            // reach the result, with seconds and milliseconds set to zero.
            gcal.clear()
            gcal.set(gy, gm - 1, gd, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0)
            gcal.set(Calendar.MILLISECOND, 0)
            val pickedMillis = gcal.timeInMillis
            // Holiday info is read again for the final picker values, since the warning must match
            // what is actually returned.
            val pickedInfo = HolidayCalendar.infoFor(context, yearPicker.value, monthPicker.value, dayPicker.value)
            if (warnOnHoliday && pickedInfo.isHoliday) {
                // A nested dialog asks whether to keep this holiday; the picker is dismissed only on confirm.
                GlassDialog.showConfirm(
                    context,
                    "این روز تعطیل است",
                    holidayLabel(pickedInfo) + "\n\nنوبت در همین روز ثبت شود؟",
                    "بله، ثبت شود", "روز دیگری"
                ) {
                    onPicked(pickedMillis)
                    pickerDialog?.dismiss()
                }
                false
            } else {
                onPicked(pickedMillis)
                true
            }
        }
    }

    /** Number of days in the given Jalali month; the last month has 30 days only in leap years. */
    private fun daysInJalaliMonth(year: Int, month: Int): Int = when {
        month <= 6 -> 31
        month <= 11 -> 30
        // If day 30 of month 12 converts to the same Gregorian date as day 1 of the next year,
        // then day 30 does not exist that year and the month has 29 days.
        PersianDateUtils.jalaliToGregorian(year, 12, 30) ==
            PersianDateUtils.jalaliToGregorian(year + 1, 1, 1) -> 29
        else -> 30
    }

    /** Human label for a selected calendar day, or "" when it has nothing noteworthy. */
    fun holidayLabel(info: HolidayCalendar.DayInfo): String = when {
        // An official holiday takes precedence over Friday, so an official holiday on a Friday
        // shows its titles and not the weekly label.
        info.isOfficialHoliday -> {
            val base = "تعطیل رسمی: " + info.titles.joinToString("، ")
            // The approximate flag adds a note that the lunar-based date is approximate.
            if (info.approximate) "$base (تاریخ قمری تقریبی)" else base
        }
        // Every other case returns an empty string, which updateDayName treats as a signal to hide
        // the holiday line.
        info.isFriday -> "تعطیل هفتگی"
        else -> ""
    }
}
