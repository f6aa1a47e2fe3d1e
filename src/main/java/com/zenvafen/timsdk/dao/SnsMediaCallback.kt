/*
 * Puts the media list loaded for a post into that post.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity

internal class SnsMediaCallback(private val sns: SNSEntity) : (List<SNSMediaEntity>?) -> Unit {
    override fun invoke(list: List<SNSMediaEntity>?) {
        sns.Media_List = list?.toMutableList() ?: mutableListOf()
    }
}
