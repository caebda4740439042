package ir.dordabex.customermanager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * میز آزمون طرح (از تنظیمات هوش مصنوعی): یک سؤال یا همهٔ سؤال‌های [AiPlanCheck] را به برنامه‌ریز مدل
 * فعلی می‌دهد و پاسخ خام، تعبیر طرح و گزارش تفکیکی ([AiPlanDebug]) را نشان می‌دهد. داده‌ای از
 * تعمیرگاه به مدل نمی‌رود و موتور اجرا نمی‌شود.
 */
class AiPlanDebugActivity : AppCompatActivity() {

    private lateinit var editQuestion: EditText
    private lateinit var checkLimited: CheckBox
    private lateinit var buttonPlan: Button
    private lateinit var buttonBatch: Button
    private lateinit var textOutput: TextView
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val pad = (12 * d).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        val provider = AiPrefs.getProvider(this)
        column.addView(TextView(this).apply {
            text = "سرویس: ${provider.label} — مدل: ${AiPrefs.getModel(this@AiPlanDebugActivity, provider)}"
            setTextColor(ContextCompat.getColor(this@AiPlanDebugActivity, R.color.asa_text_secondary))
        })
        editQuestion = EditText(this).apply { hint = "یک سؤال برای آزمون طرح" }
        column.addView(editQuestion)
        checkLimited = CheckBox(this).apply { text = "شبیه‌سازی دسترسی کارمند محدود (بدون آمار مالی)" }
        column.addView(checkLimited)
        buttonPlan = Button(this).apply { text = "طرح همین سؤال"; setOnClickListener { planOne() } }
        column.addView(buttonPlan)
        buttonBatch = Button(this).apply {
            text = "آزمون همهٔ سؤال‌ها (${AiQueryEngine.fa(AiPlanCheck.cases.size)})"
            setOnClickListener { runBatch() }
        }
        column.addView(buttonBatch)
        column.addView(Button(this).apply { text = "کپی گزارش"; setOnClickListener { copyOutput() } })
        textOutput = TextView(this).apply {
            setTextIsSelectable(true)
            setTextColor(ContextCompat.getColor(this@AiPlanDebugActivity, R.color.asa_text_primary))
            setPadding(0, pad, 0, 0)
        }
        column.addView(textOutput)
        setContentView(ScrollView(this).apply {
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        TopBar.install(this, "آزمون طرح هوش مصنوعی", true)
    }

    private fun ready(): Boolean {
        if (job?.isActive == true) return false
        if (!AiPrefs.isConfigured(this)) {
            textOutput.text = AiClient.NOT_CONFIGURED_TEXT
            return false
        }
        return true
    }

    private val llm: suspend (List<AiAssistant.Msg>) -> String = { msgs ->
        AiClient.chat(applicationContext, msgs.map { AiClient.Message(it.role, it.content) }).text
    }

    private fun planOne() {
        val q = editQuestion.text?.toString()?.trim().orEmpty()
        if (q.isEmpty()) {
            Toast.makeText(this, "سؤال را بنویسید", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ready()) return
        val limited = checkLimited.isChecked
        textOutput.text = "در حال پرسیدن از مدل…"
        launchBusy {
            val plan = AiAssistant.plan(q, !limited, System.currentTimeMillis(), llm = llm)
            textOutput.text = AiPlanDebug.describe(plan)
        }
    }

    private fun runBatch() {
        if (!ready()) return
        val limited = checkLimited.isChecked
        val provider = AiPrefs.getProvider(this)
        val model = AiPrefs.getModel(this, provider)
        launchBusy {
            val rows = ArrayList<AiPlanDebug.Row>()
            var hitRateLimit = false
            for ((i, case) in AiPlanCheck.cases.withIndex()) {
                textOutput.text = "در حال آزمون ${AiQueryEngine.fa(i + 1)} از ${AiQueryEngine.fa(AiPlanCheck.cases.size)}…"
                if (i > 0) delay(AiPlanDebug.pauseMs(hitRateLimit))
                var attempt = 0
                while (true) {
                    try {
                        val now = System.currentTimeMillis()
                        val plan = AiAssistant.plan(case.question, !limited, now, llm = llm)
                        rows += AiPlanDebug.Row(case, plan, AiPlanCheck.judge(case, plan.parsed, limited, now))
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // محدودیت تعداد درخواست: با انتظار بیشتر دوباره؛ خطای دیگر جزو نمره نیست.
                        if (e is AiClient.AiException && e.kind == AiErrorRules.Kind.RATE_LIMIT &&
                            attempt < AiPlanDebug.RATE_LIMIT_RETRIES) {
                            attempt++
                            hitRateLimit = true
                            delay(AiPlanDebug.rateLimitWaitMs(attempt, e.retryAfterSec))
                            continue
                        }
                        rows += AiPlanDebug.Row(case, null, null, error = message(e))
                        break
                    }
                }
            }
            textOutput.text = AiPlanDebug.batchReport(rows, provider.label, model, limited)
        }
    }

    /** [block] را با دکمه‌های غیرفعال اجرا می‌کند؛ خطا در خروجی نوشته می‌شود. */
    private fun launchBusy(block: suspend () -> Unit) {
        setBusy(true)
        job = lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                textOutput.text = message(e)
            } finally {
                setBusy(false)
            }
        }
    }

    private fun message(e: Exception): String =
        if (e is AiClient.AiException) e.message.orEmpty() else UserMessages.friendly(e)

    private fun setBusy(on: Boolean) {
        buttonPlan.isEnabled = !on
        buttonBatch.isEnabled = !on
    }

    private fun copyOutput() {
        val text = textOutput.text?.toString().orEmpty()
        if (text.isBlank()) return
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("گزارش آزمون طرح", text))
        Toast.makeText(this, "گزارش کپی شد", Toast.LENGTH_SHORT).show()
    }
}
