/*
 * Holds the photo capture flow for a repair intake and mirrors every change into SavedStateHandle,
 * so the stage, camera file path and inserted row id survive process recreation. Screens observe
 * state, while the step methods replace current through PhotoCaptureState transitions. savePhoto
 * saves the file and inserts the database row on the IO dispatcher. It then returns to the main
 * thread and moves the state either to the inserted row or to a finished camera step.
 */
package ir.dordabex.customermanager

import android.app.Application
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * وضعیت گردش عکس تعمیر که در SavedStateHandle نگه داشته می‌شود
 * (مرحلهٔ انتخاب‌شده، مسیر فایل موقت دوربین و id ردیف عکس).
 */
class RepairPhotoViewModel(app: Application, private val h: SavedStateHandle) : AndroidViewModel(app) {

    /**
     * Handle keys for the three fields of current.
     */
    private companion object {
        const val K_STAGE = "ph_stage"
        const val K_PATH = "ph_path"
        const val K_ROW = "ph_row"
    }

    @Volatile
    var readyApplying: Boolean = false

    /**
     * Stored under its own key and read as false until it is first set.
     */
    var headerExpanded: Boolean
        get() = h.get<Boolean>("rc_hdr") ?: false
        set(v) {
            h.set("rc_hdr", v)
        }

    /**
     * Rebuilt from the handle on creation, with an empty stage and path and row 0 when nothing was
     * saved.
     */
    private val _state = MutableLiveData<PhotoCaptureState>(
        PhotoCaptureState(
            h.get<String>(K_STAGE) ?: "",
            h.get<String>(K_PATH) ?: "",
            h.get<Long>(K_ROW) ?: 0L
        )
    )
    val state: LiveData<PhotoCaptureState> get() = _state
    var current: PhotoCaptureState
        get() = _state.value ?: PhotoCaptureState()
        /**
         * Writes the handle before publishing the value, so the state observers see is also the
         * state that would be restored; assigning LiveData.value needs the main thread.
         */
        private set(v) {
            h.set(K_STAGE, v.stage)
            h.set(K_PATH, v.cameraPath)
            h.set(K_ROW, v.rowId)
            _state.value = v
        }

    private val _readyGate = SaveGate()
    val readyGate get() = _readyGate

    fun chooseStage(stage: String) {
        // Choosing a stage discards any camera path and row id left over from the previous stage.
        current = current.copy(stage = stage, cameraPath = "", rowId = 0L)
    }

    /** ثبت مسیر فایل موقت دوربین. */
    fun startCamera(path: String) {
        val s = current
        current = s.startCamera(s.stage, path)
    }

    /** دوربین بدون ذخیره بسته شد. */
    fun cameraFailed() {
        current = current.cameraFinished()
    }

    /** توضیح عکس ذخیره شد. */
    fun descriptionDone() {
        current = current.descriptionDone()
    }

    /** ذخیرهٔ عکس از URI و درج ردیف آن در دیتابیس؛ مرحلهٔ خالی «BEFORE» در نظر گرفته می‌شود. */
    fun savePhoto(source: Uri, tempFile: File?, intakeId: Long) {
        // The stage is fixed before the coroutine starts, so a stage change during the save
        // doesn't alter the stored row.
        val stage = current.stage.ifEmpty { "BEFORE" }
        viewModelScope.launch {
            val app = getApplication<Application>()
            val rowId = withContext(Dispatchers.IO) {
                val path = RepairPhotoStorage.saveFromUri(app, source, intakeId)
                // The temporary camera file is deleted whether or not the save worked.
                tempFile?.delete()
                if (path == null) {
                    0L
                } else {
                    AppDatabase.getInstance(app).repairWorkDao()
                        .insertPhoto(RepairPhoto(0L, intakeId, path, stage, "", System.currentTimeMillis()))
                }
            }
            // Zero is what the IO block yields when the file couldn't be saved.
            if (rowId > 0L) {
                // Re-applies the captured stage, so an empty stage also becomes BEFORE in the
                // state before rowInserted runs.
                current = current.copy(stage = stage).rowInserted(rowId)
            } else {
                current = current.cameraFinished()
                Toast.makeText(app, "ذخیره تصویر ممکن نشد", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun saveDescription(rowId: Long, description: String) {
        // Runs on IO without waiting for a result; the state isn't touched and failures aren't
        // reported.
        viewModelScope.launch(Dispatchers.IO) {
            AppDatabase.getInstance(getApplication<Application>()).repairWorkDao()
                .updatePhotoDescription(rowId, description)
        }
    }
}
