/*
 * Defines the Room database for ten entity tables at schema version 8 and hands out one shared
 * instance. getDatabase builds that instance on its first call and returns the same one
 * afterwards. buildDatabase registers a chain of migrations so a file at any version from 1 to 7
 * is carried forward one step at a time to 8. clearDeviceData uses the shared instance to delete
 * the rows stored for one serial value.
 */
package com.jalvifen.zenvafen3.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalvifen.zenvafen3.ads.AdsReport
import com.jalvifen.zenvafen3.entity.GeoLocation
import com.jalvifen.zenvafen3.entity.IMContact
import com.jalvifen.zenvafen3.entity.IMConversationBg
import com.jalvifen.zenvafen3.entity.PedometerDataDay
import com.jalvifen.zenvafen3.entity.PedometerDataDetail
import com.jalvifen.zenvafen3.entity.WatchCallLog
import com.jalvifen.zenvafen3.entity.WatchCallUnReadState
import com.jalvifen.zenvafen3.entity.WatchLockScreenRecord
import com.jalvifen.zenvafen3.entity.WatchSMS
import app.calllog.dao.AdsReportDao
import app.calllog.dao.GeoLocationDao
import app.calllog.dao.IMContactDao
import app.calllog.dao.IMConversationBgDao
import app.calllog.dao.PedometerDataDayDao
import app.calllog.dao.PedometerDataDetailDao
import app.calllog.dao.WatchCallLogDao
import app.calllog.dao.WatchCallUnReadStateDao
import app.calllog.dao.WatchLockScreenRecordDao
import app.calllog.dao.WatchSmsDao

/**
 * Raising version needs a matching Migration registered in buildDatabase, or opening an older file
 * fails. With exportSchema true, Room writes each version's schema out when an export directory is
 * configured.
 */
