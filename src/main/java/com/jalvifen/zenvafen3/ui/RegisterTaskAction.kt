/*
 * Starts registration, going through PrivacyPolicyActivity first when the stored policy id is
 * empty.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent

import com.jalvifen.zenvafen3.utils.startActivityWith

import kotlin.jvm.internal.Ref

internal class RegisterTaskAction(private val privacyPolicyId: Ref.ObjectRef<String>, private val activity: LoginActivity): () -> Unit {

    override fun invoke() {
        // A null element makes !! throw. An empty id opens the policy screen and passes it a
        // RegisterActivity intent under Key_AgreeCompletedAction.
        if (privacyPolicyId.element!!.isEmpty()) {
            activity.startActivityWith(PrivacyPolicyActivity::class.java) { this.apply {
                putExtra("Key_IsRegister", true)
                putExtra("Key_AgreeCompletedAction", Intent(activity.getThisActivity(), RegisterActivity::class.java))
            }}
            return
        }
        activity.startActivityWith(RegisterActivity::class.java) {
            // A non-empty id is passed on as a one-element array.
            this.putExtra("Key_RegisterAgreePolicyIdList", arrayOf(privacyPolicyId.element))
        }
    }
}
