package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.TMessageType

internal class DeleteUserFavoriteAction(
    private val type: TMessageType?,
    private val userId: String,
    private val callback: ((Boolean) -> Unit)?
) : () -> Unit {
    override fun invoke() {
        val isDeleted = IMDatabaseHelper.delete(
            table = DaoKeys.FavoriteColumns.FavoriteTable,
            entity = null,
            sessionId = "",
            getWhere = UserFavoriteWhereArgs(type = type, userId = userId)
        )
        callback?.invoke(isDeleted)
    }
}
