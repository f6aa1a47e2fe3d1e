/*
 * Deletes locally stored SNS posts and dashboard entries, for one publisher or for all, and queues
 * their media files for removal. invoke first pages through the dashboard and then through the SNS
 * table, 100 rows at a time, with a time bound that starts at Long.MAX_VALUE and moves down. For
 * each row it loads the post, gathers "fileId:type" keys from its media and comment media, and
 * deletes its child rows. It then bulk-deletes rows from both tables by publisher. Keys seen on
 * kept posts by pubUserId are subtracted before the rest go to SNSMediaFileAutoClearService.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSEntity

/**
 * An empty specificPubUserId means every publisher. In that case isIncludeSelf decides whether
 * posts by pubUserId are cleared as well. Everything runs synchronously inside invoke.
 */
internal class SNSManagerCompanionClearAllMyDashBoard(val specificPubUserId:String, val isIncludeSelf:Boolean, val pubUserId:String): ()->Unit {
    override fun invoke() {
        //加载所有动态信息，并记录动态文件列表，当本地人与其他无关时，另单独记录本地人的动态文件列表
        var criticalMsgTime = Long.MAX_VALUE//保持时间，每次查询的上限时间
        // removeFileSet holds keys to delete. selfSNSFileSet holds keys from kept pubUserId posts,
        // so files those posts share can be spared at the end.
        val removeFileSet = mutableSetOf<String>()
        val selfSNSFileSet = mutableSetOf<String>()
        // Each page's callback lowers criticalMsgTime to the last row's pub_Time, and an empty
        // page sets it to 0 to end the loop. This relies on the callback running before
        // queryMyDashBoard returns.
        while (criticalMsgTime > 0) {
            val curCriticalMsgTime = criticalMsgTime
            // Single quotes are doubled so the id stays inside the SQL string literal. An empty id
            // gives an empty filter, so all rows are read.
            val whereSection = if(specificPubUserId.isEmpty()) "" else "${DaoKeys.SnsDashBoardColumns.columnPubUserIdField} = '${specificPubUserId.replace("'", "''")}'"
            IMDaoHelper.queryMyDashBoard(false, true, curCriticalMsgTime, 100, whereSection, false, callback = { list -> val it = list ?: emptyList()
                if(it.isEmpty()){
                    criticalMsgTime = 0
                }else{
                    // Every row must carry a pub_Time, because a null here throws.
                    criticalMsgTime = it.lastOrNull()!!.Pub_Time!!.time
                    it.forEach {
                        var sns : SNSEntity? = null
                        // findSNS runs here and fills sns. A post not found skips the entry and
                        // leaves its rows in place for the later passes.
                        IMDaoHelper.findSNS(it.Pub_SNS_Entity_Id, false, true, true, false, false, -1, false) {
                            sns = it
                        }
                        val snsEntity = sns
                        if(snsEntity == null){
                            return@forEach
                        }
                        // Example: specificPubUserId "", isIncludeSelf false, pubUserId "u1". An
                        // entry by "u1" is a target and is kept, while an entry by "u2" is not and
                        // is deleted. With a specific publisher, nothing is ever a target.
                        val isTarget = specificPubUserId.isEmpty() && !isIncludeSelf && it.PubUserId == pubUserId
                        snsEntity.Media_List.forEach {
                            // A key joins fileId and type, so fileId 42 with type 1 becomes
                            // "42:1". The sets then remove duplicates across posts and comments.
                            val fileKey = "${it.fileId}:${it.Type}"
                            if(isTarget){
                                selfSNSFileSet.add(fileKey)
                            }else{
                                removeFileSet.add(fileKey)
                            }
                        }
                        if(snsEntity.commentCount > 0){
                            var ccct = Long.MAX_VALUE
                            var count = 0
                            do {
                                // count is reset before each query, so a callback that never runs
                                // leaves it at 0 and ends the loop. The loop repeats only while a
                                // page returned a full 100 rows.
                                count = 0
                                IMDaoHelper.querySNSCommentMediaList(it.Pub_SNS_Entity_Id,"",false, true,ccct,100,false){ list -> val it = list ?: emptyList()
                                    count = it.size
                                    it.forEach {
                                        val fileKey = "${it.fileId}:${it.Type}"
                                        if(isTarget){
                                            selfSNSFileSet.add(fileKey)
                                        }else{
                                            removeFileSet.add(fileKey)
                                        }
                                    }
                                    if(count > 0){
                                        // The next comment-media page is bounded by the time of
                                        // this page's last row.
                                        ccct = it.last().Time!!.time
                                    }
                                }
                            }while (count >= 100)
                        }
                        // Target posts keep all their rows. For other posts, the comments, comment
                        // media, praises and media are deleted first, and then the SNS row and
                        // this dashboard row.
                        if(!isTarget){
                            IMDaoHelper.deleteSNSAllCommentList(snsEntity._id, false)
                            IMDaoHelper.deleteSNSAllCommentMediaList(snsEntity._id,"", false)
                            IMDaoHelper.deleteSNSPraiseList(snsEntity._id, false)
                            IMDaoHelper.deleteSNSMediaList(snsEntity._id, false)
                            //直接删除
                            IMDatabaseHelper.deleteEntity(DaoKeys.SnsColumns,snsEntity,"")
                            IMDatabaseHelper.deleteEntity(DaoKeys.SnsDashBoardColumns,it,"")
                        }
                    }
                }
            })
        }
        // The bound is reset for a second pass over the SNS table itself. This pass filters on
        // userIdColumn rather than pubUserIdColumn and pages the same way.
        criticalMsgTime = Long.MAX_VALUE
        while (criticalMsgTime > 0) {
            val curCriticalMsgTime = criticalMsgTime
            val whereSection = if(specificPubUserId.isEmpty()) "" else "${DaoKeys.SnsColumns.columnUserIdField} = '${specificPubUserId.replace("'", "''")}'"
            IMDaoHelper.querySNSList("",false,true,curCriticalMsgTime,100,whereSection,false){ list -> val it = list ?: emptyList()
                if(it.isEmpty()){
                    criticalMsgTime = 0
                }else{
                    criticalMsgTime = it.lastOrNull()!!.Pub_Time!!.time
                    it.forEach {
                        val id = it._id
                        // This uses the same target rule as the first pass, applied to the post's
                        // userId.
                        val isTarget = specificPubUserId.isEmpty() && !isIncludeSelf && it.UserId == pubUserId
                        var sns : SNSEntity? = null
                        IMDaoHelper.findSNS(id, false, true, true, false, false, -1, false) {
                            sns = it
                        }
                        val snsEntity = sns
                        if(snsEntity == null){
                            return@forEach
                        }
                        snsEntity.Media_List.forEach {
                            val fileKey = "${it.fileId}:${it.Type}"
                            if(isTarget){
                                selfSNSFileSet.add(fileKey)
                            }else{
                                removeFileSet.add(fileKey)
                            }
                        }
                        if(snsEntity.commentCount > 0){
                            var ccct = Long.MAX_VALUE
                            var count = 0
                            do {
                                count = 0
                                IMDaoHelper.querySNSCommentMediaList(id,"",false, true,ccct,100,false){ list -> val it = list ?: emptyList()
                                    count = it.size
                                    it.forEach {
                                        val fileKey = "${it.fileId}:${it.Type}"
                                        if(isTarget){
                                            selfSNSFileSet.add(fileKey)
                                        }else{
                                            removeFileSet.add(fileKey)
                                        }
                                    }
                                    if(count > 0){
                                        ccct = it.last().Time!!.time
                                    }
                                }
                            }while (count >= 100)
                        }
                        // Child rows are deleted here for every post that is not a target. The
                        // SNS rows themselves are left to the bulk deletes below.
                        if(!isTarget){
                            IMDaoHelper.deleteSNSAllCommentList(id, false)
                            IMDaoHelper.deleteSNSAllCommentMediaList(id,"", false)
                            IMDaoHelper.deleteSNSPraiseList(id, false)
                            IMDaoHelper.deleteSNSMediaList(id, false)
                        }
                    }
                }
            }
        }

        // No specific publisher with isIncludeSelf empties both tables. Without isIncludeSelf,
        // only rows not by pubUserId are removed. A specific publisher removes only that
        // publisher's rows.
        if(specificPubUserId.isEmpty()){
            if(isIncludeSelf){
                //直接全表清空即可
                IMDatabaseHelper.clearTable(DaoKeys.SnsColumns)
                IMDatabaseHelper.clearTable(DaoKeys.SnsDashBoardColumns)
            }else{
                //非本地人全删除
                IMDatabaseHelper.deleteWhere(table = DaoKeys.SnsColumns,limit = null,logic = ""){
                    // The id is bound to the ? placeholder instead of being spliced into the SQL.
                    arrayListOf("${DaoKeys.SnsColumns.columnUserIdField} != ?",pubUserId)
                }
                IMDatabaseHelper.deleteWhere(table = DaoKeys.SnsDashBoardColumns,limit = null,logic = ""){
                    arrayListOf("${DaoKeys.SnsDashBoardColumns.columnPubUserIdField} != ?",pubUserId)
                }
            }
        }else{
            //删除指定人的所有动态
            IMDatabaseHelper.deleteWhere(table = DaoKeys.SnsColumns,limit = null,logic = ""){
                arrayListOf("${DaoKeys.SnsColumns.columnUserIdField} = ?",specificPubUserId)
            }
            IMDatabaseHelper.deleteWhere(table = DaoKeys.SnsDashBoardColumns,limit = null,logic = ""){
                arrayListOf("${DaoKeys.SnsDashBoardColumns.columnPubUserIdField} = ?",specificPubUserId)
            }
        }
        // Keys still used by kept pubUserId posts are dropped from the delete set, so a file
        // shared with a deleted post survives.
        if(!isIncludeSelf && !selfSNSFileSet.isEmpty()){
            removeFileSet.removeAll(selfSNSFileSet)
        }
        if(!removeFileSet.isEmpty()){
            // If TimSdk.context is null, no files are cleared, but the database rows are already
            // gone.
            TimSdk.context?.let {
                SNSMediaFileAutoClearService.startClear(it,true,*removeFileSet.toTypedArray())
            }
        }
    }
}
