/*
 * Seeds three customers with cars, visits and one delivered, costed intake. It then opens the
 * reports screen and the screens its buttons and finance tab lead to, and checks the totals,
 * period revenues, cohorts, referral sources, customer-insight lists and reminder effect that
 * those fixed amounts should produce. Every seeded date is an offset from one captured instant, so
 * the week, month and year checks pick their expected sums from flags derived from today's date.
 * The seed runs before each test and the database is closed after it.
 */
package ir.dordabex.customermanager

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ir.dordabex.customermanager.TestSupport.app
import ir.dordabex.customermanager.TestSupport.closeDatabase
import ir.dordabex.customermanager.TestSupport.makePaid
import ir.dordabex.customermanager.TestSupport.texts
import ir.dordabex.customermanager.TestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Reports, performance, customer insights and the finance report, behind the reports feature check. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /**
     * A getter, so each access calls AppDatabase.getInstance again instead of keeping one instance
     * for the test's life.
     */
    private val db get() = AppDatabase.getInstance(app)
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000
    /**
     * Read once, so every seeded date and every today or yesterday case is measured from the same
     * instant.
     */
    private val now = System.currentTimeMillis()
    private val cal = Calendar.getInstance()
    /**
     * Today's date converted to the Jalali calendar; Calendar months start at 0, hence the plus
     * one.
     */
    private val jalali = PersianDateUtils.gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    /** Yesterday falls in this week unless today is Saturday, and in this month unless today is the 1st. */
    private val weekHasYesterday = cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
    /**
     * The month in this check is the Jalali month from jalali, not the Gregorian one.
     */
    private val monthHasYesterday = jalali.day > 1

    /**
     * Reza (from Instagram) today, through an intake invoiced at 750,000 (operations 300,000, two
     * parts at 150,000, side cost 50,000, intake labour 100,000); Mina yesterday 100,000 and 400
     * days ago 200,000; Hasan, one Pride, unpaid visits 330, 300, 270 and 240 days ago, the
     * reminder sent after the second one answered 20 days later.
     */
    @Before
    fun seed() = runBlocking {
        makePaid()
        val reza = db.customerDao().insert(Customer(name = "رضا احمدی", phone = "09121234567", referralSource = "اینستاگرام"))
        val mina = db.customerDao().insert(Customer(name = "مینا کریمی", phone = "09351234567"))
        val hasan = db.customerDao().insert(Customer(name = "حسن رستمی", phone = "09131234567"))
        val peugeot = db.vehicleDao().insert(Vehicle(customerId = reza, model = "پژو ۲۰۶"))
        val samand = db.vehicleDao().insert(Vehicle(customerId = mina, model = "سمند"))
        val pride = db.vehicleDao().insert(Vehicle(customerId = hasan, model = "پراید"))
        val records = db.serviceRecordDao()
        val rec = records.insert(ServiceRecord(vehicleId = peugeot, serviceType = "تعویض روغن، لنت", serviceDate = now))
        // The intake is delivered now and points at rec through convertedServiceRecordId, while
        // rec has no amountPaid, so today's 750,000 is expected to come from this intake: 100,000
        // labour here plus the three costs below.
        val intake = db.intakeDao().insert(Intake(customerId = reza, vehicleId = peugeot, intakeDate = now,
            status = "DELIVERED", deliveredAt = now, convertedServiceRecordId = rec, laborCost = 100_000))
        val work = db.repairWorkDao()
        work.insertOperation(RepairOperation(intakeId = intake, title = "تعویض لنت", createdAt = now, laborCost = 300_000))
        // Two at 150,000 make the 300,000 parts line; with 300,000 for operations and 50,000 side
        // cost the invoice comes to 750,000.
        work.insertPart(RepairPart(intakeId = intake, name = "لنت", quantity = 2.0, createdAt = now, unitPrice = 150_000))
        work.insertExtraCost(RepairExtraCost(intakeId = intake, title = "پیک", amount = 50_000, createdAt = now))
        records.insert(ServiceRecord(vehicleId = samand, serviceType = "تعویض روغن", serviceDate = now - day, amountPaid = 100_000))
        records.insert(ServiceRecord(vehicleId = samand, serviceType = "تنظیم موتور", serviceDate = now - 400 * day, amountPaid = 200_000))
        // The visits are 30 days apart and end 240 days ago. Only the 300-day visit has
        // reminderSent, with the reminder 290 days ago, so the 270-day visit is the return 20 days
        // later; the other visits keep reminderSentAt at 0.
        for (ago in listOf(330L, 300, 270, 240)) records.insert(ServiceRecord(vehicleId = pride, serviceType = "تعویض روغن",
            serviceDate = now - ago * day, reminderSent = ago == 300L, reminderSentAt = if (ago == 300L) now - 290 * day else 0))
    }

    @After
    fun tearDown() = closeDatabase()

    /** Reports, from the dashboard's reports card. */
    private fun reports() = fromDashboard(R.id.cardReports, ReportsActivity::class.java)

    /** The screen the reports' button [button] opens. */
    private fun <A : AppCompatActivity> fromReports(button: Int, cls: Class<A>): A {
        // Opens a fresh reports screen on each call, then presses the given button there.
        reports().findViewById<View>(button).performClick()
        return openStarted(cls)
    }

    @Test
    fun totalsForTodayInWordsAndAnEmptyRange() {
        val act = reports()
        fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
        // Index 1 of the date range is today; index 2 below is yesterday.
        act.findViewById<Spinner>(R.id.spinnerDateRange).setSelection(1) // امروز
        // Waits on the total first, then reads the other fields once it shows 750,000.
        waitUntil("today's totals") { text(R.id.textFinTotalReceived) == "750,000 تومان" }
        assertEquals("هفتصد و پنجاه هزار تومان", text(R.id.textFinReceivedWords))
        // Only Reza visited today, so one customer counts as active and Mina and Hasan as
        // inactive.
        assertEquals("1" to "2", text(R.id.textActiveCustomers) to text(R.id.textInactiveCustomers))
        assertEquals(View.GONE, act.findViewById<View>(R.id.textFinNoData).visibility)

        // Mina's record from yesterday has amountPaid 100,000, yet the range is expected to be
        // empty, so this card counts only delivered intakes.
        act.findViewById<Spinner>(R.id.spinnerDateRange).setSelection(2) // دیروز: no delivered intake
        waitUntil("empty state") { act.findViewById<View>(R.id.textFinNoData).visibility == View.VISIBLE }
        assertEquals("" to "0 تومان", text(R.id.textFinReceivedWords) to text(R.id.textFinTotalReceived))
    }

    @Test
    fun performanceByWeekMonthAndYearWithCohortsAndSources() {
        val act = fromReports(R.id.buttonPerformance, PerformanceActivity::class.java)
        waitUntil("performance shown") { act.findViewById<View>(R.id.containerPerformance).visibility == View.VISIBLE }
        // The current period's bar is selected; yesterday belongs to it unless the period starts today.
        for ((button, withYesterday) in listOf(R.id.buttonPeriodWeek to weekHasYesterday,
            R.id.buttonPeriodMonth to monthHasYesterday, R.id.buttonPeriodYear to (jalali.month > 1 || jalali.day > 1))) {
            act.findViewById<View>(button).performClick()
            val detail = act.findViewById<TextView>(R.id.textChartMainDetail).text.toString()
            assertTrue(detail, detail.contains("درآمد ${if (withYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان"))
        }
        // The year button was pressed last, so the title names years.
        assertEquals("عملکرد سال‌ها", act.findViewById<TextView>(R.id.textPerformanceTitle).text.toString())
        // Hasan's cohort came back within 180 days; Reza's, this month, not yet.
        assertTrue(texts(act.findViewById(R.id.containerCohorts)).contains("۱ نفر برگشتند (۱۰۰٪)"))
        // Reza is the only customer with a referral source. Mina and Hasan fall under the
        // unspecified group of two, and Reza's single 750,000 visit gives the average, with no
        // return yet.
        assertTrue(texts(act.findViewById(R.id.containerSources)).containsAll(listOf(
            "اینستاگرام — ۱ مشتری", "میانگین خرید هر مشتری ۷۵۰٬۰۰۰ تومان · بازگشت ۰٪", "نامشخص — ۲ مشتری")))
    }

    @Test
    fun lateValuableLoyalCustomersAndReminderEffect() {
        val act = fromReports(R.id.buttonCustomerInsights, CustomerInsightsActivity::class.java)
        val late = act.findViewById<TextView>(R.id.buttonSectionLate)
        waitUntil("insights loaded") { late.text == "دیر کرده (۱)" }
        val list = act.findViewById<View>(R.id.recyclerInsights)
        // Hasan usually comes every 30 days and has been away 240: late, and loyal with one car.
        assertTrue(texts(list).containsAll(listOf("حسن رستمی", "معمولاً هر ۳۰ روز — الان ۲۴۰ روز")))
        act.findViewById<View>(R.id.buttonSectionValuable).performClick()
        // Blank lines and the call and SMS labels are dropped. Reza's single 750,000 visit ranks
        // above Mina's two visits, which add 100,000 and 200,000 to 300,000 for an average of
        // 150,000.
        assertEquals(listOf("رضا احمدی", "۱ مراجعه · مجموع ۷۵۰٬۰۰۰ · میانگین ۷۵۰٬۰۰۰ تومان",
            "مینا کریمی", "۲ مراجعه · مجموع ۳۰۰٬۰۰۰ · میانگین ۱۵۰٬۰۰۰ تومان"),
            texts(list).filterNot { it.isEmpty() || it in listOf("تماس", "پیامک") }.take(4))
        act.findViewById<View>(R.id.buttonSectionLoyal).performClick()
        assertTrue(texts(list).contains("پراید · ۴ مراجعه · آخرین: ۲۴۰ روز پیش"))
        // The reminder-effect button is taken by position, as the fourth child of the row that
        // holds the late button.
        val effect = (late.parent as LinearLayout).getChildAt(3)
        assertEquals("اثر یادآوری (۱)", (effect as TextView).text.toString())
        effect.performClick()
        // Hasan's one reminder was followed by his next visit, so one reminder was sent and one
        // customer returned; with fewer than ten reminders, only counts are shown.
        assertEquals("از تاریخ فعال‌سازی: ۱ یادآوری ارسال شد، ۱ مشتری برگشتند.\n\n(حداقل ۱۰ یادآوری برای نمایش درصد لازم است)",
            act.findViewById<TextView>(R.id.textSectionNote).text.toString())
    }

    @Test
    fun financeReportByDayWeekAndMonthFromTheReportsFinanceTab() {
        val reports = reports()
        // The finance report button is pressed only after switching to the finance tab.
        reports.findViewById<View>(R.id.tabFinance).performClick()
        reports.findViewById<View>(R.id.buttonFinanceReport).performClick()
        val act = openStarted(FinanceReportActivity::class.java)
        fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
        waitUntil("finance report") { text(R.id.textRevenueToday).isNotEmpty() }
        assertEquals("امروز: ۷۵۰٬۰۰۰ تومان", text(R.id.textRevenueToday))
        assertEquals("این هفته: ${if (weekHasYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان", text(R.id.textRevenueWeek))
        assertEquals("این ماه: ${if (monthHasYesterday) "۸۵۰٬۰۰۰" else "۷۵۰٬۰۰۰"} تومان", text(R.id.textRevenueMonth))
        // The month's visits count Reza's today and Mina's yesterday when both fall in the same
        // Jalali month.
        assertEquals("مراجعه‌های این ماه: ${if (monthHasYesterday) "۲" else "۱"}", text(R.id.textCountMonth))
        // Only the invoice is broken down.
        assertEquals(
            listOf("اجرت عملیات: ۳۰۰٬۰۰۰ تومان", "قطعات: ۳۰۰٬۰۰۰ تومان", "اجرت کلی پذیرش: ۱۰۰٬۰۰۰ تومان", "هزینه‌های جانبی: ۵۰٬۰۰۰ تومان"),
            listOf(text(R.id.textBreakdownOperations), text(R.id.textBreakdownParts), text(R.id.textBreakdownLabor), text(R.id.textBreakdownExtra)))
        assertEquals(View.GONE, act.findViewById<View>(R.id.textNoData).visibility)
    }

    @Test
    fun reportsCloseWithoutTheReportsFeature() {
        // With the license preferences cleared, the reports screen is expected to finish as soon
        // as it opens.
        app.getSharedPreferences("garageos_license", 0).edit().clear().commit()
        assertTrue(reports().isFinishing)
    }
}
