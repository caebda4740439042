/*
 * Forwards to UpdateActivity and closes itself, so only UpdateActivity stays in the task.
 */
package ir.dordabex.customermanager

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Trampoline activity: opens [UpdateActivity] (reusing it if it is already on top) and finishes.
 */
class UpdateInstallActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        // Finishing right away keeps this trampoline out of the back stack.
        finish()
    }
}
