/*
 * Defines the local database layout of the messaging SDK. Each nested *Columns class holds a
 * companion TableSchema that names its table, lists its columns, picks the primary column and
 * renders a CREATE TABLE IF NOT EXISTS statement. Every column is a ColumnField that ties a column
 * name and SQL type to a reflected entity Field. Its fromDbValue and toDbValue convert between the
 * entity value and the stored value. Chat, group-chat and group-member tables take their name from
 * a session id, while every other schema ignores that argument and returns a fixed name. All Field
 * lookups run when a companion object is first touched, so a renamed entity field makes that first
 * access throw instead of failing later at query time.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.bytesToHex
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendType
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.GsonEnum
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.OAuthInfo
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.hexToBytes
import com.zenvafen.timsdk.convertConnectedString
import com.zenvafen.timsdk.utils.LruCache
import java.lang.reflect.Field
import java.util.Date

/**
 * Database table schemas and their columns
 */
class DaoKeys {

    /**
     * Holds the table-naming helpers shared across schemas: buildSessionKey names per-conversation
     * message tables, getTableName hex-encodes a keyword through a cache, and resolveSessionName
     * reverses that encoding.
     */
    companion object {
        /**
         * Built with 100 and shared by every getTableName call. getTableName reads it before
         * encoding and stores each newly encoded result, so a repeated keyword skips the byte
         * conversion.
         */
        private val keyCache: LruCache<String, String> = LruCache(100)
        /**
         * The session id that resolveSessionName handles specially. getIsAutoIncrement is the only
         * shown method that reads it.
         */
        val systemMsgSessionId = "SystemMsg"

        /** The companion itself, as callers name it. */
        val helper: Companion get() = this

        /** A session id is the hex form of the user or group id (getTableName). */
        fun toSessionId(id: String): String = getTableName(id)

        fun buildSessionId(id: String): String = getTableName(id)

        fun toSessionKey(id: String): String = getTableName(id)

        fun getSessionIdByUserId(id: String): String = getTableName(id)

        /** The user or group id a session id stands for. */
        fun convertSessionId(sessionId: String): String = resolveSessionName(sessionId)

        /**
         * Names the per-conversation message table. ChatMessageTable calls it with the id alone;
         * GroupChatMessageTable passes isGroup = true. Example: sessionId "u1" gives "ChatMsg_u1",
         * or "GroupChatMsg_u1" for a group. The id is appended verbatim and then interpolated into
         * SQL by getCreateSql, so it has to be valid inside an identifier. An empty id yields just
         * the prefix.
         */
        fun buildSessionKey(sessionId: String, isGroup: Boolean = false): String{
            val sessionPrefix = if(isGroup){
                "GroupChatMsg_"
            } else {
                "ChatMsg_"
            }
            return sessionPrefix + sessionId
        }
        /**
         * Returns the systemMsgSessionId string, not a flag; resolveSessionName compares against
         * it to spot the system message session. It is a different member from
         * TableSchema.getIsAutoIncrement, which returns a Boolean.
         */
        fun getIsAutoIncrement(): String{
            return systemMsgSessionId
        }
        /**
         * 关键字转为十六进制串, 结果带缓存
         */
        fun getTableName(keyword: String):String{
            // Get-or-compute. A cache hit returns the stored string. On a miss, toByteArray
            // encodes the keyword as UTF-8 (Kotlin's default), bytesToHex turns those bytes into
            // the result, and apply stores it under the keyword before handing back that same
            // string. The same keyword therefore always yields an equal string, whether or not it
            // was cached.
            return keyCache.get(keyword) ?: keyword.toByteArray().bytesToHex().apply {
                keyCache.put(keyword, this)
            }
        }
        /**
         * 十六进制串还原为会话名, 系统消息会话除外
         */
        fun resolveSessionName(sessionId: String): String{
            // The system message session is matched first, by exact string equality, so its id
            // never goes through the hex decoding below.
            return if(sessionId == getIsAutoIncrement()){
               // For that session, the name is whatever TimSdk.getDeviceIdProvider returns rather
               // than anything derived from the id.
               TimSdk.getDeviceIdProvider()
            } else {
               // Every other id is treated as getTableName output: hexToBytes turns it back into
               // bytes, which are read as UTF-8, the same charset toByteArray used when encoding.
               // The !! throws NullPointerException when hexToBytes returns null, so callers must
               // pass only encoded ids or the system session id.
               String(hexToBytes(sessionId)!!, Charsets.UTF_8)
            }
        }
    }

    /**
     * 表字段: 列名、数据库类型及对应的实体字段
     */
    open class ColumnField<R, T>(val columnName: String, val dbType:String, val entityField: Field, private val table: TableSchema) {
        /**
         * Setting isAccessible once at construction lets later reflective get and set calls reach
         * private entity fields without an IllegalAccessException. Because construction happens
         * inside each schema's companion init, this runs once per column for the life of the
         * process.
         */
        init {
            entityField.isAccessible = true
        }

        /**
         * The default conversion is only a cast. R and T are erased type parameters, so as? is not
         * checked here and the value passes through unchanged, with null staying null. A type
         * mismatch only shows up where the caller uses the result as a concrete type. Subclasses
         * such as ListColumnField override this when the stored form differs from the entity form.
         */
        open fun fromDbValue(value: T?): R? = value as? R

        /**
         * Write-side mirror of fromDbValue. It is used unchanged by every column whose entity type
         * and stored type are the same, for example ColumnField<String, String>.
         */
        open fun toDbValue(value: R?): T? = value as? T

        /**
         * Returning the bare column name lets schemas drop a ColumnField straight into SQL, as
         * every getCreateSql does with ${columnIdField}. Changing this output changes all
         * generated DDL.
         */
        override fun toString(): String {
            return columnName
        }

        /** The column's name, as the readers and writers call it. */
        fun getPrimaryColumn(): String = columnName

    }

    /**
     * Stores a List<String> in one text column by joining its items with connectedFlagStr. Note
     * that the separator is the first constructor argument, placed before the usual name, type,
     * field and table arguments.
     */
    class ListColumnField(
        private val connectedFlagStr: String,
        columnName: String,
        dbType: String,
        entityField: Field,
        table: TableSchema
    ) : ColumnField<List<String>, String>(
        columnName, dbType, entityField, table
    ){
        /**
         * Reading never returns null. A null column value and an empty string both become a new
         * empty ArrayList, so a list saved empty and a list never saved read back the same way.
         */
        override fun fromDbValue(value: String?): List<String> {
            return value?.let {
                // Checked before splitting because splitting "" yields one empty element, which
                // would otherwise appear as a list holding a single blank id.
                if(it.isEmpty()) return ArrayList()
                // split with a String delimiter matches it literally, not as a regular expression,
                // so "|" is a plain pipe here. Example: "a|b|c" gives [a, b, c], and "a||b" gives
                // [a, "", b]. An item that itself contains the separator comes back as several
                // items.
                it.split(connectedFlagStr) as MutableList<String>
            }?:ArrayList()
        }

        /**
         * A null list stays null. Otherwise joinCollection joins the items with the same separator
         * that fromDbValue splits on, which keeps the two directions paired.
         */
        override fun toDbValue(value: List<String>?): String? {
            return value?.convertConnectedString(connectedFlagStr)
        }
    }

