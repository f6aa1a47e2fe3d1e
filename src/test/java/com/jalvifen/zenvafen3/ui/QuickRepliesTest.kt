package com.jalvifen.zenvafen3.ui

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * Quick replies: logged in from the login screen, the parent opens the settings' quick-replies row
 * and adds a reply (a fresh add screen offers no confirm until something is typed); the watch
 * gets it and keeps it, and the list shows it on return.
 */
@RunWith(RobolectricTestRunner::class)
class QuickRepliesTest {
    @Test
    fun addedQuickReplyReachesWatchAndIsListed() {
        val email = "replies@replies.test"
        val serial = "860000000000094"
        val watch = withBoundWatch(email, serial)
        try {
            unpackResources()
            val replies = AsUser.open<CustomTextResponsesActivity>(AsUser.settings(email), R.string.settings_text_responses)
            val add = replies.findViewById<View>(R.id.id_ivRight)
            await { add.takeIf { it.isEnabled } }.performClick()
            val started = AsUser.await { shadowOf(replies).nextStartedActivityForResult }
            val screen = Robolectric.buildActivity(AddCustomTextResponseActivity::class.java, started.intent).setup().get()
            assertFalse(screen.findViewById<View>(R.id.btn_confirm).isEnabled)
            screen.findViewById<EditText>(R.id.et_content).setText("  Coming to pick you up  ")
            screen.findViewById<View>(R.id.btn_confirm).performClick()
            await { ApiServer.shared().state.favorites["D_$serial"]?.takeIf { it.isNotEmpty() } }
            clickRight(screen)
            assertTrue(screen.isFinishing)
            assertEquals("Coming to pick you up", await { synchronized(watch.chats) { watch.chats.lastOrNull() } }["content"].asString)

            shadowOf(replies).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            val list = replies.findViewById<RecyclerView>(R.id.mRecyclerView)
            @Suppress("UNCHECKED_CAST")
            val rows = AsUser.await { (list.adapter as BaseQuickAdapter<IMFavoriteData, *>).data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("Coming to pick you up"), rows.map { it.content })
        } finally {
            watch.stop()
        }
    }

    /** Presses the right button of the newest dialog the screen shows. */
}
