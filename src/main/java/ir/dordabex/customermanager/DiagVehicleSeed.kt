/*
 * Holds a fixed list of diagnostic vehicle entries and turns it into DiagVehicle objects and into
 * SQL insert text. Each seed row is mapped once, when the object is first used, into a DiagVehicle
 * marked VERIFIED, and getRecords hands out that list. buildInsertStatements walks the same list
 * and writes one INSERT ... SELECT per record. Each statement inserts only when no row with the
 * same commonName and diagName exists yet, so running the statements again adds nothing. Two
 * column layouts are offered, with or without sourceRef and syncId.
 */
package ir.dordabex.customermanager

/**
 * لیست خودروهای تشخیصی پیش‌فرض که با وضعیت VERIFIED ساخته می‌شوند.
 */
object DiagVehicleSeed {

    /**
     * One entry as written in the list below. originalCodeName is null for rows that give only a
     * market name and a diagnostic name, and source is one of the tags noted beside it.
     */
    private data class Seed(
        val iranMarketName: String,    // نام بازاری
        val diagnosticName: String,    // نام تشخیصی
        val originalCodeName: String?, // کد اصلی / کدنیم
        val source: String,            // LEGACY / WEB_DIAGKAL / PRACTICAL_THINKCAR / PDF
    )

    /**
     * Short builder that keeps the list compact. name defaults to null, which is why rows without
     * it must pass the source by name as src.
     */
    private fun seed(
        iran: String, diag: String, name: String? = null, src: String,
    ) = Seed(iran, diag, name, src)

    /**
     * Evaluated once, when the object is first touched. In the mapping, commonName takes the
     * market name, model takes the code name or an empty string, and the source tag goes to
     * diagDevice. Some market names repeat, such as MVM Arrizo 6 with M1D and with 5TE, and those
     * stay separate records.
     */
    private val records: List<DiagVehicle> = listOf(
        seed("Tiggo X22", "A13T", src = "LEGACY"),
        seed("Arrizo 5", "M1A", src = "LEGACY"),
        seed("Tiggo 5", "T21", src = "LEGACY"),
        seed("Tiggo 7", "T15", src = "LEGACY"),
        seed("Tiggo 8", "T18", src = "LEGACY"),
        seed("MVM 315", "A13A - A11", src = "LEGACY"),
        seed("X33", "T11", src = "LEGACY"),
        seed("Arrizo 6", "M1DFL2", src = "LEGACY"),
        seed("Fownix FX (فونیکس FX)", "T19C", src = "LEGACY"),
        seed("بسترن B30 (FAW Besturn)", "/FAW/JUMPER A70", src = "LEGACY"),
        seed("Cerato وارداتی (نسل دوم)", "K3 YD", src = "LEGACY"),
        seed("MVM X33", "Chery T11", "Chery Tiggo 2005", "WEB_DIAGKAL"),
        seed("MVM X33 new", "Chery T11 FL0", "Chery Tiggo FaceLift 2010", "WEB_DIAGKAL"),
        seed("MVM X33 AT Sport", "Chery T11FL3", "Chery Tiggo 3 2020", "WEB_DIAGKAL"),
        seed("MVM X33S", "Chery T11 FL2", "Chery Tiggo 3 2014", "WEB_DIAGKAL"),
        seed("MVM 315plus", "Chery A13T", "Chery Fulwin2", "WEB_DIAGKAL"),
        seed("MVM 315H new", "Chery A13TFL", "Chery Fulwin2 Facelift", "WEB_DIAGKAL"),
        seed("MVM 315", "A13A - A11", src = "PRACTICAL_THINKCAR"),
        seed("MVM Tiggo 5", "Chery T21", "Chery Tiggo 5", "WEB_DIAGKAL"),
        seed("MVM Tiggo 5 new", "Chery T21FL", "Chery Crow x5", "WEB_DIAGKAL"),
        seed("MVM X55", "Chery T17", "Chery Tiggo 5x 2019", "WEB_DIAGKAL"),
        seed("MVM X55 pro", "Chery T19", "Chery Tiggo 5Xpro 2020", "WEB_DIAGKAL"),
        seed("MVM Tiggo 7", "Chery T15", "Chery Tiggo 7 2016-2019", "WEB_DIAGKAL"),
        seed("Fownix FX", "T19C", src = "PRACTICAL_THINKCAR"),
        seed("Tiggo 8 pro", "Tiggo T1D", src = "PDF"),
        seed("Tiggo 7 pro", "Tiggo T1E", src = "PDF"),
        seed("MVM 530", "Chery A21", "Chery A5 / Cowin 5", "WEB_DIAGKAL"),
        seed("MVM 550", "Chery A21FL", "Chery E5", "WEB_DIAGKAL"),
        seed("MVM X22 pro MT", "Chery Tiggo 2Pro MT", "Chery Tiggo 2Pro MT", "WEB_DIAGKAL"),
        seed("MVM X22 pro", "Chery Tiggo 2Pro", "Chery Tiggo 2Pro", "WEB_DIAGKAL"),
        seed("MVM Arrizo 5S new", "Chery M1a", "Chery Arrizo 5", "WEB_DIAGKAL"),
        seed("MVM Arrizo 5 Turbo new", "Chery M1DFL", "Chery Arrizo 5 Turbo", "WEB_DIAGKAL"),
        seed("MVM Arrizo 6", "MVM Arrizo 5TE", "Chery Arrizo 5Plus", "WEB_DIAGKAL"),
        seed("MVM Arrizo 6", "Chery M1D", "Chery Arrizo 5Plus", "WEB_DIAGKAL"),
        seed("MVM 110", "Chery S11", src = "PDF"),
        seed("MVM 110 new", "Chery S15", src = "PDF"),
        seed("KMC T8", "Jac T8", "Jac T8 pro", "WEB_DIAGKAL"),
        seed("KMC J7", "Jac J7", "Jac J7 plus", "WEB_DIAGKAL"),
        seed("KMC K7", "Jac JS7", "Jac JS7", "WEB_DIAGKAL"),
        seed("KMC S5", "JAC SHX6", src = "PDF"),
        seed("JAC S5", "JAC S5", src = "PDF"),
        seed("JAC S3", "JAC S3", src = "PDF"),
        seed("JAC J4", "JAC J4", src = "PDF"),
        seed("JAC J5", "JAC J5", src = "PDF"),
        seed("Fidelity Prime", "Jetour X70", "Jetour X70", "WEB_DIAGKAL"),
        seed("Fidelity Prestige", "Jetour X70M", "Jetour X70 plus", "WEB_DIAGKAL"),
        seed("Fidelity Prime 7seat", "Jetour X70S", "Jetour X70S", "WEB_DIAGKAL"),
        seed("Fidelity Dream", "Jetour X90", src = "PDF"),
        seed("Fidelity Dream", "Jetour X70S", src = "PDF"),
        seed("Dignity Prime / Prestige", "Fengon IX5", "Fengon IX5", "WEB_DIAGKAL"),
        seed("FAW Besturn B30", "FAW Bestune B30", "FAW Besturn B30", "WEB_DIAGKAL"),
        seed("FAW asa B50F", "FAW Besturn B50 I", "FAW Besturn B50", "WEB_DIAGKAL"),
        seed("Lamari Ima", "Dongfeng Forthing", "T5 EVO", "WEB_DIAGKAL"),
        seed("Wingle 5 Seat", "GWX Wingle Steed5", src = "PDF"),
        seed("Wingle 7 Seat", "GWX Wingle Steed7", src = "PDF"),
        seed("Rayen R3", "Changan CX20", src = "PDF"),
        seed("Zotye DL5", "Zotye T300", src = "PDF"),
        seed("Zotye T600 Coupe", "Copa Rigan", src = "PDF"),
        seed("Cerato M2", "K3 YD", src = "PRACTICAL_THINKCAR"),
    ).map { s ->
        val now = System.currentTimeMillis()
        // نام تشخیصی هم در diagName و هم در diagCode، و منبع در diagDevice قرار می‌گیرد
        DiagVehicle(
            commonName = s.iranMarketName,
            model = s.originalCodeName ?: "",
            diagName = s.diagnosticName,
            diagCode = s.diagnosticName,
            diagDevice = s.source,
            status = "VERIFIED",
            createdAt = now,
            updatedAt = now,
        )
    }

