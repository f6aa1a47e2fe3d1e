package com.jalvifen.zenvafen3.ui

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.ParentLogin.await
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 11, groups: from the main screen's group-chat button, "create group" picks the watches in
 * IMContactListActivity and names the group; the server stand-in keeps it and the app lists it.
 * Opened from the list, a text sent in the group reaches the watch member through the server
 * stand-in, and the watch's answer to the group shows there; the chat's toolbar button opens the
 * group's settings, where its history is cleared from the open chat and its owner dissolves it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatGroupTest {

    @Test
    fun groupIsCreatedFromTheScreensAndChattedIn() {
        // two watches bound: a group needs two members besides the parent
        val (watch, main) = ParentLogin.mainScreen("group-parent@example.com", "356000000000322", "356000000000323")
        main.findViewById<View>(R.id.btn_group_chat).performClick()
        val groups = ParentLogin.next(main)
        groups.findViewById<View>(R.id.btn_create_group).performClick()
        val picker = ParentLogin.next(groups) as FragmentActivity
        (0 until 2).forEach { ParentLogin.rows(picker, 2)[it].performClick() }
        val next = picker.findViewById<View>(R.id.btn_next)
        assertTrue(next.isEnabled)
        next.performClick()
        val name = await("the name dialog") {
            picker.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded }
        }
        name.getInputView().setText("Family")
        name.requireView().findViewById<View>(R.id.btnRight).performClick()

        val group = await("the group") {
            TSessionManager.getGroupChats().firstOrNull { it.GroupName == "Family" && !it.Member.isNullOrEmpty() }
        } as GroupChat
        assertTrue(group.Member!!.any { it.UserId == watch.topic })
        // the "created" tip's one button closes the picker
        val tip = await("the created tip") {
            picker.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>()
                .lastOrNull { it.isAdded && it.arguments?.getCharSequence("Key_Content") == picker.getString(R.string.group_chat_created_desc) }
        }
        Thread.sleep(600)
        tip.requireView().findViewById<View>(R.id.btnRight).performClick()
        await("the picker closed") { picker.isFinishing.takeIf { it } }

        ParentLogin.firstRow(groups).performClick()
        val chat = ParentLogin.next(groups) as IMChatActivity
        assertTrue(chat.isGroupChat)
        chat.findViewById<EditText>(R.id.et_chat_input).setText("who is home?")
        chat.findViewById<View>(R.id.btn_send).performClick()

        val got = await("the text at the watch") { synchronized(watch.chats) { watch.chats.firstOrNull { it["content"]?.asString == "who is home?" } } }
        assertEquals(group._id, got["groupid"].asString)
        await("the watch's answer in the group") {
            chat.messageAdapter.data.firstOrNull { it is TGroupChatMessage && it.content == "OK, got your message" && it.from == watch.topic }
        }

        // the toolbar's right button opens the group's settings: its history cleared there goes
        // from the open chat too, then its owner dissolves it
        chat.findViewById<View>(R.id.id_ivRight).performClick()
        val settings = ParentLogin.next(chat) as IMChatSettingsActivity
        Phone.tap(await("the clear row") { Phone.text(settings, settings.getString(R.string.chat_clear_msg)) })
        Phone.answer(settings, R.id.btnRight)
        await("the chat emptied") { chat.messageAdapter.data.isEmpty().takeIf { it } }
        Phone.tap(await("the dissolve row") { Phone.text(settings, settings.getString(R.string.chat_dissolve)) })
        assertEquals(settings.getString(R.string.chat_dismiss_txt), Phone.answer(settings, R.id.btnRight))
        assertEquals(settings.getString(R.string.chat_removed_txt), Phone.answer(settings, R.id.btnRight))
        assertEquals(IMConversationListActivity::class.java, ParentLogin.next(settings).javaClass)
        assertTrue(TSessionManager.getGroupChats().none { it._id == group._id })
    }
}
