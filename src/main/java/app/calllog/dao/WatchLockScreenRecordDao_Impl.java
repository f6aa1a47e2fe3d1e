/*
 * WatchLockScreenRecordDao implementation in the form Room generates: upserts and newest-first
 * reads of lock-screen records, and deletes by serial or age.
 */
package app.calllog.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.zenvafen3.entity.WatchLockScreenRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchLockScreenRecordDao_Impl implements WatchLockScreenRecordDao {
  private final RoomDatabase __db;

  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<WatchLockScreenRecord> __insertionAdapterOfWatchLockScreenRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySerial;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBeforeTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUpToTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLockTime;

  public WatchLockScreenRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWatchLockScreenRecord = new EntityInsertionAdapter<WatchLockScreenRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `WatchLockScreenRecord` (`_id`,`serialnumber`,`user`,`errorCount`,`time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WatchLockScreenRecord value) {
        stmt.bindLong(1, value.get_id());
        if (value.getSerialnumber() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSerialnumber());
        }
        if (value.getUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUser());
        }
        stmt.bindLong(4, value.getErrorCount());
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, __dateConverter.toTimestamp(value.getTime()));
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchLockScreenRecord";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySerial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchLockScreenRecord WHERE serialnumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBeforeTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchLockScreenRecord WHERE serialnumber = ? AND time < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUpToTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WatchLockScreenRecord WHERE serialnumber = ? AND time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLockTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE WatchLockScreenRecord SET time = ? WHERE serialnumber = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final WatchLockScreenRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWatchLockScreenRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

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

  @Override
  public List<WatchLockScreenRecord> getRecords(final String serialnumber, final String user) {
    final String _sql = "SELECT * FROM WatchLockScreenRecord WHERE serialnumber = ? AND user = ? ORDER BY time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (serialnumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serialnumber);
    }
    _argIndex = 2;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialnumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialnumber");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfErrorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCount");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<WatchLockScreenRecord> _result = new ArrayList<WatchLockScreenRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchLockScreenRecord _item;
        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpSerialnumber;
        if (_cursor.isNull(_cursorIndexOfSerialnumber)) {
          _tmpSerialnumber = null;
        } else {
          _tmpSerialnumber = _cursor.getString(_cursorIndexOfSerialnumber);
        }
        final String _tmpUser;
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _tmpUser = null;
        } else {
          _tmpUser = _cursor.getString(_cursorIndexOfUser);
        }
        final int _tmpErrorCount = _cursor.getInt(_cursorIndexOfErrorCount);
        final Date _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfTime));
        }
        _item = new WatchLockScreenRecord(_tmpId,_tmpSerialnumber,_tmpUser,_tmpErrorCount,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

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

  @Override
  public void deleteBeforeTime(final String serialnumber, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeforeTime.acquire();
    int _argIndex = 1;
    if (serialnumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialnumber);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBeforeTime.release(_stmt);
    }
  }

  @Override
  public void deleteUpToTime(final String serialnumber, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUpToTime.acquire();
    int _argIndex = 1;
    if (serialnumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serialnumber);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUpToTime.release(_stmt);
    }
  }

  @Override
  public List<WatchLockScreenRecord> query(final String user) {
    final String _sql = "SELECT * FROM WatchLockScreenRecord WHERE user = ? ORDER BY time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSerialnumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serialnumber");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfErrorCount = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCount");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<WatchLockScreenRecord> _result = new ArrayList<WatchLockScreenRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WatchLockScreenRecord _item;
        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpSerialnumber;
        if (_cursor.isNull(_cursorIndexOfSerialnumber)) {
          _tmpSerialnumber = null;
        } else {
          _tmpSerialnumber = _cursor.getString(_cursorIndexOfSerialnumber);
        }
        final String _tmpUser;
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _tmpUser = null;
        } else {
          _tmpUser = _cursor.getString(_cursorIndexOfUser);
        }
        final int _tmpErrorCount = _cursor.getInt(_cursorIndexOfErrorCount);
        final Date _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfTime));
        }
        _item = new WatchLockScreenRecord(_tmpId,_tmpSerialnumber,_tmpUser,_tmpErrorCount,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateLockTime(final String serialnumber, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLockTime.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    _argIndex = 2;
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
      __preparedStmtOfUpdateLockTime.release(_stmt);
    }
  }
}
