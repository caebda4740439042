/*
 * Renders a repair invoice as a right-to-left Persian PDF and saves it to the device's Downloads
 * folder. generate creates a PdfDocument and wraps it in a PdfContext, which holds the current
 * page, its canvas and a vertical cursor y. It then calls the section drawers in a fixed order:
 * header, customer and vehicle box, the three tables, the summary box and the footer. Each drawer
 * draws below ctx.y and moves the cursor down, and it calls ensureSpace or newPage when the next
 * block would run past the bottom, so later sections can land on new pages. All text is laid out
 * through buildLayout, and every amount printed in the summary comes from InvoiceData's computed
 * properties.
 */
package ir.dordabex.customermanager

import android.content.ContentValues
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

/**
 * فاکتور PDF (فارسی/RTL).
 */
object PdfInvoiceGenerator {

    /**
     * Holds every value the invoice prints; the totals are recomputed from the lists on each read,
     * not stored. subtotal adds parts, extra costs, per-operation labor and the separate
     * laborCost. grandTotal removes the discount and remainingAmount removes the deposit, and each
     * is clamped at zero. For example, a subtotal of 1000 with a discount of 200 gives a
     * grandTotal of 800, and a deposit of 900 then gives a remainingAmount of 0 rather than -100.
     */
    data class InvoiceData(
        val workshopName: String,
        val workshopPhone: String,
        val workshopAddress: String,
        val customerName: String,
        val customerPhone: String,
        val vehicleModel: String,
        val vehiclePlate: String,
        val mileage: Long,
        val complaints: String,
        val operations: List<RepairOperation>,
        val parts: List<RepairPart>,
        val extraCosts: List<RepairExtraCost>,
        val laborCost: Long,
        /** بیعانه پرداخت‌شده مشتری (کسر از مبلغ نهایی) */
        val depositAmount: Long = 0,
        /** نوع تخفیف (مثلاً NONE یا PERCENT) */
        val discountType: String = "NONE",
        /** مقدار تخفیف */
        val discountValue: Long = 0,
        val dateLabel: String,
        val invoiceNumber: String
    ) {
        /**
         * Each part's unitPrice times quantity is converted to Long before summing; drawPartsTable
         * computes the same product for each row, so the row totals and this sum agree.
         */
        val partsTotal: Long get() = parts.sumOf { (it.unitPrice * it.quantity).toLong() }
        val extraTotal: Long get() = extraCosts.sumOf { it.amount }
        val operationsTotal: Long get() = operations.sumOf { it.laborCost }
        /** جمع ردیف‌های قبل از تخفیف */
        val subtotal: Long
            get() = partsTotal + extraTotal + operationsTotal + laborCost
        /** مبلغ تخفیف محاسبه‌شده */
        val discountAmount: Long
            get() = computeDiscountAmount(
                subtotal, DiscountType.from(discountType), discountValue
            )
        /** مبلغ نهایی پس از تخفیف */
        val grandTotal: Long
            get() = (subtotal - discountAmount).coerceAtLeast(0L)
        /** مانده قابل پرداخت = نهایی منهای بیعانه */
        val remainingAmount: Long
            get() = (grandTotal - depositAmount).coerceAtLeast(0L)
    }

    // Page geometry (A4 @ 72 dpi)
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    /**
     * Used both as the left and right inset of all content and as the y value at which every new
     * page starts.
     */
    private const val MARGIN = 32f
    /**
     * Passed to InvoiceLayout.footerFits to decide whether the footer still fits on the current
     * page.
     */
    private const val FOOTER_HEIGHT = 28f
    private const val HEADER_ROW_HEIGHT = 24f
    /**
     * Base row height handed to InvoiceLayout.rowHeight together with the measured cell heights.
     */
    private const val ROW_HEIGHT = 30f
    /**
     * Inset applied inside table cells through InvoiceLayout.cellBox, and passed to summaryColumns
     * for the summary box.
     */
    private const val CELL_PADDING = 5f
    private const val ROW_V_PAD = 6f

    // Palette
    private val COLOR_PRIMARY = Color.parseColor("#0F2A47")
    private val COLOR_ACCENT = Color.parseColor("#FF7A1A")
    private val COLOR_BORDER = Color.parseColor("#D7DCE3")
    /**
     * Same value as COLOR_PRIMARY; the header band uses this one, while table header rows and
     * section titles use COLOR_PRIMARY.
     */
    private val COLOR_HEADER_BG = Color.parseColor("#0F2A47")
    private val COLOR_ROW_ALT = Color.parseColor("#F5F7FA")
    private val COLOR_TEXT = Color.parseColor("#222222")
    private val COLOR_MUTED = Color.parseColor("#777777")

