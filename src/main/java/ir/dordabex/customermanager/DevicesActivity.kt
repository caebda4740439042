/*
 * Lists the devices registered under the current license and lets the user revoke any of them. The
 * whole screen is built in code: a summary line, a spinner and a scrolling column of device rows.
 * Each refresh goes through load, which fetches the device list and the device limit, then fills
 * the summary and the rows. A revoke button on a row opens a confirmation dialog, and a successful
 * revoke runs load again so the list reflects the change.
 */
package ir.dordabex.customermanager

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class DevicesActivity : AppCompatActivity() {

    private lateinit var container: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var summary: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing, the views are never built, so the lateinit
        // fields stay unset and load is not reached.
        if (isFinishing) return
        title = "دستگاه‌های این لایسنس"

        // Converts 20 dp to pixels for the outer padding; for example, a density of 2.0 gives 40
        // px on each side.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(ContextCompat.getColor(this@DevicesActivity, R.color.asa_bg))
        }

        summary = TextView(this).apply {
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@DevicesActivity, R.color.asa_text_secondary))
            setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
        }
        root.addView(summary)

        progress = ProgressBar(this).apply { isIndeterminate = true }
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = android.view.Gravity.CENTER })

        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A ScrollView accepts only one child, so every row goes into container rather than into
        // the ScrollView itself.
        root.addView(ScrollView(this).apply { addView(container) })

        setContentView(root)
        TopBar.install(this, "دستگاه‌های لایسنس", true)
        load()
    }

    /**
     * Shows the spinner and clears old rows before fetching, so a reload never stacks new rows
     * under stale ones. The work runs in lifecycleScope, so it is tied to this activity's
     * lifecycle.
     */
    fun load() {
        progress.visibility = View.VISIBLE
        container.removeAllViews()
        lifecycleScope.launch {
            val result = DeviceManager.listDevices(this@DevicesActivity)
            val max = EntitlementManager.maxDevices(this@DevicesActivity)
            progress.visibility = View.GONE
            // On failure only the summary shows the message and the row list stays empty; every
            // other result is treated as the Ok variant.
            when (result) {
                is DeviceManager.ListResult.Failed -> summary.text = result.message
                else -> {
                    val devices = (result as DeviceManager.ListResult.Ok).devices
                    // The summary shows either the count with no limit or the count against the
                    // maximum; for example, 3 devices with a maximum of 5 reads as 3 of 5.
                    summary.text = if (EntitlementManager.isUnlimited(max))
                        "${devices.size} دستگاه ثبت شده — بدون سقف"
                    else "${devices.size} دستگاه از $max دستگاه مجاز ثبت شده است"
                    // An empty list gets a single hint line instead of rows.
                    if (devices.isEmpty()) {
                        container.addView(TextView(this@DevicesActivity).apply {
                            text = "هنوز دستگاهی ثبت نشده، یا اتصال به سرور لایسنس برقرار نشد."
                            textSize = 13f
                            setTextColor(ContextCompat.getColor(this@DevicesActivity, R.color.asa_text_secondary))
                        })
                    } else devices.forEach { d -> container.addView(deviceRow(d)) }
                }
            }
        }
    }

    private fun deviceRow(d: DeviceManager.DeviceInfo): View {
        val dp = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, (10 * dp).toInt(), 0, (10 * dp).toInt())
            addView(TextView(this@DevicesActivity).apply {
                text = if (d.isThisDevice) "${d.name}  (همین دستگاه)" else d.name
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@DevicesActivity,
                    if (d.isThisDevice) R.color.asa_accent else R.color.asa_text_primary))
                // Width 0 with weight 1 lets the name take all the space the revoke label does not
                // use.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // Adds a second line with the signed-in member's name only when that name is not
                // blank.
                text = text.toString() + if (d.memberName.isBlank()) "" else "\nوارد شده: ${d.memberName}"
            })
            addView(TextView(this@DevicesActivity).apply {
                text = "ابطال"
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@DevicesActivity, R.color.status_overdue))
                isClickable = true
                setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
                setOnClickListener { confirmRevoke(d) }
            })
        }
    }

    /**
     * The confirmation text differs for the current device, where it warns that this phone will be
     * detached, and for other devices, where it names the device and any signed-in member who will
     * be signed out.
     */
    private fun confirmRevoke(d: DeviceManager.DeviceInfo) {
        val log = if (d.isThisDevice)
            "این همین دستگاه است. با ابطال، برنامه روی این گوشی از لایسنس جدا می‌شود."
        else "دستگاه «${d.name}» از این لایسنس جدا شود؟" +
            if (d.memberName.isBlank()) "" else "\n${d.memberName} همان لحظه روی آن گوشی خارج می‌شود."

        GlassDialog.showConfirm(
            this, "ابطال دستگاه", log, "ابطال", "انصراف",
        ) {
            // Runs only after the user confirms. Success shows a short toast and then reloads the
            // list. A Failed result shows its message, and any other result shows a generic
            // failure toast.
            lifecycleScope.launch {
                val r = DeviceManager.revokeDevice(this@DevicesActivity, d.id)
                when (r) {
                    is DeviceManager.Result.Success ->
                        Toast.makeText(this@DevicesActivity, "دستگاه باطل شد", Toast.LENGTH_SHORT).show().also { load() }
                    is DeviceManager.Result.Failed ->
                        Toast.makeText(this@DevicesActivity, r.message, Toast.LENGTH_LONG).show()
                    else -> Toast.makeText(this@DevicesActivity, "ابطال دستگاه ممکن نشد", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
