/*
 * AdsReportDao implementation in the form Room generates: upserts ad reports, reads the unsent ones
 * oldest first and purges sent ones by age.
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

import com.jalvifen.zenvafen3.ads.AdsReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each public method runs on the calling thread, and each write opens its own transaction on __db.
 * The only write here that can change isSubmit from 0 to 1 is insert, whose OR REPLACE rewrites
 * the row that has the same _id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdsReportDao_Impl implements AdsReportDao {
  // Every statement and query in this class is compiled against this database, and every
  // transaction is opened on it; the constructor sets it once.
  private final RoomDatabase __db;

  // Insert binding and cursor mapping share this converter, so a CreateTime written as a long is
  // turned back into a Date by the same pair of conversions.
  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<AdsReport> __insertionAdapterOfAdsReport;

  // Deletes match on _id alone, so the other fields of the reports passed to delete play no part
  // in which rows go.
  private final EntityDeletionOrUpdateAdapter<AdsReport> __deletionAdapterOfAdsReport;

  // This statement is reused by every call to deleteSubmitted, which acquires it and releases it
  // in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSubmitted;

  public AdsReportDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE makes insert an upsert. A report inserted again under the same _id, for example
    // with isSubmit now true, overwrites the stored copy instead of failing.
    this.__insertionAdapterOfAdsReport = new EntityInsertionAdapter<AdsReport>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AdsReport` (`_id`,`LoginName`,`APP_Advertisement_id`,`APP_Advertisement_item_id`,`PlayTimeSecond`,`CreateTime`,`IsClick`,`IsSkin`,`Is_Auto_End`,`language`,`LocationMatch_latitude`,`LocationMatch_longitude`,`isSubmit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdsReport value) {
        // Placeholders 1 to 13 follow the column list of the INSERT text. Nullable strings are
        // bound as SQL NULL, and primitives are bound directly.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getLoginName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getLoginName());
        }
        if (value.getAPP_Advertisement_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAPP_Advertisement_id());
        }
        if (value.getAPP_Advertisement_item_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAPP_Advertisement_item_id());
        }
        stmt.bindLong(5, value.getPlayTimeSecond());
        if (value.getCreateTime() == null) {
          stmt.bindNull(6);
        } else {
          // A null CreateTime stays NULL in the table. deleteSubmitted's CreateTime < ? never
          // matches it, and SQLite sorts NULL ahead of every timestamp in getUnsubmitted's
          // ascending order.
          stmt.bindLong(6, __dateConverter.toTimestamp(value.getCreateTime()));
        }
        // The three flags and isSubmit are stored as 1 or 0, and the read path treats any nonzero
        // value as true.
        final int _tmp_7 = value.getIsClick() ? 1 : 0;
        stmt.bindLong(7, _tmp_7);
        final int _tmp_8 = value.getIsSkin() ? 1 : 0;
        stmt.bindLong(8, _tmp_8);
        final int _tmp_9 = value.getIs_Auto_End() ? 1 : 0;
        stmt.bindLong(9, _tmp_9);
        if (value.getLanguage() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLanguage());
        }
        stmt.bindDouble(11, value.getLocationMatch_latitude());
        stmt.bindDouble(12, value.getLocationMatch_longitude());
        // isSubmit is the column both queries filter on: 0 selects rows for getUnsubmitted and 1
        // marks rows that deleteSubmitted may remove.
        final int _tmp_13 = value.isSubmit() ? 1 : 0;
        stmt.bindLong(13, _tmp_13);
      }
    };
    this.__deletionAdapterOfAdsReport = new EntityDeletionOrUpdateAdapter<AdsReport>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AdsReport` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdsReport value) {
        // A report with a null _id binds NULL, and _id = NULL is never true, so deleting it
        // removes nothing.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
    this.__preparedStmtOfDeleteSubmitted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only sent rows older than the bound are removed. The bound is exclusive, so with time
        // 500 a sent row at 500 stays while one at 499 goes, and unsent rows stay at any age.
        final String _query = "DELETE FROM AdsReport WHERE isSubmit = 1 AND CreateTime < ?";
        return _query;
      }
    };
  }

  // No converter classes are listed, so this returns an empty list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final AdsReport adsReport) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws before setTransactionSuccessful, endTransaction in finally rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdsReport.insert(adsReport);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AdsReport> getUnsubmitted() {
    // The query has no arguments, hence the count of 0 passed to acquire.
    final String _sql = "SELECT * FROM AdsReport WHERE isSubmit = 0 ORDER BY CreateTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The flag false and the null argument ask DBUtil for no cursor copy and no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop, and a missing column throws
      // here rather than letting a wrong field be read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfLoginName = CursorUtil.getColumnIndexOrThrow(_cursor, "LoginName");
      final int _cursorIndexOfAPPAdvertisementId = CursorUtil.getColumnIndexOrThrow(_cursor, "APP_Advertisement_id");
      final int _cursorIndexOfAPPAdvertisementItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "APP_Advertisement_item_id");
      final int _cursorIndexOfPlayTimeSecond = CursorUtil.getColumnIndexOrThrow(_cursor, "PlayTimeSecond");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
      final int _cursorIndexOfIsClick = CursorUtil.getColumnIndexOrThrow(_cursor, "IsClick");
      final int _cursorIndexOfIsSkin = CursorUtil.getColumnIndexOrThrow(_cursor, "IsSkin");
      final int _cursorIndexOfIsAutoEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "Is_Auto_End");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfLocationMatchLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LocationMatch_latitude");
      final int _cursorIndexOfLocationMatchLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "LocationMatch_longitude");
      final int _cursorIndexOfIsSubmit = CursorUtil.getColumnIndexOrThrow(_cursor, "isSubmit");
      // The list is pre-sized to the row count; when no row is unsent, the result is an empty
      // list, never null.
      final List<AdsReport> _result = new ArrayList<AdsReport>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AdsReport _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpLoginName;
        if (_cursor.isNull(_cursorIndexOfLoginName)) {
          _tmpLoginName = null;
        } else {
          _tmpLoginName = _cursor.getString(_cursorIndexOfLoginName);
        }
        final String _tmpAPPAdvertisementId;
        if (_cursor.isNull(_cursorIndexOfAPPAdvertisementId)) {
          _tmpAPPAdvertisementId = null;
        } else {
          _tmpAPPAdvertisementId = _cursor.getString(_cursorIndexOfAPPAdvertisementId);
        }
        final String _tmpAPPAdvertisementItemId;
        if (_cursor.isNull(_cursorIndexOfAPPAdvertisementItemId)) {
          _tmpAPPAdvertisementItemId = null;
        } else {
          _tmpAPPAdvertisementItemId = _cursor.getString(_cursorIndexOfAPPAdvertisementItemId);
        }
        final int _tmpPlayTimeSecond = _cursor.getInt(_cursorIndexOfPlayTimeSecond);
        final Date _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          // The stored long goes back through fromTimestamp. A NULL column yields a null Date
          // without calling the converter.
          _tmpCreateTime = __dateConverter.fromTimestamp(_cursor.getLong(_cursorIndexOfCreateTime));
        }
        final boolean _tmpIsClick = _cursor.getInt(_cursorIndexOfIsClick) != 0;
        final boolean _tmpIsSkin = _cursor.getInt(_cursorIndexOfIsSkin) != 0;
        final boolean _tmpIsAutoEnd = _cursor.getInt(_cursorIndexOfIsAutoEnd) != 0;
        final String _tmpLanguage;
        if (_cursor.isNull(_cursorIndexOfLanguage)) {
          _tmpLanguage = null;
        } else {
          _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        }
        final double _tmpLocationMatchLatitude = _cursor.getDouble(_cursorIndexOfLocationMatchLatitude);
        final double _tmpLocationMatchLongitude = _cursor.getDouble(_cursorIndexOfLocationMatchLongitude);
        final boolean _tmpIsSubmit = _cursor.getInt(_cursorIndexOfIsSubmit) != 0;
        // Constructor arguments come in the same order as the INSERT columns, so adding a column
        // means changing bind and this call together.
        _item = new AdsReport(_tmpId,_tmpLoginName,_tmpAPPAdvertisementId,_tmpAPPAdvertisementItemId,_tmpPlayTimeSecond,_tmpCreateTime,_tmpIsClick,_tmpIsSkin,_tmpIsAutoEnd,_tmpLanguage,_tmpLocationMatchLatitude,_tmpLocationMatchLongitude,_tmpIsSubmit);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs on both normal return and exception, so the acquired query is always released
      // once.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteSubmitted(final long time) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released only after it ends, in
    // finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSubmitted.acquire();
    int _argIndex = 1;
    // The comparison in SQL is plain integer, so time must be on the same scale as the values
    // toTimestamp wrote into CreateTime.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSubmitted.release(_stmt);
    }
  }

  @Override
  public void delete(final List<AdsReport> reports) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each report is deleted by its _id inside this one transaction. An empty list commits with
      // no change, and if any delete throws, the whole batch rolls back.
      __deletionAdapterOfAdsReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