    /**
     * formatAmountText and amount both delegate to InvoiceFormat.amount, so they yield identical
     * text; only the mileage line uses this name.
     */
    private fun formatAmountText(n: Long): String = InvoiceFormat.amount(n)
    private fun localizeDigits(s: String): String = PersianDateUtils.toPersianDigits(s)

    private fun amount(n: Long): String = InvoiceFormat.amount(n)

    /** تولید PDF و ذخیره در Downloads ؛ خروجی: مسیر فایل یا URI */
    fun generate(context: Context, data: InvoiceData): String? {
        // Any exception thrown while drawing makes generate return null, the same result
        // saveToDownloads gives on a failed save, so callers get a single failure value.
        return try {
            val document = PdfDocument()
            val ctx = PdfContext(document)

            drawHeader(ctx, data)
            drawPartiesBox(ctx, data)
            drawOperationsTable(ctx, data)
            drawPartsTable(ctx, data)
            drawCostsTable(ctx, data)
            drawSummaryBox(ctx, data)
            drawFooter(ctx, data)

            // Only the last page is finished here; earlier pages were finished by
            // PdfContext.newPage. PdfDocument refuses to write while a page is still open, so this
            // must precede saving.
            document.finishPage(ctx.page)

            // Spaces in the customer name become underscores, and all other characters go into the
            // name unchanged, e.g. invoice 12 for "Ali Reza" gives factor_12_Ali_Reza.pdf.
            val fileName =
                "factor_${data.invoiceNumber}_${data.customerName.replace(" ", "_")}.pdf"
            val savedPath = saveToDownloads(context, document, fileName)

            // Closed only after saveToDownloads has written the bytes.
            document.close()
            savedPath
        } catch (e: Exception) {
            null
        }
    }

    /** وضعیت صفحه در حال کشیدن شامل کانواس و جای خالی */
    private class PdfContext(val document: PdfDocument) {
        /**
         * Top of the free space on the current page, in points; every drawer reads it and moves it
         * down past what it drew.
         */
        var y: Float = MARGIN
        var pageNumber = 1
        /**
         * Page 1 is started when the context is constructed, so drawHeader can draw immediately
         * without calling newPage.
         */
        var page: PdfDocument.Page = document.startPage(
            PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
        )
        var canvas: Canvas = page.canvas

        /**
         * Finishes the current page, starts the next with the incremented number, and then
         * refreshes canvas and resets y. A drawer that copied ctx.canvas into a local before this
         * call would still hold the old page's canvas, so drawers read the canvas after their
         * space checks.
         */
        fun newPage() {
            document.finishPage(page)
            pageNumber++
            page = document.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            canvas = page.canvas
            y = MARGIN
        }

        /** اگر فضای کافی برای ارتفاع [needed] نبود صفحه جدید می‌سازد */
        fun ensureSpace(needed: Float) {
            // 790 leaves 52 points at the bottom, the same reserve drawTable passes to rowFits.
            // With y = 700 and needed = 108, 808 > 790 triggers a new page.
            if (y + needed > 790f) newPage()
        }
    }

    // ---- HEADER ----

    private fun drawHeader(ctx: PdfContext, data: InvoiceData) {
        // Draws at fixed page coordinates, with a band from 0 to 100, and runs once on the first
        // page; later pages do not repeat it.
        val canvas = ctx.canvas
        val pageWidth = PAGE_WIDTH.toFloat()

        // نوار بالایی نارنجی
        canvas.drawRect(0f, 0f, pageWidth, 6f, Paint().apply { color = COLOR_ACCENT })
        // نوار اصلی سربرگ
        canvas.drawRect(0f, 6f, pageWidth, 100f, Paint().apply { color = COLOR_HEADER_BG })

        // نام تعمیرگاه (سربرگ) راست‌چین
        val namePaint = textPaint(19f, Color.WHITE, bold = true)
        // drawRtl returns the bottom of the wrapped name block, so the contact line follows it
        // even when the name takes two lines.
        val nameBottom = drawRtl(
            canvas, data.workshopName, namePaint,
            xStart = MARGIN, xEnd = pageWidth - MARGIN, y = 26f
        )

        // اطلاعات تماس زیر نام
        val info = listOfNotNull(
            data.workshopAddress.takeIf { it.isNotEmpty() },
            data.workshopPhone.takeIf { it.isNotEmpty() }
        ).joinToString("   |   ")
        // Empty address or phone values are dropped before joining, so the separator appears only
        // between two present values, and nothing is drawn when both are empty.
        if (info.isNotEmpty()) {
            drawRtl(
                canvas, localizeDigits(info), textPaint(10f, Color.parseColor("#C7D3E0")),
                xStart = MARGIN, xEnd = pageWidth - MARGIN, y = nameBottom + 2
            )
        }

        // شماره فاکتور (سمت چپ) + تاریخ
        val invoicePaint = textPaint(11f, Color.WHITE, bold = true)
        // drawText places text by its baseline, so 40 and 58 are baselines, left-aligned at MARGIN
        // opposite the right-aligned name; setting textAlign changes invoicePaint, which is used
        // only here.
        canvas.drawText(
            "فاکتور خدمات #${localizeDigits(data.invoiceNumber)}",
            MARGIN, 40f, invoicePaint.apply { textAlign = Paint.Align.LEFT }
        )
        canvas.drawText(
            localizeDigits(data.dateLabel), MARGIN, 58f,
            textPaint(10f, Color.parseColor("#C7D3E0")).apply { textAlign = Paint.Align.LEFT }
        )

        // The cursor goes to 16 points below the band's bottom edge at 100, however far the name
        // and contact text extend.
        ctx.y = 100f + 16f
    }