@Database(
    entities = [IMContact::class, IMConversationBg::class, WatchSMS::class, WatchCallLog::class,
        PedometerDataDay::class, PedometerDataDetail::class, GeoLocation::class, WatchLockScreenRecord::class,
        WatchCallUnReadState::class, AdsReport::class],
    version = 8,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getImContactDao(): IMContactDao
    abstract fun getConversationBgDao(): IMConversationBgDao
    abstract fun getWatchSmsDao(): WatchSmsDao
    abstract fun getWatchCallLogDao(): WatchCallLogDao
    abstract fun getPedometerDataDayDao(): PedometerDataDayDao
    abstract fun getPedometerDataDetailDao(): PedometerDataDetailDao
    abstract fun getGeoLocationDao(): GeoLocationDao
    abstract fun getLockScreenRecordDao(): WatchLockScreenRecordDao
    abstract fun getUnReadStateDao(): WatchCallUnReadStateDao
    abstract fun getAdsReportDao(): AdsReportDao

    companion object {
        /**
         * Volatile, so a thread reading instance outside the lock sees a fully built database once
         * another thread has published it.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the outer null check skips the lock once the database is built.
         * The inner check stops two threads that both saw null from each building one. The context
         * passed on any later call is ignored.
         */
        fun getDatabase(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        fun getInstance(context: Context): AppDatabase = getDatabase(context)

        /**
         * Each step's SQL must give exactly the columns, types, nullability and primary key Room
         * derives from the entity, or Room's schema check throws on open. IF NOT EXISTS lets a
         * step run where the table is already present.
         */
        val migration1To2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `IMConversationBg` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account` TEXT NOT NULL, `targetId` TEXT NOT NULL, `bgPath` TEXT NOT NULL)")
            }
        }


        val migration2To3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Version 3 adds four tables at once. Only CreateTime and Date are nullable.
                database.execSQL("CREATE TABLE IF NOT EXISTS `WatchCallLog` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `Type` INTEGER NOT NULL, `TelNo` TEXT NOT NULL, `Duration_Second` INTEGER NOT NULL, `CreateTime` INTEGER, PRIMARY KEY(`_id`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `WatchSMS` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `Type` INTEGER NOT NULL, `TelNo` TEXT NOT NULL, `SMS_Context` TEXT NOT NULL, `CreateTime` INTEGER, `ReadUsers` TEXT NOT NULL, PRIMARY KEY(`_id`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `PedometerDataDay` (`_id` TEXT NOT NULL, `Serialnumber` TEXT NOT NULL, `Steps` INTEGER NOT NULL, `Duration` INTEGER NOT NULL, `Calorie` INTEGER NOT NULL, `Date` INTEGER, PRIMARY KEY(`_id`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `PedometerDataDetail` (`_id` TEXT NOT NULL, `Serialnumber` TEXT NOT NULL, `Steps` INTEGER NOT NULL, `Date` INTEGER, PRIMARY KEY(`_id`))")
            }
        }

        val migration3To4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `GeoLocation` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `time` INTEGER, `addr` TEXT NOT NULL)")
            }
        }

        val migration4To5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `WatchLockScreenRecord` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serialnumber` TEXT NOT NULL, `user` TEXT NOT NULL, `errorCount` INTEGER NOT NULL, `time` INTEGER)")
            }
        }

        val migration5To6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `WatchCallUnReadState` (`_id` TEXT NOT NULL, `SerialNumber` TEXT NOT NULL, `UnReadUsers` TEXT NOT NULL, `CreateTime` INTEGER, PRIMARY KEY(`_id`))")
            }
        }

        /**
         * PedometerDataDay is recreated rather than altered to add StartStepTime, so daily rows
         * stored before version 7 are lost.
         */
        val migration6To7: Migration = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // A failing DROP, such as when the table is absent, is only logged. The CREATE
                // below still runs and the step completes.
                try {
                    database.execSQL("DROP TABLE PedometerDataDay")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                database.execSQL("CREATE TABLE IF NOT EXISTS `PedometerDataDay` (`_id` TEXT NOT NULL, `Serialnumber` TEXT NOT NULL, `Steps` INTEGER NOT NULL, `Duration` INTEGER NOT NULL, `Calorie` INTEGER NOT NULL, `Date` INTEGER, `StartStepTime` INTEGER, PRIMARY KEY(`_id`))")
            }
        }

        val migration7To8: Migration = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `AdsReport` (`_id` TEXT NOT NULL, `LoginName` TEXT NOT NULL, `APP_Advertisement_id` TEXT NOT NULL, `APP_Advertisement_item_id` TEXT NOT NULL, `PlayTimeSecond` INTEGER NOT NULL, `CreateTime` INTEGER, `IsClick` INTEGER NOT NULL, `IsSkin` INTEGER NOT NULL, `Is_Auto_End` INTEGER NOT NULL, `language` TEXT NOT NULL, `LocationMatch_latitude` REAL NOT NULL, `LocationMatch_longitude` REAL NOT NULL, `isSubmit` INTEGER NOT NULL, PRIMARY KEY(`_id`))")
            }
        }

        /**
         * Each delete runs as its own statement with no surrounding transaction, so an exception
         * partway through leaves the earlier deletes applied. Rows for IMContact,
         * IMConversationBg, GeoLocation and AdsReport are not deleted here.
         */
        fun clearDeviceData(context: Context, dev: String) {
            val db = getDatabase(context)
            db.getWatchCallLogDao().deleteBySerial(dev)
            db.getWatchSmsDao().deleteBySerial(dev)
            db.getWatchSmsDao().deleteConfig(dev)
            db.getUnReadStateDao().deleteBySerial(dev)
            db.getPedometerDataDayDao().deleteBySerial(dev)
            db.getPedometerDataDayDao().deleteConfig(dev)
            db.getLockScreenRecordDao().deleteBySerial(dev)
            db.getWatchCallLogDao().deleteConfig(dev)
            db.getPedometerDataDetailDao().deleteBySerial(dev)
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // Room picks migrations by their start and end version, so the order in addMigrations
            // does not matter. No destructive fallback is set, so a downgrade or a gap in the
            // chain makes opening fail. Renaming AppData.db would leave existing data unopened.
            return Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "AppData.db")
                .addMigrations(
                    migration1To2,
                    migration2To3,
                    migration3To4,
                    migration4To5,
                    migration5To6,
                    migration6To7,
                    migration7To8
                )

                .build()
        }
    }

}
