/*
 * Short names the dao classes use for DaoKeys' table schemas and column type.
 */
package com.zenvafen.timsdk.dao

typealias TableManagerColumn<R, T> = DaoKeys.ColumnField<R, T>
typealias MessageTable = DaoKeys.ChatMessageColumns.ChatMessageTable
typealias GroupChatMessageTable = DaoKeys.GroupChatMessageColumns.GroupChatMessageTable
typealias GroupChatTable = DaoKeys.GroupChatColumns.GroupChatTable
typealias GroupMemberTable = DaoKeys.GroupMemberColumns.GroupMemberTable
typealias ImUserTable = DaoKeys.ImUserColumns.ImUserTable
typealias FriendTable = DaoKeys.FriendColumns.FriendTable
typealias FavoriteTable = DaoKeys.FavoriteColumns.FavoriteTable
typealias VoipCallRecordTable = DaoKeys.VoipCallColumns.VoipCallRecordTable
typealias GreetingCardTable = DaoKeys.GreetingCardColumns.GreetingCardTable
typealias OAuthInfoTable = DaoKeys.OAuthInfoColumns.OAuthInfoTable
typealias SnsPraiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
typealias SnsMediaTable = DaoKeys.SnsMediaColumns.SnsMediaTable
typealias SnsCommentTable = DaoKeys.SnsCommentColumns.SnsCommentTable
typealias SnsTable = DaoKeys.SnsColumns.SnsTable
typealias SnsDashBoardTable = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
typealias SnsNotificationTable = DaoKeys.SnsNotificationColumns.SnsNotificationTable