    /**
     * دستورهای SQL INSERT برای درج رکوردهای پیش‌فرض، فقط اگر commonName و diagName از قبل موجود نباشند.
     * @param includeSourceRef اگر true باشد ستون‌های sourceRef و syncId هم درج می‌شوند.
     */
    fun buildInsertStatements(includeSourceRef: Boolean = true): List<String> =
        records.map { r ->
            val commonName = r.commonName.replace("'", "''")
            // Each text value has its single quotes doubled so it stays inside the SQL string
            // literal; for example a'b becomes a''b. The raw, unescaped commonName and diagName
            // are still what go into diagSyncId below.
            val diagName = r.diagName.replace("'", "''")
            val iran = r.model.replace("'", "''")
            val thinkcar = r.diagCode.replace("'", "''")
            val oem = r.diagDevice.replace("'", "''")
            // The timestamp is read again for each statement at build time instead of being taken
            // from the record. createdAt and updatedAt therefore reflect when the SQL was
            // produced.
            val createdAt = System.currentTimeMillis()
            // With includeSourceRef, the source tag goes into sourceRef, diagDevice is left empty
            // and a syncId is added. Without it, the tag goes into diagDevice. In both layouts the
            // NOT EXISTS guard keys on commonName and diagName. When the statements run in order,
            // the second MVM 315 / A13A - A11 row finds the first one and inserts nothing.
            if (includeSourceRef) """
                INSERT INTO diag_vehicles
                    (brand, commonName, model, diagName, diagCode, diagDevice, description,
                     sourceRef, status, createdAt, updatedAt, serverId, confirmCount, submittedBy, syncedAt, syncId)
                SELECT '', '$commonName', '$iran', '$diagName', '$thinkcar', '', '',
                     '$oem', 'VERIFIED', $createdAt, $createdAt, '', 0, '', 0,
                     '${SyncSchema.diagSyncId(r.commonName, r.diagName)}'
                WHERE NOT EXISTS (
                    SELECT 1 FROM diag_vehicles WHERE commonName = '$commonName' AND diagName = '$diagName'
                )
                """.trimIndent()
            else """
                INSERT INTO diag_vehicles
                    (brand, commonName, model, diagName, diagCode, diagDevice, description,
                     status, createdAt, updatedAt, serverId, confirmCount, submittedBy, syncedAt)
                SELECT '', '$commonName', '$iran', '$diagName', '$thinkcar', '$oem', '',
                     'VERIFIED', $createdAt, $createdAt, '', 0, '', 0
                WHERE NOT EXISTS (
                    SELECT 1 FROM diag_vehicles WHERE commonName = '$commonName' AND diagName = '$diagName'
                )
                """.trimIndent()
        }

    /**
     * Returns the list built at initialisation, so its createdAt and updatedAt values are the time
     * of first access, not the time of this call.
     */
    fun getRecords(): List<DiagVehicle> = records
}
