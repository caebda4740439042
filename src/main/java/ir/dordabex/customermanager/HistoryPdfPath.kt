package ir.dordabex.customermanager

import kotlinx.coroutines.CoroutineScope

/** Generates the history PDF for the given invoice data and returns its path. */
internal class HistoryPdfPath(
    private val activity: AddEditServiceActivity,
    private val data: PdfInvoiceGenerator.InvoiceData
) : suspend (CoroutineScope) -> String? {
    /**
     * The scope argument is unused; the generator's result, including null, is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = PdfInvoiceGenerator.generate(activity, data)
}
