package ir.dordabex.customermanager

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** Reports, performance, customer insights and the finance report, from their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)
    private val day = 24L * 60 * 60 * 1000
    private val now = System.currentTimeMillis()

    /** The app's database is a process-wide singleton; each test starts with its own file. */
    @After
    fun closeDatabase() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /**
     * A workshop's records: Reza today through an intake invoiced at 750,000 (operations 300,000,
     * two parts at 150,000, side cost 50,000, intake labour 100,000); Mina yesterday, 100,000 paid
     * on the record; Mina 40 days ago, 200,000.
     */
    private fun seed() = runBlocking {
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
        db.serviceRecordDao().insert(ServiceRecord(vehicleId = samand, serviceType = "تنظیم موتور", serviceDate = now - 40 * day, amountPaid = 200_000))
    }

    @Test
    fun financeReportByDayWeekAndMonth() {
        seed()
        val act = Robolectric.buildActivity(FinanceReportActivity::class.java).setup().get()
        await { act.findViewById<TextView>(R.id.textRevenueToday).text.isNotEmpty() }
        fun text(id: Int) = act.findViewById<TextView>(id).text.toString()

        // Yesterday falls in this week unless today is Saturday, and in this month unless today
        // is the first of a Jalali month.
        val cal = Calendar.getInstance()
        val weekHasYesterday = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
        val monthHasYesterday = PersianDateUtils.gregorianToJalali(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)).day > 1
        assertEquals("امروز: ۷۵۰٬۰۰۰ تومان", text(R.id.textRevenueToday))
        assertEquals("این هفته: ${if (weekHasYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان", text(R.id.textRevenueWeek))
        assertEquals("این ماه: ${if (monthHasYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان", text(R.id.textRevenueMonth))
        assertEquals("مراجعه‌های این ماه: ${if (monthHasYesterday) "۲" else "۱"}", text(R.id.textCountMonth))
        // Only the invoice is broken down.
        assertEquals(
            listOf("اجرت عملیات: ۳۰۰٬۰۰۰ تومان", "قطعات: ۳۰۰٬۰۰۰ تومان", "اجرت کلی پذیرش: ۱۰۰٬۰۰۰ تومان", "هزینه‌های جانبی: ۵۰٬۰۰۰ تومان"),
            listOf(text(R.id.textBreakdownOperations), text(R.id.textBreakdownParts), text(R.id.textBreakdownLabor), text(R.id.textBreakdownExtra)))
        assertEquals(View.GONE, act.findViewById<View>(R.id.textNoData).visibility)
    }

    /** Runs the main looper until [cond] holds; the screens read the database on Dispatchers.IO. */
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
