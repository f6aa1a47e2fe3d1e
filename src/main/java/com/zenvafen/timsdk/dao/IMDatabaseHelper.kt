/*
 * Keeps one SQLite database per user id open through a shared SupportSQLiteOpenHelper and maps
 * entity objects to and from rows of TableSchema tables by reflection. openDatabase must run
 * first: it closes any previous user's helper, builds a new one and opens it at once so the schema
 * callback runs. Every data method reads the shared helper and returns false, an empty list or -1
 * when none is open. Writes turn each column's field into ContentValues and then insert or update
 * by primary key. Reads build a fresh entity per cursor row.
 */
package com.zenvafen.timsdk.dao

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.zenvafen.timsdk.SNSMediaFileAutoClearService
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.DaoKeys.ChatMessageColumns
import com.zenvafen.timsdk.dao.DaoKeys.ColumnField as Column
import com.zenvafen.timsdk.dao.DaoKeys.FavoriteColumns
import com.zenvafen.timsdk.dao.DaoKeys.FriendColumns
import com.zenvafen.timsdk.dao.DaoKeys.GreetingCardColumns
import com.zenvafen.timsdk.dao.DaoKeys.GroupChatColumns
import com.zenvafen.timsdk.dao.DaoKeys.ImUserColumns
import com.zenvafen.timsdk.dao.DaoKeys.OAuthInfoColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsCommentColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsDashBoardColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsMediaColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsPraiseColumns
import com.zenvafen.timsdk.dao.DaoKeys.TableSchema
import com.zenvafen.timsdk.dao.DaoKeys.VoipCallColumns
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.SqliteEntity
import java.util.Date

