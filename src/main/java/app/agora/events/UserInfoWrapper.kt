/*
 * Prints a nullable Agora user info object as its uid and user account, or as the literal null.
 * Wrapper equality and hashing are based on the wrapped object.
 */
package app.agora.events

import io.agora.rtc.models.UserInfo

class UserInfoWrapper(private val userInfo: UserInfo?) {

    override fun toString(): String {
        return if (userInfo == null) {
            "null"
        } else {
            "{ uid:" + userInfo.uid +
                    ", userAccount:" + userInfo.userAccount +
                    " }"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserInfoWrapper) return false

        if (userInfo != other.userInfo) return false

        return true
    }

    override fun hashCode(): Int {
        return userInfo?.hashCode() ?: 0
    }

}
