/*
 * Open holder for a new post request: the author, blocked and allowed user id lists, text, and
 * attached media.
 */
package com.zenvafen.timsdk.entity

open class SNSRequestEntity(){

    var UserId: String = ""

    var Shield_Uid_List: List<String> = ArrayList()

    var Allow_Uid_List: List<String> = ArrayList()

    var Content: String = ""

    var Media_List: List<SNSMediaEntity> = ArrayList()

    constructor(UserId: String,
                Shield_Uid_List: List<String>,
                Allow_Uid_List: List<String>,
                Content: String,
                Media_List: List<SNSMediaEntity>):this(){

        this.UserId = UserId

        // Lists are stored as passed, not copied, so later changes to the caller's mutable list
        // show here.
        this.Shield_Uid_List = Shield_Uid_List

        this.Allow_Uid_List = Allow_Uid_List

        this.Content = Content

        this.Media_List = Media_List

    }

}
