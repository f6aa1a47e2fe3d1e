/*
 * Reads one post by primary key and, as the constructor flags ask, fills in its praise list or
 * praise count, its comment list and comment count, and starts a media list load. Every step works
 * on the same SNSEntity instance, so a later step sees what an earlier one set, and the comment
 * count query relies on this to skip itself. The callback gets null when no row matches; otherwise
 * it gets the filled entity after all enabled steps.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.DaoKeys.ListColumnField
import com.zenvafen.timsdk.dao.DaoKeys.SnsColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsCommentColumns
import com.zenvafen.timsdk.dao.DaoKeys.SnsPraiseColumns
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSPraiseEntity

/**
 * 查询帖子，可选加载媒体、评论、赞
 *
 * @param snsId 帖子ID
 * @param callback 回调函数
 * @param isLoadMediaList 是否加载完整的媒体列表
 * @param isLoadPraiseList 是否加载完整的赞列表
 * @param isQueryPraiseCount 是否查询准确的赞数量
 * @param isLoadCommentList 是否加载完整的评论列表
 * @param limitLoadCommentCount 评论数量限制
 * @param isQueryCommentCount 是否查询准确的评论数量
 */
class FindSnsAction (
        private val snsId: String,
        private val callback: (SNSEntity?) -> Unit,
        private val isLoadMediaList: Boolean,
        private val isLoadPraiseList: Boolean,
        private val isQueryPraiseCount: Boolean,
        private val isLoadCommentList: Boolean,
        private val limitLoadCommentCount: Int,
        private val isQueryCommentCount: Boolean
) : () -> Unit {
    override fun invoke () {
        val snsTable = DaoKeys.SnsColumns.SnsTable
        // The mapper lambda handles only the allow and shield uid list columns. Each is stored as
        // one string and converted through field.fromDbValue. The lambda returns true for those
        // two columns and false for every other field.
        val snsEntityList = IMDatabaseHelper.queryEntities(snsTable, SNSEntity::class.java, tableName = "",
                whereCondtion = "WHERE ${snsTable.getPrimaryColumn()} = ?", whereParams = arrayOf(snsId)) { entity, field, cursor ->
            when (field) {
                is DaoKeys.ListColumnField -> {
                    val dbValue = cursor.getString(cursor.getColumnIndex(field.getPrimaryColumn()))
                    try {
                        when (field) {
                            snsTable.columnAllowUidListField ->
                                entity.Allow_Uid_List = field.fromDbValue(dbValue)
                            snsTable.columnShieldUidListField ->
                                entity.Shield_Uid_List = field.fromDbValue(dbValue)
                        }
                    } catch (e: Exception) {
                        // A value that fails conversion is only logged, so that list is not
                        // assigned, and the lambda still returns true.
                        TimSdkLog.error(msg = "findSNS() Type = $dbValue", exception = e)
                    }

                    return@queryEntities true
                }
            }

            return@queryEntities false
        }

        if (snsEntityList.isNullOrEmpty()) {
            this.callback.invoke(null)
        } else {
            // Only the first row is used, because the WHERE clause is on the primary key.
            val sns = snsEntityList[0]
            // The media load is handed off with a callback bound to this entity, and invoke() goes
            // on without waiting for it.
            if (isLoadMediaList) {
                //查询完整的列表信息
                IMDaoHelper.querySNSMediaList(this.snsId, false, SnsMediaCallback(sns))
            }

            if (isLoadPraiseList) {
                //查询赞列表
                val praiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
                sns.Praise_List = IMDatabaseHelper.queryEntities(praiseTable, SNSPraiseEntity::class.java, tableName = "",
                        whereCondtion = "WHERE " + praiseTable.columnSnsIdField + " = ? AND " + praiseTable.columnCommentIdField + " = ? " +
                                "ORDER BY " + praiseTable.columnTimeField, whereParams = arrayOf(this.snsId, ""))
                // With the full list loaded, the count comes from its size, and isQueryPraiseCount
                // is not consulted.
                sns.praiseCount = sns.Praise_List!!.size
            } else {
                if (isQueryPraiseCount) {
                    //查询赞数量
                    val helper = IMDatabaseHelper.getOpenHelper(TimSdk.getDatabaseKey())
                    if (helper != null) {
                        val praiseTable = DaoKeys.SnsPraiseColumns.SnsPraiseTable
                        // This COUNT filters on the post id and the empty comment id, as the list
                        // query above does.
                        val cursor = helper.readableDatabase.query("SELECT COUNT(*) FROM " + praiseTable.tableName() +
                                " WHERE " + praiseTable.columnSnsIdField + " = ? AND " + praiseTable.columnCommentIdField + " = ?", arrayOf(this.snsId, ""))
                        try {
                            cursor.moveToFirst()
                            // An empty cursor or a failing read leaves praiseCount as it was, and
                            // the cursor is closed in finally in every case.
                            if (cursor.count > 0) {
                                sns.praiseCount = cursor.getLong(0).toInt()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                cursor.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            if (isLoadCommentList) {
                //查询评论列表
                val commentTable = DaoKeys.SnsCommentColumns.SnsCommentTable
                // For example, limitLoadCommentCount 5 appends LIMIT 5 OFFSET 0, which gives the
                // five oldest comments by time; zero or a negative value loads all of them.
                val limitCondition = if (limitLoadCommentCount > 0) " LIMIT $limitLoadCommentCount OFFSET 0" else ""
                sns.Comment_List = IMDatabaseHelper.queryEntities(commentTable, SNSCommentEntity::class.java, tableName = "",
                        whereCondtion = "WHERE " + commentTable.columnSnsIdField + " = ? ORDER BY " + commentTable.columnTimeField + " ASC" + limitCondition,
                        whereParams = arrayOf(this.snsId))
                // A capped list cannot give the total, so commentCount is taken from the list size
                // only when no limit was applied.
                if (limitLoadCommentCount <= 0) {
                    sns.commentCount = sns.Comment_List!!.size
                }
            }

            // Runs only while commentCount is still -1, so a count already set from an uncapped
            // list is not queried again. With a limit of 5 and isQueryCommentCount true, this
            // COUNT supplies the total.
            if (sns.commentCount == -1 && isQueryCommentCount) {
                //查询评论数量
                val helper = IMDatabaseHelper.getOpenHelper(TimSdk.getDatabaseKey())
                if (helper != null) {
                    val commentTable = DaoKeys.SnsCommentColumns.SnsCommentTable
                    val cursor = helper.readableDatabase.query("SELECT COUNT(*) FROM " + commentTable.tableName() +
                            " WHERE " + commentTable.columnSnsIdField + " = ?", arrayOf(this.snsId))
                    try {
                        cursor.moveToFirst()
                        if (cursor.count > 0) {
                            sns.commentCount = cursor.getLong(0).toInt()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        try {
                            cursor.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // This is reached after all enabled steps, even when the helper was null and a count
            // was left unchanged.
            this.callback.invoke(sns)
        }
    }
}
