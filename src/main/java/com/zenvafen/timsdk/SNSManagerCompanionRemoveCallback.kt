/*
 * On result code 10000 calls userCancelPraiseSNS with the stored snsId and userId and false; the
 * result always passes through unchanged.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper

internal class SNSManagerCompanionRemoveCallback(val snsId: String, val userId:String): ResultCallback.ResultHandler<Any> {
    override fun handle(code: Int, result: Any?): Any? {
        if(code == ResponseCode.Result_OK){
            IMDaoHelper.userCancelPraiseSNS(snsId,userId,false)
        }
        return result
    }
}