    // ---- PARTIES BOX (مشتری + خودرو) ----

    private fun drawPartiesBox(ctx: PdfContext, data: InvoiceData) {
        // Fixed height: the box does not grow with the length of its column text.
        val boxHeight = 92f
        // Reserves the box plus 16 points, so the box is never split across pages.
        ctx.ensureSpace(boxHeight + 16f)
        val canvas = ctx.canvas
        val left = MARGIN
        val right = PAGE_WIDTH - MARGIN
        val boxWidth = right - left
        // The content width 531 gives halves of 265.5; with the 12-point padding, customer text
        // spans 309.5 to 551 and vehicle text spans 44 to 285.5.
        val halfWidth = boxWidth / 2f

        val borderPaint = Paint().apply {
            color = COLOR_BORDER; style = Paint.Style.STROKE; strokeWidth = 1f
        }
        val bgPaint = Paint().apply { color = COLOR_ROW_ALT }

        // The rounded rectangle is filled first and then stroked with the same shape, so the
        // border sits on top of the fill.
        val boxRect = RectF(left, ctx.y, right, ctx.y + boxHeight)
        canvas.drawRoundRect(boxRect, 6f, 6f, bgPaint)
        canvas.drawRoundRect(boxRect, 6f, 6f, borderPaint)

        val pad = 12f
        // The first line starts 18 points below the box top; each later line starts at the bottom
        // returned by the previous drawRtl, plus a gap of 2 or 4.
        val rowStart = ctx.y + 18f

        val labelPaint = textPaint(9f, COLOR_MUTED)
        val valPaint = textPaint(11.5f, COLOR_TEXT, bold = true)

        // ستون راست: مشتری (سمت راست خود باکس، در فارسی)
        var colY = rowStart
        colY = drawRtl(canvas, "مشتری", labelPaint, left + halfWidth + pad, right - pad, colY)
        colY = drawRtl(canvas, data.customerName, valPaint, left + halfWidth + pad, right - pad, colY + 2)
        colY = drawRtl(
            canvas, localizeDigits(data.customerPhone),
            textPaint(10.5f, COLOR_TEXT),
            left + halfWidth + pad, right - pad, colY + 4
        )

        // ستون چپ: خودرو
        colY = rowStart
        colY = drawRtl(canvas, "خودرو", labelPaint, left + pad, left + halfWidth - pad, colY)
        colY = drawRtl(canvas, data.vehicleModel, valPaint, left + pad, left + halfWidth - pad, colY + 2)
        // The plate line is optional, and the mileage line is drawn only for a positive value.
        // Mileage sits below whichever line was drawn last, so without a plate it comes directly
        // under the model.
        if (data.vehiclePlate.isNotEmpty()) {
            colY = drawRtl(
                canvas, localizeDigits(data.vehiclePlate),
                textPaint(10.5f, COLOR_TEXT),
                left + pad, left + halfWidth - pad, colY + 4
            )
        }
        if (data.mileage > 0) {
            drawRtl(
                canvas, "کیلومتر: ${formatAmountText(data.mileage)}",
                textPaint(10.5f, COLOR_TEXT),
                left + pad, left + halfWidth - pad, colY + 4
            )
        }

        // خط عمودی جداکننده
        canvas.drawLine(left + halfWidth, ctx.y + 8f, left + halfWidth, ctx.y + boxHeight - 8f, borderPaint)

        // Moves past the box, leaving a 10-point gap.
        ctx.y += boxHeight + 10f

        // شکایت
        if (data.complaints.isNotEmpty()) {
            // Reserves 30 points before drawing; the end position drawRtl returns then moves the
            // cursor by the text's real wrapped height plus 8.
            ctx.ensureSpace(30f)
            val ending = drawRtl(
                ctx.canvas, "اظهارات مشتری: ${data.complaints}",
                textPaint(10.5f, COLOR_TEXT), left, right, ctx.y
            )
            ctx.y = ending + 8f
        }
    }

