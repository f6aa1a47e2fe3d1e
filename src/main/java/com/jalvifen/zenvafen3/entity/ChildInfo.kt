/*
 * Holds a child's profile fields, with empty or zero defaults. toString writes them as JSON-shaped
 * text in which weight is an unquoted number and every other field is a quoted string.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep

@Keep
class ChildInfo (
    var name: String = "",
    var mobile: String = "",
    var birthday: String = "",
    var gender: String = "",
    var imgUrl: String = "",
    var appName:String = "",
    var weight: Int = 0
){
    override fun toString(): String {
        return "{\"name\":\"$name\",\"mobile\":\"$mobile\""
            .plus(",\"birthday\":\"$birthday\",\"gender\":\"$gender\"")
            .plus(",\"weight\":$weight,\"imgUrl\":\"$imgUrl\",\"appName\":\"$appName\"")
            .plus("}")
    }
}
