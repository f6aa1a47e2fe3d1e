/*
 * Defines the Room database that creates, checks and opens a SQLite schema of ten tables and hands
 * out one DAO object per table. createOpenHelper wires a RoomOpenHelper whose delegate builds the
 * tables, drops them on destructive migration, compares the schema in the file with the expected
 * column sets and passes lifecycle events to registered callbacks. The schema is written out three
 * times: in createAllTables, in onValidateSchema and in the table list of
 * createInvalidationTracker. All three must agree with each other and with the identity hash. DAO
 * objects are created lazily under a lock on this database, and each receives this instance as its
 * constructor argument.
 */
package com.jalvifen.zenvafen3.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.calllog.dao.AdsReportDao;
import app.calllog.dao.AdsReportDao_Impl;
import app.calllog.dao.GeoLocationDao;
import app.calllog.dao.GeoLocationDao_Impl;
import app.calllog.dao.IMContactDao;
import app.calllog.dao.IMContactDao_Impl;
import app.calllog.dao.IMConversationBgDao;
import app.calllog.dao.IMConversationBgDao_Impl;
import app.calllog.dao.PedometerDataDayDao;
import app.calllog.dao.PedometerDataDayDao_Impl;
import app.calllog.dao.PedometerDataDetailDao;
import app.calllog.dao.PedometerDataDetailDao_Impl;
import app.calllog.dao.WatchCallLogDao;
import app.calllog.dao.WatchCallLogDao_Impl;
import app.calllog.dao.WatchCallUnReadStateDao;
import app.calllog.dao.WatchCallUnReadStateDao_Impl;
import app.calllog.dao.WatchLockScreenRecordDao;
import app.calllog.dao.WatchLockScreenRecordDao_Impl;
import app.calllog.dao.WatchSmsDao;
import app.calllog.dao.WatchSmsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database whose getters each return one cached DAO implementation. Every DAO receives
 * this instance, so its queries run through the open helper built by createOpenHelper.
 */
@SuppressWarnings({
  "unchecked",
  "deprecation"
})
public final class AppDatabase_Impl extends AppDatabase {
  // Each of these volatile fields caches one DAO implementation and stays null until its getter
  // first runs. Volatile lets the unlocked null check in the getters see a fully built object
  // written by another thread. This one holds the IMContactDao instance.
  private volatile IMContactDao _imContactDao;

  // Holds the IMConversationBgDao instance, filled by getConversationBgDao.
  private volatile IMConversationBgDao _conversationBgDao;

  // Holds the WatchCallLogDao instance, filled by getWatchCallLogDao.
  private volatile WatchCallLogDao _watchCallLogDao;

  // Holds the WatchSmsDao instance, filled by getWatchSmsDao.
  private volatile WatchSmsDao _watchSmsDao;

  // Holds the PedometerDataDayDao instance, filled by getPedometerDataDayDao.
  private volatile PedometerDataDayDao _pedometerDataDayDao;

  // Holds the PedometerDataDetailDao instance, filled by getPedometerDataDetailDao.
  private volatile PedometerDataDetailDao _pedometerDataDetailDao;

  private volatile GeoLocationDao _geoLocationDao;

  // Holds the WatchLockScreenRecordDao instance, filled by getLockScreenRecordDao.
  private volatile WatchLockScreenRecordDao _lockScreenRecordDao;

  // Holds the WatchCallUnReadStateDao instance, filled by getUnReadStateDao.
  private volatile WatchCallUnReadStateDao _unReadStateDao;

  private volatile AdsReportDao _adsReportDao;

