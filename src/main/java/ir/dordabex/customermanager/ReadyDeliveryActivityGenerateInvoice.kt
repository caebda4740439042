package ir.dordabex.customermanager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * تولید فاکتور PDF از روی آیتم‌های عملیات/قطعات/هزینه‌های اضافه + کارمزد دست.
 * فاکتور داخل پوشهٔ Downloads ذخیره می‌شود و شمارهٔ فاکتور جدید از WorkshopPrefs گرفته می‌شود.
 */
internal suspend fun ReadyDeliveryActivity.generateInvoice(intake: Intake, cust: Customer, labor: Long) {
    // شمارهٔ فاکتور: اگر قبلاً اختصاص یافته، همان؛ وگرنه یکی جدید از WorkshopPrefs.
    val invoiceNo = intake.invoiceNumber.ifEmpty { WorkshopPrefs.nextInvoiceNumber(this@generateInvoice) }
    // The discount type is read twice. With NONE the value is forced to 0, so a leftover stored
    // discount value does not reach the invoice.
    val data = PdfInvoiceGenerator.InvoiceData(
        workshopName = WorkshopPrefs.getWorkshopName(this@generateInvoice).ifEmpty { "تعمیرگاه" },
        workshopPhone = WorkshopPrefs.getMobile(this@generateInvoice),
        workshopAddress = listOf(
            WorkshopPrefs.getCity(this@generateInvoice),
            WorkshopPrefs.getAddress(this@generateInvoice),
        ).filter { it.isNotEmpty() }.joinToString("، "),
        customerName = cust.name,
        customerPhone = cust.phone,
        vehicleModel = vehicle?.let { VehicleLabels.of(it.model) }.orEmpty(),
        vehiclePlate = vehicle?.plateNumber?.ifEmpty { null }
            ?.let { PlateHelper.displayWithIran(it) }.orEmpty(),
        mileage = intake.currentMileage,
        complaints = intake.customerComplaints,
        operations = operations,
        parts = parts,
        extraCosts = extraCosts,
        laborCost = labor,
        depositAmount = intake.depositAmount,
        discountType = readDiscountType().name,
        discountValue = if (readDiscountType() == DiscountType.NONE) 0L else readDiscountValue(),
        dateLabel = PersianDateUtils.format(System.currentTimeMillis()),
        invoiceNumber = invoiceNo,
    )
    // PDF writing runs on the IO dispatcher. A null path means generation failed.
    val path = withContext(Dispatchers.IO) { PdfInvoiceGenerator.generate(this@generateInvoice, data) }
    // On failure it returns before touching the database, so the stored intake keeps its previous
    // invoice path and number.
    if (path == null) {
        showMessage("ساخت فاکتور ممکن نشد", isError = true)
        return
    }
    // ذخیرهٔ کارمزد دست + مسیر PDF + شمارهٔ فاکتور در ورودی برای نمایش و دسترسی مجدد
    val updatedIntake = intake.copy(laborCost = labor, invoicePdfPath = path, invoiceNumber = invoiceNo)
    // The row is written first, then currentIntake is set, so the screen only shows what was
    // saved.
    AppDatabase.getInstance(application).intakeDao().update(updatedIntake)
    currentIntake = updatedIntake
    binding.textInvoiceStatus.visibility = android.view.View.VISIBLE
    binding.textInvoiceStatus.text = "✓ فاکتور شماره $invoiceNo در پوشه Downloads ذخیره شد"
    binding.buttonSharePdf.visibility = android.view.View.VISIBLE
    showMessage("فاکتور در پوشه Downloads ذخیره شد", isError = false)
}
