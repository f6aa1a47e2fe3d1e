/*
 * Where clause of the OAuth records of every device but the current one.
 */
package com.zenvafen.timsdk.dao

internal class DeleteAllOtherDeviceOAuthInfoTask(private val table: DaoKeys.OAuthInfoColumns.OAuthInfoTable, private val currentDeviceId: String) : () -> MutableList<String> {
    override fun invoke(): MutableList<String> {
        return mutableListOf("${table.columnDeviceIdField} != ?", currentDeviceId)
    }
}
