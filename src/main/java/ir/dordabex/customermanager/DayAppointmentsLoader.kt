/*
 * Maps a day value to that day's appointments from the DAO, first relabeling the header as today
 * or with the formatted day name.
 */
package ir.dordabex.customermanager

import android.widget.TextView
import androidx.lifecycle.LiveData

class DayAppointmentsLoader(
    private val header: TextView,
    private val today: Long,
    private val dao: AppointmentDao
) : (Long?) -> LiveData<List<Appointment>> {

    override fun invoke(rawDay: Long?): LiveData<List<Appointment>> {
        // A null day throws here, before the header is touched.
        val day = rawDay!!
        header.text = if (day == today) {
            "نوبت‌های امروز"
        } else {
            "نوبت‌های ${PersianDateUtils.formatWithDayName(day)}"
        }
        // The queried range runs from day to the value AppointmentDayStrip.addDays gives for one
        // day later.
        return dao.getForDay(day, AppointmentDayStrip.addDays(day, 1))
    }
}
