/*
 * Wraps the received bitmap with the activity's resources and sets it as the activity background.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

@Suppress("FunctionName")
internal class ConversationAvatarApplied(
    private val activity: IMChatActivity
) : Function1<Bitmap, Bitmap?> {
    override fun invoke(it: Bitmap): Bitmap? {
        activity.setBackgroundDrawable(BitmapDrawable(activity.getResources(), it))
        // Always yields null, never the bitmap.
        return null
    }
}
