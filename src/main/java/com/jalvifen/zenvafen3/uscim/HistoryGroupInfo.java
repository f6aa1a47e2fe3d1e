/*
 * Carries one group's creator id, name, id and members. getMember returns the live list, which
 * starts empty, so members are added to it in place.
 */
package com.jalvifen.zenvafen3.uscim;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

public class HistoryGroupInfo {

    @Keep
    private String CreatUserId;
    @Keep
    private String GroupName;
    @Keep
    private String _id;
    @Keep
    private List<UscGroupMembers> Member = new ArrayList<UscGroupMembers>();

    public List<UscGroupMembers> getMember() {
        return Member;
    }

    public void setCreatUserId(String creatUserId) {
        this.CreatUserId = creatUserId;
    }

    public void setGroupName(String groupName) {
        this.GroupName = groupName;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
