package ir.dordabex.customermanager

import android.widget.EditText

/**
 * Insert-or-update a [DiagVehicle].
 *
 * A new record is inserted as a `PENDING` practical-workshop entry and then suggested
 * to the central bank. An existing record is updated and marked `PENDING` again.
 */
internal suspend fun DiagBankActivity.saveVehicle(
    existing: DiagVehicle?,
    brandEdit: EditText,
    modelEdit: EditText,
    nameEdit: EditText,
    deviceEdit: EditText,
    descEdit: EditText,
    name: String,
    code: String
) {
    val dao = AppDatabase.getInstance(application).diagVehicleDao()
    // One timestamp serves both createdAt and updatedAt, so they match on a new row.
    val now = System.currentTimeMillis()
    // Outside a group, the submitter is left empty.
    val submitter = if (RoleGuard.inGroup(this)) WorkspacePrefs.displayName(this) else ""
    // Name and code come in already trimmed by the caller. The other fields are trimmed here.
    val brand = brandEdit.text.toString().trim()
    val model = modelEdit.text.toString().trim()
    val diagName = nameEdit.text.toString().trim()
    val device = deviceEdit.text.toString().trim()
    val description = descEdit.text.toString().trim()

    if (existing != null) {
        // Edit path: keep the original submitter when there is one.
        val keepSubmitter = existing.submittedBy.ifEmpty { submitter }
        // Any edit resets the status to PENDING, whatever it was before. Fields not listed keep
        // their old values. Edits are not suggested to the central bank again.
        dao.update(
            existing.copy(
                brand = brand,
                commonName = name,
                model = model,
                diagName = diagName,
                diagCode = code,
                diagDevice = device,
                description = description,
                status = "PENDING",
                updatedAt = now,
                submittedBy = keepSubmitter,
            )
        )
    } else {
        // Fresh standalone row.
        val vehicle = DiagVehicle(
            brand = brand,
            commonName = name,
            model = model,
            diagName = diagName,
            diagCode = code,
            diagDevice = device,
            description = description,
            sourceRef = "PRACTICAL_WORKSHOP",
            status = "PENDING",
            createdAt = now,
            updatedAt = now,
            submittedBy = submitter,
        )
        // The row is stored locally before anything is sent to the central bank.
        dao.insert(vehicle)
        // Suggest the saved record to the central bank.
        suggestToCentral(vehicle)
    }
}
