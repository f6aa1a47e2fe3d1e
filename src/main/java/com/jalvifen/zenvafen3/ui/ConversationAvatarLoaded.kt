/*
 * Bitmap callback that logs the milliseconds elapsed since the captured nowTime, then sets the
 * bitmap as the activity's background.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.jalvifen.zenvafen3.utils.DebugLog

@Suppress("FunctionName")
internal class ConversationAvatarLoaded(
    private val nowTime: Long,
    private val activity: IMChatActivity
) : Function1<Bitmap, Bitmap?> {
    override fun invoke(it: Bitmap): Bitmap? {
        DebugLog.facade.log("gyTest", "updateConversationInfo loadTime2 ${System.currentTimeMillis() - nowTime}ms")
        activity.setBackgroundDrawable(BitmapDrawable(activity.getResources(), it))
        // Always returns null rather than the bitmap, so the caller gets no result back.
        return null
    }
}
