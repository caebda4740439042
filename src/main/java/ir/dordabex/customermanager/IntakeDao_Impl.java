/*
 * Stores Intake objects in the intakes table and answers queries about them. Writes use insert,
 * update and delete helpers plus two shared statements, all built once in the constructor, and
 * each write runs inside its own transaction so a failure rolls back. Suspending reads bind their
 * arguments, run one query, map the cursor to Intake objects or a count, and then release the
 * pooled query. LiveData reads keep their query and re-run it whenever the tables they name
 * change. Several queries treat a convertedServiceRecordId of 0, or one with no service_records
 * row, as not linked.
 */
package ir.dordabex.customermanager;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class IntakeDao_Impl implements IntakeDao {
  // Database that every helper, shared statement and query here runs against. It also supplies the
  // beginTransaction, setTransactionSuccessful and endTransaction calls that wrap each write, and
  // the invalidation tracker that re-runs the LiveData queries.
  private final RoomDatabase __db;

  // Insert helper used by insert. Its statement uses OR ABORT, so a row whose key already exists
  // makes the insert throw instead of overwriting, and the surrounding transaction then leaves the
  // table unchanged.
  private final EntityInsertionAdapter<Intake> __insertionAdapterOfIntake;

  // Second insert helper, used only by insertAll. It has the same column list and bindings as the
  // one above, but its statement uses OR REPLACE, so a row with a conflicting key overwrites the
  // stored one instead of failing.
  private final EntityInsertionAdapter<Intake> __insertionAdapterOfIntake_1;

  // Delete helper keyed on the id column alone. The other properties of the Intake handed to it
  // are never read.
  private final EntityDeletionOrUpdateAdapter<Intake> __deletionAdapterOfIntake;

  // Update helper that rewrites every column of the row whose id matches the entity's id. It uses
  // OR ABORT, so a constraint conflict throws rather than skipping the row.
  private final EntityDeletionOrUpdateAdapter<Intake> __updateAdapterOfIntake;

  // Shared statement that empties the table. acquire hands out the compiled statement and release
  // returns it, so deleteAll pairs the two in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Shared statement behind relinkRecord. It binds four arguments on each use, so every caller
  // must bind all four positions before executing it.
  private final SharedSQLiteStatement __preparedStmtOfRelinkRecord;

  // Builds each write helper against the given database. The read queries are not built here; each
  // read method builds its own query, binds its arguments and releases it.
  public IntakeDao_Impl(@NonNull final RoomDatabase db) {
    this.__db = db;
    this.__insertionAdapterOfIntake = new EntityInsertionAdapter<Intake>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 26 column names and the 26 placeholders must stay in the same order as the bind
        // calls below. nullif(?, 0) turns an id of 0 into SQL NULL, so an Intake whose id is still
        // 0 has its key chosen by the database, while any other id is written as given. Example:
        // id 0 is sent as NULL and gets a fresh row id; id 42 is stored as 42, and if 42 is
        // already taken, ABORT makes the insert throw.
        return "INSERT OR ABORT INTO `intakes` (`id`,`customerId`,`vehicleId`,`intakeDate`,`currentMileage`,`customerComplaints`,`expectedServices`,`status`,`deliveredAt`,`note`,`technicianNote`,`linkedAppointmentId`,`convertedServiceRecordId`,`laborCost`,`invoicePdfPath`,`invoiceNumber`,`depositAmount`,`discountType`,`discountValue`,`reminderMode`,`reminderMonths`,`reminderDueDate`,`reminderDueMileageKm`,`reminderServiceType`,`remindersData`,`syncId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the placeholders by position, from index 1 for id to index 26 for syncId. Numeric
      // properties are bound directly. Each String property is tested first, because a null value
      // must go in through bindNull rather than bindString.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Intake entity) {
        // Bound as the raw id. The nullif in the SQL, not this line, decides that 0 is stored as
        // NULL.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCustomerId());
        statement.bindLong(3, entity.getVehicleId());
        statement.bindLong(4, entity.getIntakeDate());
        statement.bindLong(5, entity.getCurrentMileage());
        // A null string is stored as SQL NULL. The readers below check isNull and hand null back,
        // so a null property survives the round trip as null.
        if (entity.getCustomerComplaints() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCustomerComplaints());
        }
        if (entity.getExpectedServices() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getExpectedServices());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStatus());
        }
        // deliveredAt is stored as a plain number, so 0 is stored as 0 and not as NULL.
        // getLastDeliveredForVehicle relies on that and reads 0 as "no delivery time", falling
        // back to intakeDate.
        statement.bindLong(9, entity.getDeliveredAt());
        if (entity.getNote() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNote());
        }
        if (entity.getTechnicianNote() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTechnicianNote());
        }
        statement.bindLong(12, entity.getLinkedAppointmentId());
        // convertedServiceRecordId is stored as a number with no null case. The relink and
        // delivered queries read 0 here as "no service record linked".
        statement.bindLong(13, entity.getConvertedServiceRecordId());
        statement.bindLong(14, entity.getLaborCost());
        if (entity.getInvoicePdfPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getInvoicePdfPath());
        }
        if (entity.getInvoiceNumber() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInvoiceNumber());
        }
        statement.bindLong(17, entity.getDepositAmount());
        if (entity.getDiscountType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDiscountType());
        }
        statement.bindLong(19, entity.getDiscountValue());
        if (entity.getReminderMode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getReminderMode());
        }
        // reminderMonths is written with bindLong but read back with getInt, so a stored value
        // only comes back unchanged while it fits in an int.
        statement.bindLong(21, entity.getReminderMonths());
        statement.bindLong(22, entity.getReminderDueDate());
        statement.bindLong(23, entity.getReminderDueMileageKm());
        if (entity.getReminderServiceType() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getReminderServiceType());
        }
        if (entity.getRemindersData() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRemindersData());
        }
        // syncId is bound last at index 26, matching the last name in the column list. A new
        // column must be added to both the list and this sequence at the same position.
        if (entity.getSyncId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getSyncId());
        }
      }
    };
    this.__insertionAdapterOfIntake_1 = new EntityInsertionAdapter<Intake>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same statement as the ABORT insert except for OR REPLACE. When a row with the same key
        // exists, SQLite removes it and inserts the new one. If an id repeats within insertAll's
        // list, the later copy is what remains. Entries with id 0 still pass through nullif, so
        // each of them becomes a new row instead of replacing another.
        return "INSERT OR REPLACE INTO `intakes` (`id`,`customerId`,`vehicleId`,`intakeDate`,`currentMileage`,`customerComplaints`,`expectedServices`,`status`,`deliveredAt`,`note`,`technicianNote`,`linkedAppointmentId`,`convertedServiceRecordId`,`laborCost`,`invoicePdfPath`,`invoiceNumber`,`depositAmount`,`discountType`,`discountValue`,`reminderMode`,`reminderMonths`,`reminderDueDate`,`reminderDueMileageKm`,`reminderServiceType`,`remindersData`,`syncId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds exactly as the ABORT helper does. Both bind methods and both column lists have to
      // change together, or the two insert paths would write different columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Intake entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCustomerId());
        statement.bindLong(3, entity.getVehicleId());
        statement.bindLong(4, entity.getIntakeDate());
        statement.bindLong(5, entity.getCurrentMileage());
        if (entity.getCustomerComplaints() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCustomerComplaints());
        }
        if (entity.getExpectedServices() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getExpectedServices());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStatus());
        }
        statement.bindLong(9, entity.getDeliveredAt());
        if (entity.getNote() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNote());
        }
        if (entity.getTechnicianNote() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTechnicianNote());
        }
        statement.bindLong(12, entity.getLinkedAppointmentId());
        statement.bindLong(13, entity.getConvertedServiceRecordId());
        statement.bindLong(14, entity.getLaborCost());
        if (entity.getInvoicePdfPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getInvoicePdfPath());
        }
        if (entity.getInvoiceNumber() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInvoiceNumber());
        }
        statement.bindLong(17, entity.getDepositAmount());
        if (entity.getDiscountType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDiscountType());
        }
        statement.bindLong(19, entity.getDiscountValue());
        if (entity.getReminderMode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getReminderMode());
        }
        statement.bindLong(21, entity.getReminderMonths());
        statement.bindLong(22, entity.getReminderDueDate());
        statement.bindLong(23, entity.getReminderDueMileageKm());
        if (entity.getReminderServiceType() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getReminderServiceType());
        }
        if (entity.getRemindersData() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRemindersData());
        }
        if (entity.getSyncId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getSyncId());
        }
      }
    };
    this.__deletionAdapterOfIntake = new EntityDeletionOrUpdateAdapter<Intake>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the id is bound. An Intake whose id matches no row deletes nothing and raises no
        // error.
        return "DELETE FROM `intakes` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Intake entity) {
        // Binds the single placeholder of the WHERE clause from the entity's id.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfIntake = new EntityDeletionOrUpdateAdapter<Intake>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Uses 27 placeholders. The first 26 set every column, id included, and the 27th picks the
        // row to change. Both id slots come from the same getter, so the key of a row never
        // changes here. If no row has that id, nothing is updated and no error is raised. OR ABORT
        // makes a constraint conflict throw.
        return "UPDATE OR ABORT `intakes` SET `id` = ?,`customerId` = ?,`vehicleId` = ?,`intakeDate` = ?,`currentMileage` = ?,`customerComplaints` = ?,`expectedServices` = ?,`status` = ?,`deliveredAt` = ?,`note` = ?,`technicianNote` = ?,`linkedAppointmentId` = ?,`convertedServiceRecordId` = ?,`laborCost` = ?,`invoicePdfPath` = ?,`invoiceNumber` = ?,`depositAmount` = ?,`discountType` = ?,`discountValue` = ?,`reminderMode` = ?,`reminderMonths` = ?,`reminderDueDate` = ?,`reminderDueMileageKm` = ?,`reminderServiceType` = ?,`remindersData` = ?,`syncId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final Intake entity) {
        // Index 1 writes the id back into the id column with the same value that index 27 matches
        // on, which leaves the key as it was.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCustomerId());
        statement.bindLong(3, entity.getVehicleId());
        statement.bindLong(4, entity.getIntakeDate());
        statement.bindLong(5, entity.getCurrentMileage());
        if (entity.getCustomerComplaints() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCustomerComplaints());
        }
        if (entity.getExpectedServices() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getExpectedServices());
        }
        if (entity.getStatus() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStatus());
        }
        statement.bindLong(9, entity.getDeliveredAt());
        if (entity.getNote() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNote());
        }
        if (entity.getTechnicianNote() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getTechnicianNote());
        }
        statement.bindLong(12, entity.getLinkedAppointmentId());
        statement.bindLong(13, entity.getConvertedServiceRecordId());
        statement.bindLong(14, entity.getLaborCost());
        if (entity.getInvoicePdfPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getInvoicePdfPath());
        }
        if (entity.getInvoiceNumber() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInvoiceNumber());
        }
        statement.bindLong(17, entity.getDepositAmount());
        if (entity.getDiscountType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getDiscountType());
        }
        statement.bindLong(19, entity.getDiscountValue());
        if (entity.getReminderMode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getReminderMode());
        }
        statement.bindLong(21, entity.getReminderMonths());
        statement.bindLong(22, entity.getReminderDueDate());
        statement.bindLong(23, entity.getReminderDueMileageKm());
        if (entity.getReminderServiceType() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getReminderServiceType());
        }
        if (entity.getRemindersData() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getRemindersData());
        }
        if (entity.getSyncId() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getSyncId());
        }
        // Placeholder 27 is the WHERE id. Because it comes from the same entity, update can only
        // rewrite the row carrying that entity's id.
        statement.bindLong(27, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so one execution removes every row of intakes, whatever its status
        // or links.
        final String _query = "DELETE FROM intakes";
        return _query;
      }
    };
    this.__preparedStmtOfRelinkRecord = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders in order: 1 is the new record id, 2 the intake id, 3 the record id that
        // must exist in service_records, and 4 the record id that no intake may already hold. The
        // row changes only when it is DELIVERED, its current link is 0 or points at a missing
        // record, the target record exists, and the target is unused. Example: intake 7 is
        // DELIVERED with link 12, whose record is gone, and record 30 exists with no holder; the
        // link becomes 30 and one row changes.
        final String _query = "\n"
                + "        UPDATE intakes SET convertedServiceRecordId = ?\n"
                + "        WHERE id = ? AND status = 'DELIVERED'\n"
                + "          AND (convertedServiceRecordId = 0\n"
                + "               OR NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = intakes.convertedServiceRecordId))\n"
                + "          AND EXISTS (SELECT 1 FROM service_records sr2 WHERE sr2.id = ?)\n"
                + "          AND NOT EXISTS (SELECT 1 FROM intakes o WHERE o.convertedServiceRecordId = ?)\n"
                + "    ";
        return _query;
      }
    };
  }

  // Runs on Room's write path and hands the new row id to the continuation. Wrapping the adapter
  // in a transaction means a throw skips setTransactionSuccessful, so endTransaction rolls the
  // insert back.
  @Override
  public Object insert(final Intake intake, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId gives the row id of the inserted row. When the Intake arrived with
          // id 0, this is the id the database chose.
          final Long _result = __insertionAdapterOfIntake.insertAndReturnId(intake);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the whole list inside one transaction. If any row throws, endTransaction runs without
  // setTransactionSuccessful and none of the list stays. An empty list commits an empty
  // transaction and changes nothing.
  @Override
  public Object insertAll(final List<Intake> intakes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses the REPLACE helper, unlike insert, so rows already in the table are overwritten
          // rather than rejected.
          __insertionAdapterOfIntake_1.insert(intakes);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes the row matching the Intake's id inside a transaction and completes with Unit whether
  // or not a row was found.
  @Override
  public Object delete(final Intake intake, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, and this method drops that number. Callers
          // learn nothing from the result about whether the row existed.
          __deletionAdapterOfIntake.handle(intake);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites every column of the row with the Intake's id inside a transaction. A missing row is
  // not an error, and the changed-row count is not returned.
  @Override
  public Object update(final Intake intake, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The count that handle returns is dropped, so an update of an id that is not in the
          // table completes normally.
          __updateAdapterOfIntake.handle(intake);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties the table through the shared statement inside a transaction. The statement is acquired
  // before the transaction starts and released in the outer finally, so it returns to the shared
  // slot even when the delete or the commit throws.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of removed rows, but the method completes
            // with Unit, so that count is not reported.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many rows changed: 1 when the intake met every condition in the statement, and 0
  // when any condition failed or intakeId matches no row. Callers can therefore tell a refused
  // link from a made one without reading the row again.
  @Override
  public Object relinkRecord(final long intakeId, final long recordId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRelinkRecord.acquire();
        int _argIndex = 1;
        // recordId is bound at positions 1, 3 and 4 because the SQL uses it as the new value, in
        // the existence check and in the uniqueness check. intakeId alone sits at 2, and swapping
        // it with any other position would test or change the wrong row.
        _stmt.bindLong(_argIndex, recordId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, intakeId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, recordId);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, recordId);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports the rows the UPDATE touched, and that count is returned
            // as the method's result after the commit.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRelinkRecord.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one intake by id on the read path and completes with null when no row has that id.
  @Override
  public Object getById(final long id, final Continuation<? super Intake> $completion) {
    final String _sql = "SELECT * FROM intakes WHERE id = ?";
    // Takes a pooled query sized for one argument. It is released in the finally below after the
    // single read, since this method never runs it again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not once per row.
          // getColumnIndexOrThrow throws when the result lacks a column, so a schema mismatch
          // shows up at the first read instead of as wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          // moveToFirst fails only on an empty result, which is the one path to a null return. Any
          // rows after the first are ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // Numeric columns are read with no isNull check. For a stored NULL, Android's cursor
            // returns 0, so the Intake receives 0 rather than an error.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            // String columns are checked with isNull first, so a stored NULL comes back as null,
            // matching how bind wrote it.
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            // Read with getInt, so the constructor receives an int for reminderMonths, while every
            // other numeric column is read as a long.
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            // Arguments are passed by position in table column order, the same order bind uses.
            // That order is what makes an Intake read back carry the values it was written with.
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally keeps the pooled query reusable
          // even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a LiveData list of the customer's intakes, newest intakeDate first. It refreshes
  // whenever the intakes table changes, which includes writes through this DAO.
  @Override
  public LiveData<List<Intake>> getForCustomer(final long customerId) {
    final String _sql = "SELECT * FROM intakes WHERE customerId = ? ORDER BY intakeDate DESC";
    // This query object lives as long as the LiveData does, because each table change runs the
    // same Callable again with the same bound customerId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, customerId);
    // Only intakes is named, so changes to other tables do not refresh this list. false means the
    // query is not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<List<Intake>>() {
      @Override
      @Nullable
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          // Sized to the row count. An empty result yields an empty list, never null.
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          // moveToNext starts before the first row and visits every row once, so the list keeps
          // the query's newest-first order.
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released only when the Callable object itself is reclaimed, because the
      // LiveData may call it again on any later change.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Uses the same filter and order as getForCustomer but suspends and caps the result at one row.
  // It gives the customer's single newest intake, or null when they have none. When two intakes
  // share the top intakeDate, the query does not fix which one comes first.
  @Override
  public Object getLatestForCustomerSync(final long customerId,
      final Continuation<? super Intake> $completion) {
    // LIMIT 1 after ORDER BY intakeDate DESC keeps only the newest row, so mapping reads just the
    // first cursor row.
    final String _sql = "SELECT * FROM intakes WHERE customerId = ? ORDER BY intakeDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, customerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          // An empty result, such as a customer id with no intakes, sends null to the continuation
          // instead of throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the newest intake of the vehicle whose status is anything but DELIVERED, or null. In
  // SQL a NULL status makes the != test NULL, so a row with no status counts as neither open nor
  // delivered and is skipped.
  @Override
  public Object getOpenForVehicle(final long vehicleId,
      final Continuation<? super Intake> $completion) {
    // Filters on vehicleId rather than customerId, so an open intake is found for the vehicle
    // whichever customer it was recorded under.
    final String _sql = "SELECT * FROM intakes WHERE vehicleId = ? AND status != 'DELIVERED' ORDER BY intakeDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, vehicleId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the intake whose convertedServiceRecordId equals the given id. Passing 0 matches any
  // unlinked intake.
  @Override
  public Object getByServiceRecordId(final long serviceRecordId,
      final Continuation<? super Intake> $completion) {
    // LIMIT 1 has no ORDER BY beside it, so when several intakes hold the same id, SQLite decides
    // which one is returned. The uniqueness check in relinkRecord prevents the links it writes
    // from giving one record a second holder.
    final String _sql = "SELECT * FROM intakes WHERE convertedServiceRecordId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serviceRecordId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns delivered intakes whose non-zero link points at a service_records id with no row,
  // newest delivery first. Zero links are excluded here, while getDeliveredUnlinked below includes
  // them.
  @Override
  public Object getDeliveredWithoutRecord(final Continuation<? super List<Intake>> $completion) {
    // Example: A has link 0, B has link 5 and record 5 exists, C has link 9 and record 9 is
    // missing, and all three are DELIVERED. Only C is returned.
    final String _sql = "\n"
            + "        SELECT * FROM intakes i\n"
            + "        WHERE i.status = 'DELIVERED' AND i.convertedServiceRecordId != 0\n"
            + "          AND NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = i.convertedServiceRecordId)\n"
            + "        ORDER BY i.deliveredAt DESC\n"
            + "    ";
    // Built with zero arguments since nothing is bound. The pooled query is still released in the
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Intake>>() {
      @Override
      @NonNull
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          // An empty list means no delivered intake has a dangling link. The list is never null.
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns delivered intakes with no usable link: either link 0 or a link to a missing record.
  // With A, B and C from above it returns A and C. The WHERE test is the same row test
  // relinkRecord applies to the intake it changes, so each row listed here passes that part of the
  // check.
  @Override
  public Object getDeliveredUnlinked(final Continuation<? super List<Intake>> $completion) {
    // Sorted by deliveredAt descending, so delivered rows whose deliveredAt is 0 come last.
    final String _sql = "\n"
            + "        SELECT * FROM intakes i\n"
            + "        WHERE i.status = 'DELIVERED' AND (i.convertedServiceRecordId = 0\n"
            + "          OR NOT EXISTS (SELECT 1 FROM service_records sr WHERE sr.id = i.convertedServiceRecordId))\n"
            + "        ORDER BY i.deliveredAt DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Intake>>() {
      @Override
      @NonNull
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          // The list keeps SQL order, so its first element is the most recently delivered unlinked
          // intake.
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the intake carrying the appointment id. When one appointment has several intakes, only
  // the one with the latest intakeDate is returned, and null when none has it.
  @Override
  public Object getByAppointmentId(final long appointmentId,
      final Continuation<? super Intake> $completion) {
    // ORDER BY intakeDate DESC before LIMIT 1 makes the newest matching intake the one kept.
    final String _sql = "SELECT * FROM intakes WHERE linkedAppointmentId = ? ORDER BY intakeDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, appointmentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the most recent delivered intake of the vehicle that recorded a mileage above 0, or
  // null. Rows saved with currentMileage 0 never count, even when they are the latest delivery.
  @Override
  public Object getLastDeliveredForVehicle(final long vehicleId,
      final Continuation<? super Intake> $completion) {
    // The sort key is deliveredAt, but a deliveredAt of 0 is turned into NULL and replaced by
    // intakeDate. Example: X has deliveredAt 0 and intakeDate 500, while Y has deliveredAt 400. X
    // sorts on 500, Y on 400, so X is returned.
    final String _sql = "\n"
            + "        SELECT * FROM intakes \n"
            + "        WHERE vehicleId = ? AND status = 'DELIVERED' AND currentMileage > 0\n"
            + "        ORDER BY COALESCE(NULLIF(deliveredAt, 0), intakeDate) DESC \n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The vehicle id is the only bound value. The status and mileage conditions are fixed in the
    // SQL text.
    _statement.bindLong(_argIndex, vehicleId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Intake>() {
      @Override
      @Nullable
      public Intake call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final Intake _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _result = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a LiveData summary with one row per customer: that customer's newest intake across all
  // their vehicles, together with the vehicle's plate, model and colour.
  @Override
  public LiveData<List<LatestIntakeInfo>> getLatestPerCustomer() {
    // The inner query groups intakes by the owning vehicle's customerId and takes MAX(intakeDate).
    // SQLite fills the bare i2.id from the row holding that maximum, so each customer yields one
    // intake id, and the outer join loads that intake. The customer comes from vehicles, not from
    // intakes.customerId. Intakes whose vehicle row is missing drop out of both joins.
    final String _sql = "\n"
            + "        SELECT i.id AS id, i.vehicleId AS vehicleId, v.customerId AS customerId,\n"
            + "               i.status AS status, i.intakeDate AS intakeDate,\n"
            + "               v.plateNumber AS plateNumber, v.model AS model, v.color AS color\n"
            + "        FROM intakes i\n"
            + "        INNER JOIN vehicles v ON i.vehicleId = v.id\n"
            + "        -- \u0645\u062b\u0644 \u0633\u0648\u0627\u0628\u0642 \u062e\u062f\u0645\u0627\u062a: \u0627\u062a\u0635\u0627\u0644 \u0628\u0627 \u0634\u0646\u0627\u0633\u0647\u0654 \u0647\u0645\u0627\u0646 \u0631\u062f\u06cc\u0641\u0650 \u0628\u06cc\u0634\u06cc\u0646\u0647 \u062a\u0627 \u0628\u0631\u0627\u06cc \u0647\u0631 \u0645\u0634\u062a\u0631\u06cc \u06cc\u06a9 \u0631\u062f\u06cc\u0641 \u0642\u0637\u0639\u06cc \u0628\u0645\u0627\u0646\u062f\n"
            + "        INNER JOIN (\n"
            + "            SELECT v2.customerId AS custId, MAX(i2.intakeDate) AS maxDate, i2.id AS recId\n"
            + "            FROM intakes i2\n"
            + "            INNER JOIN vehicles v2 ON i2.vehicleId = v2.id\n"
            + "            GROUP BY v2.customerId\n"
            + "        ) latest ON i.id = latest.recId\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Both intakes and vehicles are watched, since a change of owner or plate in vehicles alters
    // the rows as much as a new intake does.
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes",
        "vehicles"}, false, new Callable<List<LatestIntakeInfo>>() {
      @Override
      @Nullable
      public List<LatestIntakeInfo> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LatestIntakeInfo> _result = new ArrayList<LatestIntakeInfo>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LatestIntakeInfo _item;
            final long _tmpId;
            // Columns are read by position 0 to 7, in the order of the SELECT list. Reordering
            // that list without changing these indexes would put values into the wrong properties.
            _tmpId = _cursor.getLong(0);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(1);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(2);
            final String _tmpStatus;
            // status, plateNumber, model and color may be NULL and come back as null. The three
            // ids and intakeDate are read as longs without a null check.
            if (_cursor.isNull(3)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(3);
            }
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(4);
            final String _tmpPlateNumber;
            if (_cursor.isNull(5)) {
              _tmpPlateNumber = null;
            } else {
              _tmpPlateNumber = _cursor.getString(5);
            }
            final String _tmpModel;
            if (_cursor.isNull(6)) {
              _tmpModel = null;
            } else {
              _tmpModel = _cursor.getString(6);
            }
            final String _tmpColor;
            if (_cursor.isNull(7)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(7);
            }
            // Arguments follow the SELECT order: intake id, vehicle id, customer id, status,
            // intake date, then the three vehicle fields.
            _item = new LatestIntakeInfo(_tmpId,_tmpVehicleId,_tmpCustomerId,_tmpStatus,_tmpIntakeDate,_tmpPlateNumber,_tmpModel,_tmpColor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData count of intakes whose status is not DELIVERED. Rows with a NULL status are
  // not counted, since the != test is NULL for them.
  @Override
  public LiveData<Integer> getActiveIntakeCount() {
    final String _sql = "SELECT COUNT(*) FROM intakes WHERE status != 'DELIVERED'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) produces one row even when no intake matches, so the usual value on an empty
          // table is 0.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData list of every intake not DELIVERED, grouped by status rank and oldest
  // intakeDate first within each rank.
  @Override
  public LiveData<List<Intake>> getAllActiveIntakes() {
    // CASE ranks READY 0, IN_PROGRESS 1, RECEIVED 2 and any other status 3. Example: a RECEIVED
    // intake from day 1, a READY intake from day 5 and an IN_PROGRESS intake from day 3 come out
    // as READY, IN_PROGRESS, RECEIVED. Two READY intakes keep their oldest-first order.
    final String _sql = "\n"
            + "        SELECT * FROM intakes WHERE status != 'DELIVERED'\n"
            + "        ORDER BY \n"
            + "            CASE status\n"
            + "                WHEN 'READY' THEN 0\n"
            + "                WHEN 'IN_PROGRESS' THEN 1\n"
            + "                WHEN 'RECEIVED' THEN 2\n"
            + "                ELSE 3\n"
            + "            END,\n"
            + "            intakeDate ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<List<Intake>>() {
      @Override
      @Nullable
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          // The loop adds rows in SQL order, so the status ranking and the oldest-first tie order
          // reach the list unchanged.
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData list with at most one intake per vehicle: the vehicle's latest one, shown
  // if it is still open or was delivered at or after deliveredCutoff.
  @Override
  public LiveData<List<Intake>> getDashboardIntakes(final long deliveredCutoff) {
    // The correlated subquery picks each vehicle's newest intake, with a higher id winning when
    // two share an intakeDate. Example: vehicle intakes 3 (intakeDate 100) and 8 (intakeDate 200,
    // DELIVERED, deliveredAt 950). With cutoff 900, intake 8 is shown; with cutoff 1000, the
    // vehicle shows nothing, even though intake 3 is older.
    final String _sql = "\n"
            + "        SELECT i.* FROM intakes AS i\n"
            + "        WHERE i.id = (\n"
            + "            SELECT i2.id\n"
            + "            FROM intakes AS i2\n"
            + "            WHERE i2.vehicleId = i.vehicleId\n"
            + "            ORDER BY i2.intakeDate DESC, i2.id DESC\n"
            + "            LIMIT 1\n"
            + "        )\n"
            + "        AND (i.status != 'DELIVERED' OR i.deliveredAt >= ?)\n"
            + "        ORDER BY \n"
            + "            CASE i.status\n"
            + "                WHEN 'READY' THEN 0\n"
            + "                WHEN 'IN_PROGRESS' THEN 1\n"
            + "                WHEN 'RECEIVED' THEN 2\n"
            + "                ELSE 3\n"
            + "            END,\n"
            + "            i.intakeDate ASC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The cutoff is bound once, when the LiveData is created. Later table changes re-run the query
    // with the same cutoff, so a new cutoff needs a fresh call to this method.
    _statement.bindLong(_argIndex, deliveredCutoff);
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<List<Intake>>() {
      @Override
      @Nullable
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          // Rows arrive ranked by the same status CASE as getAllActiveIntakes. Recently delivered
          // vehicles fall into rank 3 and sort after every open status.
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData count of intakes whose status is exactly READY. It refreshes on any change
  // to intakes.
  @Override
  public LiveData<Integer> getReadyCount() {
    final String _sql = "SELECT COUNT(*) FROM intakes WHERE status = 'READY'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields a single row, so this branch reads the count from column 0 of
          // that row.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a LiveData list of the newest intakes by intakeDate, at most limit rows.
  @Override
  public LiveData<List<Intake>> getRecent(final int limit) {
    final String _sql = "SELECT * FROM intakes ORDER BY intakeDate DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound as a parameter rather than written into the SQL. A limit of 0 yields an
    // empty list, and in SQLite a negative limit means no upper bound.
    _statement.bindLong(_argIndex, limit);
    return __db.getInvalidationTracker().createLiveData(new String[] {"intakes"}, false, new Callable<List<Intake>>() {
      @Override
      @Nullable
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          // Each refresh builds a new list from the current top rows, so an insert with a newer
          // intakeDate can push the oldest row off the end.
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts intakes whose intakeDate lies in the half-open range from start inclusive to end
  // exclusive. Example: with start 1000 and end 2000, an intake at 2000 is not counted, so
  // back-to-back windows never count the same intake twice. When end is not above start, the count
  // is 0.
  @Override
  public Object countCreatedBetween(final long start, final long end,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM intakes WHERE intakeDate >= ? AND intakeDate < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // start fills the >= test and end fills the < test. Swapping the two indexes would select an
    // empty range.
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns delivered intakes whose deliveredAt falls from start inclusive to end exclusive. The
  // query has no ORDER BY, so the list order is whatever SQLite returns.
  @Override
  public Object getDeliveredBetween(final long start, final long end,
      final Continuation<? super List<Intake>> $completion) {
    // Requires both status DELIVERED and a deliveredAt in range. A delivered row with deliveredAt
    // 0 is picked up only by a range that starts at or below 0.
    final String _sql = "SELECT * FROM intakes WHERE status = 'DELIVERED' AND deliveredAt >= ? AND deliveredAt < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Intake>>() {
      @Override
      @NonNull
      public List<Intake> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCustomerId = CursorUtil.getColumnIndexOrThrow(_cursor, "customerId");
          final int _cursorIndexOfVehicleId = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleId");
          final int _cursorIndexOfIntakeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "intakeDate");
          final int _cursorIndexOfCurrentMileage = CursorUtil.getColumnIndexOrThrow(_cursor, "currentMileage");
          final int _cursorIndexOfCustomerComplaints = CursorUtil.getColumnIndexOrThrow(_cursor, "customerComplaints");
          final int _cursorIndexOfExpectedServices = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedServices");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfDeliveredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveredAt");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfTechnicianNote = CursorUtil.getColumnIndexOrThrow(_cursor, "technicianNote");
          final int _cursorIndexOfLinkedAppointmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedAppointmentId");
          final int _cursorIndexOfConvertedServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "convertedServiceRecordId");
          final int _cursorIndexOfLaborCost = CursorUtil.getColumnIndexOrThrow(_cursor, "laborCost");
          final int _cursorIndexOfInvoicePdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "invoicePdfPath");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoiceNumber");
          final int _cursorIndexOfDepositAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "depositAmount");
          final int _cursorIndexOfDiscountType = CursorUtil.getColumnIndexOrThrow(_cursor, "discountType");
          final int _cursorIndexOfDiscountValue = CursorUtil.getColumnIndexOrThrow(_cursor, "discountValue");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfReminderDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueDate");
          final int _cursorIndexOfReminderDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderDueMileageKm");
          final int _cursorIndexOfReminderServiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderServiceType");
          final int _cursorIndexOfRemindersData = CursorUtil.getColumnIndexOrThrow(_cursor, "remindersData");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          // An empty range or no matching rows yields an empty list, never null.
          final List<Intake> _result = new ArrayList<Intake>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Intake _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpCustomerId;
            _tmpCustomerId = _cursor.getLong(_cursorIndexOfCustomerId);
            final long _tmpVehicleId;
            _tmpVehicleId = _cursor.getLong(_cursorIndexOfVehicleId);
            final long _tmpIntakeDate;
            _tmpIntakeDate = _cursor.getLong(_cursorIndexOfIntakeDate);
            final long _tmpCurrentMileage;
            _tmpCurrentMileage = _cursor.getLong(_cursorIndexOfCurrentMileage);
            final String _tmpCustomerComplaints;
            if (_cursor.isNull(_cursorIndexOfCustomerComplaints)) {
              _tmpCustomerComplaints = null;
            } else {
              _tmpCustomerComplaints = _cursor.getString(_cursorIndexOfCustomerComplaints);
            }
            final String _tmpExpectedServices;
            if (_cursor.isNull(_cursorIndexOfExpectedServices)) {
              _tmpExpectedServices = null;
            } else {
              _tmpExpectedServices = _cursor.getString(_cursorIndexOfExpectedServices);
            }
            final String _tmpStatus;
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _tmpStatus = null;
            } else {
              _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            }
            final long _tmpDeliveredAt;
            _tmpDeliveredAt = _cursor.getLong(_cursorIndexOfDeliveredAt);
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final String _tmpTechnicianNote;
            if (_cursor.isNull(_cursorIndexOfTechnicianNote)) {
              _tmpTechnicianNote = null;
            } else {
              _tmpTechnicianNote = _cursor.getString(_cursorIndexOfTechnicianNote);
            }
            final long _tmpLinkedAppointmentId;
            _tmpLinkedAppointmentId = _cursor.getLong(_cursorIndexOfLinkedAppointmentId);
            final long _tmpConvertedServiceRecordId;
            _tmpConvertedServiceRecordId = _cursor.getLong(_cursorIndexOfConvertedServiceRecordId);
            final long _tmpLaborCost;
            _tmpLaborCost = _cursor.getLong(_cursorIndexOfLaborCost);
            final String _tmpInvoicePdfPath;
            if (_cursor.isNull(_cursorIndexOfInvoicePdfPath)) {
              _tmpInvoicePdfPath = null;
            } else {
              _tmpInvoicePdfPath = _cursor.getString(_cursorIndexOfInvoicePdfPath);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final long _tmpDepositAmount;
            _tmpDepositAmount = _cursor.getLong(_cursorIndexOfDepositAmount);
            final String _tmpDiscountType;
            if (_cursor.isNull(_cursorIndexOfDiscountType)) {
              _tmpDiscountType = null;
            } else {
              _tmpDiscountType = _cursor.getString(_cursorIndexOfDiscountType);
            }
            final long _tmpDiscountValue;
            _tmpDiscountValue = _cursor.getLong(_cursorIndexOfDiscountValue);
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpReminderDueDate;
            _tmpReminderDueDate = _cursor.getLong(_cursorIndexOfReminderDueDate);
            final long _tmpReminderDueMileageKm;
            _tmpReminderDueMileageKm = _cursor.getLong(_cursorIndexOfReminderDueMileageKm);
            final String _tmpReminderServiceType;
            if (_cursor.isNull(_cursorIndexOfReminderServiceType)) {
              _tmpReminderServiceType = null;
            } else {
              _tmpReminderServiceType = _cursor.getString(_cursorIndexOfReminderServiceType);
            }
            final String _tmpRemindersData;
            if (_cursor.isNull(_cursorIndexOfRemindersData)) {
              _tmpRemindersData = null;
            } else {
              _tmpRemindersData = _cursor.getString(_cursorIndexOfRemindersData);
            }
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new Intake(_tmpId,_tmpCustomerId,_tmpVehicleId,_tmpIntakeDate,_tmpCurrentMileage,_tmpCustomerComplaints,_tmpExpectedServices,_tmpStatus,_tmpDeliveredAt,_tmpNote,_tmpTechnicianNote,_tmpLinkedAppointmentId,_tmpConvertedServiceRecordId,_tmpLaborCost,_tmpInvoicePdfPath,_tmpInvoiceNumber,_tmpDepositAmount,_tmpDiscountType,_tmpDiscountValue,_tmpReminderMode,_tmpReminderMonths,_tmpReminderDueDate,_tmpReminderDueMileageKm,_tmpReminderServiceType,_tmpRemindersData,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists no type converters, because every column here is read and written as a long, int or
  // String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
