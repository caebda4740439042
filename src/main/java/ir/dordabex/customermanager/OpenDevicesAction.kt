/*
 * A callback that starts DevicesActivity from the held activity through an explicit Intent
 * carrying no extras.
 */
package ir.dordabex.customermanager

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class OpenDevicesAction(private val a: AppCompatActivity) : () -> Unit {
        override fun invoke() {
            a.startActivity(Intent(a, DevicesActivity::class.java))
        }
}
