/*
 * Logs, at verbose level, whether saving a user's favorite of this type and content succeeded.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.TMessageType

class FavoriteResultLogger(
        private val userId: String,
        private val type: TMessageType,
        private val content: String
) : (Boolean?) -> Unit {
    override fun invoke(result: Boolean?) {
        TimSdkLog.verbose(msg = "用户[ ${userId} ]的收藏夹数据[ ${type.type}  ${content} ]添加${if (result == true) "成功" else "失败"}")
    }
}
