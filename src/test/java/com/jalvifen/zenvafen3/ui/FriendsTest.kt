package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.entity.Friend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/**
 * Watch friends: logged in from the login screen, the parent lets the watch's friend requests wait
 * for him; two other watches ask while the add-friends screen is open, and both requests show up
 * there: he approves one and declines the other. Then he blacklists the new friend, who is listed
 * on the blacklist screen.
 */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @Test
    fun friendRequestsDecidedThenBlacklisted() {
        val mine = "860000000000092"
        val other = "860000000000093"
        val stranger = "860000000000095"
        val email = "friends@friends.test"
        val watch = withBoundWatch(email, mine)
        val otherWatch = FakeWatch.start(ApiServer.shared().brokerUrl(), other, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        val strangerWatch = FakeWatch.start(ApiServer.shared().brokerUrl(), stranger, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        try {
            val friends = ApiServer.shared().state.watchFriends
            val settings = AsUser.settings(email)
            var screen = AsUser.open<FragmentActivity>(settings, R.string.settings_add_friends)
            screen.findViewById<View>(R.id.sw_friends_parent_manage_add_friends).performClick()
            clickRight(screen)

            val requests = screen.findViewById<RecyclerView>(R.id.rv_list1)
            // one request at a time, as each push reloads the list: a reload landing between the
            // approval and its answer would hand the list new items, and the approved one stays
            otherWatch.addFriend(mine)
            AsUser.await { requests.adapter!!.itemCount.takeIf { it == 1 } }
            strangerWatch.addFriend(mine)
            AsUser.await { requests.adapter!!.itemCount.takeIf { it == 2 } }
            row(screen, R.id.rv_list1, "D_$other").findViewById<View>(R.id.btn_agree).performClick()
            await { watch.applied["User_Friend_Agree"] }
            assertEquals(1, friends["D_$mine"]!!["D_$other"])
            // the approved request leaves the list before the other is declined, as a user sees it
            AsUser.await { requests.adapter!!.itemCount.takeIf { it == 1 } }
            row(screen, R.id.rv_list1, "D_$stranger").findViewById<View>(R.id.btn_reject).performClick()
            clickRight(screen)
            AsUser.await { requests.adapter!!.itemCount.takeIf { it == 0 } }
            assertEquals(1, await { screen.findViewById<RecyclerView>(R.id.rv_list2).adapter!!.itemCount.takeIf { it > 0 } })

            row(screen, R.id.rv_list2, "D_$other").findViewById<View>(R.id.btn_agree).performClick()
            clickRight(screen)
            await { watch.applied["User_Friend_Black"] }
            assertEquals(14, friends["D_$mine"]!!["D_$other"])
            // the blacklist screen starts from the states this screen stored on the server's word of the change
            await { states(mine)?.any { it.fr_Friend_id == "D_$other" && it.fr_State == 14.toByte() }?.takeIf { it } }
            screen.finish()

            val black = AsUser.open<FragmentActivity>(settings, R.string.settings_friend_blacklist)
            assertEquals(1, await { black.findViewById<RecyclerView>(R.id.rv_list3).adapter?.itemCount?.takeIf { it > 0 } })
        } finally {
            strangerWatch.stop()
            otherWatch.stop()
            watch.stop()
        }
    }

    /** The row of the list [id] for the watch [friendId], once it is listed. */
    @Suppress("UNCHECKED_CAST")
    private fun row(screen: Activity, id: Int, friendId: String): View {
        val rv = screen.findViewById<RecyclerView>(id)
        val a = rv.adapter as BaseQuickAdapter<Friend, BaseViewHolder>
        val pos = await { a.data.indexOfFirst { it.fr_Friend_id == friendId }.takeIf { it >= 0 } }
        return a.createViewHolder(rv, a.getItemViewType(pos)).also { a.bindViewHolder(it, pos) }.itemView
    }

    private fun states(serial: String) =
        (AppConfig.get(AppConfig.ConfigKey.childFriendsState, LinkedHashMap::class.java)?.get(serial) as? List<*>)?.filterIsInstance<Friend>()
}
