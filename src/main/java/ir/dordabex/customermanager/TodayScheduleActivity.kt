/*
 * Shows one day's appointments in a list, lets the user pick another day, and opens an appointment
 * for editing when its row is tapped. onCreate sets up the adapter and the date-picker hooks, then
 * calls loadForSelectedDate, which runs again after every date change. That loader turns
 * selectedDate into a midnight-to-midnight window and swaps the observed LiveData for that window.
 * On each emission it builds the list items in a coroutine, looking up the intake, customer and
 * vehicle for each appointment. selectedDate is the state shared between the picker callback and
 * the loader.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityTodayScheduleBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Calendar

class TodayScheduleActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTodayScheduleBinding
    private lateinit var viewModel: CustomerViewModel
    private lateinit var adapter: AppointmentAdapter
    /**
     * Kept so the next load can detach this source first; otherwise emissions for a previously
     * chosen day could still overwrite the list.
     */
    private var currentSource: LiveData<List<Appointment>>? = null
    private var buildJob: Job? = null
    /**
     * Any instant within the chosen day; loadForSelectedDate uses only its date, truncating it to
     * local midnight.
     */
    private var selectedDate: Long = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTodayScheduleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TopBar.install(this, "برنامه امروز", showBack = true)
        title = "برنامه نوبت‌ها"

        viewModel = ViewModelProvider(this).get(CustomerViewModel::class.java)

        // The list starts empty and is filled through updateList; tapping a row passes the
        // appointment id in the "appointment_id" extra.
        adapter = AppointmentAdapter(
            items = emptyList(),
            onClick = { appt ->
                val intent = Intent(this, AddEditAppointmentActivity::class.java)
                intent.putExtra("appointment_id", appt.id)
                startActivity(intent)
            }
        )

        binding.recyclerViewSchedule.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewSchedule.adapter = adapter

        // --- انتخاب تاریخ ---
        binding.textDateLabel.setOnClickListener {
            PersianDatePickerHelper.show(this, selectedDate) { millis ->
                selectedDate = millis
                loadForSelectedDate()
            }
        }
        binding.buttonPickDate.setOnClickListener {
            // رفتار یکسان با کلیک روی عنوان: باز شدن انتخابگر تاریخ
            binding.textDateLabel.performClick()
        }

        loadForSelectedDate()
    }

    /**
     * لیست نوبت‌های روز انتخاب‌شده را با مشتری و ماشین ترکیب کرده و نمایش می‌دهد؛
     * نوبت‌هایی که پذیرش دارند یا تبدیل شده‌اند نمایش داده نمی‌شوند.
     */
    private fun loadForSelectedDate() {
        // شروع روز انتخاب‌شده (00:00)
        val dayStartCal = Calendar.getInstance()
        dayStartCal.timeInMillis = selectedDate
        dayStartCal.set(Calendar.HOUR_OF_DAY, 0)
        dayStartCal.set(Calendar.MINUTE, 0)
        dayStartCal.set(Calendar.SECOND, 0)
        dayStartCal.set(Calendar.MILLISECOND, 0)
        val dayStart = dayStartCal.timeInMillis
        // The window is a fixed 24 hours from midnight, so a dayStart at 00:00 gives a dayEnd at
        // the next 00:00.
        val dayEnd = dayStart + 24L * 60 * 60 * 1000

        // برچسب روی دکمه‌ی تقویم
        val label = if (isSameDay(dayStart, System.currentTimeMillis())) "برنامه امروز" else "برنامه"
        binding.textDateLabel.text = "$label - ${PersianDateUtils.formatWithDayName(dayStart)}  ▾"

        // قطع observer قبلی
        currentSource?.removeObservers(this)

        val liveAppointments = viewModel.getAppointmentsForDay(dayStart, dayEnd)
        currentSource = liveAppointments
        liveAppointments.observe(this) { appointments ->
            buildJob?.cancel()
            buildJob = lifecycleScope.launch {
                val db = AppDatabase.getInstance(application)
                val list = mutableListOf<AppointmentListItem>()

                for (appt in appointments) {
                    // نوبت‌هایی که مشتری در پذیرش حضوری آمده، از اینجا حذف می‌شوند
                    val intake = db.intakeDao().getByAppointmentId(appt.id)
                    if (intake != null) continue

                    // نوبت‌هایی که به مشتری تبدیل شده‌اند
                    if (appt.status == "CONVERTED") continue

                    val customer = db.customerDao().getById(appt.customerId)
                    val vehicle = db.vehicleDao().getById(appt.vehicleId)

                    // An appointment whose customer lookup returns null is dropped, while a null
                    // vehicle is passed to AppointmentListItem as it is.
                    if (customer != null) {
                        list.add(AppointmentListItem(appt, customer, vehicle))
                    }
                }

                adapter.updateList(list)
                // The empty message also appears when appointments exist but every one has an
                // intake, is CONVERTED or lacks its customer.
                binding.textEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Compares year and day-of-year in the default time zone, so two instants on the same local
     * date match whatever their hours; it only chooses which label to show.
     */
    private fun isSameDay(t1: Long, t2: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = t1 }
        val c2 = Calendar.getInstance().apply { timeInMillis = t2 }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }
}
