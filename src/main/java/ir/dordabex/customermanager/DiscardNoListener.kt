/*
 * Dialog button listener that resumes the waiting coroutine with false; the isActive check skips a
 * continuation already resumed or cancelled.
 */
package ir.dordabex.customermanager

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class DiscardNoListener(private val cont: CancellableContinuation<Boolean>) :
    DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) { if (cont.isActive) cont.resume(false) }
}
