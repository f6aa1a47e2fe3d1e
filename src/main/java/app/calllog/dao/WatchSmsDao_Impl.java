/*
 * Stores and queries WatchSMS rows in the WatchSMS table of a RoomDatabase, as the WatchSmsDao
 * implementation. Each write acquires a reusable statement built in the constructor, binds fresh
 * arguments, runs in its own transaction and hands the statement back in finally. Each read takes
 * a pooled RoomSQLiteQuery, maps every cursor row to a new WatchSMS, then closes the cursor and
 * releases the query. Rows are scoped by SerialNumber and then narrowed by TelNo or CreateTime.
 * Read state lives in ReadUsers as '|name|' tokens: markRead appends them and the unread queries
 * test for them with NOT LIKE. A per-serial config row shares the table under the _id 'Config_'
 * followed by the serial.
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

import com.jalvifen.zenvafen3.entity.WatchSMS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each instance is tied to one RoomDatabase and holds SharedSQLiteStatement objects that are
 * compiled when first acquired and then reused across calls on that database.
 */
public final class WatchSmsDao_Impl implements WatchSmsDao {
  /**
   * Converts between the Date in WatchSMS and the long stored in the CreateTime column. The insert
   * binding and every mapping loop use it, so every time argument passed to a query or delete must
   * be in that same long form.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Every statement, query and transaction in this class runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Binds the seven WatchSMS columns into one INSERT OR REPLACE statement. Both insert and
   * insertAll use it.
   */
  private final EntityInsertionAdapter<WatchSMS> __insertionAdapterOfWatchSMS;

