package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.logIn
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/**
 * Watch friends: with "parent manages friends" on, another watch's friend request waits for the
 * parent, who approves it on the add-friends screen; then he blacklists that friend, who is
 * listed on the blacklist screen.
 */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @Test
    fun friendRequestApprovedThenBlacklisted() {
        val mine = "860000000000092"
        val other = "860000000000093"
        val email = "friends@friends.test"
        val watch = withBoundWatch(email, mine)
        val otherWatch = FakeWatch.start(ApiServer.shared().brokerUrl(), other, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        logIn(email)
        try {
            val friends = ApiServer.shared().state.watchFriends
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            var screen = open(settings, R.string.settings_add_friends)
            screen.findViewById<View>(R.id.sw_friends_parent_manage_add_friends).performClick()
            clickRight(screen)
            screen.finish()

            otherWatch.addFriend(mine)
            await { friends["D_$mine"]?.get("D_$other") }
            screen = open(settings, R.string.settings_add_friends)
            row(screen, R.id.rv_list1).findViewById<View>(R.id.btn_agree).performClick()
            await { watch.applied["User_Friend_Agree"] }
            assertEquals(1, friends["D_$mine"]!!["D_$other"])
            assertEquals(1, await { screen.findViewById<RecyclerView>(R.id.rv_list2).adapter!!.itemCount.takeIf { it > 0 } })

            row(screen, R.id.rv_list2).findViewById<View>(R.id.btn_agree).performClick()
            clickRight(screen)
            await { watch.applied["User_Friend_Black"] }
            assertEquals(14, friends["D_$mine"]!!["D_$other"])
            screen.finish()

            val black = open(settings, R.string.settings_friend_blacklist)
            assertEquals(1, await { black.findViewById<RecyclerView>(R.id.rv_list3).adapter?.itemCount?.takeIf { it > 0 } })
        } finally {
            otherWatch.stop()
            watch.stop()
        }
    }

    /** Clicks the settings row titled [title] and opens the screen it starts. */
    private fun open(settings: SettingsActivity, title: Int): FragmentActivity {
        val rv = settings.recyclerViews[0]!!
        val a = rv.adapter!!
        (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
            .single { it.findViewById<TextView>(R.id.tv_function).text == settings.getString(title) }.performClick()
        val started = shadowOf(settings).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.component!!.className) as Class<out FragmentActivity>
        return Robolectric.buildActivity(type, started).setup().get()
    }

    /** The first row of the list [id], once it has one. */
    private fun row(screen: Activity, id: Int): View {
        val rv = screen.findViewById<RecyclerView>(id)
        val a = await { rv.adapter?.takeIf { it.itemCount > 0 } }
        return a.createViewHolder(rv, a.getItemViewType(0)).also { a.bindViewHolder(it, 0) }.itemView
    }

    /** Presses the right button of the newest dialog the screen shows. */
}
