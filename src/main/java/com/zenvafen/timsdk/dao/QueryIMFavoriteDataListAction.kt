/*
 * Builds a favorites query filtered by user id and, optionally, by message type, with optional
 * paging. It then passes the possibly null result straight to the callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.TMessageType

internal class QueryIMFavoriteDataListAction(
    private val type: TMessageType?,
    private val limit: Int,
    private val offset: Int,
    private val userId: String,
    private val callback: (List<IMFavoriteData>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val table = DaoKeys.FavoriteColumns.FavoriteTable
        val sb = StringBuffer()
        sb.append("WHERE ")
            .append(table.columnUserIdField)
            .append(" = ?")
        // A null type matches every type. A given type is written inline as a quoted serialized
        // value, not bound.
        if (type != null) {
            sb.append(" AND ")
                .append(table.columnTypeField)
                .append(" = '")
                .append(type.serialize())
                .append("'")

        }
        // A limit of zero or less turns paging off and ignores offset. For example, limit 20 with
        // offset 40 returns rows 41 to 60.
        if (limit > 0) {
            sb.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset)
        }
        // userId is the only bound argument. FavoriteDataColumnReader fills the type field.
        val list = IMDatabaseHelper.queryListWithReader(table, IMFavoriteData::class.java, "", sb.toString(), arrayOf(userId), FavoriteDataColumnReader)
        callback(list)

    }
}