    /**
     * 表结构
     */
    interface TableSchema{
        /**
         * The "" default belongs to the interface, and Kotlin overrides cannot redeclare defaults,
         * so it applies to calls through every schema. Only the chat, group-chat and group-member
         * schemas use the argument. This is distinct from DaoKeys.getTableName(keyword), which
         * hex-encodes a keyword.
         */
        fun getTableName(sessionId:String = ""): String
        /**
         * The returned array follows each implementation's own listing order, which differs from
         * the column order in its getCreateSql (compare ChatMessageTable). Code reading rows
         * should match columns by name, not by position.
         */
        fun getColumns(): Array<ColumnField<*, *>>
        /**
         * Every schema returns its columnIdField, whose column name is "_id" in all of them.
         */
        fun getPrimaryColumn(): ColumnField<*, *>
        /**
         * Defaults to false. Only the three schemas that create their _id with AUTOINCREMENT (voip
         * calls, praises and notifications) override it to return true.
         */
        fun getIsAutoIncrement() = false
        /**
         * Every implementation emits CREATE TABLE IF NOT EXISTS, so running it against an existing
         * table neither fails nor alters that table. It also never adds columns to a table created
         * earlier with fewer columns.
         */
        fun getCreateSql(sessionId:String = ""): String
    }
    /**
     * 消息字段
     */
    class ChatMessageColumns{
        /**
         * Gives each private conversation its own table. The name comes from buildSessionKey
         * without the group flag, so every sessionId gets a separate ChatMsg_ table with this
         * column set.
         */
        companion object ChatMessageTable: TableSchema{
            override fun getTableName(sessionId:String): String {
                return DaoKeys.buildSessionKey(sessionId)
            }

            /**
             * Lists the ten mapped columns. content and extraDbType are looked up on TChatMessage,
             * and the rest are looked up on BaseTMessage.
             */
            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnSenderField,
                    columnTypeField,
                    columnContentField,
                    columnExtraDbTypeField,
                    columnIsReadField,
                    columnStateField,
                    columnCreateTimeField,
                    columnIsForwardField,
                    columnLocalFilePathField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            override fun getCreateSql(sessionId:String): String {
                val tableName = getTableName(sessionId)
                if(tableName.isEmpty()){
                    return ""
                }
                // String templates render each column through toString (its name) and its dbType,
                // so editing a ColumnField changes this DDL as well. Only _id is the primary key,
                // sender and type are NOT NULL, and localFilePath defaults to an empty string.
                return """
                    CREATE TABLE IF NOT EXISTS $tableName(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnSenderField} ${columnSenderField.dbType} NOT NULL,
                        ${columnTypeField} ${columnTypeField.dbType} NOT NULL,
                        ${columnExtraDbTypeField} ${columnExtraDbTypeField.dbType},
                        ${columnIsReadField} ${columnIsReadField.dbType},
                        ${columnIsForwardField} ${columnIsForwardField.dbType},
                        ${columnStateField} ${columnStateField.dbType},
                        ${columnContentField} ${columnContentField.dbType} NULL,
                        ${columnCreateTimeField} ${columnCreateTimeField.dbType},
                        ${columnLocalFilePathField} ${columnLocalFilePathField.dbType} DEFAULT ""
                    );
                """.trim()
            }

            /**
             * getDeclaredField only sees fields declared on that exact class, not inherited ones.
             * That is why each column is looked up on whichever of BaseTMessage or TChatMessage
             * actually declares its field.
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                BaseTMessage::class.java.getDeclaredField("msgId"), this)
            /**
             * Maps the entity's from field to the sender column. sender is NOT NULL in the DDL, so
             * a row with a null sender fails that constraint on insert.
             */
            val columnSenderField = ColumnField<String, String>("sender","VARCHAR(200)",
                BaseTMessage::class.java.getDeclaredField("from"), this)
            /**
             * Uses MessageTypeConverter instead of a plain ColumnField. Its declared type shows
             * that the entity holds a GsonEnum<TMessageType> while the table stores a String, and
             * the converter supplies the column name and type.
             */
            val columnTypeField: ColumnField<GsonEnum<TMessageType>, String> = MessageTypeConverter(
                BaseTMessage::class.java.getDeclaredField("type"), this)
            /**
             * content is declared on TChatMessage, so reflective access through this Field needs
             * the target object to be a TChatMessage. Field.get on an object of another class
             * throws IllegalArgumentException.
             */
            val columnContentField = ColumnField<String, String>("content","TEXT",
                TChatMessage::class.java.getDeclaredField("content"), this)
            /**
             * Long on both sides and stored as INTEGER, so the default cast performs no
             * conversion.
             */
            val columnExtraDbTypeField = ColumnField<Long, Long>("extraDbType","INTEGER",
                TChatMessage::class.java.getDeclaredField("extraDbType"), this)
            val columnIsReadField = ColumnField<Boolean, Boolean>("isRead","BOOLEAN",
                BaseTMessage::class.java.getDeclaredField("isRead"), this)
            val columnStateField = ColumnField<Int, Int>("state","INTEGER",
                BaseTMessage::class.java.getDeclaredField("state"), this)
            /**
             * Creation time is a Date on the entity and a Long in the table.
             * MessageCreateTimeConverter bridges the two and names the column.
             */
            val columnCreateTimeField: ColumnField<Date, Long> = MessageCreateTimeConverter(
                BaseTMessage::class.java.getDeclaredField("createTime"), this)
            /**
             * isForward is declared INTEGER while isRead uses BOOLEAN. Both map Boolean to Boolean
             * through the default cast.
             */
            val columnIsForwardField = ColumnField<Boolean, Boolean>("isForward","INTEGER",
                BaseTMessage::class.java.getDeclaredField("isForward"), this)
            /**
             * Paired with the DEFAULT "" in getCreateSql, so rows inserted without a path hold an
             * empty string rather than NULL.
             */
            val columnLocalFilePathField = ColumnField<String, String>("localFilePath","VARCHAR(200)",
                BaseTMessage::class.java.getDeclaredField("localFilePath"), this)
        }

    }
    /**
     * 群聊消息
     */
    class GroupChatMessageColumns{
        /**
         * Same layout idea as ChatMessageTable, but for groups. buildSessionKey with isGroup =
         * true gives each group its own GroupChatMsg_ table, which adds the groupId and toMembers
         * columns.
         */
        companion object GroupChatMessageTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return DaoKeys.buildSessionKey(sessionId, true)
            }

