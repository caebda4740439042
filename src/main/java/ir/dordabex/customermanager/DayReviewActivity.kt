package ir.dordabex.customermanager

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.switchMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * مرور روز: خودروهای تحویل‌شده و سابقه‌های ثبت‌شدهٔ هر روز هفتهٔ جلالی با مبلغ‌ها، و نوبت‌های همان روز.
 *
 * The week strip moves by whole weeks and never past today's week; the money lines are hidden for
 * a limited role (DayReviewRules.showMoney).
 */
class DayReviewActivity : AppCompatActivity() {

    private val today = DayReviewRules.startOfDay(System.currentTimeMillis())
    private val selectedDay = MutableLiveData(today)

    /** Delivered intakes and manual service records of the shown week. */
    private var weekEntries: List<DayReviewRules.Entry> = emptyList()
    private var weekDelivered: List<Long> = emptyList()
    private var loadedWeek = -1L

    private lateinit var weekRow: LinearLayout
    private lateinit var buttonNextWeek: TextView
    private lateinit var textWeekSum: TextView
    private lateinit var textDayTitle: TextView
    private lateinit var textDaySummary: TextView
    private lateinit var textFinancePending: TextView
    private lateinit var entriesBox: LinearLayout
    private lateinit var textAppointmentsHeader: TextView
    private lateinit var appointmentsBox: LinearLayout

