/*
 * Stores and removes per-day pedometer rows in the PedometerDataDay table through Room, each row
 * holding an id, serial number, steps, duration, calorie and two timestamps. The constructor
 * compiles each SQL text once, into an insertion adapter or a shared statement. Each public write
 * acquires its statement, binds arguments, runs it in its own transaction and releases it in a
 * finally block so the next caller can reuse it. Reads bind to a pooled RoomSQLiteQuery, map
 * cursor columns to constructor arguments and release the query after closing the cursor. Dates
 * cross the boundary as longs through the shared DateConverter, on both write and read.
 */
package app.calllog.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.zenvafen3.entity.PedometerDataDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PedometerDataDayDao_Impl implements PedometerDataDayDao {
  /**
   * Database that every statement is compiled against and every transaction is opened on; it is
   * supplied by the caller and never replaced.
   */
  private final RoomDatabase __db;

  /**
   * One converter serves both the insert binding and the cursor mapping, so a Date written by
   * insert and read back by getInRange or getConfig goes through the same pair of conversions.
   */
  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<PedometerDataDay> __insertionAdapterOfPedometerDataDay;

  /**
   * Each shared statement is built from its createQuery text and reused; acquire and release must
   * pair, and every caller here releases in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySerial;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBeforeDate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStepsBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRange;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteConfig;

  public PedometerDataDayDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that collides on a unique key, such as a second insert with
    // the same _id, overwrites the old row instead of failing, so insert and insertAll act as
    // upserts.
    this.__insertionAdapterOfPedometerDataDay = new EntityInsertionAdapter<PedometerDataDay>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PedometerDataDay` (`_id`,`Serialnumber`,`Steps`,`Duration`,`Calorie`,`Date`,`StartStepTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PedometerDataDay value) {
        // Id and serial may be null and are bound as SQL NULL; the numeric fields are primitives
        // and are bound directly, by positions 1 to 7 in the column order of the INSERT text.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getSerialnumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerialnumber());
        }
        stmt.bindLong(3, value.getSteps_today());
        // The sport-time getter fills the Duration column and the start time fills StartStepTime;
        // getConfig and getInRange read them back into the same constructor positions.
        stmt.bindLong(4, value.getSport_time_today());
        stmt.bindLong(5, value.getCalorie());
        // Both dates become longs via toTimestamp, so range deletes and queries compare against
        // these numbers rather than Date objects.
        final long _tmp = __dateConverter.toTimestamp(value.getDate());
        stmt.bindLong(6, _tmp);
        final long _tmp_1 = __dateConverter.toTimestamp(value.getDateTime_Start());
        stmt.bindLong(7, _tmp_1);
      }
    };
    new EntityDeletionOrUpdateAdapter<PedometerDataDay>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PedometerDataDay` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PedometerDataDay value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
    this.__preparedStmtOfDeleteBySerial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SerialNumber differs in case from the Serialnumber column used by the insert, which
        // SQLite accepts because it matches identifiers without regard to case.
        final String _query = "DELETE FROM PedometerDataDay WHERE SerialNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBeforeDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes rows of every serial whose stored date timestamp is below the bound; the bound
        // itself is exclusive.
        final String _query = "DELETE FROM PedometerDataDay WHERE date < ?";
        return _query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDay WHERE SerialNumber = ? AND date < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteStepsBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Compares StartStepTime, not date, so it prunes a serial's rows by their start timestamp.
        final String _query = "DELETE FROM PedometerDataDay WHERE SerialNumber = ? AND StartStepTime < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both bounds are inclusive: with 100 and 200, rows dated 100 and 200 are removed, while
        // rows dated 99 and 201 stay.
        final String _query = "DELETE FROM PedometerDataDay WHERE SerialNumber = ? AND date >= ? AND date <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDay";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConfig = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The id is built in SQL by concatenating the prefix with the serial, so serial A1 targets
        // _id Config_A1; a null serial yields a NULL id, which matches no row.
        final String _query = "DELETE FROM PedometerDataDay WHERE _id = 'Config_'||?";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list, so this DAO requires no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(List<PedometerDataDay> data) {
    // Runs on the calling thread inside one transaction, so the whole list is written or, if any
    // row fails, none of it; endTransaction in finally rolls back when setTransactionSuccessful
    // was not reached.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPedometerDataDay.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after it ends, so a
    // failure inside still returns it to the shared slot.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteBySerial(String serial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySerial.acquire();
    int _argIndex = 1;
    // A null serial is bound as NULL, and SerialNumber = NULL is never true in SQL, so the call
    // then deletes nothing.
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySerial.release(_stmt);
    }
  }

  @Override
  public PedometerDataDay getConfig(String serial) {
    // Uses the same id concatenation as deleteConfig, so a config row is found by its serial
    // rather than by the full _id.
    final String _sql = "SELECT * FROM PedometerDataDay WHERE _id = 'Config_'||?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serial);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once by name, and each lookup throws if the column is missing
      // from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialnumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Serialnumber");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "Steps");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "Duration");
      final int _cursorIndexOfCalorie = CursorUtil.getColumnIndexOrThrow(_cursor, "Calorie");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfDateTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "StartStepTime");
      final PedometerDataDay _result;
      // Only the first row is read; if nothing matched, the method returns null instead of
      // throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialnumber;
        if (_cursor.isNull(_cursorIndexOfSerialnumber)) {
          _tmpSerialnumber = null;
        } else {
          _tmpSerialnumber = _cursor.getString(_cursorIndexOfSerialnumber);
        }
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final int _tmpCalorie;
        _tmpCalorie = _cursor.getInt(_cursorIndexOfCalorie);
        final Date _tmpDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDate);
        // The stored long is turned back into a Date by the same converter used on insert.
        _tmpDate = __dateConverter.fromTimestamp(_tmp);
        final Date _tmpDateTime_Start;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfDateTimeStart);
        _tmpDateTime_Start = __dateConverter.fromTimestamp(_tmp_1);
        _result = new PedometerDataDay(_tmpId,_tmpSerialnumber,_tmpSteps,_tmpDuration,_tmpCalorie,_tmpDate,_tmpDateTime_Start);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping throws, so the query
      // pool is not drained.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteConfig(String serial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConfig.acquire();
    int _argIndex = 1;
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteConfig.release(_stmt);
    }
  }

  @Override
  public void deleteInRange(String serial, long startTime, long endTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRange.acquire();
    int _argIndex = 1;
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
    }
    // Argument positions follow the placeholders in order: serial, then the lower bound, then the
    // upper bound.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, endTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRange.release(_stmt);
    }
  }

  @Override
  public void deleteBefore(long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeforeDate.acquire();
    int _argIndex = 1;
    // No serial is bound, so this trims rows of all serials whose date is below time.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeforeDate.release(_stmt);
    }
  }

  @Override
  public void deleteStartBefore(String serial, long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStepsBefore.acquire();
    int _argIndex = 1;
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
    }
    _argIndex = 2;
    // The time bound is compared with StartStepTime and is exclusive.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStepsBefore.release(_stmt);
    }
  }

  @Override
  public List<PedometerDataDay> getInRange(String serialnumber, long startTime, long endTime) {
    // Rows come back sorted by date ascending, with both bounds inclusive; for start 100 and end
    // 200, rows dated 150, 100 and 200 are returned as 100, 150, 200.
    final String _sql = "SELECT * FROM PedometerDataDay WHERE Serialnumber = ? AND date >= ? AND date <= ? ORDER BY date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialnumber = CursorUtil.getColumnIndexOrThrow(_cursor, "Serialnumber");
      final int _cursorIndexOfSteps = CursorUtil.getColumnIndexOrThrow(_cursor, "Steps");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "Duration");
      final int _cursorIndexOfCalorie = CursorUtil.getColumnIndexOrThrow(_cursor, "Calorie");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfDateTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "StartStepTime");
      // The list is pre-sized to the row count; when nothing matches, the method returns an empty
      // list, never null.
      final List<PedometerDataDay> _result = new ArrayList<PedometerDataDay>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialnumber;
        if (_cursor.isNull(_cursorIndexOfSerialnumber)) {
          _tmpSerialnumber = null;
        } else {
          _tmpSerialnumber = _cursor.getString(_cursorIndexOfSerialnumber);
        }
        final int _tmpSteps;
        _tmpSteps = _cursor.getInt(_cursorIndexOfSteps);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final int _tmpCalorie;
        _tmpCalorie = _cursor.getInt(_cursorIndexOfCalorie);
        final Date _tmpDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDate);
        _tmpDate = __dateConverter.fromTimestamp(_tmp);
        final Date _tmpDateTime_Start;
        final long _tmp_1;
        _tmp_1 = _cursor.getLong(_cursorIndexOfDateTimeStart);
        _tmpDateTime_Start = __dateConverter.fromTimestamp(_tmp_1);
        _result.add(new PedometerDataDay(_tmpId,_tmpSerialnumber,_tmpSteps,_tmpDuration,_tmpCalorie,_tmpDate,_tmpDateTime_Start));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(PedometerDataDay data) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Single-row upsert in its own transaction, with duplicates handled as described for the
      // INSERT OR REPLACE text.
      __insertionAdapterOfPedometerDataDay.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
