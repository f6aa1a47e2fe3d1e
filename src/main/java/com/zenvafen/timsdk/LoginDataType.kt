/*
 * Concrete subclass that fixes ResultCallback's type argument to a nullable LoginData.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.LoginData

internal class LoginDataType : ResultCallback<LoginData?>()
