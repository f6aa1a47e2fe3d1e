/*
 * This is a deferred submitRegistration call. It copies every sign-up field at the moment of the
 * request, so the values submitted are those from the original attempt, not any later edits. It
 * does nothing if the activity has been collected.
 */
package com.jalvifen.zenvafen3.ui

import java.lang.ref.WeakReference

internal class SignUpCallback(
    target: NextSignUpActivity,
    private val account: String,
    private val email: String,
    private val nickName: String,
    private val password: String,
    private val phone: String,
    private val phoneCode: String,
    private val code: String,
    private val timestamp: Long
) : Runnable {

    /**
     * A weak reference keeps the activity from being held alive through the file-level pending
     * slot.
     */
    private val activityRef = WeakReference(target)

    override fun run() {
        val activity = activityRef.get() ?: return
        activity.submitRegistration(
            account, email, nickName, password, phone, phoneCode, code, timestamp
        )
    }
}
