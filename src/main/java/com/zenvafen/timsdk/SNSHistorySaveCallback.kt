/*
 * Runs after a list of posts has been saved and, only on success, writes each post's media and
 * replaces its comments and comment media. Old comment rows are deleted before new ones are saved,
 * so stale comments do not remain; the post's praise rows are replaced the same way. A false
 * value does nothing.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity

internal class SNSHistorySaveCallback(private val result: List<SNSEntity>) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        if (value) {
            for (`object` in result) {
                val snsMediaFiles: MutableList<SNSMediaEntity> = `object`.Media_List.toMutableList()
                IMDaoHelper.saveDataList(snsMediaFiles, false)
                IMDaoHelper.deleteSNSAllCommentList(`object`._id, false)
                IMDaoHelper.deleteSNSAllCommentMediaList(`object`._id, "", false)
                IMDaoHelper.saveDataList(`object`.Comment_List, false)
                IMDaoHelper.deleteSNSPraiseList(`object`._id, false)
                IMDaoHelper.saveDataList(`object`.Praise_List, false)
                for (snsCommentEntity in `object`.Comment_List) {
                    val pubTime = snsCommentEntity.Time
                    for (mediaEntity in snsCommentEntity.Media_List) {
                        // Comment attachments without a time take the comment's own time before
                        // they are saved.
                        if (mediaEntity.Time == null) {
                            mediaEntity.Time = pubTime
                        }
                    }
                    IMDaoHelper.saveDataList(snsCommentEntity.Media_List, false)
                    IMDaoHelper.saveDataList(snsCommentEntity.Praise_List, false)
                }
            }
        }
    }
}