            /**
             * Twelve columns: the ten private-chat columns plus groupId and toMembers.
             */
            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnSenderField,
                    columnGroupIdField,
                    columnToMembersField,
                    columnTypeField,
                    columnExtraDbTypeField,
                    columnContentField,
                    columnIsReadField,
                    columnStateField,
                    columnCreateTimeField,
                    columnIsForwardField,
                    columnLocalFilePathField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            override fun getCreateSql(sessionId:String): String {
                val tableName = getTableName(sessionId)
                if(tableName.isEmpty()){
                    return ""
                }
                // Unlike the private-chat table, groupId is NOT NULL, and type and toMembers
                // default to empty strings. The remaining columns match ChatMessageTable's DDL.
                return """
                    CREATE TABLE IF NOT EXISTS $tableName(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnSenderField} ${columnSenderField.dbType} NOT NULL,
                        ${columnGroupIdField} ${columnGroupIdField.dbType} NOT NULL,
                        ${columnToMembersField} ${columnToMembersField.dbType} DEFAULT "",
                        ${columnTypeField} ${columnTypeField.dbType} DEFAULT "",
                        ${columnExtraDbTypeField} ${columnExtraDbTypeField.dbType},
                        ${columnIsReadField} ${columnIsReadField.dbType},
                        ${columnIsForwardField} ${columnIsForwardField.dbType},
                        ${columnStateField} ${columnStateField.dbType},
                        ${columnContentField} ${columnContentField.dbType} NULL,
                        ${columnCreateTimeField} ${columnCreateTimeField.dbType},
                        ${columnLocalFilePathField} ${columnLocalFilePathField.dbType} DEFAULT ""
                    );
                """.trim()
            }
            /**
             * These ColumnField instances are separate objects from ChatMessageTable's, even where
             * the names and entity fields match. Each one is constructed with its own table.
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                BaseTMessage::class.java.getDeclaredField("msgId"), this)
            val columnSenderField = ColumnField<String, String>("sender","VARCHAR(200)",
                BaseTMessage::class.java.getDeclaredField("from"), this)
            /**
             * The entity's to field is stored under toMembers as a single VARCHAR(200) value. It
             * is a plain ColumnField, not a ListColumnField, so no splitting or joining happens.
             */
            val columnToMembersField = ColumnField<String, String>("toMembers","VARCHAR(200)",
                BaseTMessage::class.java.getDeclaredField("to"), this)
            /**
             * Type conversion here goes through ChatTypeConverter rather than the
             * MessageTypeConverter used by ChatMessageTable. Both are declared as
             * GsonEnum<TMessageType> to String.
             */
            val columnTypeField: ColumnField<GsonEnum<TMessageType>, String> = ChatTypeConverter(
                BaseTMessage::class.java.getDeclaredField("type"), this)
            /**
             * ChatCreateTimeConverter maps the Date createTime to a Long column.
             */
            val columnCreateTimeField: ColumnField<Date, Long> = ChatCreateTimeConverter(
                BaseTMessage::class.java.getDeclaredField("createTime"), this)
            val columnContentField = ColumnField<String, String>("content","TEXT",
                TChatMessage::class.java.getDeclaredField("content"), this)
            /**
             * groupid is looked up on TGroupChatMessage; it is the only column in this schema
             * whose field lives in that class.
             */
            val columnGroupIdField = ColumnField<String, String>("groupId","VARCHAR(50)",
                TGroupChatMessage::class.java.getDeclaredField("groupid"), this)
            val columnIsReadField = ColumnField<Boolean, Boolean>("isRead","BOOLEAN",
                BaseTMessage::class.java.getDeclaredField("isRead"), this)
            val columnStateField = ColumnField<Int, Int>("state","INTEGER",
                BaseTMessage::class.java.getDeclaredField("state"), this)
            val columnExtraDbTypeField = ColumnField<Long, Long>("extraDbType","INTEGER",
                TChatMessage::class.java.getDeclaredField("extraDbType"), this)
            val columnIsForwardField = ColumnField<Boolean, Boolean>("isForward","INTEGER",
                BaseTMessage::class.java.getDeclaredField("isForward"), this)
            val columnLocalFilePathField = ColumnField<String, String>("localFilePath","VARCHAR(200)",
                BaseTMessage::class.java.getDeclaredField("localFilePath"), this)
        }

    }
    /**
     * 群聊字段
     */
    class GroupChatColumns{
        /**
         * All groups share one fixed IMChatGroup table, and the sessionId argument is ignored.
         */
        companion object GroupChatTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "IMChatGroup"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnGroupNameField,
                    columnCreateUserIdField,
                    columnIsExistField,
                    columnMemberListField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * The table name is constant, so the statement is always produced. createUserId and
             * memberList are NOT NULL, and memberList is a plain text column, not a
             * ListColumnField.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnGroupNameField} ${columnGroupNameField.dbType} DEFAULT "",
                        ${columnCreateUserIdField} ${columnCreateUserIdField.dbType} NOT NULL,
                        ${columnIsExistField} ${columnIsExistField.dbType},
                        ${columnMemberListField} ${columnMemberListField.dbType} NOT NULL
                    );
                """.trim()
            }
            /**
             * 群聊id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                GroupChat::class.java.getDeclaredField("_id"), this)
            /**
             * 群聊名
             */
            val columnGroupNameField = ColumnField<String, String>("groupName","VARCHAR(50)",
                GroupChat::class.java.getDeclaredField("GroupName"), this)
            /**
             * 创建人ID
             */
            val columnCreateUserIdField = ColumnField<String, String>("createUserId","VARCHAR(50)",
                GroupChat::class.java.getDeclaredField("CreatUserId"), this)
            /**
             * 群聊成员列表
             */
            val columnMemberListField = ColumnField<String, String>("memberList","TEXT",
                GroupChat::class.java.getDeclaredField("memberList"), this)
            /**
             * 是否存在
             */
            val columnIsExistField = ColumnField<Boolean, Boolean>("isExist","BOOLEAN",
                GroupChat::class.java.getDeclaredField("isExist"), this)

        }
    }
    /**
     * 群聊成员字段
     */
    class GroupMemberColumns{
        /**
         * Member tables are per group. getTableName appends the sessionId to IMGroupMember_, so
         * group "g7" uses IMGroupMember_g7, and each group's members are created and queried in
         * their own table.
         */
        companion object GroupMemberTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "IMGroupMember_" + sessionId
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnGroupNickField,
                    columnRoleField,
                    columnStateField,
                    columnJoinTimeField,
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            override fun getCreateSql(sessionId:String): String {
                val tableName = getTableName(sessionId)
                if(tableName.isEmpty()){
                    return ""
                }
                // Members are keyed by user id under _id. state defaults to 0, while the join-time
                // column has no default and stays NULL when an insert leaves it out.
                return """
                    CREATE TABLE IF NOT EXISTS $tableName(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnGroupNickField} ${columnGroupNickField.dbType} DEFAULT "",
                        ${columnRoleField} ${columnRoleField.dbType} DEFAULT "",
                        ${columnStateField} ${columnStateField.dbType} DEFAULT 0,
                        ${columnJoinTimeField} ${columnJoinTimeField.dbType}
                    );
                """.trim()
            }
            /**
             * 成員id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                GroupMember::class.java.getDeclaredField("UserId"), this)
            /**
             * 成員群聊昵称
             */
            val columnGroupNickField = ColumnField<String, String>("groupNickName","VARCHAR(50)",
                GroupMember::class.java.getDeclaredField("GroupNickName"), this)
            /**
             * 角色名称
             */
            val columnRoleField = ColumnField<String, String>("roleName","VARCHAR(50)",
                GroupMember::class.java.getDeclaredField("RoleName"), this)
            /**
             * 加入时间
             */
            val columnJoinTimeField: ColumnField<Date, Long> = GroupJoinTimeConverter(
                GroupMember::class.java.getDeclaredField("JoinTime"), this)
            /**
             * 成员状态
             */
            val columnStateField = ColumnField<Byte, Byte>("state","INT1",
                GroupMember::class.java.getDeclaredField("State"), this)
        }
    }
    /**
     * 私聊字段
     */
    class ImUserColumns{
        /**
         * Contacts live in the fixed IMContacts table, keyed by the user's _id field, and
         * sessionId is ignored.
         */
        companion object ImUserTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "IMContacts"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnNickNameField,
                    columnHeadIdField,
                    columnSexField,
                    columnBirthDayField,
                    columnPhoneField,
                    columnEmailField,
                    columnAddressField,
                    columnStateField,
                    columnTimeZoneField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * Every column except _id has a default. An insert that sets only the id yields empty
             * strings, a state of -1 and a timeZone of 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnNickNameField} ${columnNickNameField.dbType} DEFAULT "",
                        ${columnHeadIdField} ${columnHeadIdField.dbType} DEFAULT "",
                        ${columnSexField} ${columnSexField.dbType} DEFAULT "",
                        ${columnPhoneField} ${columnPhoneField.dbType} DEFAULT "",
                        ${columnEmailField} ${columnEmailField.dbType} DEFAULT "",
                        ${columnBirthDayField} ${columnBirthDayField.dbType} DEFAULT "",
                        ${columnStateField} ${columnStateField.dbType} DEFAULT -1,
                        ${columnTimeZoneField} ${columnTimeZoneField.dbType} DEFAULT 0,
                        ${columnAddressField} ${columnAddressField.dbType} DEFAULT ""
                    );
                """.trim()
            }
            /**
             * 私聊用户id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                ImUser::class.java.getDeclaredField("_id"), this)
            /**
             * 昵称
             */
            val columnNickNameField = ColumnField<String, String>("nickName","VARCHAR(50)",
                ImUser::class.java.getDeclaredField("NickName"), this)
            /**
             * 头像id
             */
            val columnHeadIdField = ColumnField<String, String>("headId","VARCHAR(50)",
                ImUser::class.java.getDeclaredField("User_img_uuid"), this)
            /**
             * 性别
             */
            val columnSexField = ColumnField<String, String>("sex","VARCHAR(5)",
                ImUser::class.java.getDeclaredField("Sex"), this)
            /**
             * 生日
             */
            val columnBirthDayField: ColumnField<String, Long> = UserBirthDayConverter(
                ImUser::class.java.getDeclaredField("BirthDay"), this)
            /**
             * 手机
             */
            val columnPhoneField = ColumnField<String, String>("phone","VARCHAR(20)",
                ImUser::class.java.getDeclaredField("Phone"), this)
            /**
             * 邮箱
             */
            val columnEmailField = ColumnField<String, String>("email","VARCHAR(50)",
                ImUser::class.java.getDeclaredField("Email"), this)
            /**
             * 所在地
             */
            val columnAddressField = ColumnField<String, String>("address","VARCHAR(50)",
                ImUser::class.java.getDeclaredField("Address"), this)
            /**
             * 时间区
             */
            val columnTimeZoneField = ColumnField<Short, Short>("timeZone","INT2",
                ImUser::class.java.getDeclaredField("TimeZone"), this)
            /**
             * 状态
             */
            val columnStateField = ColumnField<Byte, Byte>("state","VARCHAR(5)",
                ImUser::class.java.getDeclaredField("state"), this)
        }

    }
    /**
     * 好友字段
     */
    class FriendColumns{
        /**
         * Friends live in the fixed IMFriends table. _id comes from fr_Friend_id and the nickname
         * column from fr_Friend_RemarkName.
         */
        companion object FriendTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "IMFriends"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnNickNameField,
                    columnContactIdField,
                    columnGroupNameField,
                    columnStateField,
                    columnReverseStateField,
                    columnOptTimeField,
                    columnCreateTimeField,
                    columnTypeField,
                    columnDDTYPField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * contactId is UNIQUE NOT NULL in addition to the _id primary key. Two friend rows
             * cannot share a contact id even with different ids, and an insert with a duplicate
             * contactId fails the constraint.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnNickNameField} ${columnNickNameField.dbType} DEFAULT "",
                        ${columnContactIdField} ${columnContactIdField.dbType} UNIQUE NOT NULL,
                        ${columnGroupNameField} ${columnGroupNameField.dbType} DEFAULT "",
                        ${columnStateField} ${columnStateField.dbType} DEFAULT 0,
                        ${columnReverseStateField} ${columnReverseStateField.dbType} DEFAULT 0,
                        ${columnOptTimeField} ${columnOptTimeField.dbType} DEFAULT 0,
                        ${columnCreateTimeField} ${columnCreateTimeField.dbType} DEFAULT 0,
                        ${columnTypeField} ${columnTypeField.dbType} DEFAULT 0,
                        ${columnDDTYPField} ${columnDDTYPField.dbType} DEFAULT -1
                    );
                """.trim()
            }
            /**
             * 好友id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                Friend::class.java.getDeclaredField("fr_Friend_id"), this)
            /**
             * 昵称
             */
            val columnNickNameField = ColumnField<String, String>("nickName","VARCHAR(50)",
                Friend::class.java.getDeclaredField("fr_Friend_RemarkName"), this)
            /**
             * 分组名称
             */
            val columnGroupNameField = ColumnField<String, String>("groupName","VARCHAR(50)",
                Friend::class.java.getDeclaredField("groupName"), this)
            /**
             * 状态
             */
            val columnStateField = ColumnField<Byte, Byte>("state","VARCHAR(5)",
                Friend::class.java.getDeclaredField("fr_State"), this)
            /**
             * 反向状态
             */
            val columnReverseStateField = ColumnField<Byte, Byte>("reverse_state","INTEGER",
                Friend::class.java.getDeclaredField("fr_reverse_State"), this)
            /**
             * 好友类型
             */
            val columnTypeField: ColumnField<GsonEnum<FriendType>, Int> = FriendTypeConverter(
                Friend::class.java.getDeclaredField("fr_type"), this)
            /**
             * 操作时间
             */
            val columnOptTimeField: ColumnField<Date, Long> = FriendOptTimeConverter(
                Friend::class.java.getDeclaredField("fr_OptTime"), this)
            /**
             * 创建时间
             */
            val columnCreateTimeField: ColumnField<Date, Long> = FriendJoinTimeConverter(
                Friend::class.java.getDeclaredField("fr_CreateTime"), this)
            /**
             * 联系人id
             */
            val columnContactIdField = ColumnField<String, String>("contactId","VARCHAR(40)", Friend::class.java.getDeclaredField("contactId"), this)
            /**
             * Maps the DDTYP field to the ddtyp column as INTEGER, with Byte on both sides;
             * getCreateSql gives it a default of -1.
             */
            val columnDDTYPField = ColumnField<Byte, Byte>("ddtyp", "INTEGER",
                Friend::class.java.getDeclaredField("DDTYP"), this)
        }

    }
    /**
     * 收藏字段
     */
    class FavoriteColumns{
        /**
         * Favorites live in the fixed IMFavorite table, keyed by the entity's _id.
         */
        companion object FavoriteTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "IMFavorite"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnUserIdField,
                    columnTypeField,
                    columnContentField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * type is NOT NULL and goes through NoticeTypeConverter, from GsonEnum<TMessageType>
             * to String. userId and content default to empty strings.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnUserIdField} ${columnUserIdField.dbType} DEFAULT "",
                        ${columnTypeField} ${columnTypeField.dbType} NOT NULL,
                        ${columnContentField} ${columnContentField.dbType} DEFAULT ""
                   
                    );
                """.trim()
            }
            /**
             * 收藏id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)", IMFavoriteData::class.java.getDeclaredField("_id"), this)
            /**
             * 用户id
             */
            val columnUserIdField = ColumnField<String, String>("userId","VARCHAR(50)",
                IMFavoriteData::class.java.getDeclaredField("userid"), this)
            /**
             * 收藏类型
             */
            val columnTypeField: ColumnField<GsonEnum<TMessageType>, String> = NoticeTypeConverter(
                IMFavoriteData::class.java.getDeclaredField("type"), this)
            /**
             * 内容
             */
            val columnContentField = ColumnField<String, String>("content","VARCHAR(100)", IMFavoriteData::class.java.getDeclaredField("content"), this)
        }
    }
    /**
     * 语音通话字段
     */
    class VoipCallColumns{
        /**
         * Call history lives in the fixed VoipCallRecord table with a Long id assigned by the
         * database.
         */
        companion object VoipCallRecordTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "VoipCallRecord"
            }

            /**
             * Nine columns. Note that the target column is filled from VoipCall.callId, not from a
             * field named target.
             */
            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnMsgIdField,
                    columnTargetField,
                    columnCallTypeField,
                    columnIsSenderField,
                    columnCloseTypeField,
                    columnCallTimeField,
                    columnStartTimeField,
                    columnEndTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
               return columnIdField
            }

            /**
             * Returns true to match the AUTOINCREMENT clause on _id in getCreateSql.
             */
            override fun getIsAutoIncrement(): Boolean {
                return true
            }

            /**
             * _id is INTEGER PRIMARY KEY AUTOINCREMENT, so the database assigns ids that are never
             * reused. closeType defaults to -1, and callType and the three time columns default to
             * 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY AUTOINCREMENT,
                        ${columnTargetField} ${columnTargetField.dbType} DEFAULT "",
                        ${columnMsgIdField} ${columnMsgIdField.dbType} DEFAULT "",
                        ${columnCallTypeField} ${columnCallTypeField.dbType} DEFAULT 0,
                        ${columnIsSenderField} ${columnIsSenderField.dbType},
                        ${columnCloseTypeField} ${columnCloseTypeField.dbType} DEFAULT -1,
                        ${columnCallTimeField} ${columnCallTimeField.dbType} DEFAULT 0,
                        ${columnStartTimeField} ${columnStartTimeField.dbType} DEFAULT 0,
                        ${columnEndTimeField} ${columnEndTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * id
             */
            val columnIdField = ColumnField<Long, Long>("_id","INTEGER",
                VoipCall::class.java.getDeclaredField("id"), this)
            /**
             * 是否主叫方
             */
            val columnIsSenderField = ColumnField<Boolean, Boolean>("isSender","BOOLEAN",
                VoipCall::class.java.getDeclaredField("isSender"), this)
            /**
             * 通话类型
             */
            val columnCallTypeField = ColumnField<Int, Int>("callType","INT2",
                VoipCall::class.java.getDeclaredField("callType"), this)
            /**
             * 记录通话时间
             */
            val columnCallTimeField = ColumnField<Long, Long>("callTime","INTEGER",
                VoipCall::class.java.getDeclaredField("callTime"), this)
            /**
             * 通话开始时间
             */
            val columnStartTimeField = ColumnField<Long, Long>("startTime","INTEGER",
                VoipCall::class.java.getDeclaredField("startTime"), this)
            /**
             * 通话结束时间
             */
            val columnEndTimeField = ColumnField<Long, Long>("endTime","INTEGER",
                VoipCall::class.java.getDeclaredField("endTime"), this)
            /**
             * 结束原因
             */
            val columnCloseTypeField = ColumnField<Int, Int>("closeType","INTEGER",
                VoipCall::class.java.getDeclaredField("closeType"), this)
            /**
             * 目标id
             */
            val columnTargetField = ColumnField<String, String>("target","VARCHAR(40)",
                VoipCall::class.java.getDeclaredField("callId"), this)
            /**
             * 消息id
             */
            val columnMsgIdField = ColumnField<String, String>("msgId","VARCHAR(40)",
                VoipCall::class.java.getDeclaredField("msgId"), this)
        }

    }
    /**
     * 贺卡字段
     */
    class GreetingCardColumns{
        /**
         * Greeting cards live in one GreetingCard table keyed by the entity's MsgId. time and
         * createTime are raw Long columns with no converter, unlike the message tables, which
         * convert a Date.
         */
        companion object GreetingCardTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "GreetingCard"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnFromIdField,
                    columnToUserIdField,
                    columnThemeIdField,
                    columnTitleField,
                    columnTypeField,
                    columnMessageField,
                    columnSignatureField,
                    columnVoiceIdField,
                    columnTimeField,
                    columnCreateTimeField,
                    columnStateField,
                    columnLocalFilePathField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * Every non-key column has a default: strings are empty, time and createTime are 0,
             * and state is -1.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnFromIdField} ${columnFromIdField.dbType} DEFAULT "",
                        ${columnToUserIdField} ${columnToUserIdField.dbType} DEFAULT "",
                        ${columnThemeIdField} ${columnThemeIdField.dbType} DEFAULT "",
                        ${columnTitleField} ${columnTitleField.dbType} DEFAULT "",
                        ${columnTypeField} ${columnTypeField.dbType} DEFAULT "",
                        ${columnMessageField} ${columnMessageField.dbType} DEFAULT "",
                        ${columnSignatureField} ${columnSignatureField.dbType} DEFAULT "",
                        ${columnVoiceIdField} ${columnVoiceIdField.dbType} DEFAULT "",
                        ${columnTimeField} ${columnTimeField.dbType} DEFAULT 0,
                        ${columnCreateTimeField} ${columnCreateTimeField.dbType} DEFAULT 0,
                        ${columnStateField} ${columnStateField.dbType} DEFAULT -1,
                        ${columnLocalFilePathField} ${columnLocalFilePathField.dbType} DEFAULT ""
                    );
                """.trim()
            }
            /**
             * 贺卡id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("MsgId"), this)
            /**
             * 发信人id
             */
            val columnFromIdField = ColumnField<String, String>("fromId","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("FromId"), this)
            /**
             * 收信人id
             */
            val columnToUserIdField = ColumnField<String, String>("toUserId","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("toUserId"), this)
            /**
             * 主题id
             */
            val columnThemeIdField = ColumnField<String, String>("themeId","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("ThemeId"), this)
            /**
             * 标题
             */
            val columnTitleField = ColumnField<String, String>("title","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("Title"), this)
            /**
             * 卡片类型
             */
            val columnTypeField = ColumnField<String, String>("type","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("Type"), this)
            /**
             * 文本内容
             */
            val columnMessageField = ColumnField<String, String>("message","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("Message"), this)
            /**
             * 签名
             */
            val columnSignatureField = ColumnField<String, String>("signature","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("Signature"), this)
            /**
             * 语音id
             */
            val columnVoiceIdField = ColumnField<String, String>("voiceId","VARCHAR(50)",
                GreetingCard::class.java.getDeclaredField("VoiceId"), this)
            /**
             * 定时发送时间
             */
            val columnTimeField = ColumnField<Long, Long>("time","INTEGER",
                GreetingCard::class.java.getDeclaredField("Time"), this)
            /**
             * 创建时间
             */
            val columnCreateTimeField = ColumnField<Long, Long>("createTime","INTEGER",
                GreetingCard::class.java.getDeclaredField("CreateTime"), this)
            /**
             * 发送状态
             */
            val columnStateField = ColumnField<Int, Int>("state","INTEGER",
                GreetingCard::class.java.getDeclaredField("state"), this)

            /**
             * 本地文件路径
             */
            val columnLocalFilePathField = ColumnField<String, String>("localFilePath","VARCHAR(200)",
                GreetingCard::class.java.getDeclaredField("localFilePath"), this)
        }

    }
    /**
     * 用户登录信息字段
     */
    class OAuthInfoColumns{
        /**
         * Login records live in the fixed OAuthInfo table, keyed by authId.
         */
        companion object OAuthInfoTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "OAuthInfo"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnDeviceIdField,
                    columnTypeField,
                    columnLoginTimeField,
                    columnLastActiveTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * deviceId defaults to an empty string, and type, loginTime and lastActiveTime default
             * to 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnDeviceIdField} ${columnDeviceIdField.dbType} DEFAULT "",
                        ${columnTypeField} ${columnTypeField.dbType} DEFAULT 0,
                        ${columnLoginTimeField} ${columnLoginTimeField.dbType} DEFAULT 0,
                        ${columnLastActiveTimeField} ${columnLastActiveTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * 授权id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                OAuthInfo::class.java.getDeclaredField("authId"), this)
            /**
             * 设备id
             */
            val columnDeviceIdField = ColumnField<String, String>("deviceId","VARCHAR(50)",
                OAuthInfo::class.java.getDeclaredField("deviceId"), this)
            /**
             * 类型
             */
            val columnTypeField = ColumnField<String, Int>("type","INTEGER",
                OAuthInfo::class.java.getDeclaredField("type"), this)
            /**
             * 登录时间
             */
            val columnLoginTimeField = ColumnField<String, Long>("loginTime","INTEGER",
                OAuthInfo::class.java.getDeclaredField("loginTime"), this)
            /**
             * 最后活跃时间
             */
            val columnLastActiveTimeField = ColumnField<String, Long>("lastActiveTime","INTEGER",
                OAuthInfo::class.java.getDeclaredField("lastActiveTime"), this)
        }

    }
    /**
     * 社交点赞表字段
     */
    class SnsPraiseColumns{
        /**
         * Praise records live in SNSPraise with a Long id assigned by the database. Each row
         * references a post by SnsId, and CommentId defaults to an empty string.
         */
        companion object SnsPraiseTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNSPraise"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnUserIdField,
                    columnSnsIdField,
                    columnCommentIdField,
                    columnTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * Returns true to match the AUTOINCREMENT clause on _id.
             */
            override fun getIsAutoIncrement(): Boolean {
                return true
            }

            /**
             * The praise time is a Date on the entity and is stored as a Long through
             * TagTimeConverter, defaulting to 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY AUTOINCREMENT,
                        ${columnUserIdField} ${columnUserIdField.dbType} DEFAULT "",
                        ${columnSnsIdField} ${columnSnsIdField.dbType} DEFAULT "",
                        ${columnCommentIdField} ${columnCommentIdField.dbType} DEFAULT "",
                        ${columnTimeField} ${columnTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * id
             */
            val columnIdField = ColumnField<Long, Long>("_id","INTEGER",
                SNSPraiseEntity::class.java.getDeclaredField("_id"), this)
            /**
             * 点赞用户id
             */
            val columnUserIdField = ColumnField<String, String>("UserId","VARCHAR(50)",
                SNSPraiseEntity::class.java.getDeclaredField("UserId"), this)
            /**
             * 社交媒体id
             */
            val columnSnsIdField = ColumnField<String, String>("SnsId","VARCHAR(50)",
                SNSPraiseEntity::class.java.getDeclaredField("snsId"), this)
            /**
             * 评论id
             */
            val columnCommentIdField = ColumnField<String, String>("CommentId","VARCHAR(50)",
                SNSPraiseEntity::class.java.getDeclaredField("commentId"), this)
            /**
             * 点赞时间
             */
            val columnTimeField: ColumnField<Date, Long> = TagTimeConverter(
                SNSPraiseEntity::class.java.getDeclaredField("Time"), this)

        }

    }
    /**
     * 社交媒体文件字段
     */
    class SnsMediaColumns{
        /**
         * Media rows live in SNSMedia, keyed by a String _id. type uses ReplyTypeConverter
         * (GsonEnum<TMessageType> to String) and time uses ReplyTimeConverter (Date to Long).
         */
        companion object SnsMediaTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNSMedia"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnContentField,
                    columnFileIdField,
                    columnTypeField,
                    columnTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * All columns besides _id default to empty strings, except time, which defaults to 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnContentField} ${columnContentField.dbType} DEFAULT "",
                        ${columnFileIdField} ${columnFileIdField.dbType} DEFAULT "",
                        ${columnTypeField} ${columnTypeField.dbType} DEFAULT "",
                        ${columnTimeField} ${columnTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * 媒体id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                SNSMediaEntity::class.java.getDeclaredField("_id"), this)
            /**
             * 内容
             */
            val columnContentField = ColumnField<String, String>("content","VARCHAR(50)",
                SNSMediaEntity::class.java.getDeclaredField("content"), this)
            /**
             * 文件id
             */
            val columnFileIdField = ColumnField<String, String>("fileId","VARCHAR(50)",
                SNSMediaEntity::class.java.getDeclaredField("fileId"), this)
            /**
             * 媒体类型
             */
            val columnTypeField: ColumnField<GsonEnum<TMessageType>, String> = ReplyTypeConverter(
                SNSMediaEntity::class.java.getDeclaredField("Type"), this
            )
            /**
             * 时间
             */
            val columnTimeField: ColumnField<Date, Long> = ReplyTimeConverter(
                SNSMediaEntity::class.java.getDeclaredField("Time"), this)
        }

    }
    /**
     * 社交评论字段
     */
    class SnsCommentColumns{
        /**
         * Comments live in the fixed SNSComment table, keyed by a String _id.
         */
        companion object SnsCommentTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNSComment"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnUserIdField,
                    columnSnsIdField,
                    columnReplyCommentIdField,
                    columnToUserIdField,
                    columnToUserIdField,
                    columnContentField,
                    columnTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnUserIdField} ${columnUserIdField.dbType} DEFAULT "",
                        ${columnSnsIdField} ${columnSnsIdField.dbType} DEFAULT "",
                        ${columnReplyCommentIdField} ${columnReplyCommentIdField.dbType} DEFAULT "",
                        ${columnToUserIdField} ${columnToUserIdField.dbType} DEFAULT "",
                        ${columnContentField} ${columnContentField.dbType} DEFAULT "",
                        ${columnTimeField} ${columnTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                SNSCommentEntity::class.java.getDeclaredField("_id"), this)
            /**
             * 用户id
             */
            val columnUserIdField = ColumnField<String, String>("UserId","VARCHAR(50)",
                SNSCommentEntity::class.java.getDeclaredField("UserId"), this)
            /**
             * 社交媒体id
             */
            val columnSnsIdField = ColumnField<String, String>("SnsId","VARCHAR(50)",
                SNSCommentEntity::class.java.getDeclaredField("snsId"), this)
            /**
             * ReplyCommentId, ToUserId and Content are read from SNSCommentEntity's superclass,
             * because getDeclaredField does not search inherited fields. Moving one of these
             * fields to another class makes the lookup throw the first time this table is touched.
             */
            val columnReplyCommentIdField =  ColumnField<String, String>("ReplyCommentId","VARCHAR(50)",
                SNSCommentEntity::class.java.superclass.getDeclaredField("Comment_id"), this)
            val columnToUserIdField = ColumnField<String, String>("ToUserId","VARCHAR(50)",
                SNSCommentEntity::class.java.superclass.getDeclaredField("ToUserId"), this)
            val columnContentField = ColumnField<String, String>("Content","VARCHAR(50)",
                SNSCommentEntity::class.java.superclass.getDeclaredField("Content"), this)
            /**
             * Time is declared on SNSCommentEntity itself, and ArticleTimeConverter stores it as a
             * Long.
             */
            val columnTimeField: ColumnField<Date, Long> = ArticleTimeConverter(
                SNSCommentEntity::class.java.getDeclaredField("Time"), this)
        }

    }
    /**
     * 社交字段
     */
    class SnsColumns{
        /**
         * Posts live in the SNS table. UserId, the two user-id lists and Content are declared on
         * SNSEntity's superclass, which is why those lookups go through superclass.
         */
        companion object SnsTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNS"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                // The two list columns are ListColumnField instances joined and split on "|", so
                // their entity values are List<String>, not plain strings.
                return arrayOf(
                    columnIdField,
                    columnUserIdField,
                    columnShieldUidListField,
                    columnAllowUidListField,
                    columnContentField,
                    columnPubTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            override fun getCreateSql(sessionId:String): String {
                // Both list columns default to an empty string, which ListColumnField.fromDbValue
                // reads back as an empty list.
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnUserIdField} ${columnUserIdField.dbType} DEFAULT "",
                        ${columnShieldUidListField} ${columnShieldUidListField.dbType} DEFAULT "",
                        ${columnAllowUidListField} ${columnAllowUidListField.dbType} DEFAULT "",
                        ${columnContentField} ${columnContentField.dbType} DEFAULT "",
                        ${columnPubTimeField} ${columnPubTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * 社交媒体id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                SNSEntity::class.java.getDeclaredField("_id"), this)
            /**
             * 发送人用户id
             */
            val columnUserIdField = ColumnField<String, String>("UserId","VARCHAR(50)",
                SNSEntity::class.java.superclass.getDeclaredField("UserId"), this)
            /**
             * 忽略用户Id列表
             */
            val columnShieldUidListField = ListColumnField("|","Shield_Uid_List","VARCHAR(50)",
                SNSEntity::class.java.superclass.getDeclaredField("Shield_Uid_List"),
                this)
            /**
             * 允许查看用户列表
             */
            val columnAllowUidListField = ListColumnField("|","Allow_Uid_List","VARCHAR(50)",
                SNSEntity::class.java.superclass.getDeclaredField("Allow_Uid_List"),
                this)
            /**
             * 内容
             */
            val columnContentField = ColumnField<String, String>("Content","VARCHAR(50)",
                SNSEntity::class.java.superclass.getDeclaredField("Content"), this)
            /**
             * 发布时间
             */
            val columnPubTimeField: ColumnField<Date, Long> = NewsPubTimeConverter(
                SNSEntity::class.java.getDeclaredField("Pub_Time"), this)
        }

    }
    /**
     * 社交管理字段
     */
    class SnsDashBoardColumns{
        /**
         * Timeline entries live in SNSDashBoard. Each row links a board owner (BoardUserId) to a
         * post (Pub_SNS_Entity_Id) and its publisher, and the publish time goes through
         * VideoPubTimeConverter from Date to Long.
         */
        companion object SnsDashBoardTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNSDashBoard"
            }

            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnBoardUserIdField,
                    columnPubUserIdField,
                    columnPubSnsEntityIdField,
                    columnPubTimeField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * Every non-key column has a default: empty strings for the ids and 0 for the publish
             * time.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY,
                        ${columnBoardUserIdField} ${columnBoardUserIdField.dbType} DEFAULT "",
                        ${columnPubUserIdField} ${columnPubUserIdField.dbType} DEFAULT "",
                        ${columnPubSnsEntityIdField} ${columnPubSnsEntityIdField.dbType} DEFAULT "",
                        ${columnPubTimeField} ${columnPubTimeField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * 社交管理id
             */
            val columnIdField = ColumnField<String, String>("_id","VARCHAR(50)",
                SNSDashBoard::class.java.getDeclaredField("_id"), this)
            /**
             * 所属人id
             */
            val columnBoardUserIdField = ColumnField<String, String>("BoardUserId","VARCHAR(50)",
                SNSDashBoard::class.java.getDeclaredField("BoardUserId"), this)
            /**
             * 发布人用户id
             */
            val columnPubUserIdField = ColumnField<String, String>("PubUserId","VARCHAR(50)",
                SNSDashBoard::class.java.getDeclaredField("PubUserId"), this)
            /**
             * 发布的社交媒体id
             */
            val columnPubSnsEntityIdField = ColumnField<String, String>("Pub_SNS_Entity_Id","VARCHAR(50)",
                SNSDashBoard::class.java.getDeclaredField("Pub_SNS_Entity_Id"), this)
            /**
             * 发布时间
             */
            val columnPubTimeField: ColumnField<Date, Long> = VideoPubTimeConverter(
                SNSDashBoard::class.java.getDeclaredField("Pub_Time"), this)
        }

    }
    /**
     * 社交通知字段
     */
    class SnsNotificationColumns{
        /**
         * Notifications live in SNSNotification with a Long id assigned by the database. The time
         * here is a raw Long, with no Date converter.
         */
        companion object SnsNotificationTable:TableSchema{
            override fun getTableName(sessionId:String): String {
                return "SNSNotification"
            }

            /**
             * Eleven columns. Target and Operate are plain Int values passed through the default
             * cast.
             */
            override fun getColumns(): Array<ColumnField<*, *>> {
                return arrayOf(
                    columnIdField,
                    columnOperateUserIdField,
                    columnSnsPubUserField,
                    columnSnsIdField,
                    columnCommentIdField,
                    columnTargetOwnerField,
                    columnSnsCoverField,
                    columnTargetField,
                    columnOperateField,
                    columnTimeField,
                    columnIsReadField
                )
            }

            override fun getPrimaryColumn(): ColumnField<*, *> {
                return columnIdField
            }

            /**
             * Returns true to match the AUTOINCREMENT clause on _id.
             */
            override fun getIsAutoIncrement(): Boolean {
                return true
            }

            /**
             * OperateUserId and SnsId are NOT NULL, so a notification without either fails on
             * insert. Target, Operate, Time and isRead default to 0.
             */
            override fun getCreateSql(sessionId:String): String {
                return """
                    CREATE TABLE IF NOT EXISTS ${getTableName(sessionId)}(
                        ${columnIdField} ${columnIdField.dbType} PRIMARY KEY AUTOINCREMENT,
                        ${columnOperateUserIdField} ${columnOperateUserIdField.dbType} NOT NULL,
                        ${columnSnsPubUserField} ${columnOperateUserIdField.dbType} DEFAULT "",
                        ${columnSnsIdField} ${columnSnsIdField.dbType} NOT NULL,
                        ${columnCommentIdField} ${columnCommentIdField.dbType} DEFAULT "",
                        ${columnTargetOwnerField} ${columnTargetOwnerField.dbType} DEFAULT "",
                        ${columnSnsCoverField} ${columnSnsCoverField.dbType} DEFAULT "",
                        ${columnTargetField} ${columnTargetField.dbType} DEFAULT 0,
                        ${columnOperateField} ${columnOperateField.dbType} DEFAULT 0,
                        ${columnTimeField} ${columnTimeField.dbType} DEFAULT 0,
                        ${columnIsReadField} ${columnIsReadField.dbType} DEFAULT 0
                    );
                """.trim()
            }
            /**
             * id
             */
            val columnIdField = ColumnField<Long, Long>("_id","INTEGER",
                SNSNotification::class.java.getDeclaredField("_id"), this)
            /**
             * 操作用户id
             */
            val columnOperateUserIdField = ColumnField<String, String>("OperateUserId","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("operateUserId"), this)
            /**
             * 社交媒体发布人id
             */
            val columnSnsPubUserField = ColumnField<String, String>("SnsPubUser","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("snsPubUser"), this)
            /**
             * 社交媒体id
             */
            val columnSnsIdField = ColumnField<String, String>("SnsId","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("snsId"), this)
            /**
             * 评论id
             */
            val columnCommentIdField = ColumnField<String, String>("CommentId","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("commentId"), this)
            /**
             * 操作目标本人id
             */
            val columnTargetOwnerField = ColumnField<String, String>("TargetOwner","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("targetOwner"), this)
            /**
             * 媒体封面
             */
            val columnSnsCoverField = ColumnField<String, String>("SnsCover","VARCHAR(50)",
                SNSNotification::class.java.getDeclaredField("snsCover"), this)
            /**
             * 操作目标
             */
            val columnTargetField = ColumnField<Int, Int>("Target","INTEGER",
                SNSNotification::class.java.getDeclaredField("target"), this)
            /**
             * 操作类型
             */
            val columnOperateField = ColumnField<Int, Int>("Operate","INTEGER",
                SNSNotification::class.java.getDeclaredField("operate"), this)
            /**
             * 通知时间
             */
            val columnTimeField = ColumnField<Long, Long>("Time","INTEGER",
                SNSNotification::class.java.getDeclaredField("time"), this)
            /**
             * 是否读过
             */
            val columnIsReadField = ColumnField<Boolean, Boolean>("isRead","BOOLEAN",
                SNSNotification::class.java.getDeclaredField("isRead"), this)
        }

    }
}
