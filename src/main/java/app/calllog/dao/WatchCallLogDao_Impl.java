/*
 * WatchCallLogDao implementation in the form Room generates: upserts, paged reads, counts and
 * deletes of the WatchCallLog rows of a watch, each write in its own transaction.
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

import com.jalvifen.zenvafen3.entity.WatchCallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchCallLogDao_Impl implements WatchCallLogDao {
  // Every statement, query and transaction in this class runs against this database, and writes go
  // through its beginTransaction and endTransaction pair.
  private final RoomDatabase __db;

  // Turns CreateTime between Date and the long stored in the table; the range deletes, the strict
  // bound in getRecentBefore and both orderings all compare those longs.
  private final DateConverter __dateConverter = new DateConverter();

  // Used by insert and insertAll. Because the SQL is INSERT OR REPLACE, writing a row whose _id
  // clashes with a stored one replaces that row instead of failing, so re-saving a call log acts
  // as an upsert.
  private final EntityInsertionAdapter<WatchCallLog> __insertionAdapterOfWatchCallLog;

  // Used only by delete. It matches on _id alone, so the other fields of the entity passed in play
  // no part in which row goes.
  private final EntityDeletionOrUpdateAdapter<WatchCallLog> __deletionAdapterOfWatchCallLog;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySerial;

  // The only shared statement whose key is built in SQL: the serial is appended to the text
  // Config_, so the config row of one watch lives in this same table under a derived _id.
  private final SharedSQLiteStatement __preparedStmtOfDeleteConfig;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInRange;

  public WatchCallLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWatchCallLog = new EntityInsertionAdapter<WatchCallLog>(__db) {
      @Override
      public String createQuery() {
        // The column order here must match the bind positions below, one through six.
        return "INSERT OR REPLACE INTO `WatchCallLog` (`_id`,`SerialNumber`,`Type`,`TelNo`,`Duration_Second`,`CreateTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WatchCallLog value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getSerialNumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerialNumber());
        }
        // Type and duration are always bound as numbers; only the text columns and CreateTime can
        // be stored as NULL.
        stmt.bindLong(3, value.getType());
        if (value.getTelNo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTelNo());
        }
        stmt.bindLong(5, value.getDuration_Second());
        // A null CreateTime is stored as NULL rather than converted. Such a row never satisfies
        // the CreateTime comparisons in deleteInRange or getRecentBefore, and in the descending
        // sort of getRecent SQLite places it after every dated row.
        if (value.getCreateTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, __dateConverter.toTimestamp(value.getCreateTime()));
        }
      }
    };
    // A null _id is bound as NULL, and equality with NULL never holds, so deleting an entity
    // without an id removes nothing.
    this.__deletionAdapterOfWatchCallLog = new EntityDeletionOrUpdateAdapter<WatchCallLog>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `WatchCallLog` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WatchCallLog value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchCallLog";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySerial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchCallLog WHERE SerialNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConfig = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With serial W1 this removes the row whose _id is Config_W1. Concatenating NULL yields
        // NULL in SQLite, so a null serial deletes nothing.
        final String _query = "DELETE FROM WatchCallLog WHERE _id = 'Config_'||?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both bounds are inclusive, matching the lower and upper placeholders bound in
        // deleteInRange.
        final String _query = "DELETE FROM WatchCallLog WHERE SerialNumber = ? AND CreateTime >= ? AND CreateTime<= ?";
        return _query;
      }
    };
  }

  // Returns an empty list, so this DAO declares no type converters that must be supplied from
  // outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // One transaction covers the whole list. If any row throws, setTransactionSuccessful is skipped
  // and endTransaction rolls the batch back, so no partial list is kept.
  @Override
  public void insertAll(final List<WatchCallLog> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWatchCallLog.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every row of every watch, including the Config_ rows that getConfig reads from this
  // same table.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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

  // Removes each row whose SerialNumber column equals the argument. A null serial is bound as NULL
  // and matches no row, so nothing is deleted.
  @Override
  public void deleteBySerial(final String serialnumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySerial.acquire();
    int _argIndex = 1;
    if (serialnumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialnumber);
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

  // Looks up the config row of one watch by its derived _id: serial W1 reads the row with _id
  // Config_W1. Only the first row of the cursor is read, and null is returned when there is none,
  // including for a null serial.
  @Override
  public WatchCallLog getConfig(final String serialnumber) {
    final String _sql = "SELECT * FROM WatchCallLog WHERE _id = 'Config_'||?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before reading. A missing column throws here rather
      // than yielding wrong values later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfDurationSecond = CursorUtil.getColumnIndexOrThrow(_cursor, "Duration_Second");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final WatchCallLog _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final int _tmpDurationSecond = _cursor.getInt(_cursorIndexOfDurationSecond);
        final Date _tmpCreateTime;
        // A NULL CreateTime stays null instead of being passed to the converter, mirroring how the
        // insertion adapter binds a null date.
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfCreateTime));
        }
        _result = new WatchCallLog(_tmpId,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpDurationSecond,_tmpCreateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteConfig(final String serialnumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConfig.acquire();
    int _argIndex = 1;
    if (serialnumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialnumber);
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

  // Returns at most limit rows of one watch, newest CreateTime first. With limit 20 and 50 stored
  // rows, the 20 latest come back. SQLite treats a negative LIMIT as no limit, so limit -1 returns
  // every row of that serial.
  @Override
  public List<WatchCallLog> getRecent(final String serialnumber, final int limit) {
    final String _sql = "SELECT * FROM WatchCallLog WHERE SerialNumber = ? ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfDurationSecond = CursorUtil.getColumnIndexOrThrow(_cursor, "Duration_Second");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      // The list is presized to the cursor count, and a serial with no rows yields an empty list
      // rather than null.
      final List<WatchCallLog> _result = new ArrayList<WatchCallLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchCallLog _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final int _tmpDurationSecond = _cursor.getInt(_cursorIndexOfDurationSecond);
        final Date _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfCreateTime));
        }
        _item = new WatchCallLog(_tmpId,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpDurationSecond,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes one watch's rows in an inclusive window: start 1000 and end 2000 also remove rows
  // stamped exactly 1000 or 2000. If start is greater than end, no row can match and nothing is
  // removed.
  @Override
  public void deleteInRange(final String serialnumber, final long startTime, final long endTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInRange.acquire();
    int _argIndex = 1;
    if (serialnumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialnumber);
    }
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
      __preparedStmtOfDeleteInRange.release(_stmt);
    }
  }

  @Override
  public long countBySerial(final String serialnumber) {
    // COUNT(_id) skips rows whose _id is NULL. A null serial matches no row and yields 0.
    final String _sql = "SELECT COUNT(_id) FROM WatchCallLog WHERE SerialNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // An aggregate query always returns one row, so the zero branch only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Writes a single row through the same upsert adapter as insertAll, in its own transaction, so
  // an existing row with the same _id is replaced.
  @Override
  public void insert(final WatchCallLog watchCallLog) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWatchCallLog.insert(watchCallLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Pages backwards through one watch's history: passing the CreateTime of the oldest row already
  // shown returns up to limit older rows, newest first. The bound is strict, so with criticalTime
  // 5000 a row stamped exactly 5000 is excluded, as is any row whose CreateTime is NULL.
  @Override
  public List<WatchCallLog> getRecentBefore(final String serialnumber, final long criticalTime, final int limit) {
    final String _sql = "SELECT * FROM WatchCallLog WHERE CreateTime < ? AND SerialNumber = ? ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Binding follows the placeholder order in the SQL, so the time takes position one and the
    // serial position two, unlike the other methods where the serial comes first.
    _statement.bindLong(_argIndex, criticalTime);
    _argIndex = 2;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfDurationSecond = CursorUtil.getColumnIndexOrThrow(_cursor, "Duration_Second");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final List<WatchCallLog> _result = new ArrayList<WatchCallLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchCallLog _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final int _tmpDurationSecond = _cursor.getInt(_cursorIndexOfDurationSecond);
        final Date _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfCreateTime));
        }
        _item = new WatchCallLog(_tmpId,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpDurationSecond,_tmpCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // handle binds only the entity's _id and deletes the matching row in this transaction. An entity
  // whose _id matches no stored row leaves the table unchanged.
  @Override
  public void delete(final WatchCallLog watchCallLog) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfWatchCallLog.handle(watchCallLog);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
