/*
 * Unchecked exception signalling a failed login; every constructor only forwards its arguments to
 * RuntimeException, so callers need not declare it.
 */
package com.jalvifen.zenvafen3.utils;

import android.os.Build;

import androidx.annotation.RequiresApi;

public class LoginFailException extends RuntimeException {
    public LoginFailException(String message) {
        super(message);
    }

    public LoginFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginFailException(Throwable cause) {
        super(cause);
    }

    /**
     * Callers must be on API level N or later to use this four-argument constructor, as its
     * annotation requires.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public LoginFailException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