    // ---- GENERIC RTL TABLE ----

    /**
     * کشیدن جدول با ارتفاع سطر متناسب با محتوای سلول‌ها
     */
    private fun drawTable(
        ctx: PdfContext,
        sectionTitle: String,
        columnTitles: List<String>,
        columnWeights: List<Float>,
        rows: List<List<String>>,
        emptyText: String,
        ltrColumns: Set<Int> = emptySet()
    ) {
        // Makes room for the section title before anything in the table is drawn.
        ctx.ensureSpace(30f)
        val left = MARGIN
        val right = PAGE_WIDTH - MARGIN
        val tableWidth = right - left

        // عنوان بخش
        ctx.y = drawRtl(
            ctx.canvas, sectionTitle, textPaint(13f, COLOR_PRIMARY, bold = true),
            xStart = left, xEnd = right, y = ctx.y
        ) + 6f

        // An empty list gets a muted placeholder line and returns early, with no header row or
        // frame.
        if (rows.isEmpty()) {
            ctx.y = drawRtl(
                ctx.canvas, emptyText, textPaint(10f, COLOR_MUTED),
                xStart = left, xEnd = right, y = ctx.y
            ) + 10f
            return
        }

        // مرزهای ستون (RTL: ستون اول در راست)
        val edges = InvoiceLayout.columnRightEdges(right, tableWidth, columnWeights)

        val borderPaint = Paint().apply { color = COLOR_BORDER; style = Paint.Style.STROKE; strokeWidth = 0.7f }
        val outerBorder = Paint().apply { color = COLOR_BORDER; style = Paint.Style.STROKE; strokeWidth = 1f }
        val cellText = textPaint(10f, COLOR_TEXT)
        // Top of the frame on the current page; drawHeaderRow resets it after every page break so
        // each page's frame starts at its own header.
        var tableTop = ctx.y

        /**
         * رسم مستطیل جدول برای صفحه جاری و افزودن خطوط عمودی.
         * قابل فراخوانی مجدد برای هر صفحه.
         */
        fun drawFrame(
            top: Float,
            frameLeft: Float,
            frameRight: Float,
            frameEdges: List<Float>
        ) {
            // The frame is drawn after the rows so its strokes lie over the shaded row
            // backgrounds; it is skipped when nothing was drawn below top on this page.
            if (ctx.y <= top) return
            // جعبه بیرونی صفحه جاری
            ctx.canvas.drawRect(frameLeft, top, frameRight, ctx.y, outerBorder)
            // خطوط عمودی ستون‌ها
            val count = frameEdges.size
            // A line goes at every edge, including the two outermost ones, which coincide with the
            // outer rectangle.
            for (i in 0 until count) {
                ctx.canvas.drawLine(frameEdges[i], top, frameEdges[i], ctx.y, borderPaint)
            }
        }

        // --- Header row ---
        fun drawHeaderRow(frameLeft: Float, frameRight: Float, frameEdges: List<Float>) {
            // Requires room for the header plus 30 points, so a header is never left at the bottom
            // of a page without room for at least a base-height row.
            ctx.ensureSpace(HEADER_ROW_HEIGHT + 30f)
            // Set after ensureSpace, so the frame begins at the header on whichever page it lands.
            tableTop = ctx.y
            ctx.canvas.drawRect(frameLeft, ctx.y, frameRight, ctx.y + HEADER_ROW_HEIGHT,
                Paint().apply { color = COLOR_PRIMARY })
            val headerPaint = textPaint(9.5f, Color.WHITE, bold = true)
            // Column i spans from frameEdges[i + 1] on the left to frameEdges[i] on the right, so
            // the edges run right to left, column 0 sits at the right, and the list needs one more
            // entry than there are columns.
            for (i in columnTitles.indices) {
                drawCellText(ctx.canvas, columnTitles[i],
                    frameEdges[i + 1], frameEdges[i], ctx.y, HEADER_ROW_HEIGHT, headerPaint)
            }
            ctx.y += HEADER_ROW_HEIGHT
        }

        drawHeaderRow(left, right, edges)

        rows.forEachIndexed { index, cells ->
            // محاسبه ارتفاع سطر بر اساس بلندترین سلول
            val cellHeights = cells.mapIndexed { i, text ->
                if (i in ltrColumns) 0f
                else measureCellHeight(text, cellText, edges[i + 1], edges[i])
            }
            // LTR columns report 0 because they are drawn on one line and shrink to fit, so only
            // wrapping text columns can make a row taller. A row with more cells than there are
            // columns indexes past edges and throws, which generate turns into null.
            val rowHeight = InvoiceLayout.rowHeight(cellHeights, ROW_HEIGHT, ROW_V_PAD)

            // شکستن صفحه قبل از شکستن یک ردیف، و تکرار عنوان جدول
            if (!InvoiceLayout.rowFits(ctx.y, rowHeight, PAGE_HEIGHT.toFloat(), 52f)) {
                // Before breaking, the frame is closed on the current page down to the last row;
                // the header is then repeated on the new page, which also resets tableTop.
                drawFrame(tableTop, left, right, edges)
                ctx.newPage()
                drawHeaderRow(left, right, edges)
            }

            // رنگ زمینه متناوب
            if (index % 2 == 1) {
                // Odd indices are shaded, so the second, fourth and later even-numbered rows get
                // the alternate background.
                ctx.canvas.drawRect(left, ctx.y, right, ctx.y + rowHeight,
                    Paint().apply { color = COLOR_ROW_ALT })
            }

            // متن سلول‌ها با ارتفاع سطر پویا
            for (i in cells.indices) {
                // LTR columns are drawn without wrapping and shrink if needed, while the other
                // columns wrap right to left at the same width measureCellHeight used, so their
                // text fits the computed row height.
                drawCellText(ctx.canvas, cells[i],
                    edges[i + 1], edges[i], ctx.y, rowHeight, cellText,
                    ltr = i in ltrColumns,
                    wrap = i !in ltrColumns)
            }

            // خط تحتانی سطر
            ctx.canvas.drawLine(left, ctx.y + rowHeight, right, ctx.y + rowHeight, borderPaint)
            ctx.y += rowHeight
        }

        // Closes the frame on the last page, from its tableTop down to the final row; 14 points of
        // space follow the table.
        drawFrame(tableTop, left, right, edges)
        ctx.y += 14f
    }

