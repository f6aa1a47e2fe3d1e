/*
 * Holds one group member's user id; @Keep keeps the field's name as written.
 */
package com.jalvifen.zenvafen3.uscim;

import androidx.annotation.Keep;

public class UscGroupMembers {

    @Keep
    String UserId;

    public void setUserId(String userId) {
        this.UserId = userId;
    }

}
