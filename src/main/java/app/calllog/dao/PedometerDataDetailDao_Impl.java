/*
 * Stores and prunes per-sample step counts in the PedometerDataDetail table, each row holding an
 * id, serial number, step count and one date timestamp. The constructor compiles an upsert adapter
 * and several shared delete statements. Each public write acquires one of them, binds arguments,
 * runs it inside its own transaction and releases it in a finally block. What each method does
 * follows from the SQL text stored in the field it acquires, whatever that field is named. Reads
 * use pooled RoomSQLiteQuery objects and turn the stored long back into a Date with the shared
 * converter.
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

import com.jalvifen.zenvafen3.entity.PedometerDataDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PedometerDataDetailDao_Impl implements PedometerDataDetailDao {
  private final RoomDatabase __db;

  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<PedometerDataDetail> __insertionAdapterOfPedometerDataDetail;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySerial;

  /**
   * Holds the delete of rows of any serial whose date is below a bound; deleteBefore uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfCountBySerial;

  /**
   * Holds the per-serial delete of rows dated below a bound; deleteBeforeTime uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRange;

  /**
   * Holds the per-serial delete over an inclusive date range; deleteInRange uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBeforeDate;

  /**
   * Holds the unconditional delete of every row; deleteAll uses it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteStepsBefore;

  public PedometerDataDetailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE turns every insert into an upsert: a row that clashes on a unique key such
    // as _id replaces the stored one.
    this.__insertionAdapterOfPedometerDataDetail = new EntityInsertionAdapter<PedometerDataDetail>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PedometerDataDetail` (`_id`,`Serialnumber`,`Steps`,`Date`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PedometerDataDetail value) {
        // A null id or serial is bound as SQL NULL; steps and the converted date are bound at
        // positions 3 and 4.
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
        stmt.bindLong(3, value.getSteps());
        // Dates are stored as longs from toTimestamp, the same numbers that the range queries and
        // deletes compare against.
        final long _tmp = __dateConverter.toTimestamp(value.getDate());
        stmt.bindLong(4, _tmp);
      }
    };
    new EntityDeletionOrUpdateAdapter<PedometerDataDetail>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PedometerDataDetail` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PedometerDataDetail value) {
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
        final String _query = "DELETE FROM PedometerDataDetail WHERE SerialNumber = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCountBySerial = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDetail WHERE date < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDetail WHERE SerialNumber = ? AND date < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBeforeDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDetail WHERE SerialNumber = ? AND date >= ? AND date <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteStepsBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PedometerDataDetail";
        return _query;
      }
    };
  }

  /**
   * Always returns an empty list, so this DAO requires no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(List<PedometerDataDetail> data) {
    // One transaction covers the whole list, so a failing row rolls back the batch when
    // endTransaction runs without setTransactionSuccessful.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPedometerDataDetail.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquires the statement holding the unconditional delete, so the rows of every serial are
    // removed.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStepsBefore.acquire();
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
  public void deleteBySerial(String serial) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySerial.acquire();
    int _argIndex = 1;
    // A null serial is bound as NULL, and equality with NULL never holds, so nothing is deleted.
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
  public List<PedometerDataDetail> getInRange(String serialnumber, long startTime, long endTime) {
    // Both bounds are inclusive and rows are sorted by date ascending; start 100 and end 200
    // returns the rows dated 100 through 200 in time order.
    final String _sql = "SELECT * FROM PedometerDataDetail WHERE SerialNumber = ? AND date >= ? AND date <= ? ORDER BY date ASC";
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
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      // The list is sized from the cursor count; no match yields an empty list.
      final List<PedometerDataDetail> _result = new ArrayList<PedometerDataDetail>(_cursor.getCount());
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
        final Date _tmpDate;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDate);
        _tmpDate = __dateConverter.fromTimestamp(_tmp);
        _result.add(new PedometerDataDetail(_tmpId,_tmpSerialnumber,_tmpSteps,_tmpDate));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long countBySerial(String serialnumber) {
    // COUNT(_id) counts only rows with a non-null _id; a null serial matches no row and yields 0.
    final String _sql = "SELECT COUNT(_id) FROM PedometerDataDetail WHERE SerialNumber = ?";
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
      // An aggregate query returns one row, so the 0L branch only covers an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteInRange(String serial, long startTime, long endTime) {
    __db.assertNotSuspendingTransaction();
    // Placeholders are serial, lower bound and upper bound, both inclusive: start 100 and end 200
    // also removes rows dated exactly 100 and 200.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBeforeDate.acquire();
    int _argIndex = 1;
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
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
      __preparedStmtOfDeleteBeforeDate.release(_stmt);
    }
  }

  @Override
  public void deleteBefore(long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCountBySerial.acquire();
    int _argIndex = 1;
    // The only argument is the exclusive date bound; rows of all serials below it are removed.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCountBySerial.release(_stmt);
    }
  }

  @Override
  public void deleteBeforeTime(String serial, long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRange.acquire();
    int _argIndex = 1;
    if (serial == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serial);
    }
    _argIndex = 2;
    // The bound is exclusive and limited to the given serial, so a row dated exactly time
    // survives.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRange.release(_stmt);
    }
  }
}
