/*
 * Where clause of a device's older OAuth records of one type: logged in before the given time,
 * or (with the 30-minute rule) inactive for longer than 30 minutes.
 */
package com.zenvafen.timsdk.dao

internal class DeleteOldOAuthInfoTask(
    private val table: DaoKeys.OAuthInfoColumns.OAuthInfoTable,
    private val has30MinExpireRule: Boolean,
    private val deviceId: String,
    private val type: Int,
    private val beforeLoginTime: Long
) : () -> MutableList<String> {
    override fun invoke(): MutableList<String> {
        return if (has30MinExpireRule) {
            mutableListOf(
                "${table.columnDeviceIdField} = ? AND ${table.columnTypeField} = ? AND (${table.columnLoginTimeField} < ? OR ${table.columnLastActiveTimeField} < ?)",
                deviceId, type.toString(), beforeLoginTime.toString(), (System.currentTimeMillis() - 30 * 60 * 1000L).toString()
            )
        } else {
            mutableListOf(
                "${table.columnDeviceIdField} = ? AND ${table.columnTypeField} = ? AND ${table.columnLoginTimeField} < ?",
                deviceId, type.toString(), beforeLoginTime.toString()
            )
        }
    }
}