    private var d = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        d = resources.displayMetrics.density
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(12), px(16), px(24))
        }

        val nav = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // RTL: the previous week sits on the right, the next week on the left.
        nav.addView(navButton("› هفتهٔ قبل") { shiftWeek(-1) })
        textWeekSum = text(14f).apply { gravity = Gravity.CENTER }
        nav.addView(textWeekSum, LinearLayout.LayoutParams(0, -2, 1f))
        buttonNextWeek = navButton("هفتهٔ بعد ‹") { shiftWeek(1) }
        nav.addView(buttonNextWeek)
        column.addView(nav)

        weekRow = LinearLayout(this).apply { setPadding(0, px(8), 0, px(8)) }
        column.addView(weekRow)

        textDayTitle = text(18f, bold = true)
        column.addView(textDayTitle)
        textDaySummary = text(14f, secondary = true)
        column.addView(textDaySummary)
        textFinancePending = text(13f).apply {
            text = DayReviewRules.FINANCE_PENDING_TEXT
            setTextColor(ContextCompat.getColor(this@DayReviewActivity, R.color.notice_critical))
            visibility = View.GONE
        }
        column.addView(textFinancePending)

        entriesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, px(8), 0, px(8)) }
        column.addView(entriesBox)

        textAppointmentsHeader = text(16f, bold = true).apply { setPadding(0, px(12), 0, px(4)) }
        column.addView(textAppointmentsHeader)
        appointmentsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(appointmentsBox)

        setContentView(ScrollView(this).apply { addView(column) })
        TopBar.install(this, "مرور روز", true)

        val db = AppDatabase.getInstance(application)
        // The loader sets the header for the chosen day and returns that day's appointments.
        val loader = DayAppointmentsLoader(textAppointmentsHeader, today, db.appointmentDao())
        selectedDay.switchMap(loader).observe(this) { showAppointments(it) }
        selectedDay.observe(this) { day -> render(day) }
    }

    override fun onResume() {
        super.onResume()
        // Records may have been delivered or edited elsewhere; the week is read again.
        loadedWeek = -1L
        selectedDay.value?.let { render(it) }
    }

    private fun shiftWeek(delta: Int) {
        val day = selectedDay.value ?: today
        selectedDay.value = DayReviewRules.shiftWeek(day, delta, today)
    }

    private fun render(day: Long) {
        val week = DayReviewRules.weekStart(day)
        buttonNextWeek.isEnabled = DayReviewRules.canGoNextWeek(day, today)
        buttonNextWeek.alpha = if (buttonNextWeek.isEnabled) 1f else 0.35f
        if (week != loadedWeek) {
            loadedWeek = week
            loadWeek(week, day)
        } else {
            showWeek(day)
        }
    }

    /** Reads the week's delivered intakes (with their invoice totals) and manual service records. */
    private fun loadWeek(week: Long, day: Long) {
        lifecycleScope.launch {
            val end = DayReviewRules.addDays(week, 7)
            val (entries, delivered) = withContext(Dispatchers.IO) {
                val db = AppDatabase.getInstance(application)
                val intakes = db.intakeDao().getDeliveredBetween(week, end)
                val totals = AiQueryDataLoader.intakeTotals(db.insightsDao())
                // A record converted from a delivered intake is that intake's delivery, not a
                // separate manual entry.
                val converted = intakes.map { it.convertedServiceRecordId }.filter { it > 0L }.toSet()
                val records = db.serviceRecordDao().getManualBetween(week, end - 1)
                    .filter { it.id !in converted }
                val list = intakes.map {
                    DayReviewRules.Entry(it.deliveredAt, totals[it.convertedServiceRecordId] ?: 0L, false)
                } + records.map { DayReviewRules.Entry(it.serviceDate, it.amountPaid, true) }
                list to intakes.map { it.deliveredAt }
            }
            // A later week may have been chosen while this one was loading.
            if (loadedWeek != week) return@launch
            weekEntries = entries
            weekDelivered = delivered
            showWeek(selectedDay.value ?: day)
        }
    }

    private fun showWeek(day: Long) {
        val showMoney = DayReviewRules.showMoney(RoleGuard.isLimited(this))
        val counts = DayReviewRules.countsByDay(weekDelivered)

        weekRow.removeAllViews()
        for (cellDay in DayReviewRules.weekDays(day)) {
            val future = DayReviewRules.isFuture(cellDay, today)
            val selected = cellDay == DayReviewRules.startOfDay(day)
            val n = counts[cellDay] ?: 0
            val cell = TextView(this).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                setPadding(0, px(6), 0, px(6))
                text = PersianDateUtils.dayOfWeekName(cellDay).take(1) + "\n" +
                    PersianDateUtils.toPersianDigits(jalaliDay(cellDay).toString()) + "\n" +
                    (if (n > 0) PersianDateUtils.toPersianDigits(n.toString()) else "–")
                setTextColor(ContextCompat.getColor(
                    this@DayReviewActivity,
                    if (selected) R.color.asa_accent else R.color.asa_text_primary,
                ))
                if (selected) setTypeface(typeface, Typeface.BOLD)
                alpha = if (future) 0.35f else 1f
                // Days after today have nothing delivered yet and are not selectable.
                if (!future) setOnClickListener { selectedDay.value = cellDay }
            }
            weekRow.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
        }

        val weekSum = DayReviewRules.sumRecorded(weekEntries.map { it.total })
        textWeekSum.text = if (showMoney) "جمع هفته: ${DayReviewRules.amountText(weekSum)} تومان" else ""

        val dayEntries = DayReviewRules.forDay(weekEntries, day)
        textDayTitle.text = DayReviewRules.dayTitle(DayReviewRules.startOfDay(day))
        val delivered = dayEntries.count { !it.manual }
        textDaySummary.text = buildString {
            append(DayReviewRules.carsText(delivered))
            if (showMoney) {
                append(" · ")
                append(DayReviewRules.amountText(DayReviewRules.sumRecorded(dayEntries.map { it.total })))
                append(" تومان")
            }
        }
        textFinancePending.visibility = if (DayReviewRules.financePending(
                showMoney, SyncPrefs.financeIncomplete(this), SyncPrefs.resetPending(this),
            )) View.VISIBLE else View.GONE

        entriesBox.removeAllViews()
        if (dayEntries.isEmpty()) {
            entriesBox.addView(text(14f, secondary = true).apply { text = "در این روز تحویل یا سابقه‌ای ثبت نشده است" })
        }
        for (e in dayEntries) {
            val line = buildString {
                append(DayReviewRules.badge(e.manual))
                if (DayReviewRules.showTime(e.manual)) append(" · ").append(PersianDateUtils.formatTimeOnly(e.at))
                if (showMoney) {
                    append(" · ")
                    append(
                        if (DayReviewRules.isUnrecorded(e.total)) "مبلغ ثبت نشده"
                        else DayReviewRules.amountText(e.total) + " تومان"
                    )
                }
            }
            entriesBox.addView(text(14f).apply { text = line; setPadding(0, px(4), 0, px(4)) })
        }
    }

    private fun showAppointments(appointments: List<Appointment>) {
        lifecycleScope.launch {
            val db = AppDatabase.getInstance(application)
            appointmentsBox.removeAllViews()
            if (appointments.isEmpty()) {
                appointmentsBox.addView(text(14f, secondary = true).apply { text = "نوبتی ثبت نشده است" })
            }
            for (a in appointments) {
                val name = db.customerDao().getById(a.customerId)?.name ?: ""
                val row = text(14f).apply {
                    text = PersianDateUtils.formatTimeOnly(a.appointmentTime) + " · " + name +
                        (if (a.reason.isNotBlank()) " · " + a.reason else "")
                    setPadding(0, px(6), 0, px(6))
                    setOnClickListener {
                        startActivity(
                            Intent(this@DayReviewActivity, AddEditAppointmentActivity::class.java)
                                .putExtra("appointment_id", a.id)
                        )
                    }
                }
                appointmentsBox.addView(row)
            }
        }
    }

    private fun jalaliDay(day: Long): Int {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = day }
        return PersianDateUtils.gregorianToJalali(
            c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH),
        ).day
    }

    private fun navButton(label: String, onClick: () -> Unit) = text(14f).apply {
        text = label
        setPadding(px(8), px(8), px(8), px(8))
        setTextColor(ContextCompat.getColor(this@DayReviewActivity, R.color.asa_accent))
        setOnClickListener { onClick() }
    }

    private fun text(size: Float, bold: Boolean = false, secondary: Boolean = false) = TextView(this).apply {
        textSize = size
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(
            this@DayReviewActivity, if (secondary) R.color.asa_text_secondary else R.color.asa_text_primary,
        ))
    }

    private fun px(dp: Int) = (dp * d).toInt()
}
