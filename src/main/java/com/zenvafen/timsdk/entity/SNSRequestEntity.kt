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

    /**
     * A new post request for the allowed users and text; the media list starts empty (a mutable
     * list) and is filled by the caller.
     */
    constructor(UserId: String? = null,
                Shield_Uid_List: List<String>? = null,
                contentList: List<String>,
                sns_Content: String) : this(UserId ?: "", Shield_Uid_List ?: ArrayList(), contentList, sns_Content, ArrayList())

}
