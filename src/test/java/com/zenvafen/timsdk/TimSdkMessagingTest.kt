package com.zenvafen.timsdk

import com.jalvifen.zenvafen3.ParentSession
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK as the app drives it, over the app's own MQTT link to the server stand-in: after the
 * login, the friends the server lists (the bound watch) are stored and load again after a restart.
 */
@RunWith(RobolectricTestRunner::class)
class TimSdkMessagingTest {

    @Test
    fun friendsFromTheServerSurviveARestart() {
        val email = "sdk-parent@example.com"
        val watch = ParentSession.withBoundWatch(email, "356000000000901")
        ParentSession.logIn(email)
        // The restart waits for the sync's end, as a process ends only once its writes are done.
        var synced = false
        TSessionManager.startFullSync { synced = true }
        ParentSession.await { TSessionManager.getFriends(true).takeIf { synced && it.isNotEmpty() } }

        // Restart: the cache and the open database go, the SDK loads the user's sessions again.
        TSessionManager.clearSessions()
        IMDatabaseHelper.closeDatabase()
        IMDatabaseHelper.initDatabase(TimSdk.curUserId)
        TSessionManager.loadSessions(true, 0, false)

        assertEquals("U_$email", TimSdk.curUserId)
        assertEquals(listOf(watch.topic), TSessionManager.getFriends(true).map { it.fr_Friend_id })
        watch.stop()
    }
}
