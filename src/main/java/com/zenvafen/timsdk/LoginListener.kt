/*
 * Callback that receives the login data produced by a login attempt.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.LoginData

interface LoginListener {
    fun onLoginResult(loginData: LoginData)
}
