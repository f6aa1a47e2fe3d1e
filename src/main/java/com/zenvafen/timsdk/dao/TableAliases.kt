/*
 * Short names the dao classes use for DaoKeys' table schemas and column type.
 */
package com.zenvafen.timsdk.dao

/**
 * Keeps DaoKeys.ColumnField's two type parameters in the same order, so TableManagerColumn<R, T>
 * is exactly DaoKeys.ColumnField<R, T>.
 */
typealias TableManagerColumn<R, T> = DaoKeys.ColumnField<R, T>
/**
 * MessageTable is the one-to-one chat message table; group messages use GroupChatMessageTable, and
 * the delete tasks choose between the two per session.
 */
typealias MessageTable = DaoKeys.ChatMessageColumns.ChatMessageTable
typealias GroupChatMessageTable = DaoKeys.GroupChatMessageColumns.GroupChatMessageTable
typealias GroupChatTable = DaoKeys.GroupChatColumns.GroupChatTable
typealias GroupMemberTable = DaoKeys.GroupMemberColumns.GroupMemberTable
typealias ImUserTable = DaoKeys.ImUserColumns.ImUserTable
typealias FriendTable = DaoKeys.FriendColumns.FriendTable
typealias FavoriteTable = DaoKeys.FavoriteColumns.FavoriteTable
typealias VoipCallRecordTable = DaoKeys.VoipCallColumns.VoipCallRecordTable
typealias GreetingCardTable = DaoKeys.GreetingCardColumns.GreetingCardTable
/**
 * OAuthInfoTable is the type the OAuth where-tasks take in order to name their device id, type and
 * time columns.
 */
typealias OAuthInfoTable = DaoKeys.OAuthInfoColumns.OAuthInfoTable
typealias SnsPraiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
typealias SnsMediaTable = DaoKeys.SnsMediaColumns.SnsMediaTable
typealias SnsCommentTable = DaoKeys.SnsCommentColumns.SnsCommentTable
typealias SnsTable = DaoKeys.SnsColumns.SnsTable
typealias SnsDashBoardTable = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
typealias SnsNotificationTable = DaoKeys.SnsNotificationColumns.SnsNotificationTable

/**
 * ChatMessageColumns and MessageColumns are the same type, as are GroupChatMessageColumns and
 * GroupMessageColumns; these aliases share their names with DaoKeys' nested objects, so files that
 * import those objects directly get the same type.
 */
typealias ChatMessageColumns = DaoKeys.ChatMessageColumns
typealias MessageColumns = DaoKeys.ChatMessageColumns
typealias GroupChatMessageColumns = DaoKeys.GroupChatMessageColumns
typealias GroupMessageColumns = DaoKeys.GroupChatMessageColumns
typealias GroupChatColumns = DaoKeys.GroupChatColumns
typealias GroupMemberColumns = DaoKeys.GroupMemberColumns
typealias ImUserColumns = DaoKeys.ImUserColumns
typealias FriendColumns = DaoKeys.FriendColumns
typealias FavoriteColumns = DaoKeys.FavoriteColumns
typealias VoipCallColumns = DaoKeys.VoipCallColumns
typealias GreetingCardColumns = DaoKeys.GreetingCardColumns
typealias OAuthInfoColumns = DaoKeys.OAuthInfoColumns
typealias SnsPraiseColumns = DaoKeys.SnsPraiseColumns
typealias SnsMediaColumns = DaoKeys.SnsMediaColumns
typealias SnsCommentColumns = DaoKeys.SnsCommentColumns
typealias SnsColumns = DaoKeys.SnsColumns
typealias SnsDashBoardColumns = DaoKeys.SnsDashBoardColumns
typealias SnsNotificationColumns = DaoKeys.SnsNotificationColumns

/** The schema's table name when it takes no session id. */
fun DaoKeys.TableSchema.tableName(): String = getTableName()
