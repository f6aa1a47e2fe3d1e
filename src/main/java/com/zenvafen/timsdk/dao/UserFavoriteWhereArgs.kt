package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.TMessageType

internal class UserFavoriteWhereArgs(
    private val type: TMessageType?,
    private val userId: String
) : () -> List<String?> {


    override fun invoke(): List<String?> {
        return mutableListOf<String?>().apply {
            val wRaw = StringBuffer()
            val table = DaoKeys.FavoriteColumns.FavoriteTable
            wRaw.append("${table.columnUserIdField} = ?")
            type?.also {
                wRaw.append(" and ${table.columnTypeField} = ?")
            }
            add(wRaw.toString())
            add(userId)
            type?.also { add(it.serialize()) }
        }
    }

}