@SuppressLint("Range")
class IMDatabaseHelper {
    /**
     * All state lives in this companion, so the whole process has at most one open database, the
     * one belonging to currentUserId.
     */
    companion object {
        /**
         * The file name is this prefix, an underscore and the user id, so user id "42" opens
         * "IMData__42", with two underscores because the prefix already ends in one.
         */
        private var DB_NAME_PREFIX = "IMData_"
        /**
         * Raising this value makes onUpgrade step from the stored version up to this one, and each
         * step needs its own case in that method's when.
         */
        private const val DATABASE_VERSION = 12
        /**
         * An empty value means no database is open; openDatabase compares it with the requested id
         * to decide whether to reopen.
         */
        private var currentUserId = ""
        /**
         * Returns null before the first openDatabase and after closeDatabase.
         */
        fun getOpenHelper() = helper

        /***
         * Sets a factory that creates the open helper from a configuration;
         * without one, FrameworkSQLiteOpenHelperFactory is used.
         */
        fun setHelperFactory(wrapper: (configuration: SupportSQLiteOpenHelper.Configuration) -> SupportSQLiteOpenHelper){
            // The factory is read only when openDatabase builds a helper for a different user, so
            // setting it does not change a helper that is already open.
            helperFactory = wrapper
        }

        /**
         * A null factory, or one that returns null, makes openDatabase fall back to
         * FrameworkSQLiteOpenHelperFactory.
         */
        private var helperFactory: ((configuration: SupportSQLiteOpenHelper.Configuration) -> SupportSQLiteOpenHelper)? = null

        /**
         * Only openDatabase replaces this helper and only closeDatabase clears it; every other
         * method reads it at call time.
         */
        private var helper: SupportSQLiteOpenHelper? = null


        /**
         * Synchronized on the companion together with openDatabase, so a switch of user cannot
         * interleave with a close.
         */
        @Synchronized
        fun closeDatabase() {
            // A failing close is only printed, so the state below is always reset.
            try {
                helper?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            TimSdkLog.info("TimSdk", "IMDatabaseHelper closeDatabase $currentUserId")
            // Clearing the id means the next openDatabase reopens even for the same user.
            currentUserId = ""
            // From here on the data methods see no helper and report failure instead of touching a
            // closed database.
            helper = null
        }

        /**
         * One callback instance is shared by every helper built here; its version decides whether
         * onCreate or onUpgrade runs.
         */
        private val callback: SupportSQLiteOpenHelper.Callback =
            object : SupportSQLiteOpenHelper.Callback(DATABASE_VERSION) {
                // Runs only for a new file and creates every table directly at the current schema,
                // including the chat message table for the default session, so onUpgrade does not
                // run after it. Tables for other sessions come later from createTable. No tryAlter
                // guard applies here, so a failing statement fails the open.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    // 尝试创建可能不存在的表格
                    db.execSQL(GroupChatColumns.getCreateSql())
                    db.execSQL(FriendColumns.getCreateSql())
                    db.execSQL(ImUserColumns.getCreateSql())
                    db.execSQL(VoipCallColumns.getCreateSql())
                    db.execSQL(ChatMessageColumns.getCreateSql(DaoKeys.getIsAutoIncrement()))
                    db.execSQL(FavoriteColumns.getCreateSql())
                    db.execSQL(GreetingCardColumns.getCreateSql())
                    db.execSQL(OAuthInfoColumns.getCreateSql())
                    db.execSQL(SnsDashBoardColumns.getCreateSql())
                    db.execSQL(SnsColumns.getCreateSql())
                    db.execSQL(SnsPraiseColumns.getCreateSql())
                    db.execSQL(SnsCommentColumns.getCreateSql())
                    db.execSQL(SnsMediaColumns.getCreateSql())
                    db.execSQL(SnsNotificationColumns.getCreateSql())
                }

                @SuppressLint("Range")
                override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // The base androidx callback throws on downgrade, so opening a file written
                    // with a higher version than DATABASE_VERSION fails.
                    super.onDowngrade(db, oldVersion, newVersion)
                }

                @SuppressLint("Range")
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    TimSdkLog.info(msg = "IMDatabaseHelper onUpgrade($oldVersion --> $newVersion) 数据库升级中...")
                    try {
                        var oldVer = oldVersion
                        while (oldVer < newVersion) {
                            TimSdkLog.info(msg = "IMDatabaseHelper onUpgrade $oldVer --> ${oldVer + 1}")
                            // Versions 3 and 6 have no case, so those steps only advance the
                            // counter.
                            when (oldVer) { // 逐级升级
                                1 -> {
                                    // A failing CREATE here is not wrapped in tryAlter, so it
                                    // reaches the outer catch and ends the upgrade.
                                    db.execSQL(FavoriteColumns.getCreateSql())
                                }
                                2 -> {
                                    // ALTER TABLE ADD COLUMN fails when the column already exists;
                                    // tryAlter keeps such a failure from ending the upgrade loop.
                                    tryAlter {
                                        VoipCallColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnMsgIdField ${columnMsgIdField.dbType} DEFAULT \"\"")
                                        }
                                    }
                                }
                                4 -> {
                                    // Case 5 adds three columns to this table, so on an upgrade
                                    // from 4 or earlier it must already exist when that step runs.
                                    db.execSQL(GreetingCardColumns.getCreateSql())
                                }
                                5 -> {
                                    // All three ALTERs share one tryAlter, so if the first one
                                    // throws, the other two are skipped for this step.
                                    tryAlter {
                                        GreetingCardColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnStateField ${columnStateField.dbType} DEFAULT -1")
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnToUserIdField ${columnToUserIdField.dbType} DEFAULT \"\"")
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnLocalFilePathField ${columnLocalFilePathField.dbType} DEFAULT \"\"")
                                        }
                                    }
                                }
                                7 -> {
                                    tryAlter {
                                        FriendColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnDDTYPField ${columnDDTYPField.dbType} DEFAULT -1")
                                        }
                                    }
                                }
                                8 -> {
                                    // Case 9 onward creates the SNS tables; they follow the OAuth
                                    // table so each step sees the schema the previous step left.
                                    db.execSQL(OAuthInfoColumns.getCreateSql())
                                }
                                9 -> {
                                    db.execSQL(SnsDashBoardColumns.getCreateSql())
                                    db.execSQL(SnsColumns.getCreateSql())
                                    db.execSQL(SnsPraiseColumns.getCreateSql())
                                    db.execSQL(SnsCommentColumns.getCreateSql())
                                    db.execSQL(SnsMediaColumns.getCreateSql())
                                }
                                10 -> {
                                    // The two ALTERs share one guard, so a failure on the praise
                                    // table also skips the column for the comment table.
                                    tryAlter {
                                        SnsPraiseColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnCommentIdField ${columnCommentIdField.dbType} DEFAULT \"\"")
                                        }
                                        SnsCommentColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnReplyCommentIdField ${columnReplyCommentIdField.dbType} DEFAULT \"\"")
                                        }
                                    }
                                }
                                11 -> {
                                    // The table is created before the guarded ALTER; if the CREATE
                                    // fails, the outer catch ends the upgrade and the friend
                                    // column is not added.
                                    db.execSQL(SnsNotificationColumns.getCreateSql())
                                    tryAlter {
                                        FriendColumns.apply {
                                            db.execSQL("ALTER TABLE ${getTableName()} ADD COLUMN $columnReverseStateField ${columnReverseStateField.dbType} DEFAULT -1")
                                        }
                                    }
                                }
                            }
                            // The counter advances after every step, including versions that have
                            // no case.
                            oldVer += 1
                        }
                        TimSdkLog.info(msg = "IMDatabaseHelper onUpgrade 升级完成!!")
                    } catch (e: Exception) {
                        TimSdkLog.error(msg = "IMDatabaseHelper onUpgrade 升级失败: $e")
                    }
                }
            }

        /**
         * Swallows and prints any exception from the block, so one failed statement does not abort
         * the whole upgrade; statements after the failing one inside the same block do not run.
         */
        private inline fun tryAlter(b: () -> Unit) {
            try {
                b()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * An empty id returns null and leaves the current database open. The same id returns the
         * existing helper without reopening it. A different id closes the old helper and opens the
         * new user's file. TimSdk.mContext must be set, or the `!!` throws.
         */
        @SuppressLint("WrongThread")
        @Synchronized
        fun openDatabase(userId: String): SupportSQLiteOpenHelper? {
            if (userId.isEmpty()) return null
            if (currentUserId != userId) {
                TimSdkLog.info(
                    "TimSdk",
                    "IMDatabaseHelper openDatabase close ${DB_NAME_PREFIX}_$currentUserId.db, then open ${DB_NAME_PREFIX}_$userId.db"
                )
                // closeDatabase resets currentUserId, so it must run before the new id is
                // assigned; in the other order the new id would be wiped.
                closeDatabase()
                currentUserId = userId
                val configuration = SupportSQLiteOpenHelper.Configuration.builder(TimSdk.mContext!!)
                    .name("${DB_NAME_PREFIX}_$currentUserId").callback(callback).build()
                // A custom factory is tried first, and a null result falls back to the framework
                // factory.
                helper = helperFactory?.invoke(configuration)
                if (helper == null){
                    helper = FrameworkSQLiteOpenHelperFactory().create(configuration)
                }

                SNSMediaFileAutoClearService.startClear(TimSdk.mContext!!)
                // Reading writableDatabase creates the file and runs onCreate or onUpgrade now. An
                // exception here reaches the caller with currentUserId already set, so a retry
                // with the same id returns this helper without rebuilding it.
                helper?.writableDatabase // 创建完数据库后立即打开
            }
            return helper
        }

        /**
         * An empty sessionId uses getTableName("") and skips table creation. A non-empty one
         * creates the session table first, so its create SQL must also succeed when the table
         * already exists. BaseTMessage items are converted with toSqliteEntity and other items are
         * written as they are.
         */
        fun addAll(table: TableSchema, entityList: List<Any>, sessionId: String): Boolean {
            try {
                if (sessionId.isNotEmpty()) {
                    //手动创建表格
                    if (!createTable(table, sessionId)) return false
                }
                // With no open helper the call returns false before any transaction starts.
                val db = helper?.writableDatabase ?: return false
                var isOk = false
                try {
                    // One transaction covers the whole list, so one failing upsert leaves none of
                    // the rows saved and the method returns false.
                    db.beginTransaction()
                    entityList.forEach {
                        if (it is BaseTMessage) {
                            upsertEntity(db, table, it.toSqliteEntity(), sessionId)
                        } else {
                            upsertEntity(db, table, it, sessionId)
                        }
                    }
                    // Reached only if every upsert succeeded; endTransaction in the finally block
                    // then commits, and otherwise it rolls back.
                    db.setTransactionSuccessful()
                    isOk = true
                } catch (e: Exception) {
                    TimSdkLog.exception("TimSdk", "IMDatabaseHelper.addAll()", e)
                } finally {
                    try {
                        db.endTransaction()
                    } catch (e: Exception) {
                        TimSdkLog.exception("TimSdk", "IMDatabaseHelper.addAll()", e)
                    }
                }
                return isOk
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.addAll()", e)
            }
            return false
        }

        /**
         * Writes a single entity without a transaction. SqliteEntity values are converted with
         * toSqliteEntity first, and the session table is created first when sessionId is not
         * empty.
         */
        fun addOrUpdate(table: TableSchema, entity: Any, sessionId: String = ""): Boolean {
            try {
                if (sessionId.isNotEmpty()) {
                    //手动创建表格
                    if (!createTable(table, sessionId)) return false
                }
                helper?.writableDatabase?.let { db ->
                    if (entity is SqliteEntity) {
                        upsertEntity(db, table, entity.toSqliteEntity() ?: entity, sessionId)
                    } else {
                        upsertEntity(db, table, entity, sessionId)
                    }
                } ?: return false
                return true
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.addOrUpdate()", e)
            }
            return false
        }

        /***
         * 插入或更新实体
         */
        private fun upsertEntity(
            db: SupportSQLiteDatabase, table: TableSchema, entity: Any, sessionId: String
        ) {
            // The primary key's value is read from the entity by reflection and converted with
            // toDbValue; the existence check and the update both use it as the bound argument.
            val primaryKey = table.getPrimaryColumn() as Column<Any, Any>
            val primaryDbValue = primaryKey.toDbValue(primaryKey.entityField[entity])
            val tableName = table.getTableName(sessionId)
            val values = ContentValues()
            fillContentValues(table.getColumns(), entity, values)
            // 有自动增长主键, 且 _id 尚未赋值
            val isNewAutoIncrement = table.getIsAutoIncrement() && (values["_id"] == 0L || values["_id"] == 0)
            var exists = false
            if (!isNewAutoIncrement) {
                // 查询数据库是否存在
                val sql = "SELECT COUNT(*) FROM $tableName WHERE $primaryKey = ?"
                val cursor: Cursor = db.query(sql, arrayOf("$primaryDbValue"))
                cursor.moveToFirst()
                // COUNT(*) always yields one row, so the count value decides; 0 means insert.
                if (cursor.count > 0) {
                    if (cursor.getLong(0) > 0) {
                        exists = true
                    }
                }
                cursor.close()
            }
            if (!exists) {
                var row = -1L
                // Removing _id lets SQLite assign the next row id instead of storing 0.
                if (isNewAutoIncrement) values.remove("_id")
                row = db.insert(tableName, SQLiteDatabase.CONFLICT_NONE, values)
                if (isNewAutoIncrement && row != -1L) {
                    // 有自动增长主键
                    try {
                        // Writes the new row id back as a Long into the primary field. If that
                        // field is not a Long, the reflective set throws, the error is printed and
                        // the field keeps 0.
                        primaryKey.entityField[entity] = row
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // 更新
                db.update(tableName, SQLiteDatabase.CONFLICT_NONE, values, "$primaryKey = ?", arrayOf("$primaryDbValue"))
            }
        }

        /**
         * 手动创建表格
         */
        fun createTable(table: TableSchema, sessionId: String): Boolean {
            // Returns true only when a helper is open and the create SQL ran without error; addAll
            // and addOrUpdate stop and return false otherwise.
            try {
                helper?.writableDatabase?.let { db ->
                    db.execSQL(table.getCreateSql(sessionId))
                    return true
                }
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.createTable()", e)
            }
            return false
        }

        /**
         * getWhere must return a list whose first item is the condition and whose other items are
         * its arguments, for example ["time < ?", "100"]. Without it, the condition is equality on
         * the entity's primary key. Returns true only when at least one row was removed, and an
         * empty list fails with an index error that is logged as false.
         */
        fun <T> delete(
            table: TableSchema, entity: T, sessionId: String = "", getWhere: (() -> List<String?>)? = null
        ): Boolean {
            // The parameter is shadowed by a var so the default lambda can be assigned in its
            // place.
            var getWhere = getWhere
            if (getWhere == null) {
                getWhere = {
                    val primaryKey = table.getPrimaryColumn() as Column<Any, Any>
                    val primaryDbValue = primaryKey.toDbValue(primaryKey.entityField[entity])
                    val dd = ArrayList<String>()
                    dd.add("$primaryKey = ?")
                    dd.add("$primaryDbValue")
                    dd
                }
            }
            val tableName = table.getTableName(sessionId)
            try {
                helper?.writableDatabase?.let { db ->
                    val whereArgs = getWhere().map { it ?: "" }.toMutableList()
                    // The list returned by getWhere is consumed: its first item is taken as the
                    // condition and removed, leaving only the arguments.
                    val whereCondition = whereArgs[0]
                    whereArgs.removeAt(0)
                    TimSdkLog.debug("TimSdk", "IMDatabaseHelper.delete()  whereCondition =  $whereCondition")
                    val success = db.delete(tableName, whereCondition, whereArgs.toTypedArray())
                    return success > 0
                }
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.delete()", e)
            }
            return false
        }

        /**
         * DROP TABLE has no IF EXISTS, so a missing table throws, is logged and gives false.
         */
        fun deleteTable(table: TableSchema, sessionId: String): Boolean {
            try {
                helper?.writableDatabase?.let { db ->
                    db.execSQL("DROP TABLE ${table.getTableName(sessionId)}")
                    return true
                }
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.deleteTable()", e)
            }
            return false
        }

        /**
         * Returns true only when at least one row was deleted, so an already empty table reports
         * false even though nothing failed.
         */
        fun deleteAll(table: TableSchema, sessionId: String = ""): Boolean {
            val tableName = table.getTableName(sessionId)
            try {
                helper?.writableDatabase?.let { db ->
                    val success = db.delete(tableName, null, null)
                    return success > 0
                }
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.delete()", e)
            }
            return false
        }

        /**
         * Each column's field is read by reflection and converted with toDbValue. The column's
         * primaryColumn string is the ContentValues key, the same name that the query looks up.
         * Nulls become 0 for numbers, false for Boolean, and SQL NULL for String and ByteArray.
         */
        fun fillContentValues(
            columns: Array<Column<*, *>>, entity: Any, values: ContentValues
        ) {
            columns.forEach {
                it as Column<Any, Any>
                val fieldValue = it.toDbValue(it.entityField[entity])
                val key = it.columnName
                var type = it.entityField.type
                // The declared type is kept for primitive fields, since their boxed values never
                // match the primitive class. Otherwise the runtime class of the converted value
                // wins: a field that toDbValue turns into a Long is stored as a Long.
                if (fieldValue != null && type != fieldValue.javaClass && !type.isPrimitive) {
                    type = fieldValue.javaClass
                }
                when {
                    type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> values.put(key, fieldValue as? Boolean
                        ?: false)
                    type == String::class.java -> fieldValue?.let { fv -> values.put(key, fv as String) }
                        ?: values.putNull(key)
                    type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Int) }
                        ?: values.put(key, 0)
                    type == Long::class.javaObjectType || type == Long::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Long) }
                        ?: values.put(key, 0L)
                    type == Byte::class.javaObjectType || type == Byte::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Byte) }
                        ?: values.put(key, 0.toByte())
                    type == Short::class.javaObjectType || type == Short::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Short) }
                        ?: values.put(key, 0.toShort())
                    type == Float::class.javaObjectType || type == Float::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Float) }
                        ?: values.put(key, 0F)
                    type == Double::class.javaObjectType || type == Double::class.javaPrimitiveType -> fieldValue?.let { fv -> values.put(key, fv as Double) }
                        ?: values.put(key, 0.0)
                    type == ByteArray::class.java -> fieldValue?.let { fv -> values.put(key, fv as ByteArray) }
                        ?: values.putNull(key)
                    else -> if (fieldValue == null) values.putNull(key)
                }
            }
        }

        /***
         * @param columnReader 扩展自定义sql select
         *      boolean  true: 处理过
         *               false: 默认没有处理过
         */
        fun <T> query(
            table: TableSchema,
            entityClass: Class<T>,
            sessionId: String = "",
            whereCondition: String = "",
            columnReader: ((entity: T, select: Column<*, *>, cursor: Cursor) -> Boolean)? = null
        ): List<T> {
            // No arguments are bound on this path, so any values must already be written into
            // whereCondition.
            return queryWithSafeArgs(table, entityClass, sessionId, whereCondition, null, columnReader)
        }

        /***
         * @param table 表格
         * @param whereCondition sql句子 查询条件 ( whereCondition 可以放包含 group by, order by 等等内容 ).
         * @param whereArgs     where对应的值
         * @param columnReader 扩展自定义sql select
         *      boolean  true: 处理过
         *               false: 默认没有处理过
         */
        fun <T> queryWithSafeArgs(
            table: TableSchema,
            entityClass: Class<T>,
            sessionId: String = "",
            whereCondition: String = "",
            whereArgs: Array<String>? = null,
            columnReader: ((entity: T, select: Column<*, *>, cursor: Cursor) -> Boolean)? = null
        ): List<T> {
            val resultList = mutableListOf<T>()
            val tableName = table.getTableName(sessionId)
            var cursor: Cursor? = null
            try {
                // With no open helper, an empty list is returned.
                val db = helper?.readableDatabase
                if (db == null) return resultList
                // The condition is appended after the table name exactly as given, so it must
                // include WHERE itself. For example, table t with "WHERE a = ? ORDER BY b" gives
                // "SELECT * FROM t WHERE a = ? ORDER BY b", and an empty condition gives "SELECT *
                // FROM t".
                val sql = "SELECT * FROM $tableName $whereCondition".trim()
                TimSdkLog.debug("TimSdk", "IMDatabaseHelper.queryWithSafeArgs()  sql =  $sql")
                cursor = db.query(sql, whereArgs ?: arrayOf())
                cursor?.let { cursor_ ->
                    cursor_.moveToFirst()
                    if (cursor_.count > 0) {
                        do {
                            // newInstance needs an accessible no-argument constructor. Any
                            // exception in this loop is logged, and the rows built before it are
                            // still returned.
                            val entity = entityClass.newInstance()
                            table.getColumns().forEach { column ->
                                if (columnReader != null && columnReader(entity, column, cursor_)) {
                                    return@forEach
                                }
                                // A column missing from the result gives index -1 and the getter
                                // throws, which ends reading with a partial list.
                                val cIndex = cursor_.getColumnIndex(column.columnName)
                                val field = column.entityField
                                // Only String, Date and primitive fields are mapped. Boxed
                                // numbers, ByteArray and other types keep the values the
                                // constructor gave them unless columnReader handles them.
                                when (field.type) {
                                    String::class.java -> {
                                        field[entity] = cursor_.getString(cIndex)
                                    }
                                    Int::class.javaPrimitiveType -> {
                                        field.setInt(entity, cursor_.getInt(cIndex))
                                    }
                                    Long::class.javaPrimitiveType -> {
                                        field.setLong(entity, cursor_.getLong(cIndex))
                                    }
                                    Byte::class.javaPrimitiveType -> {
                                        // The value is read as an Int and narrowed, so a stored
                                        // 300 becomes 44.
                                        field.setByte(entity, cursor_.getInt(cIndex).toByte())
                                    }
                                    Short::class.javaPrimitiveType -> {
                                        field.setShort(entity, cursor_.getShort(cIndex))
                                    }
                                    Float::class.javaPrimitiveType -> {
                                        field.setFloat(entity, cursor_.getFloat(cIndex))
                                    }
                                    Double::class.javaPrimitiveType -> {
                                        field.setDouble(entity, cursor_.getDouble(cIndex))
                                    }
                                    Boolean::class.javaPrimitiveType -> {
                                        // Only exactly 1 reads as true, which matches the 1 and 0
                                        // that a Boolean put into ContentValues is stored as.
                                        field.setBoolean(entity, cursor_.getInt(cIndex) == 1)
                                    }
                                    Date::class.java -> {
                                        // The column is read as epoch milliseconds.
                                        field[entity] = Date(cursor_.getLong(cIndex))
                                    }
                                }
                            }
                            resultList.add(entity)
                        } while (cursor_.moveToNext())
                    }
                }
            } catch (e: Exception) {
                TimSdkLog.error("TimSdk", "IMDatabaseHelper.queryWithSafeArgs() ${e.message}")
            } finally {
                try {
                    // The cursor is closed in finally, so it is released even when mapping a row
                    // throws.
                    cursor?.close()
                } catch (e: Exception) {
                    TimSdkLog.error("TimSdk", "IMDatabaseHelper.queryWithSafeArgs() ${e.message}")
                }
            }
            return resultList
        }

        // Names the SDK's callers use for the operations above.

        fun initDatabase(userId: String?): SupportSQLiteOpenHelper? = userId?.let { openDatabase(it) }

        fun ensureDatabase(userId: String): SupportSQLiteOpenHelper? =
            if (userId.isEmpty() || userId == currentUserId) helper else openDatabase(userId)

        fun openHelper(userId: String): SupportSQLiteOpenHelper? = if (userId.isEmpty()) helper else openDatabase(userId)

        fun getOpenHelper(userId: String): SupportSQLiteOpenHelper? = openHelper(userId)

        fun getDatabase(): SupportSQLiteOpenHelper? = helper

        fun databaseName(userId: String): String = "${DB_NAME_PREFIX}_$userId"

        fun setOpenHelperFactory(wrapper: (configuration: SupportSQLiteOpenHelper.Configuration) -> SupportSQLiteOpenHelper) = setHelperFactory(wrapper)

        fun saveData(table: TableSchema, entity: Any, sessionId: String = ""): Boolean = addOrUpdate(table, entity, sessionId)

        fun insert(table: TableSchema, entity: Any): Boolean = addOrUpdate(table, entity)

        fun saveDataList(table: TableSchema, entityList: List<Any>, sessionId: String = ""): Boolean = addAll(table, entityList, sessionId)

        fun update(tableName: String, whereCondition: String, values: ContentValues, whereArgs: Array<out Any>?): Boolean =
            updateSuccess(tableName, whereCondition, values, whereArgs?.let { arrayOf<Any>(*it) })

        fun updateRows(tableName: String, whereClause: String, updateValues: ContentValues, whereVars: Array<out Any>?, notify: Boolean = false): Boolean =
            updateRows(tableName, whereClause, updateValues, whereVars?.let { arrayOf<Any>(*it) }) > 0

        /** Deletes the rows getWhere selects (its first item is the condition, the rest its arguments). */
        fun deleteWhere(table: TableSchema, limit: Int? = null, logic: String = "", getWhere: () -> List<String?>): Boolean =
            delete(table, null, "", getWhere)

        fun <T> deleteWithTask(table: TableSchema, entity: T, sessionId: String, getWhere: () -> List<String?>): Boolean =
            delete(table, entity, sessionId, getWhere)

        fun <T> deleteRecord(table: TableSchema, entity: T): Boolean = delete(table, entity)

        fun <T> deleteEntity(table: TableSchema, entity: T, sessionId: String): Boolean = delete(table, entity, sessionId)

        fun clearTable(table: TableSchema): Boolean = deleteAll(table)

        fun clearSessionTable(table: TableSchema, sessionId: String): Boolean = deleteAll(table, sessionId)

        fun deleteRowsFor(table: TableSchema, sessionId: String): Boolean = deleteAll(table, sessionId)

        fun clearRowsFor(table: TableSchema, sessionId: String): Boolean = deleteAll(table, sessionId)

        fun <T> queryEntities(
            table: TableSchema, clazz: Class<T>, tableName: String = "", whereCondtion: String = "", whereParams: Array<String>? = null,
            columnReader: ((entity: T, select: Column<*, *>, cursor: Cursor) -> Boolean)? = null
        ): MutableList<T> = queryWithSafeArgs(table, clazz, tableName, whereCondtion, whereParams, columnReader).toMutableList()

        fun <T> queryEntitiesByRawCondition(
            tableConfig: TableSchema, clazz: Class<T>, tableName: String = "", whereCondtion: String = "",
            columnReader: ((entity: T, select: Column<*, *>, cursor: Cursor) -> Boolean)? = null
        ): List<T> = queryWithSafeArgs(tableConfig, clazz, tableName, whereCondtion, null, columnReader)

        fun <T> queryListWithArgs(table: TableSchema, clazz: Class<T>, sessionId: String, whereCondition: String, whereArgs: Array<String>? = null): MutableList<T> =
            queryWithSafeArgs(table, clazz, sessionId, whereCondition, whereArgs).toMutableList()

        fun <T> queryListWithReader(
            table: TableSchema, clazz: Class<T>, sessionId: String, whereCondition: String, whereArgs: Array<String>?,
            columnReader: ((entity: T, select: Column<*, *>, cursor: Cursor) -> Boolean)?
        ): MutableList<T> = queryWithSafeArgs(table, clazz, sessionId, whereCondition, whereArgs, columnReader).toMutableList()

        fun <T> queryList(table: TableSchema, clazz: Class<T>, selectNames: String = "", selectCondition: String = "", safeArgs: Array<String>? = null): MutableList<T> =
            queryWithSafeArgs(table, clazz, "", selectCondition, safeArgs).toMutableList()

        fun updateSuccess(tableName: String, whereCondition: String, values: ContentValues, whereArgs: Array<Any>?): Boolean {
            // Both 0 matched rows and the -1 failure result give false.
            return updateRows(tableName, whereCondition, values, whereArgs) > 0
        }

        fun updateRows(tableName: String, whereCondition: String, values: ContentValues, whereArgs: Array<Any>?): Int {

            try {
                helper?.writableDatabase?.let { db ->
                    TimSdkLog.debug("TimSdk", "IMDatabaseHelper.update()  $tableName whereCondition  $whereCondition" +
                            "  whereArgs ${whereArgs?.contentToString()}")
                    // whereArgs bind positionally to the `?` marks in whereCondition; null binds
                    // nothing. Returns the number of updated rows, which can be 0.
                    return db.update(tableName, SQLiteDatabase.CONFLICT_NONE, values, whereCondition, whereArgs ?: arrayOf())
                }
            } catch (e: Exception) {
                TimSdkLog.exception("TimSdk", "IMDatabaseHelper.update()", e)
            }
            // -1 marks no open helper or a thrown exception, so callers can tell it apart from 0
            // matched rows.
            return -1
        }

    }
}
