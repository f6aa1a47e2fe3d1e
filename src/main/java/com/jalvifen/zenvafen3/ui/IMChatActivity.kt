/*
 * The chat screen of one conversation, with a friend (the watch or a family member) or a group.
 * It is opened with "Key_ConversationId" (the session id), "Key_ConversationTitle" and
 * "Key_IsGroupChat", or through ChatStarter. It pages the stored messages into an
 * IMChatMessageAdapter (newest page first, older pages on pull-down), listens to TimSdk for
 * received and changed messages, and sends text, emoji, voice and picture messages through
 * TimSdk.sendTMessage. Voice input is push-to-talk on btn_voice_input: the press posts -4 to the
 * RecordHandler, which starts an AmrAudioRecorder through startRecord; the release posts 0, which
 * sends the saved file. Most helper classes reach the screen through the companion's bridges,
 * which take the activity instance.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.coorchice.library.SuperTextView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.xujiaji.happybubble.BubbleDialog
import com.zenvafen.timsdk.MessageCallback
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.utils.AmrAudioRecorder
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.MessageRecyclerView
import com.jalvifen.zenvafen3.widgets.DynamicEmojiKeyBoard
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout
import com.jalvifen.zenvafen3.widgets.MyEmoticonsFuncView
import com.jalvifen.zenvafen3.widgets.MyXhsEmoticonsKeyBoard
import com.jalvifen.zenvafen3.widgets.StatedButton
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import sj.keyboard.utils.EmoticonsKeyboardUtils
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Keeps one conversation's list in step with the local store and the messaging SDK. loadMessage
 * fills the adapter in pages keyed by message creation time. onMessageReceived and
 * onMessageUpdated merge live messages by msgId. sendMessageBridge stamps outgoing messages and
 * appends them before handing them to TimSdk. SDK, download and player callbacks post to
 * Schedulers.Mainer before they touch the adapter. Voice capture is a small state machine in
 * recordState that this class shares with RecordHandler and the recorder listener. The message
 * listener and broadcast receiver registered at creation are removed in onDestroy, and the
 * proximity listener registered in onResume is removed in onPause.
 */
class IMChatActivity : BaseIMActivity(), MessageCallback, EasyRefreshLayout.EasyEvent, SensorEventListener {

