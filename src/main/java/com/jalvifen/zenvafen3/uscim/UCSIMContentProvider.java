/*
 * Serves reads from the signed-in user's existing local IM database through query. The database
 * file name comes from the user's login name hashed by buildTableName. onCreate opens an
 * SQLiteOpenHelper on that file only when the file already exists and is non-empty. query retries
 * that setup while no helper exists, maps the conversation URI to its table and any other URI to
 * its last path segment, and returns null on any failure. delete, getType, insert and update throw
 * UnsupportedOperationException.
 */
package com.jalvifen.zenvafen3.uscim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.entity.ZenvafenUser;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;

import java.io.File;

public class UCSIMContentProvider extends ContentProvider {
    public static String TAG = "TTT";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only the conversation path under this authority maps to code 1; every other URI takes
        // the default branch in query.
        URI_MATCHER.addURI("com.ucsrtc.im", "conversation", 1);
    }
    /**
     * Stays null until a non-empty database file exists for the current user; query calls onCreate
     * again while it is null.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * 根据当前用户来构造默认的数据库文件名
     */
    public static String buildTableName(String userName) {
        // The result is "M" followed by the upper-cased hash cut to 30 characters, so a
        // 32-character hash gives a 31-character name. If anything throws, the value built so far
        // is returned, which is empty when hashing itself failed.
        String s = "";
        try {
            s = KotlinExtensionsKt.md5(userName).toUpperCase();
            if (s.length() >= 30) {
                s = s.substring(0, 30);
            }
            s = "M" + s;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static File getUserDatabaseFile(Context context) {
        ZenvafenUser tu;
        // When AppConfig has no application context, the user is read from stored preferences
        // instead of the in-memory current user.
        if (AppConfig.getAppContext() == null) {
            tu = AppConfig.readFromPrefs(context, AppConfig.ConfigKey.appUser.key, null, ZenvafenUser.class);
        } else {
            tu = AppConfig.getCurrentUser();
        }
        if (tu != null) {
            File dbFile = context.getDatabasePath("YZXIM_" + buildTableName(tu.getLoginName()) + ".db");
            // Only an existing, non-empty file is returned, so this never leads to a new database
            // being created. Null means there is no user or no usable file.
            if (dbFile != null && dbFile.exists() && dbFile.length() > 0L) {
                return dbFile;
            }
        }
        return null;
    }

    public UCSIMContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // TODO: Implement this to handle requests to insert a new row.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        try {
            File db = getUserDatabaseFile(getContext());
            if (db != null) {
                String dbName = db.getName();
                // Version 1 with empty onCreate and onUpgrade opens the existing file without
                // creating or changing any tables.
                dbHelper = new SQLiteOpenHelper(getContext(), dbName, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {

                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }
                };
            }
            // Returns true even when no file exists yet, so the provider still starts and query
            // can retry later.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db;
        try {
            // If onCreate still finds no file, dbHelper stays null and the next line throws. The
            // catch then makes query return null.
            if (dbHelper == null) {
                onCreate();
            }
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        switch (URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("conversation");
                break;

            default:
                // Any other URI names its table in the last path segment.
                qb.setTables(quoteIdentifier(uri.getLastPathSegment()));
        }
        // Strict mode makes SQLiteQueryBuilder check the selection before it runs the query.
        qb.setStrict(true);

        Cursor c = null;
        // Query errors are printed and leave c null instead of reaching the caller.
        try {
            c = qb.query(db, projection, selection, selectionArgs, null, null,
                    sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (c == null) {
            Log.v(TAG, "UCSIM.query: failed");
        } else {
            // Ties the cursor to change notifications on the requested URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so my"t becomes "my""t" and
     * is read as one identifier. Null passes through unchanged.
     */
    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // TODO: Implement this to handle requests to update one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
