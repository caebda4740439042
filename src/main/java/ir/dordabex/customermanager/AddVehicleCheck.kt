/*
 * Returns a form callback that saves the vehicle only when the name and diag code fields are both
 * non-blank after trimming.
 */
package ir.dordabex.customermanager

import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

fun AddVehicleCheck(
    nameInput: EditText, codeInput: EditText,
    activity: DiagBankActivity, existing: DiagVehicle?,
    brandInput: EditText, modelInput: EditText,
    diagNameInput: EditText, deviceInput: EditText,
    descInput: EditText
): () -> Boolean = {
  nameInput.text.toString().trim().let { name ->
    codeInput.text.toString().trim().let { code ->
      if (name.isEmpty() || code.isEmpty()) {
        // With a blank field, only a toast is shown and false reports that nothing was saved.
        Toast.makeText(activity, "نام خودرو و کد دیاگ الزامی هستند",
              Toast.LENGTH_SHORT).show()
        false
      } else {
        // The save runs asynchronously, so true is returned before the database write finishes.
        activity.lifecycleScope.launch {
          activity.saveVehicle(
           existing, brandInput, modelInput,
         diagNameInput, deviceInput, descInput, name, code
          )
        }
        true
      }
    }
  }
}
