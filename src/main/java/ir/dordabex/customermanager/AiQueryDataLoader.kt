package ir.dordabex.customermanager

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ⚡ سرویس: بارگذاری یکجای داده‌های هوش‌تجاری در [AiQueryData] (load و maskDirectory روی Dispatchers.IO). */
object AiQueryDataLoader {

    /** مبلغ بعد از تخفیفِ هر فاکتور، با کلید شناسه سابقه سرویسِ تبدیل‌شده. */
    suspend fun intakeTotals(dao: InsightsDao): Map<Long, Long> =
        intakeInvoices(dao).mapValues { it.value.afterDiscount }

    /**
     * [InvoiceCalculator.Totals] هر ورودِ تبدیل‌شده، با کلید شناسه سابقه سرویس؛
     * جمع عملیات، قطعات و اقلام اضافه هر ورود از DAO خوانده می‌شود و نبودِ آن صفر است.
     */
    suspend fun intakeInvoices(dao: InsightsDao): Map<Long, InvoiceCalculator.Totals> {
        // If a sum query returns more than one row for an intake, the last row wins; intakes with
        // no row are priced with zero.
        val opsByIntake = dao.operationSums().associate { it.intakeId to it.total }
        val partsByIntake = dao.partSums().associate { it.intakeId to it.total }
        val extrasByIntake = dao.extraSums().associate { it.intakeId to it.total }
        return buildMap {
            for (header in dao.convertedIntakes()) {
                val recordId = header.convertedServiceRecordId
                // Keyed by the converted service record id, so if two intakes point to the same
                // record, the one read later replaces the earlier.
                put(recordId, InvoiceCalculator.compute(
                    operations = opsByIntake[header.id] ?: 0L,
                    parts = partsByIntake[header.id] ?: 0L,
                    extras = extrasByIntake[header.id] ?: 0L,
                    labor = header.laborCost,
                    discountType = DiscountType.from(header.discountType),
                    discountValue = header.discountValue,
                ))
            }
        }
    }

    /**
     * ⚡ دایرکتوری نام‌نما: نام مشتریان + نام‌های غیرتکراری و غیرخالیِ انجام‌دهندگان عملیات،
     * شماره تماس مشتریان و پلاک‌ها. همگی I/O روی Dispatchers.IO.
     */
    suspend fun maskDirectory(context: Context): AiNameMasker.Directory =
        withContext(Dispatchers.IO) {
            val dao = AppDatabase.getInstance(context).insightsDao()
            val customers = dao.customers()
            // Only performer names are deduplicated and stripped of blanks; customer names pass
            // through as they are, so a name may appear twice.
            val names = customers.map { it.name } +
                dao.operationRows().map { it.performedBy }.filter { it.isNotBlank() }.distinct()
            AiNameMasker.Directory(
                names = names,
                phones = customers.map { it.phone },
                plates = dao.vehiclePlates().map { it.plateNumber },
            )
        }

    /**
     * The invoice queries run inside this IO block too.
     */
    suspend fun load(context: Context): AiQueryData = withContext(Dispatchers.IO) {
        val dao = AppDatabase.getInstance(context).insightsDao()
        // فاکتور هر سابقه سرویس و مبلغ بعد از تخفیف آن.
        val intakeInvoices = intakeInvoices(dao)
        val intakeTotals: Map<Long, Long> = intakeInvoices.mapValues { it.value.afterDiscount }
        val vehicles = dao.vehicles()
        val perfRecords = dao.perfRecords()
        val plateByVehicle = dao.vehiclePlates().associate { it.id to it.plateNumber }
        val customerIdByVehicle = vehicles.associate { it.id to it.customerId }
        // Visits get the invoice total where a record was converted, instead of the paid amount.
        val visits = PerformanceEngine.buildVisits(perfRecords, customerIdByVehicle, intakeTotals)

        // جمع روزانه هر خودرو: مبلغ فاکتور در صورت وجود، وگرنه مبلغ پرداختی.
        val vehicleDays = perfRecords
            .filter { it.serviceDate > 0L }
            .groupBy { it.vehicleId to PerformanceEngine.localDay(it.serviceDate) }
            .map { (key, group) ->
                AiQueryData.VehicleDay(
                    vehicleId = key.first,
                    time = group.minOf { it.serviceDate },
                    amount = group.sumOf { intakeTotals[it.id] ?: it.amountPaid },
                    services = group.flatMap { PerformanceEngine.splitServices(it.serviceType) }.distinct(),
                )
            }

        AiQueryData(
            visits = visits,
            customers = dao.customers().map { AiQueryData.Customer(it.id, it.name, it.phone) },
            vehicles = vehicles.map {
                AiQueryData.Vehicle(
                    id = it.id,
                    customerId = it.customerId,
                    model = it.model,
                    plate = plateByVehicle[it.id] ?: "",
                )
            },
            vehicleDays = vehicleDays,
            operations = dao.operationRows().map {
                AiQueryData.Operation(it.intakeId, it.createdAt, it.performedBy, it.laborCost)
            },
            // صورتحساب فقط برای سوابقِ دارای فاکتور و تاریخ سرویس معتبر.
            invoices = perfRecords.mapNotNull { record ->
                val inv = intakeInvoices[record.id] ?: return@mapNotNull null
                // Records with an invoice but no valid service date get no invoice entry, matching
                // the date filter on the daily totals.
                if (record.serviceDate <= 0L) null else AiQueryData.Invoice(
                    time = record.serviceDate,
                    operationsLabor = inv.operations,
                    intakeLabor = inv.labor,
                    parts = inv.parts,
                    extras = inv.extras,
                    discount = inv.discount,
                    total = inv.afterDiscount,
                )
            },
        )
    }
}
