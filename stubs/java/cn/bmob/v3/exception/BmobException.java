/* Stand-in for Bmob's BmobException: why a save failed. */
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    public BmobException(String message) {
        super(message);
    }
}
