package ir.dordabex.customermanager

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** The reports and performance screens, behind the reports feature check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsScreensTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)
    private val day = 24L * 60 * 60 * 1000
    private val now = System.currentTimeMillis()

    @After
    fun closeDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /** Reza today, an intake invoiced at 750,000; Mina yesterday 100,000 and 400 days ago 200,000. */
    private fun seed() = runBlocking {
        makePaid()
        val reza = db.customerDao().insert(Customer(name = "رضا احمدی", phone = "09121234567"))
        val mina = db.customerDao().insert(Customer(name = "مینا کریمی", phone = "09351234567"))
        val peugeot = db.vehicleDao().insert(Vehicle(customerId = reza, model = "پژو ۲۰۶"))
        val samand = db.vehicleDao().insert(Vehicle(customerId = mina, model = "سمند"))
        val rec = db.serviceRecordDao().insert(ServiceRecord(vehicleId = peugeot, serviceType = "تعویض روغن، لنت", serviceDate = now))
        val intake = db.intakeDao().insert(Intake(customerId = reza, vehicleId = peugeot, intakeDate = now,
            status = "DELIVERED", deliveredAt = now, convertedServiceRecordId = rec, laborCost = 100_000))
        val work = db.repairWorkDao()
        work.insertOperation(RepairOperation(intakeId = intake, title = "تعویض لنت", createdAt = now, laborCost = 300_000))
        work.insertPart(RepairPart(intakeId = intake, name = "لنت", quantity = 2.0, createdAt = now, unitPrice = 150_000))
        work.insertExtraCost(RepairExtraCost(intakeId = intake, title = "پیک", amount = 50_000, createdAt = now))
        db.serviceRecordDao().insert(ServiceRecord(vehicleId = samand, serviceType = "تعویض روغن", serviceDate = now - day, amountPaid = 100_000))
        db.serviceRecordDao().insert(ServiceRecord(vehicleId = samand, serviceType = "تنظیم موتور", serviceDate = now - 400 * day, amountPaid = 200_000))
    }

    @Test
    fun totalsForTodayInWordsAndAnEmptyRange() {
        seed()
        val act = Robolectric.buildActivity(ReportsActivity::class.java).setup().get()
        fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
        act.findViewById<Spinner>(R.id.spinnerDateRange).setSelection(1) // امروز
        await { text(R.id.textFinTotalReceived) == "750,000 تومان" }
        assertEquals("هفتصد و پنجاه هزار تومان", text(R.id.textFinReceivedWords))
        assertEquals("1" to "1", text(R.id.textActiveCustomers) to text(R.id.textInactiveCustomers))
        assertEquals(View.GONE, act.findViewById<View>(R.id.textFinNoData).visibility)

        act.findViewById<Spinner>(R.id.spinnerDateRange).setSelection(2) // دیروز: no delivered intake
        await { act.findViewById<View>(R.id.textFinNoData).visibility == View.VISIBLE }
        assertEquals("" to "0 تومان", text(R.id.textFinReceivedWords) to text(R.id.textFinTotalReceived))
    }

    @Test
    fun performanceByWeekMonthAndYear() {
        seed()
        val act = Robolectric.buildActivity(PerformanceActivity::class.java).setup().get()
        await { act.findViewById<View>(R.id.containerPerformance).visibility == View.VISIBLE }
        val cal = Calendar.getInstance()
        val j = PersianDateUtils.gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        // The current period's bar is selected; yesterday belongs to it unless the period starts today.
        for ((button, withYesterday) in listOf(
            R.id.buttonPeriodWeek to (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY),
            R.id.buttonPeriodMonth to (j.day > 1),
            R.id.buttonPeriodYear to (j.month > 1 || j.day > 1))) {
            act.findViewById<View>(button).performClick()
            val detail = act.findViewById<TextView>(R.id.textChartMainDetail).text.toString()
            assertTrue(detail, detail.contains("درآمد ${if (withYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان"))
        }
        assertEquals("عملکرد سال‌ها", act.findViewById<TextView>(R.id.textPerformanceTitle).text.toString())
    }

    /** Test code only: a cached, fresh PROFESSIONAL licence, as a successful licence check leaves it. */
    private fun makePaid() {
        app.getSharedPreferences("garageos_license", Context.MODE_PRIVATE).edit()
            .putString("license_key", "TEST-KEY").putString("last_status", "ACTIVE")
            .putString("plan_code", "PROFESSIONAL").putLong("last_check_millis", System.currentTimeMillis())
            .commit()
    }

    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
