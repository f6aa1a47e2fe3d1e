/*
 * Pairs the current user's id with a list of groups. getGroupList returns the live list, which
 * starts empty, so callers fill it in place.
 */
package com.jalvifen.zenvafen3.uscim;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

public class IM_Group_Sync_Entity {

    @Keep
    String CurUserId;
    @Keep
    List<HistoryGroupInfo> GroupList = new ArrayList<HistoryGroupInfo>();

    public List<HistoryGroupInfo> getGroupList() {
        return GroupList;
    }

    public void setCurUserId(String curUserId) {
        this.CurUserId = curUserId;
    }

}
