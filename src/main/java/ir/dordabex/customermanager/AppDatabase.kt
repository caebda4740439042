/*
 * Defines the Room database for customers, vehicles, service records, intakes, repair work,
 * appointments, the service catalog and diagnostic vehicles, and hands out one shared instance per
 * process. getInstance rejects a downgrade, installs the two catalog hooks and builds through
 * configure, which attaches the migration chain and the open callback. Room then either creates
 * the schema fresh, where onCreate seeds reference data, or applies the migrations one version at
 * a time up to 32. onOpen runs after either path. INSTANCE and the hooks are shared companion
 * state, and the hooks must be set before the first open.
 */
package ir.dordabex.customermanager

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end of the last migration in ALL_MIGRATIONS. After migrating,
 * Room compares the resulting tables, columns, indexes and foreign keys with these entity classes
 * and fails the open on any mismatch, so every migration's SQL has to reproduce what Room itself
 * would generate for these entities. With exportSchema off, no schema file is written at build
 * time.
 */
@Database(
    entities = [
        Customer::class,
        Vehicle::class,
        ServiceRecord::class,
        ServiceReminder::class,
        ServiceCategory::class,
        Service::class,
        ServiceRecordItem::class,
        ServiceWarning::class,
        WarningAck::class,
        Appointment::class,
        Intake::class,
        RepairOperation::class,
        RepairPart::class,
        RepairExtraCost::class,
        RepairPhoto::class,
        RepairQualityCheck::class,
        ServicePhoto::class,
        CustomRepairOperation::class,
        CustomExtraCost::class,
        DiagVehicle::class
    ],
    version = 32,
    exportSchema = false
)
/**
 * Room generates the concrete subclass, and that generated code implements every abstract DAO
 * getter below. Callers should obtain DAOs from the instance returned by getInstance rather than
 * building the class themselves.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun customerDao(): CustomerDao

    abstract fun vehicleDao(): VehicleDao

    abstract fun serviceRecordDao(): ServiceRecordDao

    abstract fun serviceReminderDao(): ServiceReminderDao

    abstract fun serviceCatalogDao(): ServiceCatalogDao

    abstract fun warningDao(): WarningDao

    abstract fun appointmentDao(): AppointmentDao

    abstract fun intakeDao(): IntakeDao

    abstract fun repairWorkDao(): RepairWorkDao

    abstract fun insightsDao(): InsightsDao

    abstract fun odometerDao(): OdometerDao

    abstract fun servicePhotoDao(): ServicePhotoDao

    abstract fun diagVehicleDao(): DiagVehicleDao

    companion object {
        /**
         * File name handed to Room.databaseBuilder. Changing it makes Room open or create a
         * different file, so existing data under the old name would no longer be read.
         */
        const val DATABASE_NAME     = "customer_database"

        /** Hooks set by [getInstance] and used by [DB_CALLBACK] when the database is opened. */
        @Volatile var catalogLocalOnly: (() -> Boolean)? = null
        /**
         * Receives the map of catalog renames that onOpen gets back from the upgrade. The version
         * installed by getInstance writes the renames into the enabled-service preferences. While
         * this hook is null, onOpen skips that write. While catalogLocalOnly is null, the upgrade
         * is passed false.
         */
        @Volatile var catalogRenamed:   ((Map<String, String>) -> Unit)? = null

        /** v5 → v6 migration. Adds the `appointments` table. */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            // SQLiteOpenHelper runs the upgrade inside a transaction, so if any statement in any
            // step throws, the whole upgrade rolls back. IF NOT EXISTS lets the create succeed if
            // the table is already there.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `appointments` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `customerId` INTEGER NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `reason` TEXT NOT NULL,
                        `appointmentTime` INTEGER NOT NULL,
                        `durationMinutes` INTEGER NOT NULL,
                        `note` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `reminderOption` TEXT NOT NULL,
                        `dayBeforeReminderSent` INTEGER NOT NULL,
                        `morningReminderSent` INTEGER NOT NULL,
                        `convertedServiceRecordId` INTEGER NOT NULL,
                        FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Both foreign-key columns get an index. The names follow Room's
                // index_table_column pattern, which the post-migration schema check expects to
                // find.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_appointments_customerId` ON `appointments` (`customerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_appointments_vehicleId` ON `appointments` (`vehicleId`)")
            }
        }

        /** v6 → v7 migration. Adds the `color` column to `vehicles`. */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
                // The empty string fills the column for every existing vehicle.
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `color` TEXT NOT NULL DEFAULT ''"
                )
            }
        }

        /** v7 → v8 migration. Adds the `intakes` table. */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            // Same shape as appointments. Both parents cascade, so deleting a customer or a
            // vehicle removes its intakes wherever foreign keys are enforced.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `intakes` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `customerId` INTEGER NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `intakeDate` INTEGER NOT NULL,
                        `customerComplaints` TEXT NOT NULL,
                        `expectedServices` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `linkedAppointmentId` INTEGER NOT NULL,
                        `convertedServiceRecordId` INTEGER NOT NULL,
                        FOREIGN KEY(`customerId`) REFERENCES `customers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_intakes_customerId` ON `intakes` (`customerId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_intakes_vehicleId` ON `intakes` (`vehicleId`)")
            }
        }

        /** v8 → v9 migration. Adds `odometerKm` column to `service_records`. */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            // Existing records get 0 here. The next migration rebuilds service_records without
            // this column, so nothing written to it survives into version 10.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `service_records` ADD COLUMN `odometerKm` INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * v9 → v10 migration. Rebuilds `customers`, `vehicles` and `service_records`
         * by creating a new table, copying the rows and renaming it:
         *
         *  - `customers` gains profile fields (gender, secondary phone,
         *    address parts, referral source, createdAt).
         *  - `vehicles` gains a numeric year and current mileage.
         *  - `service_records` keeps its columns but `odometerKm`, which v10 no longer has.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            // Each rebuild creates a new table, copies the rows with their ids unchanged, drops
            // the old table and renames the new one. Keeping the ids means child rows still point
            // at the same parents. The order runs from parent to child: customers first, then
            // vehicles, whose new foreign key names customers, then service_records, whose key
            // names vehicles.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1) customers — new profile columns.
                db.execSQL(
                    """
                    CREATE TABLE customers_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        phone TEXT NOT NULL,
                        gender TEXT NOT NULL,
                        secondaryPhone TEXT NOT NULL,
                        addressProvince TEXT NOT NULL,
                        addressCity TEXT NOT NULL,
                        addressDetail TEXT NOT NULL,
                        referralSource TEXT NOT NULL,
                        note TEXT NOT NULL,
                        createdAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Only id, name, phone and note carry over. Every new profile column is filled
                // with an empty string, and createdAt with 0, for each existing customer.
                db.execSQL(
                    """
                    INSERT INTO customers_new (id, name, phone, gender, secondaryPhone,
                                               addressProvince, addressCity, addressDetail,
                                               referralSource, note, createdAt)
                    SELECT id, name, phone, '', '', '', '', '', '', note, 0
                    FROM customers
                    """.trimIndent()
                )
                // DROP TABLE also removes the old table's indexes. The rename then gives the copy
                // the name the Customer entity maps to.
                db.execSQL("DROP TABLE customers")
                db.execSQL("ALTER TABLE customers_new RENAME TO customers")

                // 2) vehicles — numeric year + current mileage.
                db.execSQL(
                    """
                    CREATE TABLE vehicles_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        customerId INTEGER NOT NULL,
                        model TEXT NOT NULL,
                        color TEXT NOT NULL,
                        plateNumber TEXT NOT NULL,
                        note TEXT NOT NULL,
                        year INTEGER NOT NULL,
                        currentMileage INTEGER NOT NULL,
                        FOREIGN KEY(customerId) REFERENCES customers(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // model, color, plateNumber and note are copied, so color must already exist from
                // the v6 to v7 step. year and currentMileage start at 0 for every existing
                // vehicle.
                db.execSQL(
                    """
                    INSERT INTO vehicles_new (id, customerId, model, color, plateNumber, note,
                                              year, currentMileage)
                    SELECT id, customerId, model, color, plateNumber, note, 0, 0
                    FROM vehicles
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE vehicles")
                db.execSQL("ALTER TABLE vehicles_new RENAME TO vehicles")
                // The old index disappeared with DROP TABLE, so it is created again under the name
                // Room derives for the vehicles entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_vehicles_customerId ON vehicles (customerId)")

                // 3) service_records — rebuilt against the new vehicles table.
                db.execSQL(
                    """
                    CREATE TABLE service_records_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        vehicleId INTEGER NOT NULL,
                        serviceType TEXT NOT NULL,
                        serviceDate INTEGER NOT NULL,
                        amountPaid INTEGER NOT NULL,
                        warrantyMonths INTEGER NOT NULL,
                        reminderMonths INTEGER NOT NULL,
                        dueDate INTEGER NOT NULL,
                        reminderSent INTEGER NOT NULL,
                        notifyEnabled INTEGER NOT NULL,
                        note TEXT NOT NULL,
                        FOREIGN KEY(vehicleId) REFERENCES vehicles(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Every column except odometerKm is copied, so any odometer values stored since
                // version 9 are discarded at this point.
                db.execSQL(
                    """
                    INSERT INTO service_records_new (id, vehicleId, serviceType, serviceDate, amountPaid,
                                                     warrantyMonths, reminderMonths, dueDate,
                                                     reminderSent, notifyEnabled, note)
                    SELECT id, vehicleId, serviceType, serviceDate, amountPaid,
                           warrantyMonths, reminderMonths, dueDate, reminderSent, notifyEnabled, note
                    FROM service_records
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE service_records")
                db.execSQL("ALTER TABLE service_records_new RENAME TO service_records")
                // Recreated for the same reason as the vehicles index, since dropping the old
                // service_records removed it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_records_vehicleId ON service_records (vehicleId)")

                // 4) intakes — adds the current mileage.
                db.execSQL(
                    "ALTER TABLE intakes ADD COLUMN currentMileage INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * v10 → v11 — adds stable vehicle identifiers:
         *   * `vehicleUid` (e.g. "ASA-000001")
         *   * `qrCodeValue`
         *   * `qrPrinted`, `qrPrintedDate`, `qrVersion`
         *
         * Backfills existing vehicles from their auto-incremented id so
         * every row has a stable identifier after the upgrade.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each new column except qrPrintedDate has a default, so existing rows satisfy NOT
                // NULL. qrPrintedDate is nullable with no default, so existing vehicles hold NULL
                // there.
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `vehicleUid` TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `qrCodeValue` TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `qrPrinted` INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `qrPrintedDate` INTEGER"
                )
                // qrVersion starts at 1. The backfill below pads the id to six characters. For id
                // 42, '000000' concatenated with '42' is '00000042', and substr(..., -6, 6) takes
                // the last six characters, '000042', giving ASA-000042 for both vehicleUid and
                // qrCodeValue. An id longer than six digits keeps only its last six. The WHERE
                // clause matches every row here, because vehicleUid was just added as ''.
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `qrVersion` INTEGER NOT NULL DEFAULT 1"
                )

                // Backfill identifiers for pre-existing rows:
                // "ASA-" + 6-digit zero-padded id.
                db.execSQL(
                    """
                    UPDATE vehicles
                    SET vehicleUid = 'ASA-' || substr('000000' || CAST(id AS TEXT), -6, 6),
                        qrCodeValue = 'ASA-' || substr('000000' || CAST(id AS TEXT), -6, 6)
                    WHERE vehicleUid = ''
                    """.trimIndent()
                )
            }
        }

        /** v11 → v12 — adds the vehicle year calendar flag (Shamsi by default). */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            // Every existing vehicle gets 1. Rows that came through the v9 to v10 rebuild still
            // hold year 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `vehicles` ADD COLUMN `yearIsShamsi` INTEGER NOT NULL DEFAULT 1"
                )
            }
        }

        /**
         * v12 → v13 — adds the car-delivery timestamp to intakes.
         * Legacy rows default to 0.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `intakes` ADD COLUMN `deliveredAt` INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * v13 → v14 — adds the structured repair-work child tables:
         *   * intakes.technicianNote
         *   * repair_operations
         *   * repair_parts
         *   * repair_extra_costs
         *   * repair_photos
         *   * repair_quality_checks
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            // The parent intakes table comes from the v7 to v8 step. All five child tables cascade
            // on intake deletion, so removing an intake clears its operations, parts, extra costs,
            // photos and quality checks wherever foreign keys are enforced.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `intakes` ADD COLUMN `technicianNote` TEXT NOT NULL DEFAULT ''"
                )

                // Each operation carries its own laborCost. performedById is added to this table
                // later, in the v31 to v32 step.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `repair_operations` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `description` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `performedBy` TEXT NOT NULL,
                        `laborCost` INTEGER NOT NULL,
                        FOREIGN KEY(`intakeId`) REFERENCES `intakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_repair_operations_intakeId` ON `repair_operations` (`intakeId`)"
                )

                // quantity is REAL, unlike the INTEGER money columns, so fractional quantities can
                // be stored. warehouseItemId is NOT NULL but has no foreign key.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `repair_parts` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `name` TEXT NOT NULL,
                        `quantity` REAL NOT NULL,
                        `unit` TEXT NOT NULL,
                        `source` TEXT NOT NULL,
                        `storeName` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `unitPrice` INTEGER NOT NULL,
                        `warehouseItemId` INTEGER NOT NULL,
                        FOREIGN KEY(`intakeId`) REFERENCES `intakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_repair_parts_intakeId` ON `repair_parts` (`intakeId`)"
                )

                // amount is stored as an INTEGER, the same as the other money columns in these
                // tables.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `repair_extra_costs` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `amount` INTEGER NOT NULL,
                        `note` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        FOREIGN KEY(`intakeId`) REFERENCES `intakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_repair_extra_costs_intakeId` ON `repair_extra_costs` (`intakeId`)"
                )

                // stage and photoUri are free text with no constraint beyond NOT NULL.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `repair_photos` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `photoUri` TEXT NOT NULL,
                        `stage` TEXT NOT NULL,
                        `description` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        FOREIGN KEY(`intakeId`) REFERENCES `intakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_repair_photos_intakeId` ON `repair_photos` (`intakeId`)"
                )

                // isChecked is an INTEGER because Room stores a Kotlin Boolean as 0 or 1. This is
                // the only child table here without a createdAt column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `repair_quality_checks` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `title` TEXT NOT NULL,
                        `isChecked` INTEGER NOT NULL,
                        `note` TEXT NOT NULL,
                        FOREIGN KEY(`intakeId`) REFERENCES `intakes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_repair_quality_checks_intakeId` ON `repair_quality_checks` (`intakeId`)"
                )
            }
        }

        /** v14 → v15 — intake labour cost + invoice PDF path. */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Labour cost defaults to 0 and the PDF path to an empty string for every existing
                // intake.
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `laborCost` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `invoicePdfPath` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // invoiceNumber starts empty on existing intakes, with no uniqueness constraint.
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `invoiceNumber` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // diag_vehicles has no foreign keys. commonName and diagCode are its only indexed
                // columns.
                db.execSQL("""CREATE TABLE IF NOT EXISTS `diag_vehicles` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `brand` TEXT NOT NULL, `commonName` TEXT NOT NULL, `model` TEXT NOT NULL,
                    `diagName` TEXT NOT NULL, `diagCode` TEXT NOT NULL, `diagDevice` TEXT NOT NULL,
                    `description` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL,
                    `updatedAt` INTEGER NOT NULL, `serverId` TEXT NOT NULL, `confirmCount` INTEGER NOT NULL,
                    `submittedBy` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL)""".trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_diag_vehicles_commonName` ON `diag_vehicles` (`commonName`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_diag_vehicles_diagCode` ON `diag_vehicles` (`diagCode`)")
                // Seeds the new table in the same migration, passing false. Fresh installs instead
                // get their rows from onCreate, which calls buildInsertStatements with its default
                // argument.
                DiagVehicleSeed.buildInsertStatements(false).forEach { db.execSQL(it) }
            }
        }

        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // snapshotJson starts as an empty string on every existing service record.
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `snapshotJson` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""CREATE TABLE IF NOT EXISTS `custom_repair_operations` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)""".trimIndent())
                // The unique index makes a second row with the same title fail with a constraint
                // error, unless the insert uses a conflict strategy that ignores or replaces it.
                // Titles compare with SQLite's default binary collation, so titles that differ
                // only in letter case count as distinct.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_repair_operations_title` ON `custom_repair_operations` (`title`)")
                db.execSQL("""CREATE TABLE IF NOT EXISTS `custom_extra_costs` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)""".trimIndent())
                // The same uniqueness rule applies to extra-cost titles.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_extra_costs_title` ON `custom_extra_costs` (`title`)")
            }
        }

        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `invoicePdfPath` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `invoiceNumber` TEXT NOT NULL DEFAULT ''")
                // Runs the same seed statements as the v16 to v17 step again, with the same false
                // argument, after adding the invoice columns to service records.
                DiagVehicleSeed.buildInsertStatements(false).forEach { db.execSQL(it) }
            }
        }

        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Deposits start at 0 on both existing appointments and existing intakes.
                db.execSQL("ALTER TABLE `appointments` ADD COLUMN `depositAmount` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `depositAmount` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Catalog keys are TEXT ids, not auto-incremented integers, so every row must be
                // inserted with an explicit id.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_categories` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `isActive` INTEGER NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // price, durationMinutes, nextServiceMonths and nextServiceKm are the only
                // nullable columns, so a missing value is NULL rather than 0. ON DELETE RESTRICT
                // stops a category from being deleted while any service still references it,
                // wherever foreign keys are enforced.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `services` (
                        `id` TEXT NOT NULL,
                        `categoryId` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `isActive` INTEGER NOT NULL,
                        `isPeriodic` INTEGER NOT NULL,
                        `price` INTEGER,
                        `durationMinutes` INTEGER,
                        `description` TEXT NOT NULL,
                        `nextServiceMonths` INTEGER,
                        `nextServiceKm` INTEGER,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`categoryId`) REFERENCES `service_categories`(`id`)
                            ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_services_categoryId` ON `services` (`categoryId`)")
                // The composite unique index allows each name once per category. The same name may
                // still appear under different categories.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_services_categoryId_name` ON `services` (`categoryId`,`name`)")
                // The primary key on serviceRecordId and serviceId lets a service appear at most
                // once per record. Deleting a record cascades to its items. RESTRICT blocks
                // deleting a service that any item still references. The snapshot columns store
                // names alongside the ids.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_record_items` (
                        `serviceRecordId` INTEGER NOT NULL,
                        `serviceId` TEXT NOT NULL,
                        `serviceNameSnapshot` TEXT NOT NULL,
                        `categoryIdSnapshot` TEXT NOT NULL,
                        `categoryNameSnapshot` TEXT NOT NULL,
                        PRIMARY KEY(`serviceRecordId`,`serviceId`),
                        FOREIGN KEY(`serviceRecordId`) REFERENCES `service_records`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(`serviceId`) REFERENCES `services`(`id`)
                            ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                // Only serviceId gets its own index. Lookups by serviceRecordId can use the
                // primary key, because it is that key's leading column.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_service_record_items_serviceId` ON `service_record_items` (`serviceId`)")
                // Mileage columns start at 0 on every existing record.
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `serviceOdometerKm` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `dueMileageKm` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `reminderMode` TEXT NOT NULL DEFAULT 'NONE'")
                // After reminderMode is added with default 'NONE', every existing row is
                // reclassified. A record with any dueDate above 0 becomes 'DATE', and one with
                // dueDate 0 stays 'NONE'. No mileage-based mode is inferred, because dueMileageKm
                // was just added as 0.
                db.execSQL(
                    "UPDATE `service_records` SET `reminderMode` = CASE WHEN `dueDate` > 0 THEN 'DATE' ELSE 'NONE' END"
                )
            }
        }

        /** v22 → v23 — intake-level discount type and value. */
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // discountType 'NONE' with discountValue 0 means every existing intake carries no
                // discount.
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `discountType` TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `discountValue` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v23 → v24 — intake-scoped reminder settings. */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // All five reminder fields start at 'NONE', 0 or an empty string, matching the
                // defaults service records received earlier.
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `reminderMode` TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `reminderMonths` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `reminderDueDate` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `reminderDueMileageKm` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `reminderServiceType` TEXT NOT NULL DEFAULT ''")
            }
        }

        /** v24 → v25 — moves `diagDevice` values into the new `sourceRef` column. */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Order matters. sourceRef is filled from diagDevice before diagDevice is cleared,
                // and swapping the two UPDATE statements would lose every value.
                db.execSQL("ALTER TABLE `diag_vehicles` ADD COLUMN `sourceRef` TEXT NOT NULL DEFAULT ''")
                db.execSQL("UPDATE `diag_vehicles` SET `sourceRef` = `diagDevice`")
                db.execSQL("UPDATE `diag_vehicles` SET `diagDevice` = ''")
            }
        }

        /** v25 → v26 — adds `reminderSentAt` to service records. */
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // reminderSentAt starts at 0 for every existing record.
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `reminderSentAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v26 → v27 — per-service reminder rows, service warnings and warning acknowledgements. */
        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // reminderServiceName on records and remindersData on intakes both start as empty
                // strings.
                db.execSQL("ALTER TABLE `service_records` ADD COLUMN `reminderServiceName` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `intakes` ADD COLUMN `remindersData` TEXT NOT NULL DEFAULT ''")

                // service_reminders holds any number of reminders per service record, each with
                // its own mode, due date, mileage and sent flags. The rows cascade away when their
                // record is deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_reminders` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `serviceRecordId` INTEGER NOT NULL,
                        `serviceName` TEXT NOT NULL,
                        `reminderMode` TEXT NOT NULL,
                        `reminderMonths` INTEGER NOT NULL,
                        `dueDate` INTEGER NOT NULL,
                        `dueMileageKm` INTEGER NOT NULL,
                        `reminderSent` INTEGER NOT NULL,
                        `reminderSentAt` INTEGER NOT NULL,
                        `notifyEnabled` INTEGER NOT NULL,
                        FOREIGN KEY(`serviceRecordId`) REFERENCES `service_records`(`id`)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_service_reminders_serviceRecordId` " +
                        "ON `service_reminders` (`serviceRecordId`)",
                )

                // serviceName is the primary key, so there is at most one warning per service
                // name. A second insert with the same name conflicts.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `service_warnings` (
                        `serviceName` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `enabled` INTEGER NOT NULL,
                        PRIMARY KEY(`serviceName`)
                    )
                    """.trimIndent()
                )

                // warning_acks declares no foreign keys, so its rows are not cascaded when a
                // customer, vehicle or intake is deleted. Only customerId and intakeId are
                // indexed.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `warning_acks` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `customerId` INTEGER NOT NULL,
                        `vehicleId` INTEGER NOT NULL,
                        `intakeId` INTEGER NOT NULL,
                        `serviceName` TEXT NOT NULL,
                        `warningTitle` TEXT NOT NULL,
                        `warningText` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `acknowledgedAt` INTEGER NOT NULL,
                        `smsSent` INTEGER NOT NULL,
                        `smsSentAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_warning_acks_customerId` ON `warning_acks` (`customerId`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_warning_acks_intakeId` ON `warning_acks` (`intakeId`)",
                )
            }
        }

        /** v27 → v28 — sync schema changes, delegated to [SyncSchema]. */
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room applies these three steps in order, so migrateTo28, migrateTo29 and
                // migrateTo30 each start from the schema the previous step left behind.
                SyncSchema.migrateTo28(db)
            }
        }

        /** v28 → v29 — sync schema changes, delegated to [SyncSchema]. */
        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SyncSchema.migrateTo29(db)
            }
        }

        /** v29 → v30 — sync schema changes, delegated to [SyncSchema]. */
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                SyncSchema.migrateTo30(db)
            }
        }

        /** v30 → v31 — column defaults, delegated to [ColumnDefaultsMigration]. */
        val MIGRATION_30_31 = object : Migration(30, 31) {
            // Runs after the three sync steps, so it sees the version 30 schema they produce.
            override fun migrate(db: SupportSQLiteDatabase) {
                ColumnDefaultsMigration.migrate(db)
            }
        }

        /**
         * v31 → v32 — adds `performedById` to repair operations and runs the
         * referral-source migration SQL.
         */
        val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every existing repair operation gets an empty performedById.
                db.execSQL(
                    "ALTER TABLE `repair_operations` ADD COLUMN `performedById` TEXT NOT NULL DEFAULT ''"
                )
                // execSQL runs a single statement, so the string returned by migrationSql must
                // hold exactly one SQL statement.
                db.execSQL(ReferralSourceRules.migrationSql())
            }
        }

        val ALL_MIGRATIONS: Array<Migration>
            get() = arrayOf(
                MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
                MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
                MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
                MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23,
                MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26,
                MIGRATION_26_27, MIGRATION_27_28,
                MIGRATION_28_29, MIGRATION_29_30,
                MIGRATION_30_31, MIGRATION_31_32,
            )

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** Seeds new databases and runs catalog upgrades on open. */
        private val DB_CALLBACK = object : RoomDatabase.Callback() {

            // Runs only when no database file exists. Room then creates version 32 directly from
            // the entities and skips every migration, so the reference data that upgraded files
            // receive through migrations is inserted here instead.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Populate the diagnostic-vehicle reference data.
                DiagVehicleSeed.buildInsertStatements().forEach { db.execSQL(it) }
                // The catalog seed runs after the diagnostic-vehicle seed, still inside the
                // creation step.
                ServiceCatalogSeeder.seedSql(db)
            }

            // Runs on every open, after onCreate or after all pending migrations have finished.
            // The guards are applied first, then the catalog upgrade, then the historical
            // backfill.
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                SyncSchema.ensureGuards(db)
                // catalogLocalOnly is evaluated here, at open time, not when getInstance stored
                // it. A null hook makes the comparison false. With sync enabled and a workspace
                // that is not full, it passes true.
                val renamed = ServiceCatalogSeeder.upgradeIfNeeded(
                    db,
                    catalogLocalOnly?.invoke() == true,
                )
                // An empty rename map skips the hook entirely, so preferences are written only
                // when something was renamed.
                if (renamed.isNotEmpty()) catalogRenamed?.invoke(renamed)
                // Called on every open after the upgrade. Whatever limits it to a single effective
                // run lives in ServiceCatalogSeeder.
                ServiceCatalogSeeder.backfillHistoricalLinksOnce(db)
            }
        }

        /** Attaches migrations + seed callback to a Room builder. */
        fun configure(
            builder: RoomDatabase.Builder<AppDatabase>,
        ): RoomDatabase.Builder<AppDatabase> =
            builder.addMigrations(*ALL_MIGRATIONS).addCallback(DB_CALLBACK)

        /**
         * Returns the process-wide database. It builds the database at most once under the
         * companion's lock and installs the catalog hooks before the builder runs.
         */
        fun getInstance(context: Context): AppDatabase {
            // The fast path reads INSTANCE without locking. Only a null result enters the
            // synchronized block.
            return INSTANCE ?: synchronized(this) {
                // Re-checks inside the lock, so a thread that waited while another built the
                // database returns that instance. The return exits getInstance itself because
                // synchronized is an inline function.
                INSTANCE?.let { return it }
                // Checked before any builder is created. The exception leaves INSTANCE null, so
                // the next call runs the check again.
                if (DatabaseVersionGuard.isDowngrade(context)) {
                    throw DatabaseDowngradeException()
                }
                // The application context is used for the builder and captured by both hooks, so
                // the stored lambdas and the singleton do not keep the caller's context alive.
                val ctx = context.applicationContext
                // Evaluated each time onOpen invokes it. It returns true only when sync is enabled
                // and the workspace is not full.
                catalogLocalOnly = { SyncPrefs.isEnabled(ctx) && !WorkspacePrefs.isFull(ctx) }
                // Reads the enabled-service list from preferences, passes it with the renames to
                // CatalogUpgradeRules.applyRenames, and stores the result back.
                catalogRenamed = { renames ->
                    val updated = CatalogUpgradeRules.applyRenames(
                        ServiceCatalogPrefs.getEnabledServices(ctx),
                        renames,
                    )
                    ServiceCatalogPrefs.setEnabledServices(ctx, updated)
                }
                // build returns before the file is opened. Room opens it on first use, and that is
                // when onCreate or the migrations and then onOpen run, by which point both hooks
                // are already set. INSTANCE is assigned before the instance is returned.
                configure(
                    Room.databaseBuilder(ctx, AppDatabase::class.java, DATABASE_NAME),
                ).build().also { INSTANCE = it }
            }
        }
    }
}