    companion object {
        /**
         * These are the values of recordState. startRecord sets RECORDING only once the recorder
         * has not reported ERROR, and cancelRecord moves RECORDING to CANCELLED. Helpers can also
         * write the state through setRecordStateBridge.
         */
        const val RECORD_STATE_IDLE = 0
        const val RECORD_STATE_RECORDING = 1
        const val RECORD_STATE_CANCELLED = 2
        const val recordStateRecording = RECORD_STATE_RECORDING

        /**
         * Seconds a voice message may last; RecordHandler shows the countdown in the last 10.
         */
        private const val countdownThreshold = 60
        /**
         * This is the number of messages asked for by each loadMessage call, whether for the
         * newest, an older or a newer page.
         */
        private const val pageSize = 20
        /**
         * These request codes are told apart in onActivityResult: the content picker uses 41 and
         * the camera uses 42.
         */
        private const val requestPickImage = 41
        private const val requestTakePhoto = 42

        /**
         * Width in pixels of one emoji in a text bubble, measured once by the first text row and
         * shared by all rows; 0 until measured.
         */
        var lastLoadedCount = 0

        /**
         * One emoji: a surrogate pair in the emoji planes, or a symbol of the dingbat and misc
         * symbol blocks.
         */
        val emojiRegex = Regex("[\\uD83C-\\uD83E][\\uDC00-\\uDFFF]|[\\u2600-\\u27BF]")

        /**
         * The bridges below read or write the activity's private state directly for helper
         * classes, with no checks of their own.
         */
        fun getCountdownThreshold(): Int = countdownThreshold
        fun getSession(activity: IMChatActivity): TSession? = activity.getSession()
        fun getIsGroupChat(activity: IMChatActivity): Boolean = activity.isGroupChat
        fun isGroupChat(activity: IMChatActivity): Boolean = activity.isGroupChat
        fun getLoginUserId(activity: IMChatActivity): String = activity.getCurUserId()
        fun getMessageAdapter(activity: IMChatActivity): IMChatMessageAdapter = activity.messageAdapter
        fun getLastPlayingVoiceMsgId(activity: IMChatActivity): String? = activity.lastPlayingVoiceMsgId
        fun setLastPlayingVoiceMsgId(activity: IMChatActivity, msgId: String?) {
            activity.lastPlayingVoiceMsgId = msgId
        }
        fun getMediaPlayerCallback(activity: IMChatActivity): MediaUtils.MediaPlayerListener = activity.mediaPlayerCallback
        fun getTaskHandler(activity: IMChatActivity): LifecycleTaskHandler = activity.taskHandler
        fun getImageSizeCache(activity: IMChatActivity): MutableMap<Int, Int> = activity.imageSizeCache
        fun getVoiceFilePath(activity: IMChatActivity): String? = activity.voiceFilePath
        fun getRecordState(activity: IMChatActivity): Int = activity.recordState
        fun setRecordStateBridge(activity: IMChatActivity, state: Int) {
            activity.recordState = state
        }
        fun getRecordSeconds(activity: IMChatActivity): Int = activity.recordSeconds
        fun setRecordAnimator(activity: IMChatActivity, animator: Animator?) {
            activity.recordAnimator = animator
        }
        fun setPopupBubble(activity: IMChatActivity, popup: BubbleDialog?) {
            activity.popupBubble = popup
        }
        /**
         * Only TChatMessage instances are sent, TGroupChatMessage included since it is used as a
         * TChatMessage in this class. Any other BaseTMessage is dropped without notice.
         */
        fun sendMessageBridge(activity: IMChatActivity, msg: BaseTMessage) {
            (msg as? TChatMessage)?.let { activity.sendMessageBridge(it) }
        }
        fun refreshVisibleAvatarsBridge(activity: IMChatActivity) = activity.refreshVisibleAvatarsBridge()
        fun reloadSessionMembers(activity: IMChatActivity) = activity.reloadSessionMembers()
        fun startDownloads(activity: IMChatActivity, tasks: List<DownloadManager.DownloadTask2>) = activity.startDownloads(tasks)

        /**
         * Only one bubble is kept at a time. The previous one is dismissed before a bubble with
         * the user's nick name is anchored above the tapped view. The name falls back to
         * getDefaultNickName's value for the id.
         */
        fun showUserPopupBridge(activity: IMChatActivity, anchor: View, user: ImUser) {
            val nickName = ImUser.CREATOR.getDefaultNickName(user._id, user.NickName)
            val textView = TextView(activity)
            textView.text = nickName
            textView.setPadding(24, 12, 24, 12)
            activity.popupBubble?.dismiss()
            activity.popupBubble = BubbleDialog(activity)
                .addContentView<BubbleDialog>(textView)
                .setClickedView<BubbleDialog>(anchor)
                .setTransParentBackground<BubbleDialog>()
                .setPosition<BubbleDialog>(BubbleDialog.Position.TOP)
            activity.popupBubble?.show()
        }

        /**
         * The sender's head picture, or the default avatar for the id; system notices show none.
         */
        fun bindUserAvatar(activity: IMChatActivity, avatar: SuperTextView, user: ImUser?, isSystemMessage: Boolean) {
            if (isSystemMessage) {
                avatar.visibility = View.GONE
                return
            }
            avatar.visibility = View.VISIBLE
            // A null user gets the default avatar looked up with an empty id.
            val userId = user?._id ?: ""
            avatar.setDrawable(activity.getDefaultAvatar(userId))
        }

        /**
         * Decodes the picture off the main thread, scaled to fit the bubble, and hands it to
         * ShowScaledImageCallback, which shows it on the view.
         */
        fun showImageMsgBridge(activity: IMChatActivity, view: SuperTextView, msgId: String, localFilePath: String, image: TChatMessage) {
            // The bound is half the screen width, for example 540 px on a 1080 px screen. It is
            // used for both width and height.
            val maxSize = activity.resources.displayMetrics.widthPixels / 2
            Schedulers.ioExecutor.execute {
                // A missing or undecodable file leaves the view unchanged.
                val bitmap = decodeSampled(localFilePath, maxSize) ?: return@execute
                ShowScaledImageCallback(maxSize, maxSize, view, activity, localFilePath, msgId).invoke(bitmap)
            }
        }

        /**
         * Shows an emoji or GIF picture: the local file first, then the bundled asset. Returns
         * false when neither exists, so the row can show the message as lost.
         */
        fun loadGifImageBridge(activity: IMChatActivity, gifView: GifImageView, msgId: String, localFilePath: String,
                               image: TChatMessage, localAssetFilePath: String = ""): Boolean {
            // The candidates are tried in order, the local file before the asset path. Empty paths
            // and paths that are not regular files are skipped.
            val file = listOf(localFilePath, localAssetFilePath).map { File(it) }.firstOrNull { it.path.isNotEmpty() && it.isFile }
                ?: return false
            // If GifDrawable throws, the file is shown as a still bitmap sampled to a third of the
            // screen width. The method reports false only when that decode also fails.
            return try {
                gifView.setImageDrawable(GifDrawable(file))
                bindImageMsgView(activity, gifView, msgId)
                true
            } catch (e: Exception) {
                val bitmap = decodeSampled(file.absolutePath, activity.resources.displayMetrics.widthPixels / 3)
                if (bitmap != null) {
                    gifView.setImageBitmap(bitmap)
                    bindImageMsgView(activity, gifView, msgId)
                    true
                } else {
                    false
                }
            }
        }

        /**
         * A tap on a shown picture opens the image viewer on that message.
         */
        fun bindImageMsgView(activity: IMChatActivity, view: View, msgId: String) {
            // The click is ignored when releaseLock returns true.
            view.setOnClickListener { v ->
                if (v.releaseLock()) return@setOnClickListener
                // The message is looked up by id at click time, so the adapter's current entry is
                // opened. A removed message, or one that is not a TChatMessage, opens nothing.
                val msg = activity.messageAdapter.data.firstOrNull { it.msgId == msgId } as? TChatMessage
                    ?: return@setOnClickListener
                IMShowImageActivity.startForMessage(activity, msg)
            }
        }

        /**
         * Reads only the bounds first, then decodes once with a power-of-two sample size. An empty
         * path or a non-file returns null before any decoding.
         */
        private fun decodeSampled(path: String, maxSize: Int): android.graphics.Bitmap? {
            if (path.isEmpty() || !File(path).isFile) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // The sample doubles while either dimension divided by twice the sample is still at
            // least maxSize. Example: 4000×3000 with maxSize 540 gives 2000, so the sample becomes
            // 2; 1000 makes it 4; 500 and 375 stop the loop, so the bitmap is 1000×750. With
            // maxSize 0 the sample stays 1.
            while (maxSize > 0 && (bounds.outWidth / (sample * 2) >= maxSize || bounds.outHeight / (sample * 2) >= maxSize)) {
                sample *= 2
            }
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    /**
     * Opens a conversation by its session id; the group flag comes from the session kind.
     */
    object ChatStarter {
        fun startChat(activity: Activity, sessionId: String, title: String?) {
            // A session that TSessionManager does not know is not a GroupChat, so it opens as a
            // one-to-one chat.
            val isGroup = TSessionManager.getSession(sessionId) is GroupChat
            activity.startActivityWith(IMChatActivity::class.java) {
                putExtra("Key_ConversationId", sessionId)
                putExtra("Key_ConversationTitle", title)
                putExtra("Key_IsGroupChat", isGroup)
                ChatIntentSetup(isGroup).invoke(this)
            }
        }
    }

    /**
     * Tag of a queued download: the message it belongs to and the state it had when queued.
     */
    data class MsgStatus(val msgId: String, val state: Int)

    /**
     * Keeps emoji out of plain-text inputs (the family feed's replies; the chat takes them):
     * characters matching emojiRegex are removed as they are entered.
     */
    class EmojiInputFilter : android.text.InputFilter {
        /**
         * Returning null keeps the inserted text as typed. Otherwise only the matched emoji are
         * removed, so typing "hi☀" inserts "hi".
         */
        override fun filter(source: CharSequence, start: Int, end: Int, dest: android.text.Spanned, dstart: Int, dend: Int): CharSequence? {
            val typed = source.subSequence(start, end).toString()
            return if (emojiRegex.containsMatchIn(typed)) emojiRegex.replace(typed, "") else null
        }
    }

    /** Log tag of this screen, used by its helper classes. */
    val tag: String get() = TAG

    /** The conversation id from the intent: a friend's or a group's session id. */
    var chatId: String = ""
        private set
    /**
     * This is set in readIntent. The explicit extra wins; without it the value comes from the
     * session type or from imType == 1.
     */
    var isGroupChat = false
        private set
    /**
     * The session is looked up by chatId and may be null. In that case sessionId falls back to
     * chatId and the session-based updates are skipped.
     */
    private var mSession: TSession? = null

    /**
     * The getter is renamed on the JVM so it does not clash with the getSessionId() function
     * declared below.
     */
    @get:JvmName("sessionIdValue")
    val sessionId: String
        get() = mSession?.sessionId ?: chatId

    val messageAdapter: IMChatMessageAdapter = IMChatMessageAdapter(this)
    /**
     * Created on first use and bound to the main looper, so its messages are handled on the UI
     * thread whatever thread posts them.
     */
    val recordHandler: RecordHandler by lazy { RecordHandler(this, Looper.getMainLooper()) }
    /**
     * Its pending callbacks are cleared in onDestroy.
     */
    private val taskHandler = LifecycleTaskHandler()
    private val imageSizeCache: MutableMap<Int, Int> = HashMap()

    var recordState = RECORD_STATE_IDLE
    /**
     * This is true from finger down until finger up or cancel. onPause uses it to drop a take
     * still in progress.
     */
    var isVoiceRecording = false
    private var recorder: AmrAudioRecorder? = null
    private var voiceFilePath: String? = null
    private var recordSeconds = 0
    private var recordVolume = 0.0
    /**
     * -1 means no proximity reading yet, so the first reading is always compared against "far".
     */
    private var sensorValue = -1.0
    /**
     * While this is true, a new press on the voice button is ignored.
     */
    private var recordLocked = false
    private var recordAnimator: Animator? = null
    private var animationDrawable: AnimationDrawable? = null
    private var popupBubble: BubbleDialog? = null
    /**
     * Both values are set when playback starts and cleared by onPlayStopped. onSensorChanged acts
     * only while both are set, and onDestroy releases the player only while the id is set.
     */
    private var lastPlayingVoiceMsgId: String? = null
    private var lastPlayingVoiceUrl: String? = null
    /**
     * This is the camera's output file. It is kept across the capture so onActivityResult can send
     * it.
     */
    private var photoFile: File? = null
    private var sensorManager: SensorManager? = null

    val mediaPlayerCallback: MediaUtils.MediaPlayerListener = InnerClassHelper.createProxyInnerClassInstance(this, true, true,
        object : MediaUtils.MediaPlayerListener {
            override fun onMediaPlayerPrepared(uri: String, tag: Any?) {
            }

            override fun onMediaPlayerStarted(uri: String, tag: Any?) {
                // The player's tag is taken as the message id. A tag that is not a String leaves
                // the id null, and no row is rebound.
                lastPlayingVoiceMsgId = tag as? String
                lastPlayingVoiceUrl = uri
                // The update lambda changes nothing and returns true only to rebind the row.
                notifyMessageChangedBridge(lastPlayingVoiceMsgId ?: return) { true }
            }

            override fun onMediaPlayerPaused(uri: String, tag: Any?) {
                // Pause and end share onPlayStopped, so both clear the playing markers the same
                // way.
                onPlayStopped(tag)
            }

            override fun onMediaPlayerEnd(uri: String, tag: Any?, isError: Boolean) {
                onPlayStopped(tag)
            }
        })

    /**
     * Completed downloads move the message to state 5 and failed ones to 6; either way its row is
     * rebound.
     */
    val mNewDownloadListener: DownloadManager.DownloadListener2 = InnerClassHelper.createProxyInnerClassInstance(this, true, true,
        object : DownloadManager.DownloadListener2 {
            override fun onTaskStart(task: DownloadManager.DownloadTask2) {}
            override fun onTaskProgress(task: DownloadManager.DownloadTask2, progress: Float) {}
            override fun onTaskPaused(task: DownloadManager.DownloadTask2) {}
            override fun onTaskCancelled(task: DownloadManager.DownloadTask2) {}
            override fun onTaskRetry(task: DownloadManager.DownloadTask2) {}

            override fun onTaskCompleted(task: DownloadManager.DownloadTask2) {
                updateDownloadedState(task, BaseTMessage.MSG_DOWNED)
            }

            override fun onTaskFailed(task: DownloadManager.DownloadTask2) {
                updateDownloadedState(task, BaseTMessage.MSG_DOWN_FAIL)
            }

            // A task counts as valid only when its target file already exists as a regular file.
            override fun checkTaskValid(task: DownloadManager.DownloadTask2): Boolean {
                return File(task.downDir, task.fileName).isFile
            }
        })

    fun getSession(): TSession? = mSession

    fun getSessionId(): String = sessionId

    fun getCurUserId(): String = TimSdk.getCurrentUserId()

    fun getRecorder(): AmrAudioRecorder? = recorder

    fun setRecorder(recorder: AmrAudioRecorder?) {
        this.recorder = recorder
    }

    fun setVoiceFilePath(path: String?) {
        voiceFilePath = path
    }

    fun setRecordSeconds(seconds: Int) {
        recordSeconds = seconds
    }

    fun setRecordVolume(volume: Double) {
        recordVolume = volume
    }

    fun setSensorValue(value: Double) {
        sensorValue = value
    }

    fun setRecordLocked(locked: Boolean) {
        recordLocked = locked
    }

    fun getRecordAnimator(): Animator? = recordAnimator

    fun getAnimationDrawable(): AnimationDrawable? = animationDrawable

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Without a signed-in IM user, the screen closes before any view is set.
        if (TimSdk.curUserId.isNullOrEmpty()) {
            finish()
            return
        }
        // readIntent must run before setupToolbar and every later step, because they all read
        // chatId, isGroupChat or mSession.
        readIntent(intent)
        setContentView(R.layout.activity_imv2_chat)
        setupToolbar()

        // Only pull-down is enabled, and it pages older messages through onRefreshing. Load-more
        // is switched off with LoadModel.NONE.
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).let {
            it.addEasyEvent(this)
            it.setEnablePullToRefresh(true)
            it.setLoadMoreModel(LoadModel.NONE)
        }
        findViewById<MessageRecyclerView>(R.id.mRecyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = messageAdapter
        }
        val input = findViewById<EditText>(R.id.et_chat_input)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Send is enabled only while the input holds non-blank text.
                findViewById<View>(R.id.btn_send).isEnabled = !s.isNullOrBlank()
            }
        })
        // Send starts disabled because the watcher only fires on later changes.
        findViewById<View>(R.id.btn_send).isEnabled = false
        findViewById<View>(R.id.btn_send).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            val text = input.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            // A group chat sends a TGroupChatMessage so that sendMessageBridge can fill in its
            // groupid.
            val message = if (isGroupChat) TGroupChatMessage() else TChatMessage()
            message.type = TMessageType.Text
            message.content = text
            message.isRead = true
            sendMessageBridge(message)
            // Clearing the input also disables Send again through the watcher.
            input.setText("")
        }
        // The emoji keyboard, its own input bar hidden: btn_switch_emoji opens and closes its pages of
        // the SDK's emoji themes; a tap on an emoji sends it, a long press previews it.
        val keyBoard = findViewById<MyXhsEmoticonsKeyBoard>(R.id.mEmoticonsKeyBoard)
        keyBoard.findViewById<View>(R.id.keyboard_bar).visibility = View.GONE
        // The emoji panel is given the default soft-keyboard height.
        keyBoard.onSoftKeyboardHeightChanged(EmoticonsKeyboardUtils.getDefKeyboardHeight(this))
        DynamicEmojiKeyBoard(keyBoard, false).onEmojiClickListener = EmojiPressListener(keyBoard.emoticonsFuncView as MyEmoticonsFuncView, this)
        findViewById<View>(R.id.btn_switch_emoji).setOnClickListener {
            // When the panel is not showing, this clicks the keyboard's own btn_face to open the
            // emoji page.
            if (keyBoard.funcLayout?.isShown == true) keyBoard.hideAllPanels() else keyBoard.findViewById<View>(R.id.btn_face).performClick()
        }
        findViewById<View>(R.id.btn_picture).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            requestStoragePermission()
        }
        findViewById<View>(R.id.btn_camera).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            requestStorageCameraPermission()
        }
        setupVoiceButton()
        findViewById<View>(R.id.inputLayout).let {
            it.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(it, this))
        }

        updateConversationInfo()
        TimSdk.addMessageListener(this)
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits this action to senders inside the app.
        IntentFilter("com.jalvifen.zenvafen3.ACTION_CLEAR_SESSION_ALL_MSG").let {
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(clearedReceiver, it, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(clearedReceiver, it)
        }
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // The first load is the newest page.
        loadMessage(isLastNew = true, isBefore = false, criticalMsgTime = 0)
    }

    private fun readIntent(intent: Intent) {
        // A missing id leaves chatId empty, and loadMessage then queries nothing.
        chatId = intent.getStringExtra("Key_ConversationId") ?: ""
        mSession = TSessionManager.getSession(chatId)
        isGroupChat = intent.getBooleanExtra("Key_IsGroupChat", mSession is GroupChat || imType == 1)
    }

    override fun setupToolbar() {
        super.setupToolbar()
        // The title falls back from the intent extra to the session's title, then to the default
        // string.
        titleView?.text = intent.getStringExtra("Key_ConversationTitle")
            ?: mSession?.sessionTitle ?: getString(R.string.chat_default_title)
    }

    /**
     * A group opens its settings; a one-to-one chat offers to clear the history.
     */
    override fun onToolbarRightButtonClick(v: View) {
        val session = mSession
        // Settings open only when both the flag and the session type say group. A group whose
        // session is not loaded gets the clear dialog instead.
        if (isGroupChat && session is GroupChat) {
            startActivityWith(IMChatSettingsActivity::class.java) {
                putExtra("GroupId", session._id)
                putExtra("CreateUserId", session.CreatUserId)
            }
        } else {
            showSimpleTwoButtonsDialog(R.string.chat_clear_title, R.string.chat_clear_msg,
                R.string.cancel_common, R.string.confirm_common, ClearSessionDialogCallback(this))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The old id is kept so the list is only reloaded when the conversation really changed.
        val oldChatId = chatId
        // the return from the background setting names no conversation: this one stays, redrawn
        if (intent.hasExtra("Key_ConversationId")) {
            readIntent(intent)
            setIntent(intent)
        }
        // The background and title are refreshed even when no new id was passed.
        updateConversationInfo()
        setupToolbar()
        // When the id changes, the list is emptied and the newest page of the new conversation is
        // loaded. The same conversation keeps its loaded pages.
        if (oldChatId != chatId) {
            messageAdapter.setList(null)
            loadMessage(isLastNew = true, isBefore = false, criticalMsgTime = 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // This marks the conversation as open in TSessionManager while it is in front.
        TSessionManager.currentSessionId = chatId
        sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)?.let {
            sensorManager?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        mSession?.unReadCount = 0L
    }

    override fun onPause() {
        // The mark is cleared only if it still names this chat, so a mark set by a newer chat
        // screen is kept.
        if (TSessionManager.currentSessionId == chatId) {
            TSessionManager.currentSessionId = ""
        }
        sensorManager?.unregisterListener(this)
        // A take still in progress is cancelled and its file deleted when the screen leaves the
        // foreground.
        if (isVoiceRecording) {
            cancelRecord()
        }
        super.onPause()
    }

    /** A group's history cleared in its settings leaves this chat's list empty too. */
    private val clearedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or a different id, leaves the list alone.
            if (intent?.getStringExtra("Key_ConversationId") == chatId) messageAdapter.setList(null)
        }
    }

    override fun onDestroy() {
        // Teardown matches the setup: the listener, the receiver and all queued handler work are
        // removed so none of it runs after destroy. recordHandler is lazy, so this line creates it
        // if it was never used.
        TimSdk.removeMessageListener(this)
        unregisterReceiver(clearedReceiver)
        taskHandler.removeCallbacksAndMessages(null)
        recordHandler.removeCallbacksAndMessages(null)
        popupBubble?.dismiss()
        if (lastPlayingVoiceMsgId != null) {
            // The shared player is released only if a voice message was playing here.
            MediaUtils.releasePlayer()
        }
        super.onDestroy()
    }

    // ---------------------------------------------------------------- messages

    /**
     * Newest page (isLastNew), the page before criticalMsgTime (isBefore) or the page after it.
     */
    private fun loadMessage(isLastNew: Boolean, isBefore: Boolean, criticalMsgTime: Long) {
        // Nothing is queried without a chat id. A null result reaches LoadMessageCallback as an
        // empty list, together with the paging flags.
        if (chatId.isEmpty()) return
        val callback = LoadMessageCallback(isLastNew, this, isBefore)
        IMDaoHelper.queryMessageList(sessionId, isGroupChat, isLastNew, isBefore, criticalMsgTime, pageSize,
            true, "", false, false) { callback.invoke(it ?: emptyList()) }
    }

    override fun onRefreshing() {
        // Pull-down asks for the page before the first row's creation time in milliseconds. For
        // example, a first row at 1,000,000 ms asks for up to 20 messages before it. An empty
        // list, or a first row without a time, reloads the newest page instead.
        val first = messageAdapter.getItemOrNull(0)
        if (first?.createTime == null) {
            loadMessage(isLastNew = true, isBefore = false, criticalMsgTime = 0)
        } else {
            loadMessage(isLastNew = false, isBefore = true, criticalMsgTime = first.createTime!!.time)
        }
    }

    override fun onLoadMore() {
        // This asks for messages after the last row's time. With no timed last row, the load-more
        // indicator is just closed.
        val last = messageAdapter.getItemOrNull(messageAdapter.itemCount - 1)
        if (last?.createTime == null) {
            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).loadMoreComplete()
            return
        }
        loadMessage(isLastNew = false, isBefore = false, criticalMsgTime = last.createTime!!.time)
    }

    private fun belongsToChat(message: BaseTMessage): Boolean {
        // Group messages match only a group chat with the same groupid, and a group chat rejects
        // every other message. A one-to-one message matches on session id, or when its sender or
        // receiver equals chatId or the friend's contactId. The contactId is chatId when the
        // session is not a Friend.
        if (message is TGroupChatMessage) {
            return isGroupChat && message.groupid == chatId
        }
        if (isGroupChat) return false
        val contactId = (mSession as? Friend)?.contactId ?: chatId
        return message.sessionId == sessionId || message.from == chatId || message.to == chatId ||
                message.from == contactId || message.to == contactId
    }

    override fun onMessageReceived(baseTMessage: BaseTMessage) {
        if (!belongsToChat(baseTMessage)) return
        // The filter runs on the caller's thread, and the merge runs on the main thread. A known
        // msgId is replaced in place without scrolling. A new message is marked read, appended and
        // scrolled to.
        Schedulers.Mainer.execute {
            val index = messageAdapter.data.indexOfFirst { it.msgId == baseTMessage.msgId }
            if (index >= 0) {
                messageAdapter.setData(index, baseTMessage)
            } else {
                baseTMessage.isRead = true
                messageAdapter.addData(baseTMessage)
                scrollToBottomBridge()
            }
            mSession?.unReadCount = 0L
        }
    }

    override fun onMessageUpdated(baseTMessage: BaseTMessage) {
        if (!belongsToChat(baseTMessage)) return
        Schedulers.Mainer.execute {
            val index = messageAdapter.data.indexOfFirst { it.msgId == baseTMessage.msgId }
            if (index >= 0) {
                val current = messageAdapter.data[index]
                // When the adapter holds a different object with the same id, only state,
                // localFilePath and, for chat messages, content are copied into it. The row keeps
                // its own instance.
                if (current !== baseTMessage) {
                    current.state = baseTMessage.state
                    current.localFilePath = baseTMessage.localFilePath
                    if (current is TChatMessage && baseTMessage is TChatMessage) {
                        current.content = baseTMessage.content
                    }
                }
                messageAdapter.notifyItemChanged(index)
            } else if (baseTMessage.from != getCurUserId()) {
                onMessageReceived(baseTMessage)
            }
        }
    }

    /**
     * Fills in sender, receiver, id and time, shows the message at the bottom and sends it.
     * Picture and voice messages pass their file, which TimSdk uploads and moves into the
     * conversation's media folder once sent.
     */
    fun sendMessageBridge(msg: TChatMessage) {
        msg.from = getCurUserId()
        msg.to = chatId
        if (msg is TGroupChatMessage) msg.groupid = chatId
        msg.sessionId = sessionId
        // A preset msgId is kept, so sending again with the same id rebinds the existing row
        // instead of adding a second one. Its createTime is reset to now.
        if (msg.msgId.isEmpty()) msg.msgId = UUID.randomUUID().toString()
        msg.createTime = Date()
        msg.state = BaseTMessage.MSG_SENDING
        msg.isRead = true
        val index = messageAdapter.data.indexOfFirst { it.msgId == msg.msgId }
        if (index >= 0) {
            messageAdapter.notifyItemChanged(index)
        } else {
            messageAdapter.addData(msg)
        }
        scrollToBottomBridge()
        mSession?.latestNewMessage = msg
        // Only picture and voice messages pass a file path to the SDK; text and emoji pass null.
        val filePath = if (msg.type == TMessageType.Picture || msg.type == TMessageType.Voice) msg.localFilePath else null
        TimSdk.sendTMessage(msg, filePath, false, createActivityProxy(object : RequestCallback<Any>() {
            override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                // Whatever errorCode is, the row is only rebound, so it shows whatever state msg
                // now holds.
                notifyMessageChangedBridge(msg.msgId) { true }
            }
        }))
    }

    /**
     * Runs update on the adapter entry with msgId and rebinds its row when update returns true.
     */
    fun notifyMessageChangedBridge(msgId: String, update: (BaseTMessage) -> Boolean) {
        // The work is posted to the main executor, so this may be called from any thread. An id no
        // longer in the list is ignored.
        Schedulers.Mainer.execute {
            val index = messageAdapter.data.indexOfFirst { it.msgId == msgId }
            if (index >= 0 && update(messageAdapter.data[index])) {
                messageAdapter.notifyItemChanged(index)
            }
        }
    }

    fun scrollToBottomBridge() {
        val count = messageAdapter.itemCount
        if (count > 0) {
            findViewById<MessageRecyclerView>(R.id.mRecyclerView).scrollToPosition(count - 1)
        }
    }

    private fun updateDownloadedState(task: DownloadManager.DownloadTask2, state: Int) {
        // Tasks without a MsgStatus tag are ignored. The state is stored through the session
        // first, then applied to the row. Only a completed download sets localFilePath, to
        // downDir/fileName.
        val status = task.tag as? MsgStatus ?: return
        mSession?.updateMessageState(status.msgId, state, true)
        notifyMessageChangedBridge(status.msgId) {
            it.state = state
            if (state == BaseTMessage.MSG_DOWNED) {
                it.localFilePath = File(task.downDir, task.fileName).absolutePath
            }
            true
        }
    }

    private fun startDownloads(tasks: List<DownloadManager.DownloadTask2>) {
        // An empty task list starts no downloads.
        if (tasks.isEmpty()) return
        (mNewDownloadListener as? InnerClassHelper.InnerClassTarget<*>)?.notifyNeedCheck()
        DownloadManager.startTasksWithListener(tasks.toTypedArray(), mNewDownloadListener)
    }

    fun refreshVisibleAvatarsBridge() {
        val layoutManager = findViewById<MessageRecyclerView>(R.id.mRecyclerView).layoutManager as? LinearLayoutManager ?: return
        // Only the rows on screen are rebound. Example: if rows 3 to 9 are visible, this calls
        // notifyItemRangeChanged(3, 7). A -1 position when nothing is laid out fails the check.
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first >= 0 && last >= first) {
            messageAdapter.notifyItemRangeChanged(first, last - first + 1)
        }
    }

    fun refreshSessionStateBridge(reload: Boolean) {
        // The session is read again by chatId. With reload, the newest page is queried again and
        // handed to LoadMessageCallback.
        mSession = TSessionManager.getSession(chatId)
        if (reload) {
            loadMessage(isLastNew = true, isBefore = false, criticalMsgTime = 0)
        }
    }

    fun updateContactsInfoBridge() {
        refreshSessionStateBridge(false)
        setupToolbar()
        refreshVisibleAvatarsBridge()
    }

    /**
     * Loads the group's members (or the friend's profile) again, then repaints visible avatars.
     */
    private fun reloadSessionMembers() {
        // The avatar refresh is posted back with runOnUiThread once the session's load(true)
        // completes.
        mSession?.load(true) {
            runOnUiThread(ContactsAvatarRefreshOnUi(this))
        }
    }

    /**
     * Applies the background chosen for this conversation: a built-in one ("Local@" plus its key)
     * or a picture file.
     */
    private fun updateConversationInfo() {
        // Nothing is applied without a signed-in user. nowTime is taken before the IO work and
        // handed to ConversationAvatarLoaded together with the bitmap.
        val loginName = AppConfig.getCurrentUser()?.LoginName ?: return
        val nowTime = System.currentTimeMillis()
        Schedulers.ioExecutor.execute {
            // A database error counts as no saved background.
            val path = try {
                AppDatabase.getInstance(applicationContext).getConversationBgDao().find(loginName, chatId)?.bgPath
            } catch (e: Exception) {
                null
            } ?: return@execute
            if (path.startsWith("Local@")) {
                // A key that is not an integer, or that has no icon, leaves the background
                // unchanged.
                val key = path.removePrefix("Local@").toIntOrNull() ?: return@execute
                val res = IMChatBackgroundSettingsActivity.getBackgroundIcons()[key] ?: return@execute
                Schedulers.Mainer.execute { setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, res)) }
            } else {
                // A custom picture is sampled to about the screen width off the main thread and
                // applied on it.
                val bitmap = decodeSampled(path, resources.displayMetrics.widthPixels) ?: return@execute
                Schedulers.Mainer.execute { ConversationAvatarLoaded(nowTime, this).invoke(bitmap) }
            }
        }
    }

    fun setBackgroundDrawable(drawable: Drawable?) {
        findViewById<View>(R.id.mRecyclerView)?.background = drawable
    }

    private fun onPlayStopped(tag: Any?) {
        // The id from the tag wins over the remembered one, so the row that actually stopped is
        // rebound.
        recordAnimator?.cancel()
        recordAnimator = null
        val msgId = (tag as? String) ?: lastPlayingVoiceMsgId
        lastPlayingVoiceMsgId = null
        lastPlayingVoiceUrl = null
        if (msgId != null) {
            notifyMessageChangedBridge(msgId) { true }
        }
    }

    // ---------------------------------------------------------------- voice

    private fun setupVoiceButton() {
        findViewById<StatedButton>(R.id.btn_voice_input).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A press while already recording, or while locked, is consumed and starts
                    // nothing.
                    if (recordState == RECORD_STATE_RECORDING || recordLocked) return@setOnTouchListener true
                    v.isPressed = true
                    isVoiceRecording = true
                    val message: TChatMessage = if (isGroupChat) TGroupChatMessage() else TChatMessage()
                    message.type = TMessageType.Voice
                    // Any queued -4 is removed first, so only one start is ever pending. Because
                    // of the 200 ms delay, a tap released sooner never records: ACTION_UP removes
                    // the -4 before it runs.
                    recordHandler.removeMessages(-4)
                    recordHandler.sendMessageDelayed(android.os.Message.obtain(recordHandler, -4, message), 200)
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    isVoiceRecording = false
                    recordHandler.removeMessages(-4)
                    // Send (0) is posted only if recording actually started.
                    if (recordState == RECORD_STATE_RECORDING) {
                        recordHandler.sendEmptyMessage(0)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    cancelRecord()
                }
            }
            // Every event is consumed, so the button keeps receiving the move, up and cancel
            // events of the gesture.
            true
        }
    }

    fun setVoiceButtonStateBridge(enabled: Boolean) {
        findViewById<StatedButton>(R.id.btn_voice_input).let {
            it.isEnabled = enabled
            it.isPressed = false
        }
    }

    /**
     * Starts an AMR recording into the chat's voice cache. The recorder reports progress, which
     * drives the countdown and stops the take at the threshold, and the saved file, whose path
     * RecordHandler then sends.
     */
    fun startRecord(message: BaseTMessage, useBluetoothScoAudioMic: Boolean) {
        // Any previous recorder is released, and the last file path and second count are reset
        // before the new take.
        recorder?.release2()
        voiceFilePath = null
        recordSeconds = 0
        val dir = File(cacheDir, "voice").apply { mkdirs() }
        // The file is named after the message id, or after a random UUID when the id is empty, as
        // <id>.amr under cacheDir/voice.
        val outputPath = File(dir, "${message.msgId.ifEmpty { UUID.randomUUID().toString() }}.amr").absolutePath
        // Any voice playback is stopped before the microphone opens.
        MediaUtils.stopPlayback()
        val newRecorder = AmrAudioRecorder(MediaRecorder.AudioSource.MIC, 16, 2, outputPath)
        newRecorder.setListener(object : AmrAudioRecorder.RecorderListener {
            override fun onProgress(elapsedTime: Long, amplitude: Double) {
                recordVolume = amplitude
                // The handler gets 1 only when the whole-second count changes. For example, 59,400
                // ms gives 59; 60,050 ms gives 60, which also posts 0 and ends the take at
                // countdownThreshold.
                val seconds = (elapsedTime / 1000L).toInt()
                if (seconds != recordSeconds) {
                    recordSeconds = seconds
                    recordHandler.sendEmptyMessage(1)
                    if (seconds >= countdownThreshold) {
                        recordHandler.sendEmptyMessage(0)
                    }
                }
            }

            override fun onReleased(recorder: AmrAudioRecorder) {
            }

            override fun onFileSaved(outFilePath: String?, fileSize: Long) {
                // Only the path is stored here. RecordHandler reads it through getVoiceFilePath.
                voiceFilePath = outFilePath
            }
        })
        newRecorder.setVoiceCommunication(useBluetoothScoAudioMic)
        recorder = newRecorder
        // An exception here is only logged. Success is judged by the state check below.
        try {
            newRecorder.finishInit()
            newRecorder.start2()
        } catch (e: Exception) {
            mqttLogger.error(TAG, "startRecord failed $e")
        }
        // A failed start posts -1 and leaves recordState unchanged.
        if (AmrAudioRecorder.State.ERROR == newRecorder.state2) {
            recordHandler.sendEmptyMessage(-1)
            return
        }
        recordState = RECORD_STATE_RECORDING
        findViewById<ConstraintLayout>(R.id.mRecordLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_record).let {
            it.visibility = View.VISIBLE
            animationDrawable = it.drawable as? AnimationDrawable
            animationDrawable?.start()
        }
        findViewById<TextView>(R.id.tv_remain_record_time).visibility = View.GONE
        findViewById<TextView>(R.id.tv_voice_tips).visibility = View.VISIBLE
        recordHandler.sendEmptyMessage(-2)
    }

    /**
     * Drops the take: the file is deleted and the recording UI torn down.
     */
    private fun cancelRecord() {
        isVoiceRecording = false
        recordHandler.removeMessages(-4)
        // When not recording, only the flag and a queued -4 are cleared. A take is stopped, its
        // file deleted and -1 posted only while recording.
        if (recordState == RECORD_STATE_RECORDING) {
            recordState = RECORD_STATE_CANCELLED
            try {
                recorder?.markStopped()
                recorder?.deleteOutputFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            voiceFilePath = null
            recordHandler.sendEmptyMessage(-1)
        }
    }

    /**
     * While a voice message plays, holding the phone to the ear replays it on the earpiece, and
     * moving it away replays it on the speaker.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // "Near" means a reading below the sensor's maximum range. sensorValue is updated before
        // the early return, so changes while nothing plays are still tracked. Example: with range
        // 5, the readings 5 then 0 give wasNear false and isNear true, so playback moves to the
        // earpiece.
        val value = event.values.firstOrNull()?.toDouble() ?: return
        val msgId = lastPlayingVoiceMsgId
        val url = lastPlayingVoiceUrl
        val wasNear = sensorValue >= 0 && sensorValue < event.sensor.maximumRange
        val isNear = value < event.sensor.maximumRange
        sensorValue = value
        if (msgId == null || url == null || wasNear == isNear) return
        if (isNear) {
            EarpieceSwitchAction(this, msgId, url).invoke()
        } else {
            SpeakerSwitchAction(this, msgId, url).invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    // ---------------------------------------------------------------- pictures

    fun openStorageFeature() {
        // The system content picker is limited to openable images. The chosen Uri comes back under
        // request code 41.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, requestPickImage)
    }

    fun openStorageCameraFeature() {
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        photoFile = file
        // The camera app writes straight into photoFile through a FileProvider URI with the
        // "<package>.fileprovider" authority. The write grant lets it do so.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivityForResult(intent, requestTakePhoto)
    }

    fun showStorageDenied() {
        showPermissionDenied(getString(R.string.permission_name_storage))
    }

    fun showStorageCameraDenied() {
        showPermissionDenied(getString(R.string.permission_name_storage) + ", " + getString(R.string.permission_name_camera))
    }

    private fun showPermissionDenied(names: String) {
        showSimpleDialogTips(-1, R.string.confirm_common).setMessage(getString(R.string.permissions_denied_message, names))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result is also handed to the two-argument onRequestPermissionsResult.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result sends nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            requestPickImage -> data?.data?.let { sendPicture(it) }
            // The camera's data is ignored. The photo is sent only if the file was actually
            // written.
            requestTakePhoto -> photoFile?.takeIf { it.isFile }?.let { sendPictureFile(it) }
        }
    }

    /**
     * Copies the picked picture into the app's cache first, so the message keeps a readable file
     * after the picker's permission ends.
     */
    private fun sendPicture(uri: Uri) {
        Schedulers.ioExecutor.execute {
            val dir = File(cacheDir, "picture").apply { mkdirs() }
            val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
            val copied = try {
                // A null stream counts as a failed copy, and so does an exception. A failed copy
                // sends nothing.
                contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                } != null
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            if (copied) {
                // Sending switches back to the main thread because sendMessageBridge changes the
                // adapter.
                Schedulers.Mainer.execute { sendPictureFile(file) }
            }
        }
    }

    private fun sendPictureFile(file: File) {
        val message: TChatMessage = if (isGroupChat) TGroupChatMessage() else TChatMessage()
        message.type = TMessageType.Picture
        message.localFilePath = file.absolutePath
        // A picture message has empty content; the file travels as localFilePath and is passed to
        // TimSdk by sendMessageBridge.
        message.content = ""
        message.isRead = true
        sendMessageBridge(message)
    }
}
