/*
 * On a confirmed single tap, opens a new SNSListActivity for the Friend stored in the view's
 * PubUser tag. Repeat taps are debounced for one second through message 2 on the activity's
 * helper.
 */
package com.jalvifen.zenvafen3.ui

import android.view.GestureDetector
import android.view.MotionEvent
import com.zenvafen.timsdk.entity.Friend
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.widgets.MySuperTextView

private class SNSContactTapListener(
    private val view: MySuperTextView, private val activity: SNSListActivity
) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // A missing or non-Friend tag gives an empty id, so the tap is consumed without
        // navigating.
        val id = (view.getTag(R.id.PubUser) as? Friend)?.id.orEmpty()

        if (id.isNotEmpty()) {
            // A pending message means a tap was handled less than a second ago
            if (activity.helper.hasMessages(2)) return true
            activity.helper.sendEmptyMessageDelayed(
                2, 1000
            )
            activity.startActivityWith(SNSListActivity::class.java) {
                putExtra("KEY_SNS_PubUser", id)
            }
        }
        return true
    }
}
