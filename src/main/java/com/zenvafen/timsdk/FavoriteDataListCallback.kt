/*
 * Stores one user's favorites page when resultCode is 10000 and the page is non-null: every row
 * gets this userId, old rows are deleted first when pageNo or pageSize is 0, and then all rows are
 * saved and the outcome logged. The page is returned as received.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.IMFavoritePage

internal class FavoriteDataListCallback(private val pageNo: Int, private val pageSize: Int, private val userId: String) : ResultCallback.ResultHandler<IMFavoritePage> {

    override fun handle(resultCode: Int, result: IMFavoritePage?): IMFavoritePage? {
        if (resultCode == ResponseCode.Result_OK && result != null) {
            result.Rows?.let {
                for (data in it) {
                    data.userid = userId
                }
            }
            //先删除本地数据再插入
            if (pageNo == 0 || pageSize == 0) {
                // Only a pageNo or pageSize of 0 triggers this delete; other pages are saved on
                // top of the stored rows.
                IMDaoHelper.deleteUserAllIMFavoriteData(userId, null, false) { succ ->
                    TimSdkLog.i(msg = "用户[ $userId ]的收藏夹数据清除" + if (succ == true) "成功" else "失败")
                }
            }

            val favorites = result.Rows
            IMDaoHelper.saveDataList(favorites, false) { succ ->
                TimSdkLog.i(msg = "用户[ $userId ]的收藏夹数据保存" + if (succ == true) "成功" else "失败")
            }
        }

        return result
    }
}
