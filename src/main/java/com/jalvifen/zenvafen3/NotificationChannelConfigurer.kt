/*
 * Applies fixed settings to the notification channel passed in: no sound, no vibration, badges
 * shown, red lights and full content on the lock screen.
 */
package com.jalvifen.zenvafen3

import android.app.Notification
import android.app.NotificationChannel
import android.graphics.Color

object NotificationChannelConfigurer : (NotificationChannel)->Unit{
    override fun invoke(notificationChannel: NotificationChannel) {

        with(notificationChannel){
            // Passing null for both the sound and the audio attributes leaves the channel silent.
            setSound(null,null)

            setBypassDnd(false)
            setShowBadge(true)
            enableLights(true)
            // The pattern comes first, since setting a non-empty one turns vibration back on.
            vibrationPattern = longArrayOf(100, 150)
            enableVibration(false)
            lightColor = Color.RED
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            description = "MessageTest"
        }
    }
}
