/* Stand-in for Bmob's SaveListener: the result of BmobObject.save, an object id or an error. */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T objectId, BmobException e);
}
