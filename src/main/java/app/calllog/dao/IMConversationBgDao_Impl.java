/*
 * IMConversationBgDao implementation in the form Room generates: upserts a conversation background
 * and finds one by account and targetId.
 */
package app.calllog.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.jalvifen.zenvafen3.entity.IMConversationBg;

import java.util.Collections;
import java.util.List;

/**
 * A background is changed by inserting it again, which OR REPLACE turns into an overwrite when the
 * row collides on a key. find returns at most one row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IMConversationBgDao_Impl implements IMConversationBgDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IMConversationBg> __insertionAdapterOfIMConversationBg;

  public IMConversationBgDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIMConversationBg = new EntityInsertionAdapter<IMConversationBg>(__db) {
      @Override
      public String createQuery() {
        // _id is listed last, so it binds to placeholder 4. nullif turns an id of 0 into NULL, so
        // 0 is never stored as a literal key.
        return "INSERT OR REPLACE INTO `IMConversationBg` (`account`,`targetId`,`bgPath`,`_id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IMConversationBg value) {
        if (value.getAccount() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAccount());
        }
        if (value.getTargetId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTargetId());
        }
        if (value.getBgPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBgPath());
        }
        // get_id is bound as a long, while find reads _id back with getInt.
        stmt.bindLong(4, value.get_id());
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final IMConversationBg bg) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfIMConversationBg.insert(bg);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public IMConversationBg find(final String account, final String targetId) {
    // Both columns must match exactly. A null argument binds NULL and finds nothing, since = NULL
    // is never true.
    final String _sql = "select * from IMConversationBg where account = ? and targetId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    _argIndex = 2;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, targetId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfBgPath = CursorUtil.getColumnIndexOrThrow(_cursor, "bgPath");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final IMConversationBg _result;
      // Only the first row is mapped. Without an ORDER BY, which row is returned among duplicates
      // is not fixed, and no match returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpAccount;
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _tmpAccount = null;
        } else {
          _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
        }
        final String _tmpTargetId;
        if (_cursor.isNull(_cursorIndexOfTargetId)) {
          _tmpTargetId = null;
        } else {
          _tmpTargetId = _cursor.getString(_cursorIndexOfTargetId);
        }
        final String _tmpBgPath;
        if (_cursor.isNull(_cursorIndexOfBgPath)) {
          _tmpBgPath = null;
        } else {
          _tmpBgPath = _cursor.getString(_cursorIndexOfBgPath);
        }
        final int _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result = new IMConversationBg(_tmpAccount,_tmpTargetId,_tmpBgPath);
        // The constructor takes three values, so the id read from the cursor is applied
        // afterwards. Without this call the returned object would not carry its stored id.
        _result.set_id(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen on every exit path, including an
      // exception during mapping.
      _cursor.close();
      _statement.release();
    }
  }
}
