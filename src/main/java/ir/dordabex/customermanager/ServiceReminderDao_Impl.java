/*
 * Stores, updates and reads service reminders in the `service_reminders` table of a Room database,
 * turning each row into a `ServiceReminder` and back. Each write method runs one statement or
 * batch in its own transaction through `CoroutinesRoom.execute`, so the caller suspends until the
 * commit or rollback finishes. The one-shot reads run outside a transaction and can be cancelled.
 * The three `LiveData` reads re-run their query whenever one of the tables they name changes.
 * Every path reads and writes the columns in the same fixed order, and stores booleans as the
 * integers 1 and 0.
 */
package ir.dordabex.customermanager;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds a database handle, two insert adapters and three reusable statements, all built once in
 * the constructor and shared by every call. A statement is acquired by a method and released when
 * that method is done with it. Each mapping method rebuilds `ServiceReminder` objects column by
 * column, so a column added to the table needs matching edits in both insert binders and in every
 * read loop.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ServiceReminderDao_Impl implements ServiceReminderDao {
  // Every statement, query, transaction and `LiveData` source in this class runs against this
  // database.
  private final RoomDatabase db;

  // Writes rows with `INSERT OR ABORT`. A row that breaks a constraint makes the insert throw, and
  // because `insertAll` wraps the whole list in one transaction, none of the list's rows are kept.
  private final EntityInsertionAdapter<ServiceReminder> insertionAdapterOfServiceReminder;

  // Writes rows with `INSERT OR REPLACE`. When a row conflicts on a unique or primary-key
  // constraint, SQLite deletes the old row and inserts the new one, so the stored row takes every
  // value from the entity passed in.
  private final EntityInsertionAdapter<ServiceReminder> insertionAdapterOfServiceReminderReplace;

  // Reusable delete keyed by `serviceRecordId`. `deleteForRecord` binds its single parameter on
  // each use.
  private final SharedSQLiteStatement preparedStmtOfDeleteForRecord;

  // Reusable delete with no parameters, used by `deleteAll`.
  private final SharedSQLiteStatement preparedStmtOfDeleteAll;

  // Reusable update that sets the sent flag and time for one id. It takes two parameters, sentAt
  // and then id.
  private final SharedSQLiteStatement preparedStmtOfMarkSent;

  // Each adapter and shared statement gets its SQL from its `createQuery` override. A change to a
  // table or column name has to be made in these strings by hand.
  public ServiceReminderDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfServiceReminder = new EntityInsertionAdapter<ServiceReminder>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so an entity whose id is 0 is inserted
        // without an explicit id value, while any other id is written as given. For example, id 0
        // binds NULL and id 42 binds 42. The other ten values go in unchanged.
        return "INSERT OR ABORT INTO `service_reminders` (`id`,`serviceRecordId`,`serviceName`,`reminderMode`,`reminderMonths`,`dueDate`,`dueMileageKm`,`reminderSent`,`reminderSentAt`,`notifyEnabled`,`syncId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ServiceReminder entity) {
        // Binding indexes follow the column list in the SQL above, from 1 for `id` through 11 for
        // `syncId`. Moving a column in the string without changing these indexes would write
        // values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getServiceRecordId());
        // The three text fields may be null and are bound as SQL NULL. The read loops turn NULL
        // back into a Java null, so a null name survives a write and read unchanged.
        if (entity.getServiceName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServiceName());
        }
        if (entity.getReminderMode() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getReminderMode());
        }
        // `reminderMonths`, `dueDate`, `dueMileageKm` and `reminderSentAt` are primitive numbers
        // and are bound directly. A value of 0 is stored as 0, and the queries below treat a
        // `dueDate` or `dueMileageKm` of 0 as not set.
        statement.bindLong(5, entity.getReminderMonths());
        statement.bindLong(6, entity.getDueDate());
        statement.bindLong(7, entity.getDueMileageKm());
        // The boolean is stored as 1 or 0. The reads decode it with `!= 0`, and the SQL filters
        // compare `reminderSent` and `notifyEnabled` to 0 and 1, so the two encodings must stay
        // the same.
        final int _tmp = entity.getReminderSent() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindLong(9, entity.getReminderSentAt());
        final int _tmp_1 = entity.getNotifyEnabled() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        if (entity.getSyncId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSyncId());
        }
      }
    };
    this.insertionAdapterOfServiceReminderReplace = new EntityInsertionAdapter<ServiceReminder>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same column list and `nullif` id handling as the abort adapter; only the conflict rule
        // differs.
        return "INSERT OR REPLACE INTO `service_reminders` (`id`,`serviceRecordId`,`serviceName`,`reminderMode`,`reminderMonths`,`dueDate`,`dueMileageKm`,`reminderSent`,`reminderSentAt`,`notifyEnabled`,`syncId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ServiceReminder entity) {
        // The binding here duplicates the abort adapter step by step. A change to one binder has
        // to be copied to the other, or the two insert paths will store different values for the
        // same entity.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getServiceRecordId());
        if (entity.getServiceName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getServiceName());
        }
        if (entity.getReminderMode() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getReminderMode());
        }
        statement.bindLong(5, entity.getReminderMonths());
        statement.bindLong(6, entity.getDueDate());
        statement.bindLong(7, entity.getDueMileageKm());
        final int _tmp = entity.getReminderSent() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindLong(9, entity.getReminderSentAt());
        final int _tmp_1 = entity.getNotifyEnabled() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        if (entity.getSyncId() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSyncId());
        }
      }
    };
    this.preparedStmtOfDeleteForRecord = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every reminder tied to one service record. If no row has that `serviceRecordId`,
        // nothing is deleted and no error is raised.
        final String _query = "DELETE FROM service_reminders WHERE serviceRecordId = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so it empties the whole table.
        final String _query = "DELETE FROM service_reminders";
        return _query;
      }
    };
    this.preparedStmtOfMarkSent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The first placeholder is the sent time and the second is the row id. The flag is always
        // set to 1, so a reminder marked sent drops out of every query below that filters on
        // `reminderSent = 0`.
        final String _query = "UPDATE service_reminders SET reminderSent = 1, reminderSentAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns `Object` because this is the Java form of a Kotlin suspend function: the result comes
  // back through `$completion`. Passing `true` runs the callable on Room's transaction executor.
  @Override
  public Object insertAll(final List<ServiceReminder> list,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list is inserted in one transaction. `setTransactionSuccessful` only runs if
        // every row inserts, so if one row throws, `endTransaction` in the finally block rolls
        // back the rows already written. An empty list commits a transaction that changes nothing.
        db.beginTransaction();
        try {
          insertionAdapterOfServiceReminder.insert(list);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same flow as `insertAll`, but uses the replace adapter, so rows that clash with existing ones
  // overwrite them instead of failing the batch.
  @Override
  public Object insertAllReplace(final List<ServiceReminder> list,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Rows are handled in list order. If two entries in the list share an id, the later one
          // replaces the earlier within this same transaction.
          insertionAdapterOfServiceReminderReplace.insert(list);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes every reminder of the given service record, inside its own transaction.
  @Override
  public Object deleteForRecord(final long serviceRecordId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts. The outer
        // finally returns it through `release` even when the delete throws, so later calls can
        // reuse it.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteForRecord.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, serviceRecordId);
        try {
          db.beginTransaction();
          try {
            // The number of deleted rows that `executeUpdateDelete` returns is ignored, so callers
            // cannot tell whether anything matched.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteForRecord.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears the table in one transaction, using the same acquire, execute and release order as
  // `deleteForRecord`.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        try {
          db.beginTransaction();
          try {
            // No parameters are bound. On an empty table the statement deletes nothing and still
            // commits.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Marks one reminder as sent and stores the time given. An id that matches no row updates
  // nothing and raises no error.
  @Override
  public Object markSent(final long id, final long sentAt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfMarkSent.acquire();
        int _argIndex = 1;
        // The bind order must match the UPDATE text: `sentAt` goes to placeholder 1
        // (`reminderSentAt`) and `id` to placeholder 2 (`WHERE id`). Swapping them would write the
        // id into the time column and look up a row by the time.
        _stmt.bindLong(_argIndex, sentAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfMarkSent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns all reminders of one service record in ascending id order, or an empty list when there
  // are none.
  @Override
  public Object getForRecord(final long serviceRecordId,
      final Continuation<? super List<ServiceReminder>> $completion) {
    final String _sql = "SELECT * FROM service_reminders WHERE serviceRecordId = ? ORDER BY id";
    // `RoomSQLiteQuery.acquire` takes the statement from a pool, sized for one argument. It must
    // be released exactly once, which the finally block in `call` does after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serviceRecordId);
    // The cancellation signal is handed to `CoroutinesRoom.execute`, so cancelling the calling
    // coroutine can stop a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // `false` runs the read outside a transaction, on Room's query executor.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ServiceReminder>>() {
      @Override
      @NonNull
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, not once per row.
          // `getColumnIndexOrThrow` throws if the result set lacks a column, which would show a
          // mismatch between this mapping and the table.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          // The list is sized from the cursor's row count, so an empty result gives an empty list,
          // never null.
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            // Text columns are checked with `isNull` first, because NULL and an empty string are
            // different values. Numeric columns are read directly, so a NULL in one of them would
            // come back as 0.
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            // Any non-zero stored integer decodes as true. For example, 1 and 5 both become true,
            // and only 0 becomes false.
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            // Arguments are passed by position to the `ServiceReminder` constructor, in the
            // table's column order. Reordering the constructor parameters without changing this
            // call would put values in the wrong fields.
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released whether the mapping succeeds or
          // throws. This one-shot query is run only once, so it is safe to release it here.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads the whole table with no ORDER BY, so callers must not rely on the row order.
  @Override
  public Object getAllSync(
      final Continuation<? super List<ServiceReminder>> $completion) {
    final String _sql = "SELECT * FROM service_reminders";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ServiceReminder>>() {
      @Override
      @NonNull
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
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

  @Override
  public Object getDueForAutoReminder(final long now,
      final Continuation<? super List<ServiceReminder>> $completion) {
    // Selects unsent reminders that have notifications turned on and are due either by date or by
    // mileage. For example, with now = 1000, a DATE reminder with dueDate 900 qualifies, but one
    // with dueDate 0 does not, because 0 means no date. A MILEAGE reminder with dueMileageKm 10000
    // qualifies once the vehicle's currentMileage reaches 10000. DATE_AND_MILEAGE qualifies on
    // either test. The inner joins drop reminders whose service record or vehicle row no longer
    // exists.
    final String _sql = "\n"
            + "        SELECT s.* FROM service_reminders s\n"
            + "        INNER JOIN service_records r ON s.serviceRecordId = r.id\n"
            + "        INNER JOIN vehicles v ON r.vehicleId = v.id\n"
            + "        WHERE s.reminderSent = 0 AND s.notifyEnabled = 1 AND (\n"
            + "            (s.reminderMode IN ('DATE','DATE_AND_MILEAGE') AND s.dueDate > 0 AND s.dueDate <= ?)\n"
            + "            OR\n"
            + "            (s.reminderMode IN ('MILEAGE','DATE_AND_MILEAGE') AND s.dueMileageKm > 0 AND v.currentMileage >= s.dueMileageKm)\n"
            + "        )\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // `now` is compared straight against `dueDate`, so the caller must pass it in the same unit
    // and time base that `dueDate` is stored in.
    _statement.bindLong(_argIndex, now);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ServiceReminder>>() {
      @Override
      @NonNull
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // `s.*` returns only the `service_reminders` columns, so the same name-based lookup used
          // by the plain queries works even though the query joins other tables.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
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

  // Returns unsent reminders with a mileage target in MILEAGE or DATE_AND_MILEAGE mode, without
  // comparing against any vehicle's mileage. Unlike the auto-reminder query, it does not check
  // `notifyEnabled` and does not join other tables.
  @Override
  public Object getPendingMileage(
      final Continuation<? super List<ServiceReminder>> $completion) {
    // `dueMileageKm > 0` leaves out reminders whose mileage target is unset (0) even when their
    // mode names mileage.
    final String _sql = "\n        SELECT * FROM service_reminders\n        WHERE reminderSent = 0 AND dueMileageKm > 0 AND reminderMode IN ('MILEAGE', 'DATE_AND_MILEAGE')\n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<ServiceReminder>>() {
      @Override
      @NonNull
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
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

  // Returns a `LiveData` that re-runs the query each time `service_reminders` changes. The bound
  // day limits do not move by themselves: a new day needs a new call with new limits.
  @Override
  public LiveData<List<ServiceReminder>> getDueToday(final long startOfDay, final long endOfDay) {
    // The window is half-open, from startOfDay inclusive up to endOfDay exclusive. For example,
    // with 100 and 200, a dueDate of 100 is included and 200 is not. The earliest due reminder
    // comes first.
    final String _sql = "SELECT * FROM service_reminders WHERE dueDate >= ? AND dueDate < ? AND reminderSent = 0 ORDER BY dueDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startOfDay);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endOfDay);
    // `createLiveData` watches only the table named here. The `false` flag runs the callable
    // outside a transaction. The callable runs again after each change while the `LiveData` has
    // active observers.
    return db.getInvalidationTracker().createLiveData(new String[] {"service_reminders"}, false, new Callable<List<ServiceReminder>>() {
      @Override
      @Nullable
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The same bound statement is reused every time the
          // `LiveData` re-queries, so releasing it at this point would hand a pooled statement
          // back while it is still needed.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is returned to the pool only when the callable object is finalized by the
        // garbage collector, so it is held for as long as the `LiveData` source is reachable.
        _statement.release();
      }
    });
  }

  // Uses the same SQL as `getDueToday`. Callers pass endOfDay as the lower bound, so the two
  // windows meet without overlapping: a reminder due exactly at endOfDay appears in this list and
  // not in today's.
  @Override
  public LiveData<List<ServiceReminder>> getDueThisWeek(final long endOfDay, final long endOfWeek) {
    final String _sql = "SELECT * FROM service_reminders WHERE dueDate >= ? AND dueDate < ? AND reminderSent = 0 ORDER BY dueDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, endOfDay);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endOfWeek);
    // Watches only `service_reminders`, like `getDueToday`.
    return db.getInvalidationTracker().createLiveData(new String[] {"service_reminders"}, false, new Callable<List<ServiceReminder>>() {
      @Override
      @Nullable
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in `getDueToday`, the statement stays bound for later re-queries and is released
          // only in `finalize`.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Lists unsent reminders that are overdue by date or already reached by mileage. It re-queries
  // when any of the three joined tables changes.
  @Override
  public LiveData<List<ServiceReminder>> getOverdue(final long startOfDay) {
    // The date test uses a strict `<` against startOfDay, so a reminder due at any time today is
    // not overdue. Neither branch checks `reminderMode` or `notifyEnabled`. The CASE maps a
    // missing date (0) to the largest 64-bit value, so with DESC those rows come first, then dated
    // rows from the latest date back. For example, dueDates 500, 0 and 300 come back in the order
    // 0, 500, 300.
    final String _sql = "\n"
            + "        SELECT s.* FROM service_reminders s\n"
            + "        INNER JOIN service_records r ON s.serviceRecordId = r.id\n"
            + "        INNER JOIN vehicles v ON r.vehicleId = v.id\n"
            + "        WHERE s.reminderSent = 0 AND (\n"
            + "            (s.dueDate > 0 AND s.dueDate < ?)\n"
            + "            OR\n"
            + "            (s.dueMileageKm > 0 AND v.currentMileage >= s.dueMileageKm)\n"
            + "        )\n"
            + "        ORDER BY CASE WHEN s.dueDate > 0 THEN s.dueDate ELSE 9223372036854775807 END DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startOfDay);
    // `vehicles` and `service_records` are watched as well as `service_reminders` because the
    // mileage test reads `currentMileage` through the joins. A mileage update alone must refresh
    // the list.
    return db.getInvalidationTracker().createLiveData(new String[] {"service_reminders",
        "service_records",
        "vehicles"}, false, new Callable<List<ServiceReminder>>() {
      @Override
      @Nullable
      public List<ServiceReminder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServiceRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceRecordId");
          final int _cursorIndexOfServiceName = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceName");
          final int _cursorIndexOfReminderMode = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMode");
          final int _cursorIndexOfReminderMonths = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderMonths");
          final int _cursorIndexOfDueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dueDate");
          final int _cursorIndexOfDueMileageKm = CursorUtil.getColumnIndexOrThrow(_cursor, "dueMileageKm");
          final int _cursorIndexOfReminderSent = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSent");
          final int _cursorIndexOfReminderSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "reminderSentAt");
          final int _cursorIndexOfNotifyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "notifyEnabled");
          final int _cursorIndexOfSyncId = CursorUtil.getColumnIndexOrThrow(_cursor, "syncId");
          final List<ServiceReminder> _result = new ArrayList<ServiceReminder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ServiceReminder _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpServiceRecordId;
            _tmpServiceRecordId = _cursor.getLong(_cursorIndexOfServiceRecordId);
            final String _tmpServiceName;
            if (_cursor.isNull(_cursorIndexOfServiceName)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(_cursorIndexOfServiceName);
            }
            final String _tmpReminderMode;
            if (_cursor.isNull(_cursorIndexOfReminderMode)) {
              _tmpReminderMode = null;
            } else {
              _tmpReminderMode = _cursor.getString(_cursorIndexOfReminderMode);
            }
            final int _tmpReminderMonths;
            _tmpReminderMonths = _cursor.getInt(_cursorIndexOfReminderMonths);
            final long _tmpDueDate;
            _tmpDueDate = _cursor.getLong(_cursorIndexOfDueDate);
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(_cursorIndexOfDueMileageKm);
            final boolean _tmpReminderSent;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfReminderSent);
            _tmpReminderSent = _tmp != 0;
            final long _tmpReminderSentAt;
            _tmpReminderSentAt = _cursor.getLong(_cursorIndexOfReminderSentAt);
            final boolean _tmpNotifyEnabled;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfNotifyEnabled);
            _tmpNotifyEnabled = _tmp_1 != 0;
            final String _tmpSyncId;
            if (_cursor.isNull(_cursorIndexOfSyncId)) {
              _tmpSyncId = null;
            } else {
              _tmpSyncId = _cursor.getString(_cursorIndexOfSyncId);
            }
            _item = new ServiceReminder(_tmpId,_tmpServiceRecordId,_tmpServiceName,_tmpReminderMode,_tmpReminderMonths,_tmpDueDate,_tmpDueMileageKm,_tmpReminderSent,_tmpReminderSentAt,_tmpNotifyEnabled,_tmpSyncId);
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

  // Returns one row per pending mileage reminder for the given vehicles, carrying only the vehicle
  // id, service name and target mileage instead of full `ServiceReminder` objects.
  @Override
  public Object getPendingMileageFor(final List<Long> vehicleIds,
      final Continuation<? super List<PendingMileageRow>> $completion) {
    // The SQL is built at call time because the IN list needs one placeholder per id. For example,
    // three ids produce `IN (?,?,?)`. An empty list appends no placeholders between the
    // parentheses.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT r.vehicleId AS vehicleId, s.serviceName AS serviceName, s.dueMileageKm AS dueMileageKm");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM service_reminders s");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN service_records r ON s.serviceRecordId = r.id");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE s.reminderSent = 0 AND s.dueMileageKm > 0");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND s.reminderMode IN ('MILEAGE', 'DATE_AND_MILEAGE')");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND r.vehicleId IN (");
    final int _inputSize = vehicleIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // The argument count given to `acquire` equals the number of placeholders appended above, so
    // every id gets its own binding slot.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    // Ids are bound in list order starting at index 1. A null element binds NULL, and by SQL
    // comparison rules NULL inside an IN list never matches a row.
    for (Long _item : vehicleIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PendingMileageRow>>() {
      @Override
      @NonNull
      public List<PendingMileageRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<PendingMileageRow> _result = new ArrayList<PendingMileageRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingMileageRow _item_1;
            final long _tmpVehicleId;
            // Columns are read by position 0, 1 and 2, following the order of the SELECT aliases
            // rather than names. Reordering the selected columns would put values in the wrong
            // fields of the row object.
            _tmpVehicleId = _cursor.getLong(0);
            final String _tmpServiceName;
            if (_cursor.isNull(1)) {
              _tmpServiceName = null;
            } else {
              _tmpServiceName = _cursor.getString(1);
            }
            final long _tmpDueMileageKm;
            _tmpDueMileageKm = _cursor.getLong(2);
            _item_1 = new PendingMileageRow(_tmpVehicleId,_tmpServiceName,_tmpDueMileageKm);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed and the statement released in the finally block, the same way as
          // in the other one-shot reads.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, meaning this class needs no type converters to be registered with the
  // database.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
