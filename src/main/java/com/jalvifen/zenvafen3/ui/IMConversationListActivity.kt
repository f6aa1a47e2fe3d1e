/*
 * The conversation list the main screen opens. With "isGroupChat" it lists the group chats the
 * user belongs to, and its toolbar button starts IMContactListActivity in create-group mode;
 * otherwise it lists the friends that can chat (the watch and the family). The sessions come from
 * TSessionManager, which is synced on start; a tap opens IMChatActivity for the session. Received
 * or changed messages and finished syncs reload the list, so new conversations and latest
 * messages show without reopening the screen.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvafen.timsdk.MessageCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.adapters.TSessionAdapter
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.startActivityWith

class IMConversationListActivity : BaseIMActivity(), MessageCallback {

    private val adapter: TSessionAdapter = TSessionAdapter(this)
    private val handler = LifecycleTaskHandler()
    private var isGroupChat = false

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        if (TimSdk.curUserId.isNullOrEmpty()) {
            finish()
            return
        }
        isGroupChat = intent.getBooleanExtra("isGroupChat", false)
        setContentView(R.layout.activity_im_conversation_list)
        setupToolbar()
        findViewById<RecyclerView>(R.id.mRecyclerView).also {
            it.itemAnimator = DefaultItemAnimator()
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        adapter.setOnItemClickListener { _, view, position ->
            if (view.releaseLock()) return@setOnItemClickListener
            val session = adapter.getItemOrNull(position) ?: return@setOnItemClickListener
            IMChatActivity.ChatStarter.startChat(this, session.id, session.sessionTitle)
        }
        findViewById<View>(R.id.btn_create_group).apply {
            visibility = if (isGroupChat) View.VISIBLE else View.GONE
            setOnClickListener { v ->
                if (v.releaseLock()) return@setOnClickListener
                startActivityWith(IMContactListActivity::class.java) {
                    putExtra(IMContactListActivity.Key_Action, IMContactListActivity.modeCreateGroup)
                }
            }
        }
        TimSdk.addMessageListener(this)
        loadSessionList()
        TSessionManager.syncData(needSync = true, version = 0, showLog = false) {
            scheduleReload()
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(if (isGroupChat) R.string.conversation_list_groups else R.string.conversation_list_chats)
    }

    private fun loadSessionList() {
        val sessions: List<TSession> = if (isGroupChat) {
            TSessionManager.getGroupChats().filter { it.isExist }.sortedDescending()
        } else {
            TSessionManager.getFriendSessions().filter { it.canChat() }.sortedDescending()
        }
        adapter.setList(sessions)
        findViewById<View>(R.id.tv_empty).visibility = if (sessions.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Bursts of messages collapse into one reload 100 ms after the last.
     */
    private fun scheduleReload() {
        handler.removeMessages(1)
        handler.sendTaskIfAlive(1, 100L, this) { loadSessionList() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        scheduleReload()
    }

    override fun onResume() {
        super.onResume()
        adapter.setPaused(false)
        scheduleReload()
    }

    override fun onPause() {
        adapter.setPaused(true)
        super.onPause()
    }

    override fun onMessageReceived(baseTMessage: BaseTMessage) {
        scheduleReload()
    }

    override fun onMessageUpdated(baseTMessage: BaseTMessage) {
        scheduleReload()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        TimSdk.removeMessageListener(this)
        super.onDestroy()
    }
}
