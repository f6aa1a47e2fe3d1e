/*
 * Serializable login reply whose stateCode defaults to -1 and user to null.
 */
package com.jalvifen.zenvafen3.entity

import java.io.Serializable

class LoginResult(var stateCode: Int = -1, var msg: String = "", var user: ZenvafenUser? = null, var GPS_OauthId: String? = null) : Serializable