  // Builds the SupportSQLiteOpenHelper Room uses for the database file. Nothing touches the file
  // here; the delegate methods run later, when the helper first opens the database.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is created with schema version 8, which RoomOpenHelper compares with the file's
    // version to choose between create, migrate or plain open. The two strings at the end of the
    // constructor are the identity hash and a legacy hash. The first must equal the value written
    // into room_master_table below, or the identity check on open fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      // Runs on a fresh file and again after dropAllTables during a destructive migration. IF NOT
      // EXISTS keeps a rerun from failing on a table that is still present.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `IMContact` (`_id` TEXT NOT NULL, `YIM_Id` TEXT, `Type` INTEGER NOT NULL, `ImageId` TEXT, `isDevice` INTEGER NOT NULL, `Nickname` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        // Tables with an INTEGER PRIMARY KEY AUTOINCREMENT column get their ids from SQLite, and
        // those ids are never reused after deletes. This applies to this table, GeoLocation and
        // WatchLockScreenRecord. The TEXT keys of the other tables must be supplied by the caller
        // on insert.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `IMConversationBg` (`account` TEXT NOT NULL, `targetId` TEXT NOT NULL, `bgPath` TEXT NOT NULL, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Columns written without NOT NULL, such as CreateTime here, must also be declared
        // nullable in onValidateSchema. A mismatch in either direction makes validation fail for
        // this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WatchSMS` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `Type` INTEGER NOT NULL, `TelNo` TEXT NOT NULL, `SMS_Context` TEXT NOT NULL, `CreateTime` INTEGER, `ReadUsers` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WatchCallLog` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `Type` INTEGER NOT NULL, `TelNo` TEXT NOT NULL, `Duration_Second` INTEGER NOT NULL, `CreateTime` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PedometerDataDay` (`_id` TEXT NOT NULL, `Serialnumber` TEXT NOT NULL, `Steps` INTEGER NOT NULL, `Duration` INTEGER NOT NULL, `Calorie` INTEGER NOT NULL, `Date` INTEGER, `StartStepTime` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PedometerDataDetail` (`_id` TEXT NOT NULL, `Serialnumber` TEXT NOT NULL, `Steps` INTEGER NOT NULL, `Date` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GeoLocation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `time` INTEGER, `addr` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WatchLockScreenRecord` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serialnumber` TEXT NOT NULL, `user` TEXT NOT NULL, `errorCount` INTEGER NOT NULL, `time` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WatchCallUnReadState` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `UnReadUsers` TEXT NOT NULL, `CreateTime` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AdsReport` (`_id` TEXT NOT NULL, `LoginName` TEXT NOT NULL, `APP_Advertisement_id` TEXT NOT NULL, `APP_Advertisement_item_id` TEXT NOT NULL, `PlayTimeSecond` INTEGER NOT NULL, `CreateTime` INTEGER, `IsClick` INTEGER NOT NULL, `IsSkin` INTEGER NOT NULL, `Is_Auto_End` INTEGER NOT NULL, `language` TEXT NOT NULL, `LocationMatch_latitude` REAL NOT NULL, `LocationMatch_longitude` REAL NOT NULL, `isSubmit` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        // The master table records the schema identity hash that is checked when the database
        // opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row. Recreating the tables
        // therefore overwrites the stored hash instead of adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd78e86f4978a18bb8bfbabb9b0619db2')");
      }

      // Used for destructive migration. It drops all ten entity tables but leaves
      // room_master_table, whose row createAllTables then replaces.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `IMContact`");
        _db.execSQL("DROP TABLE IF EXISTS `IMConversationBg`");
        _db.execSQL("DROP TABLE IF EXISTS `WatchSMS`");
        _db.execSQL("DROP TABLE IF EXISTS `WatchCallLog`");
        _db.execSQL("DROP TABLE IF EXISTS `PedometerDataDay`");
        _db.execSQL("DROP TABLE IF EXISTS `PedometerDataDetail`");
        _db.execSQL("DROP TABLE IF EXISTS `GeoLocation`");
        _db.execSQL("DROP TABLE IF EXISTS `WatchLockScreenRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `WatchCallUnReadState`");
        _db.execSQL("DROP TABLE IF EXISTS `AdsReport`");
        // Callbacks hear about the drop only after every table is gone, so any work they do sees
        // an empty schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after the tables exist, so registered callbacks can seed or adjust a freshly
      // created database.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs every time the file is opened, after any creation or migration has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker and the callbacks run, because both may go through
        // it. Reversing the order would hand them an unset database.
        mDatabase = _db;
        // Installs the tracking behind the InvalidationTracker built in createInvalidationTracker,
        // so writes to the listed tables reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes FTS sync triggers before migrations alter tables. No table created above is an FTS
      // table, so this schema itself adds none.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares each expected table description with what TableInfo.read finds in the file and
      // returns a failure for the first table that differs; later tables are not checked.
      // RoomOpenHelper calls this after creating or migrating the tables, and a false result stops
      // the open with the message built here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, declared type, not-null flag, primary key position, default
        // value and origin. The key position is 1 for the single key column and 0 for the others.
        // For example, `_id` is TEXT, NOT NULL and the first key column, while YIM_Id is nullable
        // TEXT, matching the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsIMContact = new HashMap<String, TableInfo.Column>(6);
        _columnsIMContact.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMContact.put("YIM_Id", new TableInfo.Column("YIM_Id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMContact.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMContact.put("ImageId", new TableInfo.Column("ImageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMContact.put("isDevice", new TableInfo.Column("isDevice", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMContact.put("Nickname", new TableInfo.Column("Nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIMContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIMContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIMContact = new TableInfo("IMContact", _columnsIMContact, _foreignKeysIMContact, _indicesIMContact);
        // Reads the columns, foreign keys and indices the file actually holds. Every expected
        // foreign key and index set here is empty, so an index added to this table outside this
        // schema would also fail the comparison.
        final TableInfo _existingIMContact = TableInfo.read(_db, "IMContact");
        // Worked case: if Nickname had been created without NOT NULL, the column read back has
        // notNull false. equals then returns false, and the open fails with the text below.
        if (! _infoIMContact.equals(_existingIMContact)) {
          // The message names the table, its entity class and both descriptions, so a log shows
          // which column differs.
          return new RoomOpenHelper.ValidationResult(false, "IMContact(com.jalvifen.zenvafen3.entity.IMContact).\n"
                  + " Expected:\n" + _infoIMContact + "\n"
                  + " Found:\n" + _existingIMContact);
        }
        // Columns are keyed by name in a map, so putting `_id` last does not matter. Its key
        // position of 1 is what marks it as the primary key.
        final HashMap<String, TableInfo.Column> _columnsIMConversationBg = new HashMap<String, TableInfo.Column>(4);
        _columnsIMConversationBg.put("account", new TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMConversationBg.put("targetId", new TableInfo.Column("targetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMConversationBg.put("bgPath", new TableInfo.Column("bgPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIMConversationBg.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIMConversationBg = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIMConversationBg = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIMConversationBg = new TableInfo("IMConversationBg", _columnsIMConversationBg, _foreignKeysIMConversationBg, _indicesIMConversationBg);
        final TableInfo _existingIMConversationBg = TableInfo.read(_db, "IMConversationBg");
        if (! _infoIMConversationBg.equals(_existingIMConversationBg)) {
          return new RoomOpenHelper.ValidationResult(false, "IMConversationBg(com.jalvifen.zenvafen3.entity.IMConversationBg).\n"
                  + " Expected:\n" + _infoIMConversationBg + "\n"
                  + " Found:\n" + _existingIMConversationBg);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchSMS = new HashMap<String, TableInfo.Column>(7);
        _columnsWatchSMS.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("SerialNumber", new TableInfo.Column("SerialNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("TelNo", new TableInfo.Column("TelNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("SMS_Context", new TableInfo.Column("SMS_Context", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchSMS.put("ReadUsers", new TableInfo.Column("ReadUsers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchSMS = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchSMS = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchSMS = new TableInfo("WatchSMS", _columnsWatchSMS, _foreignKeysWatchSMS, _indicesWatchSMS);
        final TableInfo _existingWatchSMS = TableInfo.read(_db, "WatchSMS");
        if (! _infoWatchSMS.equals(_existingWatchSMS)) {
          return new RoomOpenHelper.ValidationResult(false, "WatchSMS(com.jalvifen.zenvafen3.entity.WatchSMS).\n"
                  + " Expected:\n" + _infoWatchSMS + "\n"
                  + " Found:\n" + _existingWatchSMS);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchCallLog = new HashMap<String, TableInfo.Column>(6);
        _columnsWatchCallLog.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallLog.put("SerialNumber", new TableInfo.Column("SerialNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallLog.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallLog.put("TelNo", new TableInfo.Column("TelNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallLog.put("Duration_Second", new TableInfo.Column("Duration_Second", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallLog.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchCallLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchCallLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchCallLog = new TableInfo("WatchCallLog", _columnsWatchCallLog, _foreignKeysWatchCallLog, _indicesWatchCallLog);
        final TableInfo _existingWatchCallLog = TableInfo.read(_db, "WatchCallLog");
        if (! _infoWatchCallLog.equals(_existingWatchCallLog)) {
          return new RoomOpenHelper.ValidationResult(false, "WatchCallLog(com.jalvifen.zenvafen3.entity.WatchCallLog).\n"
                  + " Expected:\n" + _infoWatchCallLog + "\n"
                  + " Found:\n" + _existingWatchCallLog);
        }
        final HashMap<String, TableInfo.Column> _columnsPedometerDataDay = new HashMap<String, TableInfo.Column>(7);
        _columnsPedometerDataDay.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("Serialnumber", new TableInfo.Column("Serialnumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("Steps", new TableInfo.Column("Steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("Duration", new TableInfo.Column("Duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("Calorie", new TableInfo.Column("Calorie", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDay.put("StartStepTime", new TableInfo.Column("StartStepTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPedometerDataDay = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPedometerDataDay = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPedometerDataDay = new TableInfo("PedometerDataDay", _columnsPedometerDataDay, _foreignKeysPedometerDataDay, _indicesPedometerDataDay);
        final TableInfo _existingPedometerDataDay = TableInfo.read(_db, "PedometerDataDay");
        if (! _infoPedometerDataDay.equals(_existingPedometerDataDay)) {
          return new RoomOpenHelper.ValidationResult(false, "PedometerDataDay(com.jalvifen.zenvafen3.entity.PedometerDataDay).\n"
                  + " Expected:\n" + _infoPedometerDataDay + "\n"
                  + " Found:\n" + _existingPedometerDataDay);
        }
        final HashMap<String, TableInfo.Column> _columnsPedometerDataDetail = new HashMap<String, TableInfo.Column>(4);
        _columnsPedometerDataDetail.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDetail.put("Serialnumber", new TableInfo.Column("Serialnumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDetail.put("Steps", new TableInfo.Column("Steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPedometerDataDetail.put("Date", new TableInfo.Column("Date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPedometerDataDetail = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPedometerDataDetail = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPedometerDataDetail = new TableInfo("PedometerDataDetail", _columnsPedometerDataDetail, _foreignKeysPedometerDataDetail, _indicesPedometerDataDetail);
        final TableInfo _existingPedometerDataDetail = TableInfo.read(_db, "PedometerDataDetail");
        if (! _infoPedometerDataDetail.equals(_existingPedometerDataDetail)) {
          return new RoomOpenHelper.ValidationResult(false, "PedometerDataDetail(com.jalvifen.zenvafen3.entity.PedometerDataDetail).\n"
                  + " Expected:\n" + _infoPedometerDataDetail + "\n"
                  + " Found:\n" + _existingPedometerDataDetail);
        }
        // lat and lng are REAL and NOT NULL while time is nullable INTEGER, exactly as in the
        // GeoLocation CREATE statement; changing one side alone breaks validation.
        final HashMap<String, TableInfo.Column> _columnsGeoLocation = new HashMap<String, TableInfo.Column>(5);
        _columnsGeoLocation.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoLocation.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoLocation.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoLocation.put("addr", new TableInfo.Column("addr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeoLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeoLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeoLocation = new TableInfo("GeoLocation", _columnsGeoLocation, _foreignKeysGeoLocation, _indicesGeoLocation);
        final TableInfo _existingGeoLocation = TableInfo.read(_db, "GeoLocation");
        if (! _infoGeoLocation.equals(_existingGeoLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "GeoLocation(com.jalvifen.zenvafen3.entity.GeoLocation).\n"
                  + " Expected:\n" + _infoGeoLocation + "\n"
                  + " Found:\n" + _existingGeoLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchLockScreenRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsWatchLockScreenRecord.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchLockScreenRecord.put("serialnumber", new TableInfo.Column("serialnumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchLockScreenRecord.put("user", new TableInfo.Column("user", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchLockScreenRecord.put("errorCount", new TableInfo.Column("errorCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchLockScreenRecord.put("time", new TableInfo.Column("time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchLockScreenRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchLockScreenRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchLockScreenRecord = new TableInfo("WatchLockScreenRecord", _columnsWatchLockScreenRecord, _foreignKeysWatchLockScreenRecord, _indicesWatchLockScreenRecord);
        final TableInfo _existingWatchLockScreenRecord = TableInfo.read(_db, "WatchLockScreenRecord");
        if (! _infoWatchLockScreenRecord.equals(_existingWatchLockScreenRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "WatchLockScreenRecord(com.jalvifen.zenvafen3.entity.WatchLockScreenRecord).\n"
                  + " Expected:\n" + _infoWatchLockScreenRecord + "\n"
                  + " Found:\n" + _existingWatchLockScreenRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsWatchCallUnReadState = new HashMap<String, TableInfo.Column>(4);
        _columnsWatchCallUnReadState.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallUnReadState.put("SerialNumber", new TableInfo.Column("SerialNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallUnReadState.put("UnReadUsers", new TableInfo.Column("UnReadUsers", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWatchCallUnReadState.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWatchCallUnReadState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWatchCallUnReadState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWatchCallUnReadState = new TableInfo("WatchCallUnReadState", _columnsWatchCallUnReadState, _foreignKeysWatchCallUnReadState, _indicesWatchCallUnReadState);
        final TableInfo _existingWatchCallUnReadState = TableInfo.read(_db, "WatchCallUnReadState");
        if (! _infoWatchCallUnReadState.equals(_existingWatchCallUnReadState)) {
          return new RoomOpenHelper.ValidationResult(false, "WatchCallUnReadState(com.jalvifen.zenvafen3.entity.WatchCallUnReadState).\n"
                  + " Expected:\n" + _infoWatchCallUnReadState + "\n"
                  + " Found:\n" + _existingWatchCallUnReadState);
        }
        // AdsReport has thirteen columns, and the map is sized to match. Its entity class sits in
        // a different package from the others, as the failure message shows.
        final HashMap<String, TableInfo.Column> _columnsAdsReport = new HashMap<String, TableInfo.Column>(13);
        _columnsAdsReport.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("LoginName", new TableInfo.Column("LoginName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("APP_Advertisement_id", new TableInfo.Column("APP_Advertisement_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("APP_Advertisement_item_id", new TableInfo.Column("APP_Advertisement_item_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("PlayTimeSecond", new TableInfo.Column("PlayTimeSecond", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("IsClick", new TableInfo.Column("IsClick", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("IsSkin", new TableInfo.Column("IsSkin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("Is_Auto_End", new TableInfo.Column("Is_Auto_End", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("LocationMatch_latitude", new TableInfo.Column("LocationMatch_latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("LocationMatch_longitude", new TableInfo.Column("LocationMatch_longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdsReport.put("isSubmit", new TableInfo.Column("isSubmit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdsReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdsReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdsReport = new TableInfo("AdsReport", _columnsAdsReport, _foreignKeysAdsReport, _indicesAdsReport);
        final TableInfo _existingAdsReport = TableInfo.read(_db, "AdsReport");
        if (! _infoAdsReport.equals(_existingAdsReport)) {
          return new RoomOpenHelper.ValidationResult(false, "AdsReport(com.jalvifen.zenvafen3.ads.AdsReport).\n"
                  + " Expected:\n" + _infoAdsReport + "\n"
                  + " Found:\n" + _existingAdsReport);
        }
        // Reached only when all ten tables matched; a success result carries no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Left empty because, with no FTS tables and no views, nothing needs rebuilding after
      // migrations.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "d78e86f4978a18bb8bfbabb9b0619db2", "551bc78514067c3c288dd6763695e22e");
    // The helper configuration carries the context, the file name from the Room configuration and
    // the callback above. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
      .name(configuration.name)
      .callback(_openCallback)
      .build();
    // The factory from the Room configuration chooses the SQLite helper implementation, and this
    // method returns whatever it builds.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tells the InvalidationTracker which tables to watch. The shadow-table and view maps are empty
  // because the schema has no FTS tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table from createAllTables must appear here; a table left out would never notify
    // observers of its changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "IMContact","IMConversationBg","WatchSMS","WatchCallLog","PedometerDataDay","PedometerDataDetail","GeoLocation","WatchLockScreenRecord","WatchCallUnReadState","AdsReport");
  }

  // Deletes every row of every table but keeps the schema and the stored identity hash.
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the builder allowed main-thread queries, since the
    // deletes and VACUUM can take long.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All ten deletes share one transaction, so a failure leaves every table unchanged. No table
      // declares foreign keys, so the delete order carries no constraint.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `IMContact`");
      _db.execSQL("DELETE FROM `IMConversationBg`");
      _db.execSQL("DELETE FROM `WatchSMS`");
      _db.execSQL("DELETE FROM `WatchCallLog`");
      _db.execSQL("DELETE FROM `PedometerDataDay`");
      _db.execSQL("DELETE FROM `PedometerDataDetail`");
      // DELETE does not reset AUTOINCREMENT counters. If GeoLocation held ids 1 to 5, the first
      // insert after clearing still gets 6.
      _db.execSQL("DELETE FROM `GeoLocation`");
      _db.execSQL("DELETE FROM `WatchLockScreenRecord`");
      _db.execSQL("DELETE FROM `WatchCallUnReadState`");
      _db.execSQL("DELETE FROM `AdsReport`");
      // Success is marked only after the last delete. If any statement throws, endTransaction
      // rolls all of them back.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction in every case before the maintenance steps, which must not run inside
      // it.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages into the main file. The cursor is closed at once
      // because its rows are not needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still has an outer
      // transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the class list returned by a static method of its implementation.
  // Room uses this map to match the type converters each DAO requires against those supplied to
  // the builder.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(IMContactDao.class, IMContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(IMConversationBgDao.class, IMConversationBgDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchCallLogDao.class, WatchCallLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchSmsDao.class, WatchSmsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PedometerDataDayDao.class, PedometerDataDayDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PedometerDataDetailDao.class, PedometerDataDetailDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GeoLocationDao.class, GeoLocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchLockScreenRecordDao.class, WatchLockScreenRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchCallUnReadStateDao.class, WatchCallUnReadStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AdsReportDao.class, AdsReportDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked lazy creation of the single IMContactDao_Impl. The first read skips the lock
  // once the field is set. The second check inside the lock stops two threads that both saw null
  // from each building an instance. Every getter locks on this same object, so first calls to
  // different getters wait for each other.
  @Override
  public IMContactDao getImContactDao() {
    if (_imContactDao != null) {
      return _imContactDao;
    } else {
      synchronized(this) {
        if(_imContactDao == null) {
          _imContactDao = new IMContactDao_Impl(this);
        }
        // Returning inside the lock gives every caller the instance stored by whichever thread got
        // there first.
        return _imContactDao;
      }
    }
  }

  // Same lazy pattern, returning the single IMConversationBgDao_Impl kept in _conversationBgDao.
  @Override
  public IMConversationBgDao getConversationBgDao() {
    if (_conversationBgDao != null) {
      return _conversationBgDao;
    } else {
      synchronized(this) {
        if(_conversationBgDao == null) {
          _conversationBgDao = new IMConversationBgDao_Impl(this);
        }
        return _conversationBgDao;
      }
    }
  }

  // Same lazy pattern, returning the single WatchCallLogDao_Impl kept in _watchCallLogDao.
  @Override
  public WatchCallLogDao getWatchCallLogDao() {
    if (_watchCallLogDao != null) {
      return _watchCallLogDao;
    } else {
      synchronized(this) {
        if(_watchCallLogDao == null) {
          _watchCallLogDao = new WatchCallLogDao_Impl(this);
        }
        return _watchCallLogDao;
      }
    }
  }

  // Same lazy pattern, returning the single WatchSmsDao_Impl kept in _watchSmsDao.
  @Override
  public WatchSmsDao getWatchSmsDao() {
    if (_watchSmsDao != null) {
      return _watchSmsDao;
    } else {
      synchronized(this) {
        if(_watchSmsDao == null) {
          _watchSmsDao = new WatchSmsDao_Impl(this);
        }
        return _watchSmsDao;
      }
    }
  }

  // Same lazy pattern, returning the single PedometerDataDayDao_Impl kept in _pedometerDataDayDao.
  @Override
  public PedometerDataDayDao getPedometerDataDayDao() {
    if (_pedometerDataDayDao != null) {
      return _pedometerDataDayDao;
    } else {
      synchronized(this) {
        if(_pedometerDataDayDao == null) {
          _pedometerDataDayDao = new PedometerDataDayDao_Impl(this);
        }
        return _pedometerDataDayDao;
      }
    }
  }

  // Same lazy pattern, returning the single PedometerDataDetailDao_Impl kept in
  // _pedometerDataDetailDao.
  @Override
  public PedometerDataDetailDao getPedometerDataDetailDao() {
    if (_pedometerDataDetailDao != null) {
      return _pedometerDataDetailDao;
    } else {
      synchronized(this) {
        if(_pedometerDataDetailDao == null) {
          _pedometerDataDetailDao = new PedometerDataDetailDao_Impl(this);
        }
        return _pedometerDataDetailDao;
      }
    }
  }

  // Same lazy pattern, returning the single GeoLocationDao_Impl kept in _geoLocationDao.
  @Override
  public GeoLocationDao getGeoLocationDao() {
    if (_geoLocationDao != null) {
      return _geoLocationDao;
    } else {
      synchronized(this) {
        if(_geoLocationDao == null) {
          _geoLocationDao = new GeoLocationDao_Impl(this);
        }
        return _geoLocationDao;
      }
    }
  }

  // Same lazy pattern, returning the single WatchLockScreenRecordDao_Impl kept in
  // _lockScreenRecordDao.
  @Override
  public WatchLockScreenRecordDao getLockScreenRecordDao() {
    if (_lockScreenRecordDao != null) {
      return _lockScreenRecordDao;
    } else {
      synchronized(this) {
        if(_lockScreenRecordDao == null) {
          _lockScreenRecordDao = new WatchLockScreenRecordDao_Impl(this);
        }
        return _lockScreenRecordDao;
      }
    }
  }

  // Same lazy pattern, returning the single WatchCallUnReadStateDao_Impl kept in
  // _unReadStateDao.
  @Override
  public WatchCallUnReadStateDao getUnReadStateDao() {
    if (_unReadStateDao != null) {
      return _unReadStateDao;
    } else {
      synchronized(this) {
        if(_unReadStateDao == null) {
          _unReadStateDao = new WatchCallUnReadStateDao_Impl(this);
        }
        return _unReadStateDao;
      }
    }
  }

  // Same lazy pattern, returning the single AdsReportDao_Impl. Once created, it is kept for as
  // long as this database object lives.
  @Override
  public AdsReportDao getAdsReportDao() {
    if (_adsReportDao != null) {
      return _adsReportDao;
    } else {
      synchronized(this) {
        if(_adsReportDao == null) {
          _adsReportDao = new AdsReportDao_Impl(this);
        }
        return _adsReportDao;
      }
    }
  }
}
