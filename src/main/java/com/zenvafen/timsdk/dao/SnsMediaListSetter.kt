package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity

internal class SnsMediaListSetter(private val sns: SNSEntity) :
    (List<SNSMediaEntity>) -> Unit {
    override fun invoke(it: List<SNSMediaEntity>) {
        sns.Media_List = it
    }
}
