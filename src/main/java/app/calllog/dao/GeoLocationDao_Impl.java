/*
 * GeoLocationDao implementation in the form Room generates: upserts, a box search around a point
 * and deletes by age.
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

import com.jalvifen.zenvafen3.entity.GeoLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Writes use their own transaction per call, while queryNearby reads without one. An _id of 0
 * becomes NULL on insert, so 0 never addresses an existing row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeoLocationDao_Impl implements GeoLocationDao {
  private final RoomDatabase __db;

  // This converter turns time into a long on insert and back into a Date in queryNearby.
  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<GeoLocation> __insertionAdapterOfGeoLocation;

  // deleteBefore acquires this reused statement around each run and releases it in finally.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  public GeoLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeoLocation = new EntityInsertionAdapter<GeoLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL when _id is 0, which leaves the key to the database if _id is an
        // auto-assigned key. Any other id is written as given and, through OR REPLACE, overwrites
        // a row it collides with.
        return "INSERT OR REPLACE INTO `GeoLocation` (`_id`,`lat`,`lng`,`time`,`addr`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeoLocation value) {
        stmt.bindLong(1, value.get_id());
        // Latitude and longitude are floats widened to doubles for binding, and getFloat narrows
        // them back when they are read.
        stmt.bindDouble(2, value.getLat());
        stmt.bindDouble(3, value.getLng());
        if (value.getTime() == null) {
          stmt.bindNull(4);
        } else {
          // A null time stays NULL, and deleteBefore's time <= ? never removes such rows.
          stmt.bindLong(4, __dateConverter.toTimestamp(value.getTime()));
        }
        if (value.getAddr() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAddr());
        }
      }
    };
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound is inclusive, so a row stamped exactly endTime is removed along with older
        // ones.
        final String _query = "DELETE FROM GeoLocation WHERE time <= ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final GeoLocation geoLocation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGeoLocation.insert(geoLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<GeoLocation> queryNearby(final float lat, final float lng, final float latLngOffset) {
    // This matches a square box in degrees, not a circle. With lat 10, lng 20 and offset 0.5, a
    // row at 10.5, 20.5 matches even though its straight-line distance from the centre exceeds
    // 0.5. There is no ORDER BY, so row order is not defined.
    final String _sql = "SELECT * FROM GeoLocation WHERE abs(lat - ?) <= ? AND abs(lng - ?) <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // Placeholders are bound in text order, lat, offset, lng, offset, so the same offset fills
    // positions 2 and 4.
    _statement.bindDouble(_argIndex, lat);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, latLngOffset);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, lng);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, latLngOffset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "addr");
      // The list is empty, not null, when no stored point lies inside the box.
      final List<GeoLocation> _result = new ArrayList<GeoLocation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GeoLocation _item;
        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
        final float _tmpLat = _cursor.getFloat(_cursorIndexOfLat);
        final float _tmpLng = _cursor.getFloat(_cursorIndexOfLng);
        final Date _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          // A NULL time maps to a null Date; any other value goes back through the converter used
          // on insert.
          _tmpTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfTime));
        }
        final String _tmpAddr;
        if (_cursor.isNull(_cursorIndexOfAddr)) {
          _tmpAddr = null;
        } else {
          _tmpAddr = _cursor.getString(_cursorIndexOfAddr);
        }
        _item = new GeoLocation(_tmpId,_tmpLat,_tmpLng,_tmpTime,_tmpAddr);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping finishes or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteBefore(final long endTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    int _argIndex = 1;
    // endTime is compared as a plain long with the stored values, so it must use the scale
    // toTimestamp produces.
    _stmt.bindLong(_argIndex, endTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }
}
