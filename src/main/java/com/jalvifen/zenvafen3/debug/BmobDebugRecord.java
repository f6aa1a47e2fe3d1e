/*
 * A Bmob cloud object holding four text fields: app user, log id, phone info and phone OS info.
 */
package com.jalvifen.zenvafen3.debug;

import cn.bmob.v3.BmobObject;

public class BmobDebugRecord extends BmobObject {
    String AppUser;
    String LogId;
    String PhoneInfo;
    String PhoneOsInfo;
}
