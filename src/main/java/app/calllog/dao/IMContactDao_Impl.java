/*
 * IMContactDao implementation in the form Room generates: bulk upserts into IMContact and a read of
 * every row.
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

import com.jalvifen.zenvafen3.entity.IMContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No column holds a date, so this class has no converter. Each write opens its own transaction,
 * and getAll reads without one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IMContactDao_Impl implements IMContactDao {
  private final RoomDatabase __db;

  // OR REPLACE means a contact whose _id already exists overwrites the stored one rather than
  // failing the batch.
  private final EntityInsertionAdapter<IMContact> __insertionAdapterOfIMContact;

  // This reused statement empties the table; deleteAll acquires it and releases it in finally
  // around each run.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public IMContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIMContact = new EntityInsertionAdapter<IMContact>(__db) {
      @Override
      public String createQuery() {
        // Six placeholders follow the column order. _id is a string here, so a null id is bound as
        // NULL and no nullif step applies.
        return "INSERT OR REPLACE INTO `IMContact` (`_id`,`YIM_Id`,`Type`,`ImageId`,`isDevice`,`Nickname`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IMContact value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getYIM_Id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getYIM_Id());
        }
        // Type is an int bound as a long, and the following line stores isDevice as 1 or 0.
        stmt.bindLong(3, value.getType());
        if (value.getImageId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageId());
        }
        final int _tmp_5 = value.isDevice() ? 1 : 0;
        stmt.bindLong(5, _tmp_5);
        if (value.getNickname() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNickname());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM IMContact";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final List<IMContact> imContacts) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction: all contacts are stored or, if one fails,
      // none are. An empty list commits with no change.
      __insertionAdapterOfIMContact.insert(imContacts);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<IMContact> getAll() {
    // The query has no WHERE and no ORDER BY, so every row comes back in whatever order SQLite
    // yields.
    final String _sql = "SELECT * FROM IMContact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfYIMId = CursorUtil.getColumnIndexOrThrow(_cursor, "YIM_Id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "ImageId");
      final int _cursorIndexOfIsDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "isDevice");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "Nickname");
      // The list is pre-sized to the row count and is empty, never null, for an empty table.
      final List<IMContact> _result = new ArrayList<IMContact>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final IMContact _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpYIMId;
        if (_cursor.isNull(_cursorIndexOfYIMId)) {
          _tmpYIMId = null;
        } else {
          _tmpYIMId = _cursor.getString(_cursorIndexOfYIMId);
        }
        final int _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpImageId;
        if (_cursor.isNull(_cursorIndexOfImageId)) {
          _tmpImageId = null;
        } else {
          _tmpImageId = _cursor.getString(_cursorIndexOfImageId);
        }
        // Any nonzero stored value reads as true, which matches the 1 or 0 written on insert.
        final boolean _tmpIsDevice = _cursor.getInt(_cursorIndexOfIsDevice) != 0;
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        // The constructor takes only the first four columns, and the next two lines apply isDevice
        // and Nickname through setters. A new column therefore has to be wired into either the
        // constructor call or a setter here.
        _item = new IMContact(_tmpId,_tmpYIMId,_tmpType,_tmpImageId);
        _item.setDevice(_tmpIsDevice);
        _item.setNickname(_tmpNickname);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs on both return and exception, so the cursor is closed and the pooled query
      // released.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // This one statement removes every row. Paired with insertAll, it lets a caller replace the
      // whole contact set, though the two calls run as separate transactions.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
