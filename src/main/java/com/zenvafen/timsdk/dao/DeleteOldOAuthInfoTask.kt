/*
 * Where clause of a device's stale OAuth records: beyond the newest maxCount, or (with the 30-minute rule) inactive for longer than expiresIn.
 */
package com.zenvafen.timsdk.dao

internal class DeleteOldOAuthInfoTask(
    private val table: DaoKeys.OAuthInfoColumns.OAuthInfoTable,
    private val has30MinExpireRule: Boolean,
    private val deviceId: String,
    private val maxCount: Int,
    private val expiresIn: Long
) : () -> MutableList<String> {
    override fun invoke(): MutableList<String> {
        val keep = "SELECT ${table.getPrimaryColumn()} FROM ${table.getTableName()} WHERE ${table.columnDeviceIdField} = ? ORDER BY ${table.columnLastActiveTimeField} DESC LIMIT ?"
        return if (has30MinExpireRule) {
            mutableListOf(
                "${table.columnDeviceIdField} = ? AND (${table.getPrimaryColumn()} NOT IN ($keep) OR ${table.columnLastActiveTimeField} < ?)",
                deviceId, deviceId, maxCount.toString(), (System.currentTimeMillis() - expiresIn).toString()
            )
        } else {
            mutableListOf("${table.columnDeviceIdField} = ? AND ${table.getPrimaryColumn()} NOT IN ($keep)", deviceId, deviceId, maxCount.toString())
        }
    }
}
