/*
 * Looks up the dashboard entry whose pubSnsEntityId column equals the given post id and passes it
 * to the callback.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.dao.DaoKeys.SnsDashBoardColumns
import com.zenvafen.timsdk.entity.SNSDashBoard

class FindSnsDashBoardAction(
        private val snsId: String,
        private val callback: (SNSDashBoard?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val dashBoardTable = DaoKeys.SnsDashBoardColumns.SnsDashBoardTable
        val snsDashboardList = IMDatabaseHelper.queryEntities(dashBoardTable, SNSDashBoard::class.java, tableName = "",
                whereCondtion = "WHERE ${dashBoardTable.columnPubSnsEntityIdField} = ?", whereParams = arrayOf(this.snsId))
        // When several rows match, only the first is passed on; no match gives null.
        this.callback.invoke(if (snsDashboardList.isEmpty()) null else snsDashboardList[0])
    }
}