  /**
   * Each write statement below comes from a fixed SQL string and is handed out through
   * acquire/release. Every method binds all of its placeholders again after acquiring, so no
   * argument carries over from an earlier call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySerial;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTelNo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBetween;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Backs markRead. It has five placeholders, and the reader name fills both the first and the
   * fifth.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkRead;

  /**
   * Backs deleteConfig and uses the same 'Config_' key prefix that getConfig reads.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteConfig;

  /**
   * Only stores the database and builds the statement holders. No SQL is compiled or run here.
   */
  public WatchSmsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWatchSMS = new EntityInsertionAdapter<WatchSMS>(__db) {
      @Override
      public String createQuery() {
        // If the insert hits a uniqueness or primary-key conflict, the conflicting row is replaced
        // instead of the insert failing. The placeholder order here fixes bind positions 1 to 7 in
        // bind().
        return "INSERT OR REPLACE INTO `WatchSMS` (`_id`,`SerialNumber`,`Type`,`TelNo`,`SMS_Context`,`CreateTime`,`ReadUsers`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WatchSMS value) {
        // A null string field is bound as SQL NULL because bindString rejects null. Every string
        // column below repeats this check.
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
        // Type is a primitive int, so it is always bound as a number and never as NULL.
        stmt.bindLong(3, value.getType());
        if (value.getTelNo() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTelNo());
        }
        if (value.getSMS_Context() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSMS_Context());
        }
        // CreateTime is bound with no null check. It passes through the converter and is stored as
        // the long the converter returns.
        stmt.bindLong(6, __dateConverter.toTimestamp(value.getCreateTime()));
        if (value.getReadUsers() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReadUsers());
        }
      }
    };
    // The deletion adapter is created but never kept.
    new EntityDeletionOrUpdateAdapter<WatchSMS>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `WatchSMS` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WatchSMS value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
    // Removes every row stored for one serial, whatever its TelNo.
    this.__preparedStmtOfDeleteBySerial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchSMS WHERE SerialNumber = ?";
        return _query;
      }
    };
    // Both serial and TelNo must match. A NULL bound for either matches no row, because = with
    // NULL is never true in SQL.
    this.__preparedStmtOfDeleteByTelNo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchSMS WHERE SerialNumber = ? AND TelNo = ?";
        return _query;
      }
    };
    // Both bounds are inclusive. With begin 100 and end 200, rows at 100 and at 200 are deleted
    // along with everything between them. If begin is greater than end, nothing is deleted.
    this.__preparedStmtOfDeleteBetween = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchSMS WHERE SerialNumber = ? AND CreateTime >= ? AND CreateTime<= ?";
        return _query;
      }
    };
    // Empties the whole table for every serial, config rows included.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchSMS";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // When ReadUsers is not empty, REPLACE(ReadUsers, ReadUsers, x) yields x, so a matched
        // row's ReadUsers becomes its old value followed by '|' reader '|'. Example: '|a|' marked
        // for b becomes '|a||b|'. The NOT LIKE guard skips rows that already contain '|b|', so
        // repeating the call appends nothing. Rows with NULL ReadUsers never match, because NOT
        // LIKE on NULL is not true.
        final String _query = "UPDATE WatchSMS SET ReadUsers = REPLACE(ReadUsers,ReadUsers,ReadUsers||'|'||?||'|') WHERE SerialNumber = ? AND TelNo = ? AND CreateTime >= ? AND ReadUsers NOT LIKE '%' ||'|'||?||'|'|| '%'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConfig = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // 'Config_' || NULL is NULL, so a null serial deletes nothing. This key expression must
        // stay identical to the one in getConfig.
        final String _query = "DELETE FROM WatchSMS WHERE _id = 'Config_'||?";
        return _query;
      }
    };
  }

  /**
   * Returns no converter classes, since the DateConverter is created directly in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Writes the whole list in one transaction. Either every row is stored, or, if any insert
   * throws, none are.
   */
  @Override
  public void insertAll(final List<WatchSMS> mWatchSmsList) {
    // Room's guard against running this blocking call while a suspending transaction is active. It
    // runs before any statement work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWatchSMS.insert(mWatchSmsList);
      // Reached only when every insert returned normally. endTransaction then commits; if this
      // line was skipped, endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Stores a single row with the same transaction pattern as insertAll.
   */
  @Override
  public void insert(final WatchSMS mWatchSmsList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWatchSMS.insert(mWatchSmsList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Binds the argument before the transaction starts, then runs the delete in its own transaction.
   * A null mSerial matches no row.
   */
  @Override
  public void deleteBySerial(final String mSerial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySerial.acquire();
    if (mSerial == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mSerial);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement for the next acquire even when the
      // delete throws.
      __preparedStmtOfDeleteBySerial.release(_stmt);
    }
  }

  /**
   * Deletes every message between one serial and one TelNo. Both values are matched exactly, and
   * null for either deletes nothing.
   */
  @Override
  public void deleteByTelNo(final String mSerial, final String mTelNo) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTelNo.acquire();
    if (mSerial == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mSerial);
    }
    if (mTelNo == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, mTelNo);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTelNo.release(_stmt);
    }
  }

  /**
   * Deletes one serial's rows whose CreateTime falls in the closed range. Both times must be in
   * the long form the date converter stores.
   */
  @Override
  public void deleteBetween(final String mSerial, final long mBeginCreateTime,
      final long mEndCreateTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBetween.acquire();
    if (mSerial == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mSerial);
    }
    _stmt.bindLong(2, mBeginCreateTime);
    _stmt.bindLong(3, mEndCreateTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBetween.release(_stmt);
    }
  }

  /**
   * There are no arguments, so the statement runs as acquired.
   */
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

  /**
   * Returns up to mLimit rows of one serial across all TelNo values, newest CreateTime first.
   * SQLite treats a negative LIMIT as no limit, and a limit of 0 gives an empty list.
   */
  @Override
  public List<WatchSMS> getLatestBySerial(final String mSerial, final int mLimit) {
    final String _sql = "SELECT * FROM WatchSMS WHERE SerialNumber = ? ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    // Takes a pooled query object sized for two arguments. release() in the finally block returns
    // it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    // The int limit is widened and bound as a long.
    _statement.bindLong(_argIndex, mLimit);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned, without a copy, and null means there is no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a renamed column fails here instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      // getCount sizes the list up front. An empty result yields an empty list, never null.
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      // Each row becomes a new WatchSMS. String columns that hold SQL NULL come back as null
      // fields rather than empty strings.
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        // Type is read with getInt and no null check.
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        // CreateTime is read as a long with no null check and turned back into a Date by the same
        // converter used when inserting.
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping throws. After release the
      // pooled RoomSQLiteQuery may be reused elsewhere, so it is not touched again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one row per TelNo for a serial. GROUP BY TelNo collapses each number's messages into a
   * single row, and only then do ORDER BY CreateTime DESC and LIMIT apply to those grouped rows.
   */
  @Override
  public List<WatchSMS> getDistinctLatest(final String mSerial, final int mLimit) {
    // TelNo comes first here, unlike SELECT *. The mapping below finds columns by name, so the
    // column order does not affect which field gets which value.
    final String _sql = "SELECT DISTINCT TelNo,_id,SerialNumber,Type,SMS_Context,CreateTime,ReadUsers FROM WatchSMS WHERE SerialNumber = ? GROUP BY TelNo ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, mLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same grouping as getDistinctLatest, but only rows strictly older than mCreateTime are
   * considered. The time filter sits in WHERE and runs before grouping, so a TelNo whose messages
   * are all at or after mCreateTime is left out entirely.
   */
  @Override
  public List<WatchSMS> getDistinctBefore(final String mSerial, final long mCreateTime,
      final int mLimit) {
    final String _sql = "SELECT DISTINCT TelNo,_id,SerialNumber,Type,SMS_Context,CreateTime,ReadUsers FROM WatchSMS WHERE SerialNumber = ? AND CreateTime <? GROUP BY TelNo ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    // Arguments follow the placeholder order in the SQL: serial first, then the time bound, then
    // the limit.
    _statement.bindLong(_argIndex, mCreateTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, mLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the newest mLimit messages between one serial and one TelNo, newest first. Null for
   * either argument returns an empty list.
   */
  @Override
  public List<WatchSMS> getLatest(final String mSerial, final String mTelNo, final int mLimit) {
    final String _sql = "SELECT * FROM WatchSMS WHERE SerialNumber = ? AND TelNo = ? ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    if (mTelNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mTelNo);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, mLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every message of one serial and TelNo that is strictly newer than mCreateTime, oldest
   * first and with no limit. A row exactly at mCreateTime is excluded, so passing the CreateTime
   * of the last message already held returns only later ones.
   */
  @Override
  public List<WatchSMS> getAfter(final String mSerial, final String mTelNo,
      final long mCreateTime) {
    final String _sql = "SELECT * FROM WatchSMS WHERE SerialNumber = ? AND TelNo = ? AND CreateTime >? ORDER BY CreateTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    if (mTelNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mTelNo);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, mCreateTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the _id of every row for a serial and TelNo, in an order the query does not fix. Only
   * one column is selected, so the value is read from index 0 directly.
   */
  @Override
  public List<String> getIds(final String mSerial, final String mTelNo) {
    final String _sql = "SELECT _id FROM WatchSMS WHERE SerialNumber = ? AND TelNo = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    if (mTelNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mTelNo);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // A NULL _id is added to the list as a null element rather than skipped.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * COUNT(_id) counts only rows whose _id is not NULL, and a null mSerial gives 0. The 0 fallback
   * below covers a cursor with no row.
   */
  @Override
  public long countBySerial(final String mSerial) {
    final String _sql = "SELECT COUNT(_id) FROM WatchSMS WHERE SerialNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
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

  /**
   * Appends mReadUser to ReadUsers on the messages of one serial and TelNo at or after mCreateTime
   * that do not yet list that reader. The bind order follows the SQL: reader at 1, serial at 2,
   * TelNo at 3, time at 4, and the reader again at 5 for the NOT LIKE guard.
   */
  @Override
  public void markRead(final String mSerial, final String mTelNo, final String mReadUser,
      final long mCreateTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRead.acquire();
    // Both reader bindings are taken from the same argument, so the guard checks the same name
    // that gets appended. If they came from different values, the guard would test one name while
    // appending another.
    if (mReadUser == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mReadUser);
    }
    if (mSerial == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, mSerial);
    }
    if (mTelNo == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, mTelNo);
    }
    // The time is bound as the long the converter stores, and the filter is inclusive (>=), so a
    // message exactly at mCreateTime is marked too.
    _stmt.bindLong(4, mCreateTime);
    if (mReadUser == null) {
      _stmt.bindNull(5);
    } else {
      _stmt.bindString(5, mReadUser);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkRead.release(_stmt);
    }
  }

  /**
   * Lists the TelNo values of one serial that have at least one message whose ReadUsers lacks
   * '|mReadUser|'. Example: for reader b, a number whose messages hold '|a|' and '|a||b|' is
   * listed because of the first message. Rows with NULL ReadUsers are not counted as unread, since
   * NOT LIKE on NULL is not true.
   */
  @Override
  public List<String> getUnreadTelNos(final String mSerial, final String mReadUser) {
    // The pattern is built in SQL as '%|' followed by the reader and '|%'. The pipes on both sides
    // stop reader 'b' from matching inside '|ab|'.
    final String _sql = "SELECT DISTINCT TelNo FROM WatchSMS WHERE SerialNumber = ? AND ReadUsers NOT LIKE  '%' ||'|'||?||'|'|| '%' GROUP BY TelNo";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    if (mReadUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mReadUser);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts one serial's messages, across all TelNo values, whose ReadUsers lacks the '|reader|'
   * token, using the same pattern as getUnreadTelNos. A null mReadUser makes the whole pattern
   * NULL, so the count is 0.
   */
  @Override
  public long countUnread(final String mSerial, final String mReadUser) {
    final String _sql = "SELECT COUNT(_id) FROM WatchSMS WHERE SerialNumber = ? AND ReadUsers NOT LIKE  '%' ||'|'||?||'|'|| '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 2;
    if (mReadUser == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mReadUser);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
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

  /**
   * Returns up to mLimit messages of one serial and TelNo strictly older than mCreateTime, newest
   * first. Passing the oldest CreateTime already held fetches the next older page. Rows sharing
   * exactly that CreateTime are not returned, because the comparison is a strict <.
   */
  @Override
  public List<WatchSMS> getBefore(final String mSerial, final String mTelNo, final long mCreateTime,
      final int mLimit) {
    final String _sql = "SELECT * FROM WatchSMS WHERE CreateTime < ? AND SerialNumber = ? AND TelNo = ? ORDER BY CreateTime DESC LIMIT ? OFFSET 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The time placeholder comes first in this SQL, so it takes position 1 here, unlike the other
    // queries, where the serial comes first.
    _statement.bindLong(_argIndex, mCreateTime);
    _argIndex = 2;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    _argIndex = 3;
    if (mTelNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mTelNo);
    }
    _argIndex = 4;
    _statement.bindLong(_argIndex, mLimit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final List<WatchSMS> _result = new ArrayList<WatchSMS>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchSMS _item;
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _item = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the config row for a serial, stored in this table under _id 'Config_' followed by the
   * serial. Returns null when no such row exists, or when mSerial is null, since 'Config_' || NULL
   * is NULL.
   */
  @Override
  public WatchSMS getConfig(final String mSerial) {
    final String _sql = "SELECT * FROM WatchSMS WHERE _id = 'Config_'||?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "SerialNumber");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfTelNo = CursorUtil.getColumnIndexOrThrow(_cursor, "TelNo");
      final int _cursorIndexOfSMSContext = CursorUtil.getColumnIndexOrThrow(_cursor, "SMS_Context");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfReadUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "ReadUsers");
      final WatchSMS _result;
      // Only the first row is mapped. Any further rows with the same _id are ignored.
      if (_cursor.moveToFirst()) {
        final String _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpSerialNumber;
        if (_cursor.isNull(_cursorIndexOfSerialNumber)) {
          _tmpSerialNumber = null;
        } else {
          _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpTelNo;
        if (_cursor.isNull(_cursorIndexOfTelNo)) {
          _tmpTelNo = null;
        } else {
          _tmpTelNo = _cursor.getString(_cursorIndexOfTelNo);
        }
        final String _tmpSMS_Context;
        if (_cursor.isNull(_cursorIndexOfSMSContext)) {
          _tmpSMS_Context = null;
        } else {
          _tmpSMS_Context = _cursor.getString(_cursorIndexOfSMSContext);
        }
        final Date _tmpCreateTime;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfCreateTime);
        _tmpCreateTime = __dateConverter.fromTimestamp(_tmp);
        final String _tmpReadUsers;
        if (_cursor.isNull(_cursorIndexOfReadUsers)) {
          _tmpReadUsers = null;
        } else {
          _tmpReadUsers = _cursor.getString(_cursorIndexOfReadUsers);
        }
        _result = new WatchSMS(_tmp_id,_tmpSerialNumber,_tmpType,_tmpTelNo,_tmpSMS_Context,_tmpCreateTime,_tmpReadUsers);
      } else {
        // Returns null rather than throwing when nothing matches, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes only the row whose _id is 'Config_' plus the serial. The serial's other rows are not
   * affected.
   */
  @Override
  public void deleteConfig(final String mSerial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConfig.acquire();
    if (mSerial == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, mSerial);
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
  public long countContacts(final String mSerial) {
    final String _sql = "SELECT COUNT(DISTINCT TelNo) FROM WatchSMS WHERE SerialNumber = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mSerial == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mSerial);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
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
}
