package com.jalvifen.zenvafen3.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import com.jalvifen.zenvafen3.ParentSession.logIn
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ShadowGifInfoHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Quick replies: from the settings' quick-replies row the parent adds a reply; the watch gets it
 * and keeps it, and the quick-replies screen lists it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGifInfoHandle::class])
class QuickRepliesTest {
    @Test
    fun addedQuickReplyReachesWatchAndIsListed() {
        val email = "replies@replies.test"
        val watch = withBoundWatch(email, "860000000000094")
        logIn(email)
        try {
            unpackResources()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            var replies = open(settings)
            val add = replies.findViewById<View>(R.id.id_ivRight)
            await { add.takeIf { it.isEnabled } }.performClick()
            val started = shadowOf(replies).nextStartedActivityForResult
            val screen = Robolectric.buildActivity(AddCustomTextResponseActivity::class.java, started.intent).setup().get()
            screen.findViewById<EditText>(R.id.et_content).setText("  Coming to pick you up  ")
            screen.findViewById<View>(R.id.btn_confirm).performClick()
            clickRight(screen)
            assertTrue(screen.isFinishing)
            assertEquals("Coming to pick you up", await { synchronized(watch.chats) { watch.chats.lastOrNull() } }["content"].asString)

            replies.finish()
            replies = open(settings)
            val list = replies.findViewById<RecyclerView>(R.id.mRecyclerView)
            @Suppress("UNCHECKED_CAST")
            val rows = await { (list.adapter as BaseQuickAdapter<IMFavoriteData, *>).data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("Coming to pick you up"), rows.map { it.content })
        } finally {
            watch.stop()
        }
    }

    private fun open(settings: SettingsActivity): CustomTextResponsesActivity {
        val rv = settings.recyclerViews[0]!!
        val a = rv.adapter!!
        (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
            .single { it.findViewById<TextView>(R.id.tv_function).text == settings.getString(R.string.settings_text_responses) }.performClick()
        return Robolectric.buildActivity(CustomTextResponsesActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /** Presses the right button of the newest dialog the screen shows. */
}
