/*
 * On result code 10000 calls userCancelPraiseSNSComment with the stored snsId, commentId and
 * userId and false; the result is always returned unchanged.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper

internal class SNSManagerCompanionDeleteCallback(val snsId: String, val commentId: String, val userId:String): ResultCallback.ResultHandler<Any> {
    override fun handle(code: Int, result: Any?): Any? {
        if(code == ResponseCode.Result_OK){
            IMDaoHelper.userCancelPraiseSNSComment(snsId,commentId,userId,false)
        }
        return result
    }
}
