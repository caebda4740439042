/*
 * Builds per-brand and per-model fleet statistics from plain lists of vehicles and service visits.
 * Model text is first cleaned by normalize, then reduced to a brand key or a canonical model key.
 * modelLines and brandLines each group registered vehicles and visits under those keys. They then
 * merge the two key sets into sorted summary rows.
 */
package ir.dordabex.customermanager

/**
 * آمار ساختاریافتهٔ ناوگان (بدون وابستگی اندروید).
 */
object AiFleetStats {

    /**
     * Fallback key for an empty model and for visits whose vehicle id is not in the vehicle list,
     * so both end up in the same bucket.
     */
    const val UNKNOWN = "نامشخص"

    /** ي/ى/ك، ارقام فارسی/عربی و فاصلهٔ تکراری → شکل استاندارد. */
    fun normalize(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text.trim()) {
            when {
                ch.code == 0x064A || ch.code == 0x0649 -> sb.append('ی') // ي ى
                ch.code == 0x0643 -> sb.append('ک') // ك
                ch.code == 0x200C -> sb.append('\u200C') // نیم‌فاصله
                // Maps Extended Arabic-Indic digits to ASCII by offset, e.g. 0x06F3 - 0x06F0 + '0'
                // gives '3'.
                ch.code in 0x06F0..0x06F9 -> sb.append((ch.code - 0x06F0 + '0'.code).toChar())
                ch.code in 0x0660..0x0669 -> sb.append((ch.code - 0x0660 + '0'.code).toChar())
                else -> sb.append(ch)
            }
        }
        // Trimming happened before this step, so the result has no edge spaces and words are
        // separated by exactly one space, which brandOf and canonicalModel rely on when splitting
        // at the first ' '.
        return Regex("\\s+").replace(sb.toString(), " ")
    }

    /** هم‌نام‌های فینگلیش/انگلیسی برند → نام فارسی. */
    private val aliases = mapOf(
        "kia" to "کیا",
        "hyundai" to "هیوندای",
        "toyota" to "تویوتا",
        "honda" to "هوندا",
        "nissan" to "نیسان",
        "mazda" to "مزدا",
        "peugeot" to "پژو",
        "renault" to "رنو",
        "chery" to "چری",
        "bmw" to "بی\u200Cام\u200Cو",
        "benz" to "بنز",
        "volvo" to "ولوو",
        "skoda" to "اسکودا",
        "citroen" to "سیتروئن",
        "mvm" to "MVM",
        "jac" to "جک",
        "lifan" to "لیفان",
        "haval" to "هاوال",
        "fownix" to "فونیکس",
    )

    /** برند از روی اولین کلمه: «کیا سراتو» → «کیا». */
    fun brandOf(model: String): String {
        val m = normalize(model)
        if (m.isEmpty()) return UNKNOWN
        val first = m.substringBefore(' ')
        // The lookup is case-insensitive, but an unmatched first word is returned in its
        // normalized original case; e.g. "KIA  Cerato" gives first "KIA", looked up as "kia".
        return aliases[first.lowercase()] ?: first
    }

    /** برند استاندارد + بقیهٔ نام مدلِ نرمال‌شده. */
    fun canonicalModel(model: String): String {
        val m = normalize(model)
        if (m.isEmpty()) return UNKNOWN
        val brand = brandOf(m)
        // A single-word model has no space, so rest is empty and the result is just the brand.
        val rest = m.substringAfter(' ', "")
        return if (rest.isEmpty()) brand else "$brand $rest"
    }

    /**
     * Input rows; amount is summed as revenue, and vehicleId links a visit to a VehicleRef.id.
     */
    data class VehicleRef(val id: Long, val model: String)
    data class VehicleVisit(val vehicleId: Long, val amount: Long)

    data class BrandLine(
        val brand: String,
        val registered: Int,
        /** خودروی یکتایی که حداقل یک بار سرویس شده (نه جمع مراجعات). */
        val repairedVehicles: Int,
        val visits: Int,
        val revenue: Long,
        val models: List<String>,
    )

    data class ModelLine(
        val model: String,
        val registered: Int,
        val repairedVehicles: Int,
        val visits: Int,
        val revenue: Long,
    )

    /**
     * آمار ریز: مدل ← برند. هر خودرو یک «خطِ» مدل؛ آمار از مراجعات همان خودرو.
     * sum(مدل‌های برند) == آمار برند (بدون دوبارشماری).
     */
    fun modelLines(vehicles: List<VehicleRef>, visits: List<VehicleVisit>): List<ModelLine> {
        /**
         * If ids repeat, associate keeps the last vehicle's model for that id.
         */
        val modelById = vehicles.associate { it.id to canonicalModel(it.model) }
        val registeredByModel = vehicles.groupingBy { canonicalModel(it.model) }.eachCount()
        val visitsByModel = linkedMapOf<String, MutableList<VehicleVisit>>()
        /**
         * The linked map keeps first-seen order of keys, though the final sort decides the output
         * order.
         */
        visits.forEach { v -> visitsByModel.getOrPut(modelById[v.vehicleId] ?: UNKNOWN) { mutableListOf() }.add(v) }

        /**
         * The union of keys means models with no visits appear with zero counts, and orphan visits
         * yield an UNKNOWN row with registered 0; rows are sorted by visits descending, then by
         * name.
         */
        return (registeredByModel.keys + visitsByModel.keys).distinct().map { model ->
            val vs = visitsByModel[model].orEmpty()
            ModelLine(
                model = model,
                registered = registeredByModel[model] ?: 0,
                repairedVehicles = vs.map { it.vehicleId }.distinct().size,
                visits = vs.size,
                revenue = vs.sumOf { it.amount },
            )
        }.sortedWith(compareByDescending<ModelLine> { it.visits }.thenBy { it.model })
    }

    fun brandLines(vehicles: List<VehicleRef>, visits: List<VehicleVisit>): List<BrandLine> {
        val brandById = vehicles.associate { it.id to brandOf(it.model) }
        val registeredByBrand = vehicles.groupingBy { brandOf(it.model) }.eachCount()
        // Each brand lists its distinct canonical model names, sorted; a brand seen only through
        // orphan visits gets an empty list.
        val modelsByBrand = vehicles.groupBy { brandOf(it.model) }
            .mapValues { (_, vs) -> vs.map { canonicalModel(it.model) }.distinct().sorted() }
        val visitsByBrand = linkedMapOf<String, MutableList<VehicleVisit>>()
        visits.forEach { v -> visitsByBrand.getOrPut(brandById[v.vehicleId] ?: UNKNOWN) { mutableListOf() }.add(v) }

        // Rows are ordered by repaired vehicles, then visits (both descending), then brand name.
        return (registeredByBrand.keys + visitsByBrand.keys).distinct().map { brand ->
            val vs = visitsByBrand[brand].orEmpty()
            BrandLine(
                brand = brand,
                registered = registeredByBrand[brand] ?: 0,
                repairedVehicles = vs.map { it.vehicleId }.distinct().size,
                visits = vs.size,
                revenue = vs.sumOf { it.amount },
                models = modelsByBrand[brand].orEmpty(),
            )
        }.sortedWith(compareByDescending<BrandLine> { it.repairedVehicles }.thenByDescending { it.visits }.thenBy { it.brand })
    }

    /** تعداد خودروهای یکتای سرویس‌شده. */
    fun distinctRepaired(visits: List<VehicleVisit>): Int = visits.map { it.vehicleId }.distinct().size
}
