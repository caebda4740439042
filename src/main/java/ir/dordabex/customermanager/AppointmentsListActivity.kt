/*
 * An activity that shows appointments in three lists: one for a chosen day, one for upcoming
 * appointments and a past archive that can be opened and closed. A day strip writes the start of
 * the chosen day into a LiveData, and switchMap swaps in the database query for that day. Each
 * emission from the three queries goes through loadWithDetails, which looks up the customer,
 * vehicle and intake for every appointment in a coroutine before handing the rows to the matching
 * adapter. Deletions are only sent to the database after a confirmation dialog.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.switchMap
import androidx.recyclerview.widget.LinearLayoutManager
import ir.dordabex.customermanager.databinding.ActivityAppointmentsListBinding
import kotlinx.coroutines.launch
import java.util.Calendar

class AppointmentsListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAppointmentsListBinding
    private lateinit var todayAdapter: AppointmentAdapter
    private lateinit var upcomingAdapter: AppointmentAdapter
    private lateinit var pastAdapter: AppointmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppointmentsListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "مدیریت نوبت‌ها"
        BottomNavHelper.setup(this, BottomNavTab.APPOINTMENTS)

        // A tap on an unresolved past appointment opens the actions menu. Any other appointment
        // opens the editor, with its id passed under "appointment_id".
        val onItemClick: (Appointment) -> Unit = { appointment ->
            if (AppointmentActions.isUnresolvedPast(appointment)) {
                AppointmentActions.show(this, appointment, onDelete = { confirmDelete(it) })
            } else {
                val intent = Intent(this, AddEditAppointmentActivity::class.java)
                intent.putExtra("appointment_id", appointment.id)
                startActivity(intent)
            }
        }
        val onItemDeleteClick: (Appointment) -> Unit = { appointment ->
            AppointmentActions.show(this, appointment, onDelete = { confirmDelete(it) })
        }

        // The day list shows times only; the upcoming and past lists span many days and show dates.
        // A long press offers the actions menu in every list.
        todayAdapter = AppointmentAdapter(emptyList(), showDate = false, onLongClick = onItemDeleteClick, onClick = onItemClick)
        upcomingAdapter = AppointmentAdapter(emptyList(), showDate = true, onLongClick = onItemDeleteClick, onClick = onItemClick)
        pastAdapter = AppointmentAdapter(emptyList(), showDate = true, onLongClick = onItemDeleteClick, onClick = onItemClick)

        binding.recyclerViewToday.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewToday.adapter = todayAdapter
        binding.recyclerViewUpcoming.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewUpcoming.adapter = upcomingAdapter
        binding.recyclerViewPast.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewPast.adapter = pastAdapter

        binding.buttonToggleArchive.setOnClickListener {
            // The toggle reads the archive's current visibility, so any state other than VISIBLE
            // counts as closed and the next press opens it.
            val show = binding.layoutArchive.visibility != View.VISIBLE
            binding.layoutArchive.visibility = if (show) View.VISIBLE else View.GONE
            binding.buttonToggleArchive.text = if (show) "بستن آرشیو نوبت‌های گذشته ▲" else "نمایش آرشیو نوبت‌های گذشته ▼"
        }

        val db = AppDatabase.getInstance(application)
        // This is local midnight of the current day, in milliseconds.
        val startOfToday = run {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            c.timeInMillis
        }
        // This is a fixed 24 hours after startOfToday, and it is the lower bound given to
        // getUpcoming.
        val startOfTomorrow = startOfToday + 86_400_000L

        // The day strip drives which day's appointments are shown in the "today" list
        val selectedDay = MutableLiveData(startOfToday)
        // Each pick in the strip stores that day's start in selectedDay, which makes switchMap run
        // again.
        val strip = AppointmentDayStrip(this) { selectedDay.value = it }
        binding.layoutDayStrip.addView(strip.view)

        // Besides choosing the query, this updates the header text. The window runs from the
        // chosen day to one day later, computed by AppointmentDayStrip.addDays.
        val todayLiveData = selectedDay.switchMap { day ->
            binding.textDayHeader.text = if (day == startOfToday) "نوبت‌های امروز" else "نوبت‌های ${PersianDateUtils.formatWithDayName(day)}"
            db.appointmentDao().getForDay(day, AppointmentDayStrip.addDays(day, 1))
        }
        // This counter numbers each emission for the day list. A callback whose number is no
        // longer the latest throws its rows away. For example, if day A starts load 1 and day B
        // then starts load 2, and load 1 finishes last, then 1 != 2 and A's rows are ignored.
        var todayLoad = 0
        todayLiveData.observe(this) { appointments ->
            val load = ++todayLoad
            loadWithDetails(appointments) { items ->
                if (load != todayLoad) return@loadWithDetails
                todayAdapter.updateList(items)
                binding.textEmptyToday.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        val upcomingLiveData = db.appointmentDao().getUpcoming(startOfTomorrow)
        upcomingLiveData.observe(this) { appointments ->
            loadWithDetails(appointments) { items ->
                upcomingAdapter.updateList(items)
                binding.textEmptyUpcoming.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        // The past query is bounded by startOfToday, while the upcoming query starts at
        // startOfTomorrow.
        val pastLiveData = db.appointmentDao().getPast(startOfToday)
        pastLiveData.observe(this) { appointments ->
            loadWithDetails(appointments) { items ->
                pastAdapter.updateList(items)
                binding.textEmptyPast.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The lookups run one after another in lifecycleScope, so they stop when the activity is
     * destroyed, and onReady runs on the main thread. Rows keep the order of the input. Only a
     * missing customer leaves an appointment out; the vehicle and intake are passed on as they
     * were returned.
     */
    private fun loadWithDetails(appointments: List<Appointment>, onReady: (List<AppointmentListItem>) -> Unit) {
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            val items = ArrayList<AppointmentListItem>()
            for (appt in appointments) {
                val customer = db.customerDao().getById(appt.customerId)
                val vehicle = db.vehicleDao().getById(appt.vehicleId)
                val intake = db.intakeDao().getByAppointmentId(appt.id)
                if (customer != null) {
                    items.add(AppointmentListItem(appt, customer, vehicle, intake))
                }
            }
            onReady(items)
        }
    }

    private fun confirmDelete(appointment: Appointment) {
        ConfirmDialogHelper.confirmDelete(
            context = this,
            message = "آیا از حذف این نوبت اطمینان دارید؟"
        ) {
            // The delete runs only from the dialog's confirm callback, in a coroutine tied to this
            // activity.
            lifecycleScope.launch {
                AppDatabase.getInstance(application).appointmentDao().delete(appointment)
            }
        }
    }
}