    private fun drawOperationsTable(ctx: PdfContext, data: InvoiceData) {
        // The description is appended in parentheses only when it is non-empty, and zero labor
        // shows a dash. Row numbers are converted to Persian digits but placed in the LTR column
        // 0.
        val rows = data.operations.mapIndexed { index, op ->
            val desc = op.title + if (op.description.isNotEmpty()) " (${op.description})" else ""
            listOf(
                localizeDigits((index + 1).toString()),
                desc,
                if (op.laborCost > 0) amount(op.laborCost) else "—"
            )
        }
        // Columns 0 and 2, the row number and the fee, are single-line LTR; the service text in
        // column 1 wraps.
        drawTable(ctx,
            sectionTitle = "شرح خدمات انجام‌شده",
            columnTitles = listOf("ردیف", "شرح خدمت", "اجرت (تومان)"),
            columnWeights = listOf(0.6f, 3.1f, 1.8f),
            rows = rows,
            emptyText = "خدمتی ثبت نشده است",
            ltrColumns = setOf(0, 2))
    }

    private fun drawPartsTable(ctx: PdfContext, data: InvoiceData) {
        // The quantity column (index 2) is not in ltrColumns, so the text from
        // InvoiceFormat.quantity is laid out right to left and may wrap.
        val rows = data.parts.mapIndexed { index, p ->
            val qty = InvoiceFormat.quantity(p.quantity, p.unit)
            // Same product as partsTotal, so each row total matches its share of the summary.
            val total = (p.unitPrice * p.quantity).toLong()
            // A price or total that is not positive is shown as a dash instead of a number.
            val unitPriceText = if (p.unitPrice > 0) amount(p.unitPrice) else "—"
            val totalText = if (total > 0) amount(total) else "—"
            listOf(
                localizeDigits((index + 1).toString()),
                p.name,
                qty,
                unitPriceText,
                totalText
            )
        }
        drawTable(ctx,
            sectionTitle = "قطعات مصرفی",
            columnTitles = listOf("ردیف", "نام قطعه", "تعداد", "قیمت واحد", "جمع (تومان)"),
            columnWeights = listOf(0.55f, 1.95f, 1.1f, 1.6f, 1.7f),
            rows = rows,
            emptyText = "قطعه‌ای ثبت نشده است",
            ltrColumns = setOf(0, 3, 4))
    }

