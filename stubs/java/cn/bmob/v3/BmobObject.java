/*
 * Stand-in for Bmob's BmobObject: save files the object's fields, as the Bmob table named after
 * its class, in this process's record store, gives it an object id and reports it to the listener.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BmobObject {
    /** Saved records, as "applicationId/table: json". */
    static final List<String> records = new ArrayList<>();

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void save(SaveListener<String> listener) {
        if (Bmob.applicationId == null) {
            listener.done(null, new BmobException("Bmob is not initialized"));
            return;
        }
        objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        synchronized (records) {
            records.add(Bmob.applicationId + "/" + getClass().getSimpleName() + ": " + new Gson().toJson(this));
        }
        listener.done(objectId, null);
    }
}