    private fun drawCostsTable(ctx: PdfContext, data: InvoiceData) {
        // Unlike the other two tables, amounts here are always formatted, even when zero.
        val rows = data.extraCosts.mapIndexed { index, c ->
            listOf(
                localizeDigits((index + 1).toString()),
                c.title,
                amount(c.amount)
            )
        }
        drawTable(ctx,
            sectionTitle = "هزینه‌های جانبی",
            columnTitles = listOf("ردیف", "عنوان", "مبلغ (تومان)"),
            columnWeights = listOf(0.6f, 3.1f, 1.8f),
            rows = rows,
            emptyText = "هزینه جانبی ثبت نشده است",
            ltrColumns = setOf(0, 2))
    }

    // ---- SUMMARY ----

    /** باکس جمع‌بندی مبالغ: ردیف‌های جمع، مبلغ نهایی و مبلغ باقی‌مانده */
    private fun drawSummaryBox(ctx: PdfContext, data: InvoiceData) {
        // Builds the labeled lines above the divider; a section total appears only when positive,
        // while the worker's labor line is always present, even at 0.
        val items = mutableListOf<Pair<String, Long>>()
        if (data.operationsTotal > 0) items.add("جمع خدمات" to data.operationsTotal)
        if (data.partsTotal > 0) items.add("جمع قطعات" to data.partsTotal)
        if (data.extraTotal > 0) items.add("هزینه‌های جانبی" to data.extraTotal)
        items.add("دستمزد تعمیرکار" to data.laborCost)
        // Shown only when the computed discount is positive. A percent discount gets its label
        // from discountLabel using discountValue, and any other type gets a fixed label; the
        // amount printed is always discountAmount.
        if (data.discountAmount > 0) {
            val label = if (DiscountType.from(data.discountType) == DiscountType.PERCENT)
                InvoiceLayout.discountLabel(data.discountValue) else "تخفیف"
            items.add(label to data.discountAmount)
        }
        // The deposit is listed as its own line, while the remaining-amount line below is drawn
        // whether or not a deposit exists.
        if (data.depositAmount > 0) items.add("بیعانه" to data.depositAmount)

        val leftW = 92f
        val summaryItemHeight = 20f
        // 20 points per listed line plus 72 for the divider, final total and remaining rows; three
        // lines give 132, and ensureSpace then asks for 146.
        val summaryHeight = items.size * summaryItemHeight + 72f
        ctx.ensureSpace(summaryHeight + 14f)
        val canvas = ctx.canvas
        val right = PAGE_WIDTH - MARGIN
        // The box starts at a fixed x of 283 and ends at 563, a 280-point block on the right side
        // of the page.
        val boxLeft = 283f

        val borderPaint = Paint().apply { color = COLOR_BORDER; style = Paint.Style.STROKE; strokeWidth = 1f }
        val bgPaint = Paint().apply { color = COLOR_ROW_ALT }
        val summaryRect = RectF(boxLeft, ctx.y, right, ctx.y + summaryHeight)
        canvas.drawRoundRect(summaryRect, 6f, 6f, bgPaint)
        canvas.drawRoundRect(summaryRect, 6f, 6f, borderPaint)

        val labelPaint = textPaint(10.5f, COLOR_TEXT)
        val valuePaint = textPaint(10.5f, COLOR_TEXT)
        val rightPaint = textPaint(13f, COLOR_ACCENT, bold = true)
        var rowY = ctx.y + 16f
        val totalPaint = textPaint(13f, COLOR_ACCENT, bold = true)
        val toman = "تومان"
        // Width of the unit word in the largest summary paint, rounded up, so the unit column fits
        // it on the final-total row as well; summaryColumns splits the box into label, amount and
        // unit columns from these widths.
        val tomanNarrow = Math.ceil(totalPaint.measureText(toman).toDouble()).toFloat()
        val rowLayout = InvoiceLayout.summaryColumns(boxLeft, right, tomanNarrow, leftW, CELL_PADDING)

        // Each row's top is 12 points above rowY, so the first line occupies ctx.y + 4 to ctx.y +
        // 24.
        for ((label, value) in items) {
            drawSummaryRow(ctx, rowLayout, label, value,
                rowTop = rowY - 12f, rowHeight = summaryItemHeight, labelPaint = labelPaint,
                valuePaint = valuePaint)
            rowY += summaryItemHeight
        }
        // The divider sits 4 points above the rowY that the loop left behind.
        canvas.drawLine(boxLeft + 12f, rowY - 4f, right - 12f, rowY - 4f, borderPaint)

        // With n listed lines, the final-total row spans ctx.y + 10 + 20n to 32 + 20n and the
        // remaining row spans 32 + 20n to 52 + 20n, both inside the box bottom at 72 + 20n; for n
        // = 3 that is 70–92 and 92–112, with the box ending at 132.
        val grandY = rowY + 8f
        drawSummaryRow(ctx, rowLayout, "مبلغ نهایی", data.grandTotal,
            rowTop = grandY - 14f, rowHeight = 22f, labelPaint = rightPaint, valuePaint = totalPaint)
        drawSummaryRow(ctx, rowLayout, "مبلغ باقی‌مانده", data.remainingAmount,
            rowTop = grandY + 22f - 14f, rowHeight = 20f,
            labelPaint = labelPaint, valuePaint = valuePaint)

        // Moves below the box with a 10-point gap.
        ctx.y += summaryHeight + 10f
    }

    private fun drawSummaryRow(
        context: PdfContext,
        rowLayout: InvoiceLayout.SummaryColumns,
        label: String,
        value: Long,
        rowTop: Float,
        rowHeight: Float,
        labelPaint: TextPaint,
        valuePaint: TextPaint
    ) {
        // هر ردیف: عنوان، مبلغ (چپ‌چین) و واحد «تومان»
        drawCellBox(context.canvas, label, rowLayout.label, rowTop, rowHeight, labelPaint)
        // The amount is laid out LTR on one line and left-aligned in its column, shrinking if it
        // is too wide.
        drawCellBox(context.canvas, amount(value), rowLayout.amount, rowTop, rowHeight, valuePaint, ltr = true, wrap = false, leftAlign = true)
        // Uses the value paint, so on the final-total row the unit word matches the larger bold
        // amount.
        drawCellBox(context.canvas, "تومان", rowLayout.unit, rowTop, rowHeight, valuePaint)
    }

    // ---- FOOTER ----

    private fun drawFooter(ctx: PdfContext, data: InvoiceData) {
        // The footer follows the last content at ctx.y rather than sitting at a fixed bottom
        // position; it moves to a new page only when footerFits reports no room.
        if (!InvoiceLayout.footerFits(ctx.y, FOOTER_HEIGHT, PAGE_HEIGHT.toFloat(), MARGIN)) {
            ctx.newPage()
        }
        val canvas = ctx.canvas

        val linePaint = Paint().apply { color = COLOR_BORDER; strokeWidth = 1f }
        canvas.drawLine(MARGIN, ctx.y, PAGE_WIDTH - MARGIN, ctx.y, linePaint)

        // The text goes 10 points below the rule; ctx.y is not advanced past it because nothing is
        // drawn afterward.
        ctx.y += 10f
        val thanks = "از اعتماد شما سپاسگزاریم — ${data.workshopName}"
        drawRtl(
            canvas, thanks, textPaint(10f, COLOR_MUTED),
            xStart = MARGIN, xEnd = PAGE_WIDTH - MARGIN, y = ctx.y
        )
    }

    // ---- TEXT PAINT ----

    private fun textPaint(size: Float, color: Int, bold: Boolean = false): TextPaint {
        // Every call returns a new paint, so a caller can change one, as drawHeader does with
        // textAlign, without affecting other text.
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
    }

    // ---- RTL TEXT DRAWING ----

    /** متن فارسی/چندخطی به سبک RTL روی کانواس کشیده و انتهای پایینی بلوک را برمی‌گرداند. */
    private fun drawRtl(
        canvas: Canvas, text: String, paint: TextPaint,
        xStart: Float, xEnd: Float, y: Float
    ): Float {
        // The width is floored at 10 pixels so a narrow or inverted range still gives a usable
        // layout.
        val widthPx = (xEnd - xStart).toInt().coerceAtLeast(10)
        val layout = buildLayout(text, paint, widthPx)
        canvas.save()
        canvas.translate(xStart, y)
        layout.draw(canvas)
        canvas.restore()
        // Returning the block's bottom lets callers stack lines; for example, y = 26 with a layout
        // 24 points tall returns 50.
        return y + layout.height
    }

    /** کشیدن متن در سلول بین [xLeft] و [xRight]. */
    private fun drawCellText(
        canvas: Canvas, text: String, xLeft: Float, xRight: Float, top: Float,
        height: Float, paint: TextPaint, ltr: Boolean = false, wrap: Boolean = false,
        leftAlign: Boolean = false
    ) {
        // The padded box comes from InvoiceLayout.cellBox; drawSummaryRow calls drawCellBox
        // directly because its columns already arrive as cells.
        val cell = InvoiceLayout.cellBox(xLeft, xRight, CELL_PADDING)
        drawCellBox(canvas, text, cell, top, height, paint, ltr, wrap, leftAlign)
    }

    /** کشیدن متن داخل [box] با تراز عمودی وسط سطر. */
    private fun drawCellBox(
        canvas: Canvas, text: String, box: InvoiceLayout.Cell, top: Float, height: Float,
        paint: TextPaint, ltr: Boolean = false, wrap: Boolean = false, leftAlign: Boolean = false
    ) {
        val widthPx = box.width.toInt().coerceAtLeast(10)
        // کپی قلم تا تغییر اندازه روی قلم اصلی اثر نگذارد
        var cellPaint = TextPaint(paint)
        var layout = buildLayout(text, cellPaint, widthPx, ltr = ltr, leftAlign = leftAlign)

        // اگر متن بدون شکستن در یک خط جا نشود، اندازهٔ قلم همین سلول حداکثر چهار بار کم می‌شود.
        if (!wrap) {
            var guard = 0
            // Starting from 10 points, the size steps to 9.2, 8.4, 7.6 and 6.8, then stops because
            // guard reaches 4. Text still longer than one line is drawn wrapped at the last size,
            // and wrapping cells skip this loop because their height was measured in advance.
            while (layout.lineCount > 1 && cellPaint.textSize > 7f && guard < 4) {
                cellPaint = TextPaint(cellPaint)
                cellPaint.textSize -= 0.8f
                layout = buildLayout(text, cellPaint, widthPx, ltr = ltr, leftAlign = leftAlign)
                guard++
            }
        }

        // Centers the block vertically in the row; when the layout is taller than the row, the
        // offset floors at 1, so the text starts 1 point below the top and runs past the bottom.
        val textTop = top + ((height - layout.height) / 2f).coerceAtLeast(1f)
        canvas.save()
        canvas.translate(box.left, textTop)
        layout.draw(canvas)
        canvas.restore()
    }

    /** بلندی سلول را بر اساس شکستن همان متن در عرض واقعی سلول اندازه می‌گیرد. */
    private fun measureCellHeight(text: String, paint: TextPaint, xLeft: Float, xRight: Float): Float {
        val cell = InvoiceLayout.cellBox(xLeft, xRight, CELL_PADDING)
        val widthPx = cell.width.toInt().coerceAtLeast(10)
        // Uses the default RTL settings and no shrinking, exactly as drawCellBox lays out wrapping
        // cells, so the measured height equals the drawn height.
        return buildLayout(text, TextPaint(paint), widthPx).height.toFloat()
    }

    private fun buildLayout(
        text: String, paint: TextPaint, width: Int,
        ltr: Boolean = false, leftAlign: Boolean = false
    ): StaticLayout {
        // ALIGN_NORMAL یعنی چپ در متن LTR و راست در متن RTL.
        val alignment = when {
            // ALIGN_NORMAL under RTL and ALIGN_OPPOSITE under LTR both put text on the right, so
            // text is right-aligned by default in either direction, and leftAlign moves it to the
            // left whatever the direction.
            leftAlign && ltr -> Layout.Alignment.ALIGN_NORMAL
            leftAlign -> Layout.Alignment.ALIGN_OPPOSITE
            ltr -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // setLineSpacing adds 1 point per line with a multiplier of 1, and includePad(false) keeps
        // the height to the font's line metrics; drawRtl and measureCellHeight rely on this
        // height. StaticLayout.Builder requires API 23.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(alignment)
            .setTextDirection(if (ltr) TextDirectionHeuristics.LTR else TextDirectionHeuristics.RTL)
            .setLineSpacing(1f, 1f)
            .setIncludePad(false)
            .build()
    }

    // ---- FILE SAVING (Downloads) ----

    private fun saveToDownloads(context: Context, document: PdfDocument, fileName: String): String? {
        return try {
            // On Android 10 and later, the file is created through MediaStore under the Downloads
            // relative path, and a content URI string is returned instead of a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ : ذخیره در Downloads با MediaStore
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // If MediaStore cannot create the entry, the method returns null at once.
                val uri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
                ) ?: return null
                // writeTo runs inside use, so the output stream is closed even if writing throws.
                context.contentResolver.openOutputStream(uri)?.use { document.writeTo(it) }
                uri.toString()
            } else {
                // Android 9 و پایین‌تر : فایل مستقیم در فضای خارجی عمومی
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Creates the Downloads directory when it is missing; FileOutputStream overwrites
                // any existing file with the same name.
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, fileName)
                FileOutputStream(file).use { document.writeTo(it) }
                file.absolutePath
            }
        } catch (e: Exception) {
            // Any failure while creating or writing the file gives null, which generate then
            // returns.
            null
        }
    }
}
