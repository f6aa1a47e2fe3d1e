/*
 * Runs one voice or video call screen. It reads a VoipCall from the launching intent, checks
 * permissions, then rings, dials or joins the media channel and shows the call's progress in the
 * layout. Everything visible is driven by setCallState, which edits one shared ConstraintSet and
 * animates the root layout into the incoming, dialing, voice, video, ended or rejected
 * arrangement. Signalling events arrive through onVoipCallStateChanged and the channel callbacks
 * (remote join, remote offline, frame sizes), while button taps go through their handlers into
 * TimSdk. Most end paths schedule MSG_FINISH three seconds later, and onDestroy ends, cancels or
 * rejects the call if VoipService still reports it as current.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.TextViewCompat
import androidx.transition.TransitionManager
import com.bumptech.glide.request.RequestOptions
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.CallStateListener
import com.zenvafen.timsdk.ImUserListener
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.VoipService
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.zenvafen.timsdk.utils.SoundPlayer
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadDrawableWithCookies
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.AlphaAnimations
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Implements ImUserListener so that profile refreshes for the peer update the name and avatar.
 * Implements CallStateListener so that it can register itself as TimSdk's global VoIP listener
 * while a call is being placed or answered.
 */
class VoipConverseActivity : BaseAgoraConverseActivity(), ImUserListener, CallStateListener {

    /**
     * Set by initData2, either to TimSdk's user id or to "U_" plus the stored login name. It is
     * also the local half of the channel name built in startOutgoingCall and in the agree branch.
     */
    private var currentUserId: String = ""
    /**
     * The peer's profile, looked up by call id. It may stay null until onUserChanged delivers it;
     * while it is null, updateRemoteUserInfo shows a gray circle and text taken from the id.
     */
    private var targetUser: ImUser? = null
    /**
     * A val whose fields initData2 overwrites from the intent's VoipCall, so lambdas and delayed
     * tasks that capture it see the current values. The constructor arguments only hold until
     * initData2 runs.
     */
    private val call = VoipCall("", false, 0, false)

    private var audioManager: AudioManager? = null
    /**
     * Decides how onDestroy settles the call. False makes it end, cancel or reject at once; true
     * runs the same check 200 ms later. It is cleared when ringing, dialing or answering starts,
     * and set again by hang-up, reject, cancel and end events.
     */
    private var callHandled = true

    /**
     * Set by one of the showPermissionDeniedDialog callbacks. It makes onResume rerun resumeCallState and
     * lets the finishIfPermissionDenied methods close the screen. Both ringing flows clear it.
     */
    private var permissionDenied = false
    /**
     * Makes only the first onResume skip AutoLoginTimTask.setLastConnectTime.
     */
    private var firstResume = true
    /**
     * Becomes true once a ringing flow has started. STATE_INCOMING passes it to
     * TimSdk.setConnectingValue.
     */
    private var callStarted = false
    /**
     * The avatar's bottom edge (top margin plus height). It is used as tv_call_state's top margin
     * in the voice-style layouts so that the name sits below the picture.
     */
    private var headBottomOffset = 0
    /**
     * Makes restartCallFlow choose startRinging over startRingingLegacy. requestRingPermission
     * sets it true and requestRingPermissionV31 sets it false.
     */
    private var useSimpleFlow = false
    /**
     * When true, loadViewAndDataAfterOnCreate and onRemoteUserJoin turn TimSdk's VoIP call flag
     * back on.
     */
    private var screenWakeRequested = false

    /**
     * Local preview width and height, shorter side first. loadViewAndDataAfterOnCreate overwrites
     * them with the real screen size, and onLocalVideoFrame replaces them after that.
     */
    private val localVideoSize = intArrayOf(900, 1600)
    /**
     * Remote frame width and height as decoded. They feed the remote container's "H,w:h" ratio and
     * the height left over for the local preview.
     */
    private val remoteVideoSize = intArrayOf(320, 240)
    /**
     * Real display pixels, filled once in loadViewAndDataAfterOnCreate and used by the dialing
     * ratio and by updateRemoteVideoLayout.
     */
    private val screenSize = intArrayOf(0, 0)
    /**
     * Cloned from rootView in initViews and then edited cumulatively. An attribute that a state
     * branch doesn't set keeps whatever an earlier state left, so each branch must set everything
     * it relies on. In these ConstraintSet calls, sides 3 and 4 are top and bottom, visibilities 0
     * and 8 are visible and gone, and target 0 is the parent.
     */
    private val constraints = ConstraintSet()
    /**
     * -1 matches no STATE_ constant, so the first setCallState call never returns early.
     */
    private var callState = -1

    /**
     * Alpha animation on tv_call_state_small that runs only while the state is dialing or
     * incoming.
     */
    private var blinkAnimator: ValueAnimator? = null

    /**
     * The call screen starts with the status bar hidden; the voice and video states show it again.
     */
    override fun setupToolbarExtras() {
        setStatusBarVisible(false)
    }

    /**
     * Builds the immersion bar chain. The two cases differ only in whether
     * BarHide.FLAG_HIDE_STATUS_BAR is included. Does nothing when immersionBar is null.
     */
    private fun setStatusBarVisible(visible: Boolean) {
        val bar = immersionBar ?: return
        bar.reset()
        if (visible) {
            bar.fitsSystemWindows(false).transparentStatusBar().titleBar(R.id.rootView).statusBarDarkFont(false).navigationBarDarkIcon(false).navigationBarColorInt(-1)
        } else {
            bar.fitsSystemWindows(false).transparentStatusBar().titleBar(R.id.rootView).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).statusBarDarkFont(false).navigationBarDarkIcon(false).navigationBarColorInt(-1)
        }
        bar.init()
    }

    /**
     * Keeps the hang-up button's look tied to the call type: selected with the small drawable for
     * video (callType 1), unselected with the full drawable for voice (0). The background changes
     * only when the selection disagrees with the type, and both paths end with updateState.
     */
    private fun updateHangUpButton() {
        if (call.callType == 1 && !findViewById<StatedButton>(R.id.btn_hang_up).isSelected) {
            findViewById<StatedButton>(R.id.btn_hang_up).setBackgroundResource(R.drawable.hang_up_small)
            findViewById<StatedButton>(R.id.btn_hang_up).isSelected = true
            findViewById<StatedButton>(R.id.btn_hang_up).refreshState()
            return
        } else if (call.callType == 0 && findViewById<StatedButton>(R.id.btn_hang_up).isSelected) {
            findViewById<StatedButton>(R.id.btn_hang_up).setBackgroundResource(R.drawable.hang_up)
            findViewById<StatedButton>(R.id.btn_hang_up).isSelected = false
        }
        findViewById<StatedButton>(R.id.btn_hang_up).refreshState()
    }

    /**
     * Writes the nickname only in the states where tv_call_state is meant to be readable. The
     * avatar is reloaded only when the URL differs from the one stored under glide_tag, so
     * repeated profile refreshes don't restart the image load. A null user_img_uuid gets the
     * default avatar for the user id, and no load starts once the activity is destroyed.
     */
    private fun updateTargetUser(nickName: String, user: ImUser) {
        if (callState == STATE_INCOMING || callState == STATE_DIALING || callState == STATE_ENDED || callState == STATE_VOICE) {
            findViewById<TextView>(R.id.tv_call_state).text = nickName
        }
        val url = Constant.DownloadFile_Base_URL + user.User_img_uuid
        if (findViewById<ImageView>(R.id.iv_target_head).getTag(R.id.glide_tag) != url) {
            findViewById<ImageView>(R.id.iv_target_head).setTag(R.id.glide_tag, url)
            if (user.User_img_uuid == null) {
                findViewById<ImageView>(R.id.iv_target_head).setImageResource(getDefaultAvatarRes(user._id))
            } else if (!InnerClassHelper.isActivityDestroyed(this)) {
                loadDrawableWithCookies(GlideProvider.with(thisActivity), url)
                    .apply(RequestOptions.placeholderOf(getDefaultAvatarRes(user._id)).circleCrop())
                    .into(findViewById<ImageView>(R.id.iv_target_head))
            }
        }
    }

    /**
     * Fills call from the intent and resolves the local user. Without a VoipCall extra the screen
     * simply finishes. If TimSdk has no user yet, the stored app user is used instead. When that
     * user is missing or not logged in, a received call is rejected through TimSdk, callHandled is
     * set and the screen finishes; otherwise that user's database is opened.
     */
    private fun initData2() {
        TimSdkLog.i("VOIP initData()")
        NotificationHelper.cancelVoipNotification()
        val callParam = intent.getParcelableExtra<VoipCall>("VoipCall") ?: run {
            finish()
            return
        }
        if (TimSdk.getUserId().isNullOrEmpty()) {
            val user = AppConfig.getCurrentUser()
            if (user != null) {
                if (!user.isLogined) {
                    if (!callParam.isSender) {
                        TimSdk.rejectVoipCall(callParam.callId, callParam.callType)
                    }
                    callHandled = true
                    finish()
                    return
                }
                currentUserId = "U_" + user.loginName
            }
            if (currentUserId.isEmpty()) {
                if (!callParam.isSender) {
                    TimSdk.rejectVoipCall(callParam.callId, callParam.callType)
                }
                callHandled = true
                finish()
                return
            }
            // Runs before the database is opened for currentUserId. onResume makes the same call
            // on every resume after the first.
            AutoLoginTimTask.lastConnectTime = 200L
            IMDatabaseHelper.initDatabase(currentUserId)
        } else {
            currentUserId = TimSdk.getUserId()!!
        }
        // Fields are copied into the existing instance rather than replacing it, because call is a
        // val.
        call.callId = callParam.callId
        call.isSender = callParam.isSender
        call.callType = callParam.callType
        call.isCalling = callParam.isCalling
        call.msgId = callParam.msgId
        // May return null; onUserChanged fills in targetUser later when a profile with a matching
        // id arrives.
        targetUser = TSessionManager.getUserByCallId(call.callId)
    }

    /**
     * Must run after setContentView and before any setCallState call, because it clones the root
     * layout into constraints, which every state edits from then on.
     */
    private fun initViews() {
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val layoutParams = findViewById<ImageView>(R.id.iv_target_head).layoutParams as ViewGroup.MarginLayoutParams
        // Example: an avatar with a 120 px top margin and a 240 px height gives 360 px.
        headBottomOffset = layoutParams.topMargin + layoutParams.height
        findViewById<StatedButton>(R.id.btn_hang_up).isSelected = call.callType == 1
        if (findViewById<StatedButton>(R.id.btn_hang_up).isSelected) {
            findViewById<StatedButton>(R.id.btn_hang_up).setBackgroundResource(R.drawable.hang_up_small)
        } else {
            findViewById<StatedButton>(R.id.btn_hang_up).setBackgroundResource(R.drawable.hang_up)
        }
        setupToolbar()
        val localContainerParams = findViewById<RelativeLayout>(R.id.local_video_container).layoutParams as ConstraintLayout.LayoutParams
        val navigationBarHeight = ImmersionBar.getNavigationBarHeight(this)
        // When navigationBarHeight is positive, the bottom row of buttons is raised by that
        // amount.
        if (navigationBarHeight > 0) {
            (findViewById<StatedButton>(R.id.btn_hang_up).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin += navigationBarHeight
            (findViewById<StatedButton>(R.id.btn_voice_speaker).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin += navigationBarHeight
            (findViewById<StatedButton>(R.id.btn_voice_call).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin += navigationBarHeight
            (findViewById<StatedButton>(R.id.btn_video_call).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin += navigationBarHeight
        }
        toolbar?.navigationIcon = null
        constraints.clone(findViewById<ConstraintLayout>(R.id.rootView))
        // Posted so that the toolbar and tv_limit_time have been measured. Example: a 200 px
        // toolbar, a statusBarHeight of 80 px and a 40 px label give (200 - 80 - 40) / 2 + 8 = 48
        // px.
        findViewById<LinearLayout>(R.id.toolbar_layout).post {
            val limitTime = findViewById<MySuperTextView>(R.id.tv_limit_time) ?: return@post
            val marginTop: Int = (findViewById<LinearLayout>(R.id.toolbar_layout).measuredHeight - statusBarHeight - limitTime.height) / 2 + 8
            (limitTime.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = marginTop
            // Also written into constraints because later applyTo calls rewrite layout params from
            // the set, which would drop the direct margin change above.
            constraints.setMargin(R.id.tv_limit_time, 4, marginTop)
        }
        findViewById<StatedButton>(R.id.btn_video_camera).setOnClickListener { view -> onVideoCameraClick(view) }
        findViewById<StatedButton>(R.id.btn_video_mute).setOnClickListener { view -> onVideoMuteClick(view) }
        findViewById<StatedButton>(R.id.btn_voice_speaker).isSelected = false
        findViewById<StatedButton>(R.id.btn_voice_speaker).setOnClickListener { view -> onSpeakerClick(view) }
        findViewById<StatedButton>(R.id.btn_hang_up).setOnClickListener { view -> onHangUpClick(view) }
        findViewById<StatedButton>(R.id.btn_voice_call).setOnClickListener { view -> onVoiceCallClick(view) }
        findViewById<StatedButton>(R.id.btn_video_call).setOnClickListener { view -> onVideoCallClick(view) }
    }

    /**
     * Returns early when tryLock reports true. The toggled selection is kept only if switchCamera
     * returns true; otherwise the old selection and drawable stay. The lock is cleared afterwards.
     */
    private fun onVideoCameraClick(view: View) {
        if (view.tryLock()) return
        val toggled = !view.isSelected
        val selected = if (switchCamera()) toggled else !toggled
        view.isSelected = selected
        view.setBackgroundResource(if (selected) R.drawable.video_camera_enabled else R.drawable.video_camera_disabled)
        view.clearRequestLock()
    }

    /**
     * Same pattern as the camera button. The toggled value is passed to muteLocalAudio and kept
     * only if that call returns true; the selected state shows video_mute_disabled.
     */
    private fun onVideoMuteClick(view: View) {
        if (view.tryLock()) return
        val toggled = !view.isSelected
        val selected = if (muteLocalAudio(toggled)) toggled else !toggled
        view.isSelected = selected
        view.setBackgroundResource(if (selected) R.drawable.video_mute_disabled else R.drawable.video_mute_enabled)
        view.clearRequestLock()
    }

    /**
     * Guarded by releaseLock(500) instead of the tryLock/clearRequestLock pair. While dialing, the
     * toggled value is passed to SoundPlayer.play for the dial tone and always kept. In other
     * states it is kept only if setSpeakerphoneEnabled returns true. STATE_VOICE reads this
     * selection back when the call connects.
     */
    private fun onSpeakerClick(view: View) {
        if (view.releaseLock(500)) return
        var toggled = !view.isSelected
        if (callState == STATE_DIALING) {
            SoundPlayer.play(this, "dial_ringtone.mp3", true, false, forceSpeaker = toggled)
        } else {
            toggled = if (setSpeakerphoneEnabled(toggled)) toggled else !toggled
            view.isSelected = toggled
            view.setBackgroundResource(if (toggled) R.drawable.voice_speaker_disabled else R.drawable.voice_speaker_enabled)
            return
        }
        view.isSelected = toggled
        view.setBackgroundResource(if (toggled) R.drawable.voice_speaker_disabled else R.drawable.voice_speaker_enabled)
    }

    /**
     * Main-looper handler for delayed finishes: MSG_FINISH stops any sound and then finishes the
     * screen. onDestroy removes its pending messages, so a late MSG_FINISH cannot run after the
     * screen is gone.
     */
    private val callHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_FINISH) {
                SoundPlayer.stop(thisActivity)
                finish()
            }
        }
    }

    /**
     * Detaches the global VoIP listener first, so later TimSdk callbacks don't reach this screen.
     * The is_need_checkout tag set by onUserOffline is read and reset; it only adds a reason
     * string to the cancel and reject calls. A connected call shows the end text, switches to
     * STATE_ENDED and finishes after 3 s. An unanswered call finishes at once, after a cancel
     * (caller) or a reject (receiver).
     */
    private fun onHangUpClick(btn_hang_up: View) {
        if (btn_hang_up.tryLock()) return
        TimSdk.setGlobalVoipListener(null)
        TimSdk.setConnectingValue(false)
        val needCheckout = btn_hang_up.getTag(R.id.is_need_checkout) == true
        btn_hang_up.setTag(R.id.is_need_checkout, false)
        // Marks the call as settled, so onDestroy only runs its delayed check.
        callHandled = true
        if (call.isCalling) {
            TimSdk.endVoipCall(call.callId, !call.isSender, call.callType)
            if (call.callType == 1) {
                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.the_call_is_over)
            } else {
                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.end_the_call)
            }
            // Leaves 3 s for the end text to be read before MSG_FINISH closes the screen.
            callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
            setCallState(STATE_ENDED)
        } else if (call.isSender) {
            TimSdk.cancelVoipCall(call.callId, call.callType, if (needCheckout) "Cancel#3,UserLeftFromAgora" else "")
            finish()
        } else {
            TimSdk.rejectVoipCall(call.callId, call.callType, if (needCheckout) "Reject#9,UserLeftFromAgora" else "")
            finish()
        }
        btn_hang_up.clearRequestLock()
    }

    /**
     * Both answer buttons call startCall. The call keeps the type it was placed with; the button
     * only decides which layout startCall selects from that type.
     */
    private fun onVoiceCallClick(view: View) {
        if (view.tryLock(1000)) return
        startCall()
        view.clearRequestLock()
    }

    private fun onVideoCallClick(view: View) {
        if (view.tryLock(1000)) return
        startCall()
        view.clearRequestLock()
    }

    /**
     * Accepts an incoming call. It registers as the global listener again, agrees through TimSdk,
     * switches to the voice or video layout and silences the ringtone. With callHandled false,
     * leaving from now on makes onDestroy end the call at once.
     */
    private fun startCall() {
        callHandled = false
        TimSdk.setGlobalVoipListener(this)
        TimSdk.agreeVoipCall(call.callId, call.callType)
        if (call.callType == 1) {
            setCallState(STATE_VIDEO)
        } else if (call.callType == 0) {
            setCallState(STATE_VOICE)
        }
        SoundPlayer.stop(thisActivity)
    }

    /**
     * Caller side: joins the media channel before sending the call request, then starts the dial
     * tone 500 ms later from a runnable posted on callHandler. The channel name is "<own
     * id>~<call id>". For example, U_a calling U_b joins "U_a~U_b", the same string the receiver
     * builds in the agree branch as "<call id>~<own id>".
     */
    private fun startOutgoingCall() {
        TimSdk.setGlobalVoipListener(this)
        callHandled = false
        call.isSender = true
        joinCall(call.callType, "$currentUserId~${call.callId}")
        setCallState(STATE_DIALING)
        findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.ringing)
        // The request goes out after the state switch, so the ringing layout is already in place
        // when TimSdk events come back.
        TimSdk.callVoip(call.callId, call.callType)
        callHandler.postDelayed({
            SoundPlayer.play(
                this,
                "dial_ringtone.mp3",
                true,
                false,
                forceSpeaker = call.callType == 1
            )
        }, 500L)
    }

    /**
     * Moves the screen to one of the STATE_ layouts. An unchanged state returns at once, so
     * repeated events cost nothing, but re-entering the same state doesn't lay the screen out
     * again. Each branch edits constraints under beginDelayedTransition and applies them to
     * rootView; STATE_VIDEO leaves the applyTo call to updateRemoteVideoLayout's posted block.
     * Afterwards the chronometer restarts from zero for voice and video and stops for every other
     * state.
     */
    private fun setCallState(state: Int) {
        DebugLog.i(TAG, "refreshCallStateView $state")
        if (callState == state) {
            return
        }
        // startDelay is set on every entry so the blink begins half a second after the state is
        // entered; an animator that has already started keeps running.
        if (state == STATE_DIALING || state == STATE_INCOMING) {
            blinkAnimator?.startDelay = 500L
            val animator = blinkAnimator
            if (animator != null && !animator.isStarted) {
                animator.start()
            }
        } else {
            blinkAnimator?.cancel()
        }
        findViewById<RelativeLayout>(R.id.local_video_container).isEnabled = state == STATE_VIDEO
        findViewById<RelativeLayout>(R.id.remote_video_container).isEnabled = false
        callState = state
        // Caller waiting for an answer. For video, both containers show, the local preview fills a
        // box with the screen's ratio, and the avatar slides up by -500 out of view. For voice,
        // the video containers are hidden and the speaker button sits on the right.
        if (state == STATE_DIALING) {
            setStatusBarVisible(false)
            TimSdk.setConnectingValue(true)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            if (call.callType == 1) {
                constraints.setTranslationY(R.id.iv_target_head, -500.0f)
                constraints.setMargin(R.id.tv_call_state, 3, 0)
            } else {
                constraints.setTranslationY(R.id.iv_target_head, 0.0f)
                constraints.setMargin(R.id.tv_call_state, 3, headBottomOffset)
            }
            constraints.setTranslationY(R.id.btn_video_call, 0.0f)
            constraints.setTranslationY(R.id.btn_voice_call, 0.0f)
            constraints.setTranslationY(R.id.btn_voice_speaker, 0.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 0.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 0.0f)
            constraints.setVisibility(R.id.btn_video_call, 8)
            constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
            constraints.setVisibility(R.id.btn_voice_call, 8)
            constraints.setHorizontalBias(R.id.btn_voice_call, 0.5f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            updateHangUpButton()
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 0.0f)
            if (call.callType == 1) {
                // Both vertical links of the small label are cleared before it is reconnected;
                // otherwise a top or bottom link left by an earlier state would remain.
                constraints.clear(R.id.tv_call_state_small, 3)
                constraints.clear(R.id.tv_call_state_small, 4)
                constraints.connect(R.id.tv_call_state_small, 3, R.id.tv_call_state, 4)
                constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
                constraints.setAlpha(R.id.tv_call_state, 1.0f)
                findViewById<TextView>(R.id.tv_call_state_small).text = getString(R.string.video_ringing)
                constraints.setVerticalBias(R.id.tv_call_state, 0.1f)
                constraints.setVisibility(R.id.remote_video_container, 0)
                constraints.setVisibility(R.id.local_video_container, 0)
                constraints.setAlpha(R.id.local_video_container, 1.0f)
                constraints.setAlpha(R.id.remote_video_container, 1.0f)
                constraints.setScaleX(R.id.local_video_container, 1.0f)
                constraints.setScaleY(R.id.local_video_container, 1.0f)
                // Example: a 1080x2340 screen gives "H,1080:2340". With width and height set to 0
                // in both the params and the set, the ratio alone sizes the preview.
                constraints.setDimensionRatio(R.id.local_video_container, "H," + screenSize[0] + ":" + screenSize[1])
                val layoutParams1 = findViewById<RelativeLayout>(R.id.local_video_container).layoutParams
                layoutParams1.height = 0
                layoutParams1.width = 0
                constraints.constrainHeight(R.id.local_video_container, 0)
                constraints.constrainWidth(R.id.local_video_container, 0)
                constraints.setScaleX(R.id.btn_hang_up, 1.0f)
                constraints.setScaleY(R.id.btn_hang_up, 1.0f)
                constraints.setHorizontalBias(R.id.btn_hang_up, 0.5f)
                constraints.setVisibility(R.id.btn_video_camera, 0)
                constraints.setHorizontalBias(R.id.btn_video_camera, 0.0f)
                constraints.setVisibility(R.id.btn_video_mute, 0)
                constraints.setHorizontalBias(R.id.btn_video_mute, 1.0f)
                constraints.setVisibility(R.id.btn_voice_speaker, 8)
                constraints.setHorizontalBias(R.id.btn_voice_speaker, 0.5f)
            } else if (call.callType == 0) {
                constraints.clear(R.id.tv_call_state_small, 3)
                constraints.clear(R.id.tv_call_state_small, 4)
                constraints.connect(R.id.tv_call_state_small, 4, R.id.tv_call_state, 3)
                constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
                constraints.setAlpha(R.id.tv_call_state, 1.0f)
                findViewById<TextView>(R.id.tv_call_state_small).text = getString(R.string.waiting_for_answer)
                constraints.setVerticalBias(R.id.tv_call_state, 0.12f)
                constraints.setVisibility(R.id.remote_video_container, 8)
                constraints.setVisibility(R.id.local_video_container, 8)
                constraints.setAlpha(R.id.local_video_container, 0.0f)
                constraints.setAlpha(R.id.remote_video_container, 0.0f)
                constraints.setScaleX(R.id.btn_hang_up, 1.0f)
                constraints.setScaleY(R.id.btn_hang_up, 1.0f)
                constraints.setHorizontalBias(R.id.btn_hang_up, 0.0f)
                constraints.setVisibility(R.id.btn_video_camera, 8)
                constraints.setHorizontalBias(R.id.btn_video_camera, 0.5f)
                constraints.setVisibility(R.id.btn_video_mute, 8)
                constraints.setHorizontalBias(R.id.btn_video_mute, 0.5f)
                constraints.setVisibility(R.id.btn_voice_speaker, 0)
                constraints.setHorizontalBias(R.id.btn_voice_speaker, 1.0f)
                constraints.setTranslationY(R.id.btn_voice_speaker, 0.0f)
                constraints.setTranslationY(R.id.btn_video_mute, 0.0f)
                constraints.setTranslationY(R.id.btn_video_camera, 0.0f)
            }
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
            updateRemoteUserInfo(targetUser)
        } else if (state == STATE_VIDEO) {
            setStatusBarVisible(true)
            TimSdk.setConnectingValue(true)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            if (call.callType == 1) {
                constraints.setMargin(R.id.tv_call_state, 3, 0)
                constraints.setTranslationY(R.id.iv_target_head, -500.0f)
            } else {
                constraints.setTranslationY(R.id.iv_target_head, 0.0f)
                constraints.setMargin(R.id.tv_call_state, 3, headBottomOffset)
            }
            constraints.setVisibility(R.id.btn_video_call, 8)
            constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
            constraints.setVisibility(R.id.btn_voice_call, 8)
            constraints.setHorizontalBias(R.id.btn_voice_call, 0.5f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            constraints.setTranslationY(R.id.btn_hang_up, 0.0f)
            updateHangUpButton()
            constraints.clear(R.id.tv_call_state_small, 3)
            constraints.clear(R.id.tv_call_state_small, 4)
            constraints.connect(R.id.tv_call_state_small, 3, R.id.tv_call_state, 4)
            constraints.setAlpha(R.id.tv_call_state_small, 0.0f)
            constraints.setAlpha(R.id.tv_call_state, 0.0f)
            constraints.setMargin(R.id.tv_call_state, 3, 0)
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 0.0f)
            constraints.setVerticalBias(R.id.tv_call_state, 0.1f)
            constraints.setVisibility(R.id.remote_video_container, 0)
            constraints.setVisibility(R.id.local_video_container, 0)
            // Example: a 640x480 remote frame gives "H,640:480".
            constraints.setDimensionRatio(R.id.remote_video_container, "H," + remoteVideoSize[0] + ":" + remoteVideoSize[1])
            constraints.clear(R.id.local_video_container, 3)
            constraints.clear(R.id.local_video_container, 4)
            // Chains the preview's top to the remote view's bottom and its bottom to the hang-up
            // button's top.
            constraints.connect(R.id.local_video_container, 3, R.id.remote_video_container, 4)
            constraints.connect(R.id.local_video_container, 4, R.id.btn_hang_up, 3)
            constraints.setAlpha(R.id.local_video_container, 1.0f)
            constraints.setAlpha(R.id.remote_video_container, 1.0f)
            constraints.setScaleX(R.id.btn_hang_up, 1.0f)
            constraints.setScaleY(R.id.btn_hang_up, 1.0f)
            constraints.setHorizontalBias(R.id.btn_hang_up, 0.5f)
            constraints.setVisibility(R.id.btn_video_camera, 0)
            constraints.setHorizontalBias(R.id.btn_video_camera, 0.0f)
            constraints.setVisibility(R.id.btn_video_mute, 0)
            constraints.setHorizontalBias(R.id.btn_video_mute, 1.0f)
            constraints.setVisibility(R.id.btn_voice_speaker, 8)
            constraints.setTranslationY(R.id.btn_voice_speaker, 0.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 0.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 0.0f)
            updateRemoteVideoLayout()
            updateRemoteUserInfo(targetUser)
        } else if (state == STATE_VOICE) {
            setStatusBarVisible(true)
            // Applies the speaker button's current selection, which may have been set while
            // dialing, to the live call.
            setSpeakerphoneEnabled(findViewById<StatedButton>(R.id.btn_voice_speaker).isSelected)
            TimSdk.setConnectingValue(true)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            constraints.setTranslationY(R.id.iv_target_head, 0.0f)
            constraints.setVisibility(R.id.btn_video_call, 8)
            constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
            constraints.setVisibility(R.id.btn_voice_call, 8)
            constraints.setHorizontalBias(R.id.btn_voice_call, 0.5f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            constraints.setTranslationY(R.id.btn_hang_up, 0.0f)
            updateHangUpButton()
            constraints.clear(R.id.tv_call_state_small, 3)
            constraints.clear(R.id.tv_call_state_small, 4)
            constraints.connect(R.id.tv_call_state_small, 4, R.id.tv_call_state, 3)
            constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
            constraints.setAlpha(R.id.tv_call_state, 1.0f)
            constraints.setMargin(R.id.tv_call_state, 3, headBottomOffset)
            findViewById<TextView>(R.id.tv_call_state_small).text = getString(R.string.waiting_for_answer)
            constraints.setVerticalBias(R.id.tv_call_state, 0.12f)
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 1.0f)
            constraints.clear(R.id.tv_call_time, 3)
            constraints.connect(R.id.tv_call_time, 3, R.id.tv_call_state, 4)
            constraints.setVerticalBias(R.id.tv_call_time, 0.0f)
            constraints.setVisibility(R.id.remote_video_container, 8)
            constraints.setVisibility(R.id.local_video_container, 8)
            constraints.setAlpha(R.id.local_video_container, 0.0f)
            constraints.setAlpha(R.id.remote_video_container, 0.0f)
            constraints.setScaleX(R.id.btn_hang_up, 1.0f)
            constraints.setScaleY(R.id.btn_hang_up, 1.0f)
            constraints.setHorizontalBias(R.id.btn_hang_up, 0.0f)
            constraints.setVisibility(R.id.btn_video_camera, 8)
            constraints.setHorizontalBias(R.id.btn_video_camera, 0.5f)
            constraints.setVisibility(R.id.btn_video_mute, 8)
            constraints.setHorizontalBias(R.id.btn_video_mute, 0.5f)
            constraints.setVisibility(R.id.btn_voice_speaker, 0)
            constraints.setHorizontalBias(R.id.btn_voice_speaker, 1.0f)
            constraints.setTranslationY(R.id.btn_voice_speaker, 0.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 0.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 0.0f)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
            updateRemoteUserInfo(targetUser)
        } else if (state == STATE_ENDED) {
            TimSdk.setConnectingValue(false)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            constraints.setTranslationY(R.id.iv_target_head, 0.0f)
            constraints.setVisibility(R.id.btn_video_call, 8)
            constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
            constraints.setVisibility(R.id.btn_voice_call, 8)
            constraints.setHorizontalBias(R.id.btn_voice_call, 0.5f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            constraints.setTranslationY(R.id.btn_hang_up, 500.0f)
            updateHangUpButton()
            constraints.clear(R.id.tv_call_state_small, 3)
            constraints.clear(R.id.tv_call_state_small, 4)
            constraints.connect(R.id.tv_call_state_small, 4, R.id.tv_call_state, 3)
            constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
            constraints.setAlpha(R.id.tv_call_state, 1.0f)
            constraints.setMargin(R.id.tv_call_state, 3, headBottomOffset)
            findViewById<TextView>(R.id.tv_call_state_small).text = getString(if (call.callType == 1) R.string.the_call_is_over else R.string.end_the_call)
            constraints.setVerticalBias(R.id.tv_call_state, 0.15f)
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 1.0f)
            constraints.clear(R.id.tv_call_time, 3)
            constraints.connect(R.id.tv_call_time, 3, R.id.tv_call_state, 4)
            constraints.setVerticalBias(R.id.tv_call_time, 0.0f)
            constraints.setVisibility(R.id.remote_video_container, 8)
            constraints.setVisibility(R.id.local_video_container, 8)
            constraints.setAlpha(R.id.local_video_container, 0.0f)
            constraints.setAlpha(R.id.remote_video_container, 0.0f)
            constraints.setScaleX(R.id.btn_hang_up, 1.0f)
            constraints.setScaleY(R.id.btn_hang_up, 1.0f)
            constraints.setVisibility(R.id.btn_video_camera, 8)
            constraints.setHorizontalBias(R.id.btn_video_camera, 0.5f)
            constraints.setVisibility(R.id.btn_video_mute, 8)
            constraints.setHorizontalBias(R.id.btn_video_mute, 0.5f)
            constraints.setVisibility(R.id.btn_voice_speaker, 8)
            constraints.setHorizontalBias(R.id.btn_voice_speaker, 1.0f)
            constraints.setTranslationY(R.id.btn_voice_speaker, 500.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 500.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 500.0f)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
            updateRemoteUserInfo(targetUser)
        } else if (state == STATE_REJECTED) {
            TimSdk.setConnectingValue(false)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            constraints.setTranslationY(R.id.iv_target_head, -500.0f)
            constraints.setTranslationY(R.id.btn_video_call, 500.0f)
            constraints.setTranslationY(R.id.btn_voice_call, 500.0f)
            constraints.setTranslationY(R.id.btn_voice_speaker, 500.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 500.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 500.0f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            constraints.setTranslationY(R.id.btn_hang_up, 500.0f)
            constraints.setVisibility(R.id.remote_video_container, 8)
            constraints.setVisibility(R.id.local_video_container, 8)
            constraints.setAlpha(R.id.local_video_container, 0.0f)
            constraints.setAlpha(R.id.remote_video_container, 0.0f)
            constraints.setScaleX(R.id.btn_hang_up, 1.0f)
            constraints.setScaleY(R.id.btn_hang_up, 1.0f)
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_state, 0.0f)
            constraints.setMargin(R.id.tv_call_state, 3, 0)
            constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
            constraints.clear(R.id.tv_call_state_small, 3)
            constraints.clear(R.id.tv_call_state_small, 4)
            // Connecting both sides to the parent, target 0, centers the label on the screen.
            constraints.connect(R.id.tv_call_state_small, 3, 0, 3)
            constraints.connect(R.id.tv_call_state_small, 4, 0, 4)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
            updateHangUpButton()
        } else if (state == STATE_INCOMING) {
            TimSdk.setConnectingValue(callStarted)
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
            constraints.setVisibility(R.id.iv_target_head, 0)
            constraints.setTranslationY(R.id.iv_target_head, 0.0f)
            constraints.setVisibility(R.id.btn_video_call, 8)
            constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
            constraints.setVisibility(R.id.btn_hang_up, 0)
            constraints.setTranslationY(R.id.btn_hang_up, 0.0f)
            updateHangUpButton()
            if (call.callType == 1) {
                constraints.setVisibility(R.id.btn_video_call, 0)
                constraints.setHorizontalBias(R.id.btn_video_call, 1.0f)
                constraints.setTranslationY(R.id.btn_video_call, 0.0f)
                constraints.setVisibility(R.id.btn_voice_call, 8)
                constraints.setHorizontalBias(R.id.btn_voice_call, 0.5f)
                findViewById<TextView>(R.id.tv_call_state_small).text = getString(R.string.video_call)
            } else {
                constraints.setVisibility(R.id.btn_voice_call, 0)
                constraints.setHorizontalBias(R.id.btn_voice_call, 1.0f)
                constraints.setVisibility(R.id.btn_video_call, 8)
                constraints.setHorizontalBias(R.id.btn_video_call, 0.5f)
                constraints.setTranslationY(R.id.btn_video_call, 0.0f)
                findViewById<TextView>(R.id.tv_call_state_small).text = getString(R.string.audio_call)
            }
            constraints.clear(R.id.tv_call_state_small, 3)
            constraints.clear(R.id.tv_call_state_small, 4)
            constraints.connect(R.id.tv_call_state_small, 4, R.id.tv_call_state, 3)
            constraints.setAlpha(R.id.tv_call_state_small, 1.0f)
            constraints.setAlpha(R.id.tv_call_state, 1.0f)
            constraints.setMargin(R.id.tv_call_state, 3, headBottomOffset)
            constraints.setVerticalBias(R.id.tv_call_state, 0.12f)
            constraints.setAlpha(R.id.tv_limit_time, 0.0f)
            constraints.setAlpha(R.id.tv_call_time, 0.0f)
            constraints.clear(R.id.tv_call_time, 3)
            constraints.connect(R.id.tv_call_time, 3, R.id.tv_call_state, 4)
            constraints.setVerticalBias(R.id.tv_call_time, 0.0f)
            constraints.setVisibility(R.id.remote_video_container, 8)
            constraints.setVisibility(R.id.local_video_container, 8)
            constraints.setAlpha(R.id.local_video_container, 0.0f)
            constraints.setAlpha(R.id.remote_video_container, 0.0f)
            constraints.setScaleX(R.id.btn_hang_up, 1.0f)
            constraints.setScaleY(R.id.btn_hang_up, 1.0f)
            constraints.setHorizontalBias(R.id.btn_hang_up, 0.0f)
            constraints.setVisibility(R.id.btn_video_camera, 8)
            constraints.setHorizontalBias(R.id.btn_video_camera, 0.5f)
            constraints.setVisibility(R.id.btn_video_mute, 8)
            constraints.setHorizontalBias(R.id.btn_video_mute, 0.5f)
            constraints.setVisibility(R.id.btn_voice_speaker, 8)
            constraints.setHorizontalBias(R.id.btn_voice_speaker, 1.0f)
            constraints.setTranslationY(R.id.btn_voice_speaker, 0.0f)
            constraints.setTranslationY(R.id.btn_video_mute, 0.0f)
            constraints.setTranslationY(R.id.btn_video_camera, 0.0f)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
            updateRemoteUserInfo(targetUser)
        }
        // Only the connected states count time. For video, the tick listener enforces the time
        // limit through onChronometerTick.
        if (state == STATE_VIDEO || state == STATE_VOICE) {
            findViewById<Chronometer>(R.id.tv_call_time).visibility = View.VISIBLE
            // Setting base to the current time makes both the shown duration and the video limit
            // count from the moment the state was entered.
            findViewById<Chronometer>(R.id.tv_call_time).base = SystemClock.elapsedRealtime()
            if (state == STATE_VOICE) {
                findViewById<Chronometer>(R.id.tv_call_time).onChronometerTickListener = null
            } else {
                findViewById<Chronometer>(R.id.tv_call_time).onChronometerTickListener =
                    Chronometer.OnChronometerTickListener { chronometer -> onChronometerTick(state, chronometer) }
            }
            findViewById<Chronometer>(R.id.tv_call_time).start()
        } else {
            findViewById<Chronometer>(R.id.tv_call_time).stop()
        }
    }

    // Video calls are limited to three minutes; the last ten seconds are counted down before hanging up.
    private fun onChronometerTick(state: Int, chronometer: Chronometer) {
        // Example: at 172,500 ms elapsed, (180000 - 172500) / 1000 gives 7, so "7" is shown. From
        // 179,001 ms the integer division gives 0, which stops the chronometer and clicks hang-up.
        // The countdown appears from 170,000 ms, where the value is 10. Past 180,000 ms the
        // chronometer is just stopped.
        val elapsed = SystemClock.elapsedRealtime() - chronometer.base
        if (elapsed <= 180000) {
            val remaining: Long = (180000 - elapsed) / 1000
            if (remaining <= 10) {
                findViewById<MySuperTextView>(R.id.tv_limit_time).alpha = 1.0f
                // Written into constraints as well, so a later applyTo keeps the label visible.
                constraints.setAlpha(R.id.tv_limit_time, 1.0f)
                if (state == STATE_VIDEO) {
                    findViewById<MySuperTextView>(R.id.tv_limit_time).visibility = View.VISIBLE
                    constraints.setVisibility(R.id.tv_limit_time, 0)
                    findViewById<MySuperTextView>(R.id.tv_limit_time).text = remaining.toString()
                    if (remaining == 0L) {
                        chronometer.stop()
                        // callOnClick runs onHangUpClick, which ends the call, shows the end state
                        // and schedules the finish.
                        findViewById<StatedButton>(R.id.btn_hang_up).callOnClick()
                    }
                }
            }
        } else {
            chronometer.stop()
        }
    }

    /**
     * With a profile, defers to onUserChanged, which compares the ids again. Without one, it
     * clears the glide tag so that a later profile forces an avatar load, and shows a gray circle.
     * In the states that show the name, it shows the call id after its first underscore: "U_abc"
     * becomes "abc". An id without "_" is shown whole, because indexOf returns -1.
     */
    private fun updateRemoteUserInfo(target: ImUser?) {
        if (target != null) {
            onUserChanged(target)
        } else {
            findViewById<ImageView>(R.id.iv_target_head).tag = null
            findViewById<ImageView>(R.id.iv_target_head).setTag(R.id.glide_tag, null)
            findViewById<ImageView>(R.id.iv_target_head).setImageResource(R.drawable.circle_gray)
            if (callState == STATE_DIALING || callState == STATE_ENDED || callState == STATE_VOICE || callState == STATE_INCOMING) {
                val tv = findViewById<TextView>(R.id.tv_call_state)
                tv.text = call.callId.substring(call.callId.indexOf('_', 0) + 1)
            }
        }
    }

    /**
     * Posted so that measured heights are available. Example: a 1080x2340 screen with a 320x240
     * remote frame gives 810 px for the remote view. With a 150 px toolbar, a 200 px button, a 100
     * px margin and 128 dp = 384 px at density 3, height is 696. A 1080x2340 local size then gives
     * width 1080 * 696 / 2340 = 321.
     */
    private fun updateRemoteVideoLayout() {
        findViewById<RelativeLayout>(R.id.remote_video_container).post {
            val hangUpParams = findViewById<StatedButton>(R.id.btn_hang_up).layoutParams as ViewGroup.MarginLayoutParams
            // Height left for the local preview below the remote video and above the hang-up button.
            val height = screenSize[1] - screenSize[0] * remoteVideoSize[1] / remoteVideoSize[0] -
                    findViewById<LinearLayout>(R.id.toolbar_layout).measuredHeight -
                    hangUpParams.height - hangUpParams.bottomMargin -
                    DisplayUtils.dp2px(findViewById<StatedButton>(R.id.btn_hang_up).context, 128.0f)
            // Drops the ratio set while dialing, so the explicit height and width below take
            // effect.
            constraints.setDimensionRatio(R.id.local_video_container, null)
            val localParams = findViewById<RelativeLayout>(R.id.local_video_container).layoutParams
            localParams.height = height
            localParams.width = localVideoSize[0] * height / localVideoSize[1]
            constraints.constrainHeight(R.id.local_video_container, height)
            constraints.constrainWidth(R.id.local_video_container, localParams.width)
            constraints.applyTo(findViewById<ConstraintLayout>(R.id.rootView))
        }
    }

    /**
     * Matches on call id, type and direction; with includeMsgId, the message id must match as
     * well.
     */
    fun isSameCall(voipCall: VoipCall, includeMsgId: Boolean): Boolean {
        val same = voipCall.callId == call.callId &&
                voipCall.callType == call.callType &&
                voipCall.isSender == call.isSender
        return if (same && includeMsgId) {
            voipCall.msgId == call.msgId
        } else {
            same
        }
    }

    /**
     * Of the two showPermissionDeniedDialog callbacks, one finishes the screen with callHandled copied from
     * isSender: a caller gets the delayed cleanup and a receiver the immediate one. The other sets
     * permissionDenied so that onResume retries. This version asks for BLUETOOTH.
     */
    fun onNeverAskAgainVideoCallPermissions() {
        showPermissionDeniedDialog(thisActivity!!, {
            callHandled = call.isSender
            finish()
        }, {
            permissionDenied = true
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH")
    }

    /**
     * Handles only events for this call id and type whose isSender differs from call.isSender;
     * this is why sendDelayedCancel passes !call.isSender. The work is posted to Schedulers.main.
     * Every terminal branch clears isCalling and sets stopMedia, which afterwards stops the
     * chronometer, leaves the channel and stops the sound.
     */
    override fun onCallStateChanged(
        callId: String,
        isSender: Boolean,
        callType: Int,
        cmd: VoipCmd,
        reason: Int,
        isSelf: Boolean
    ) {
        if (callId == call.callId && call.callType == callType && call.isSender != isSender) {
            Schedulers.main.execute {
                var stopMedia = false
                when (cmd) {
                    // The reject-with-reason cases share one shape. The label may take up to 8
                    // lines with auto-size turned off so the longer explanation fits,
                    // STATE_REJECTED is shown and the screen finishes after 3 s.
                    VoipCmd.Voip_Call_Reject_DND -> {
                        call.isCalling = false
                        callHandled = true
                        findViewById<TextView>(R.id.tv_call_state_small).apply {
                            maxLines = 8
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)
                        }.setText(R.string.reject_dnd)
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    VoipCmd.Voip_Call_Reject_DeviceLock -> {
                        call.isCalling = false
                        callHandled = true
                        findViewById<TextView>(R.id.tv_call_state_small).apply {
                            maxLines = 8
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)
                        }.setText(R.string.reject_device_lock)
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    VoipCmd.Voip_Call_Reject_InFaceTime -> {
                        call.isCalling = false
                        callHandled = true
                        findViewById<TextView>(R.id.tv_call_state_small).apply {
                            maxLines = 8
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)
                        }.setText(R.string.cancel_call_facetime)
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    VoipCmd.Voip_Call_Reject_LowPower -> {
                        call.isCalling = false
                        callHandled = true
                        findViewById<TextView>(R.id.tv_call_state_small).apply {
                            maxLines = 8
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)
                        }.setText(R.string.reject_lowerpower)
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    // Unlike the other reject cases, this sets no text and no finish timer.
                    // showEndDialog shows the message, and the finish waits for the dialog's close
                    // button.
                    VoipCmd.Voip_Call_Reject_OnlyWifi -> {
                        call.isCalling = false
                        callHandled = true
                        findViewById<TextView>(R.id.tv_call_state_small).apply {
                            maxLines = 8
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(this, 0)
                        }
                        callHandler.post { showEndDialog() }
                        setCallState(STATE_REJECTED)
                        stopMedia = true
                    }
                    // 10000 counts as success. On success, a peer event with isSender true (so
                    // call.isSender is false, and this side received the call) joins the channel
                    // as "<call id>~<own id>". Only a self event switches the layout and stops the
                    // ringtone. Any other reason ends the attempt; a peer event explains why and
                    // stops the media. In both cases callHandled goes false and the screen
                    // finishes after 3 s.
                    VoipCmd.Voip_Call_Agree -> {
                        if (reason == 10000) {
                            call.isCalling = true
                            callHandled = false
                            if (isSender && !isSelf) {
                                joinCall(call.callType, "${call.callId}~$currentUserId")
                            }
                            if (isSelf) {
                                SoundPlayer.stop(thisActivity)
                                if (callType == 0) {
                                    setCallState(STATE_VOICE)
                                } else if (callType == 1) {
                                    setCallState(STATE_VIDEO)
                                }
                            }
                        } else {
                            call.isCalling = false
                            if (!isSelf) {
                                if (!TimSdk.isMqttConnectedValue()) {
                                    findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.network_disconnected)
                                } else if (reason == -6) {
                                    findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.call_busy)
                                } else {
                                    findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.call_hung_up)
                                }
                                setCallState(STATE_REJECTED)
                                stopMedia = true
                            }
                            callHandled = false
                            callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        }
                    }
                    // Only a failed request reported by the peer is handled here; success and self
                    // events change nothing.
                    VoipCmd.Voip_Call -> {
                        if (reason != 10000 && !isSelf) {
                            if (!TimSdk.isMqttConnectedValue()) {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.network_disconnected)
                            } else if (reason == -6) {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.call_busy)
                            } else {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.call_hung_up)
                            }
                            setCallState(STATE_REJECTED)
                            callHandled = false
                            call.isCalling = false
                            callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                            stopMedia = true
                        }
                    }
                    // The text depends on who acted. A peer event with isSender true shows
                    // cancel_call; any other peer event shows the canceled or rejected text by
                    // call type. A self event, including the one from sendDelayedCancel, shows the
                    // end text.
                    VoipCmd.Voip_Call_Cancel -> {
                        call.isCalling = false
                        callHandled = true
                        val isVideo = callType == 1
                        if (!isSelf) {
                            if (isSender) {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.cancel_call)
                            } else {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(if (isVideo) R.string.has_been_canceled_call else R.string.has_been_rejected)
                            }
                        } else {
                            findViewById<TextView>(R.id.tv_call_state_small).setText(if (isVideo) R.string.the_call_is_over else R.string.end_the_call)
                        }
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    // A self reject shows has_rejected_call. Peer events choose between
                    // cancel_call and the end text by isSender and call type.
                    VoipCmd.Voip_Call_Reject -> {
                        call.isCalling = false
                        callHandled = true
                        val isVideo = callType == 1
                        if (!isSelf) {
                            if (isSender) {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.cancel_call)
                            } else {
                                findViewById<TextView>(R.id.tv_call_state_small).setText(if (isVideo) R.string.the_call_is_over else R.string.end_the_call)
                            }
                        } else {
                            findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.has_rejected_call)
                        }
                        setCallState(STATE_REJECTED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    // The only event that leads to STATE_ENDED, which keeps the name and call time
                    // on screen until the finish.
                    VoipCmd.Voip_Call_End -> {
                        call.isCalling = false
                        callHandled = true
                        if (callType == 1) {
                            findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.the_call_is_over)
                        } else {
                            findViewById<TextView>(R.id.tv_call_state_small).setText(R.string.end_the_call)
                        }
                        setCallState(STATE_ENDED)
                        callHandler.sendEmptyMessageDelayed(MSG_FINISH, 3000L)
                        stopMedia = true
                    }
                    else -> {
                    }
                }
                // A successful agree leaves isCalling true and stopMedia false, so the channel and
                // chronometer keep running.
                if (!call.isCalling && stopMedia) {
                    findViewById<Chronometer>(R.id.tv_call_time).stop()
                    leaveCurrentChannel()
                    SoundPlayer.stop(thisActivity)
                }
            }
        }
    }

    /**
     * API 31 version of the video check. It asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT instead
     * of BLUETOOTH, since Android 12 split those permissions out.
     */
    @RequiresApi(31)
    fun onNeverAskAgainVideoCallPermissionsV31() {
        showPermissionDeniedDialog(thisActivity!!, {
            callHandled = call.isSender
            finish()
        }, {
            permissionDenied = true
        }, "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    }

    /**
     * Voice calls need no camera; otherwise this has the same callbacks as the video check.
     */
    fun onNeverAskAgainVoiceCallPermissions() {
        showPermissionDeniedDialog(thisActivity!!, {
            callHandled = call.isSender
            finish()
        }, {
            permissionDenied = true
        }, "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH")
    }

    @RequiresApi(31)
    fun onNeverAskAgainVoiceCallPermissionsV31() {
        showPermissionDeniedDialog(thisActivity!!, {
            callHandled = call.isSender
            finish()
        }, {
            permissionDenied = true
        }, "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    }

    /**
     * onPermissionRetry and onRetryCall both rerun restartCallFlow.
     */
    fun onPermissionRetry() {
        restartCallFlow()
    }

    /**
     * All finishIfPermissionDenied variants behave the same way. They close the screen only after
     * a permission callback has marked the denial, taking callHandled from isSender.
     */
    fun finishIfPermissionDenied() {
        if (permissionDenied) {
            callHandled = call.isSender
            finish()
        }
    }

    @RequiresApi(31)
    fun finishIfPermissionDeniedV31() {
        if (permissionDenied) {
            callHandled = call.isSender
            finish()
        }
    }

    fun finishIfPermissionDeniedBase() {
        if (permissionDenied) {
            callHandled = call.isSender
            finish()
        }
    }

    @RequiresApi(31)
    fun finishIfPermissionDeniedApi31() {
        finishIfPermissionDeniedBase()
    }

    fun onRetryCall() {
        restartCallFlow()
    }

    /**
     * Registers the application's phone-state listener, then starts the ringing flow that
     * useSimpleFlow selects.
     */
    fun restartCallFlow() {
        ZenvaFenApplication.getInstance().registerPhoneStateListener()
        if (useSimpleFlow) {
            startRinging()
        } else {
            startRingingLegacy()
        }
    }

    /**
     * finishing lives in the companion object, so all instances share it. It stays true from here
     * until the end of onDestroy.
     */
    override fun finish() {
        finishing = true
        TimSdk.printMethodStackTrace("VOIP $TAG finish()")
        super.finish()
    }

    /**
     * Order matters. initData2 reads the intent before the layout exists. setContentView must come
     * before every findViewById. callHandled is forced true after the listeners are registered.
     * The screen metrics must be stored before initViews and resumeCallState reach setCallState,
     * whose dialing layout uses screenSize.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        super.loadViewAndDataAfterOnCreate(savedInstanceState)
        if (screenWakeRequested) {
            TimSdk.setVoipCallEnabled(true)
        }
        initData2()
        // When VoipService's cached call matches this one, msgId included, a self Voip_Call_Cancel
        // is delivered 200 ms later. The screen then shows the end text and finishes 3 s after
        // that.
        if (VoipService.isSameCachedCall(call, true)) {
            callHandler.postDelayed({ sendDelayedCancel() }, 200L)
        }
        TimSdk.addImUserRefreshListener(this)
        TimSdk.setGlobalVoipListener(this)
        // Kept for startRingingCommon, which reads the ringer mode.
        val sys = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = sys
        setContentView(R.layout.activity_voip_converse)
        // Created only after setContentView. setCallState reaches it through safe calls, so a null
        // value before this point is tolerated.
        blinkAnimator = AlphaAnimations.createPulseAnimator(findViewById<TextView>(R.id.tv_call_state_small))
        setLocalContainer(findViewById<RelativeLayout>(R.id.local_video_container))
        setRemoteContainer(findViewById<RelativeLayout>(R.id.remote_video_container))
        callHandled = true
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        // The local size starts as the screen size until the first local frame reports its own
        // size.
        localVideoSize[0] = widthPixels
        localVideoSize[1] = heightPixels
        localVideoSize[0] = widthPixels
        localVideoSize[1] = heightPixels
        screenSize[0] = widthPixels
        screenSize[1] = heightPixels
        // The headset receiver is initialised only when no headset is reported as plugged in.
        if (!HeadsetPlugReceiver.isPlugged()) {
            HeadsetPlugReceiver.init(this)
        }
        initViews()
        resumeCallState()
    }

    private fun sendDelayedCancel() {
        onCallStateChanged(call.callId, !call.isSender, call.callType, VoipCmd.Voip_Call_Cancel, 10000, true)
    }

    /**
     * Runs the permission check for the call type, with API 31 and later asking for the newer
     * Bluetooth permissions, then shows dialing or incoming. A callType other than 0 or 1 skips
     * the check. The last call refreshes the name and avatar even when setCallState returned early
     * because the state was unchanged.
     */
    private fun resumeCallState() {
        if (call.callType == 1) {
            if (Build.VERSION.SDK_INT >= 31) {
                requestVoipBluetoothPermissions()
            } else {
                requestVoipCallPermissions()
            }
        } else if (call.callType == 0) {
            if (Build.VERSION.SDK_INT >= 31) {
                requestAudioBluetoothPermissions()
            } else {
                requestAudioPermissions()
            }
        }
        if (call.isSender) {
            setCallState(STATE_DIALING)
        } else {
            setCallState(STATE_INCOMING)
        }
        updateRemoteUserInfo(targetUser)
    }

    /**
     * Media release runs on the io scheduler. Both branches settle the call only if VoipService
     * still reports it as current for the opposite direction: end if connected, cancel if this
     * side called, reject if this side was called. callHandled false does this at once; true waits
     * 200 ms on a LifecycleTaskHandler.
     */
    override fun onDestroy() {
        Schedulers.io.execute(object : RunnableTask(arrayOf()) {
            override fun execute() {
                MediaUtils.releasePlayer()
            }
        })
        NotificationHelper.cancelVoipNotification()
        // Drops pending MSG_FINISH messages and posted runnables such as sendDelayedCancel and
        // showEndDialog.
        callHandler.removeCallbacksAndMessages(null)
        blinkAnimator?.cancel()
        if (!callHandled) {
            if (VoipService.isSameCurrentCall(call, !call.isSender)) {
                if (call.isCalling) {
                    TimSdk.endVoipCall(call.callId, !call.isSender, call.callType)
                } else if (call.isSender) {
                    TimSdk.cancelVoipCall(call.callId, call.callType)
                } else {
                    TimSdk.rejectVoipCall(call.callId, call.callType)
                }
            }
        } else {
            // The delayed task captures call and runs after the activity has been destroyed.
            val newCall = call
            LifecycleTaskHandler().sendTaskDelayed(1, 200L) {
                if (VoipService.isSameCurrentCall(newCall, !newCall.isSender)) {
                    if (newCall.isCalling) {
                        TimSdk.endVoipCall(newCall.callId, !newCall.isSender, newCall.callType)
                    } else if (newCall.isSender) {
                        TimSdk.cancelVoipCall(newCall.callId, newCall.callType)
                    } else {
                        TimSdk.rejectVoipCall(newCall.callId, newCall.callType)
                    }
                }
            }
        }
        TimSdk.removeImUserRefreshListener(this)
        TimSdk.setGlobalVoipListener(null)
        SoundPlayer.stop(this)
        MediaUtils.abandonAudioFocus()
        val user = AppConfig.getCurrentUser()
        // Returns a logged-in user to MainActivity when it isn't already running.
        if (user != null && user.isLogined && !ActivityStackUtils.isActivityRunning(MainActivity::class.java)) {
            startActivity(Intent(thisActivity, MainActivity::class.java))
        }
        TimSdk.setVoipCallEnabled(false)
        super.onDestroy()
        finishing = false
    }

    /**
     * A new intent for the running screen re-reads the call and re-enters its state. If the new
     * call maps to the same STATE_ as before, setCallState returns early and only the user info is
     * refreshed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
            initData2()
            resumeCallState()
        }
    }

    /**
     * Clears TimSdk's connecting flag while the screen is paused. It is set again only when
     * setCallState next enters a different state.
     */
    override fun onPause() {
        TimSdk.setConnectingValue(false)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    /**
     * After a denial, every resume reruns the permission check and the state. Resumes after the
     * first also refresh AutoLoginTimTask's last connect time.
     */
    override fun onResume() {
        if (permissionDenied) {
            resumeCallState()
        }
        if (firstResume) {
            firstResume = false
        } else {
            AutoLoginTimTask.lastConnectTime = 200L
        }
        super.onResume()
    }

    /**
     * Ringing flow used when useSimpleFlow is set: the engine first, then the legacy device and
     * channel setup. Clearing permissionDenied stops onResume from retrying.
     */
    fun startRinging() {
        callStarted = true
        permissionDenied = false
        initRtcEngine()
        setupLegacyDevices()
        setupLegacyChannel()
        startRingingCommon()
    }

    /**
     * A caller starts ringing straight away. A receiver records the simple flow and goes through
     * restartCallFlowPermissionCheck first.
     */
    fun requestRingPermission() {
        if (call.isSender) {
            startRinging()
        } else {
            useSimpleFlow = true
            requestPhoneStatePermission()
        }
    }

    /**
     * Flow used when useSimpleFlow is false: the devices are set up before the engine.
     */
    fun startRingingLegacy() {
        callStarted = true
        permissionDenied = false
        setupDevices()
        initRtcEngine()
        startRingingCommon()
    }

    /**
     * A caller dials out. A receiver sets callHandled false so that leaving rejects the call at
     * once, then alerts by ringer mode. Silent only takes audio focus; vibrate vibrates with
     * vibratePattern and takes focus; normal plays the call ringtone with the pattern passed
     * along.
     */
    private fun startRingingCommon() {
        if (call.isSender) {
            startOutgoingCall()
        } else {
            callHandled = false
            audioManager?.let { a ->
                when (a.ringerMode) {
                    AudioManager.RINGER_MODE_SILENT -> MediaUtils.requestAudioFocus()
                    AudioManager.RINGER_MODE_VIBRATE -> {
                        SoundPlayer.vibrate(this, true, vibratePattern)
                        MediaUtils.requestAudioFocus()
                    }
                    AudioManager.RINGER_MODE_NORMAL ->
                        SoundPlayer.play(this, "call_ringtone.mp3", true, true, vibratePattern, false)
                }
            }
        }
    }

    /**
     * The call id is compared with the user's _id, so only the peer's own profile is taken. The UI
     * update runs inline on the main thread and is posted there otherwise.
     */
    override fun onUserChanged(user: ImUser) {
        if (call.callId == user._id) {
            targetUser = user
            val defaultNickName = ImUser.CREATOR.getDefaultNickName(user._id, user.NickName)
            val runnable = Runnable { updateTargetUser(defaultNickName, user) }
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run()
            } else {
                Schedulers.main.execute(runnable)
            }
        }
    }

    /**
     * API 31 counterpart of requestRingPermission. A caller uses the legacy flow here, and a
     * receiver clears useSimpleFlow before the check.
     */
    @RequiresApi(31)
    fun requestRingPermissionV31() {
        if (call.isSender) {
            startRingingLegacy()
        } else {
            useSimpleFlow = false
            requestPhoneStatePermission()
        }
    }

    /**
     * Used by the Voip_Call_Reject_OnlyWifi case. Closing the dialog hides both state texts and
     * finishes the screen 400 ms later.
     */
    private fun showEndDialog() {
        showTipDialog(-1, R.string.disconnected_try_again_please, 0, object : ZenvafenStyleDialog.DialogCallback() {
            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                super.onCloseClick(dialog)
                findViewById<TextView>(R.id.tv_call_state).visibility = View.GONE
                findViewById<TextView>(R.id.tv_call_state_small).visibility = View.GONE
                callHandler.sendEmptyMessageDelayed(MSG_FINISH, 400L)
            }
        })
    }

    override fun onUserJoinedUi() {}

    /**
     * When this side placed the call and no agree has been seen yet, the peer appearing in the
     * channel is treated as acceptance. Once TimSdk is connected, an agree message for this call
     * is built and passed to PushMessageHandler as if it had been pushed. TimSdk's VoIP flag is
     * switched off around that dispatch and restored only when screenWakeRequested is set.
     */
    override fun onRemoteUserJoin() {
        super.onRemoteUserJoin()
        if (call.isSender && !call.isCalling) {
            TimSdkLog.info("VOIP  通过声网回调 onUserJoined 确认对方已经同意了通话")
            TimSdk.runAfterConnected(true) {
                val message = MqttCustomMessage()
                val agreeMessage = PushMessageHandler.createVoipMessage(call.callId, currentUserId, call.callType, VoipCmd.Voip_Call_Agree)
                message.Msg_Id = agreeMessage.msgId
                message.cmd = "Message_Voip"
                val format = TimSdk.getDateFormatterHolder().get()
                // createTime is asserted non-null; a null formatter from the holder leaves time
                // null.
                message.time = format?.format(agreeMessage.createTime!!)
                message.from = SdkConstants.serverTag
                message.to = currentUserId
                message.type = SdkConstants.ituPrefix
                message.setRawDataWrapInResultData(PushMessageHandler.getGson().toJson(agreeMessage))
                TimSdk.setVoipCallEnabled(false)
                PushMessageHandler.handlePushMessage(message, true)
                if (screenWakeRequested) {
                    TimSdk.setVoipCallEnabled(true)
                }
            }
        }
    }

    /**
     * A peer leaving a connected call hangs up on this side. The tag marks the click as caused by
     * the peer leaving, and the end branch of onHangUpClick runs because isCalling is true.
     */
    override fun onUserOffline() {
        super.onUserOffline()
        if (call.isCalling) {
            TimSdkLog.info("VOIP  通过声网回调 onUserOffline 确认对方已经挂断了通话")
            findViewById<StatedButton>(R.id.btn_hang_up).setTag(R.id.is_need_checkout, true)
            findViewById<StatedButton>(R.id.btn_hang_up).performClick()
        }
    }

    override fun onUsersLoaded(userList: List<ImUser>, userIdSet: Set<String>) {}

    /**
     * Puts the shorter side first and compares ratios by cross-multiplying, with no division.
     * Against 1080x2340, a 640x480 frame gives 1080*640 = 691200 versus 2340*480 = 1123200, so the
     * size becomes 480x640. A later 1280x960 frame gives 614400 both ways and is ignored. The
     * layout is redone only during a connected video call.
     */
    override fun onLocalVideoFrame(width: Int, height: Int) {
        val h = Math.max(width, height)
        val w = Math.min(width, height)
        if (localVideoSize[0] * h != localVideoSize[1] * w) {
            localVideoSize[0] = w
            localVideoSize[1] = h
            DebugLog.i("gyTest", "localVideoFrameSize [" + localVideoSize[0] + "," + localVideoSize[1] + "]")
            if (call.callType == 1 && callState == STATE_VIDEO) {
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
                updateRemoteVideoLayout()
            }
        }
    }

    /**
     * Same ratio test without reordering the sides. Against 320x240, a 640x480 frame gives 153600
     * both ways, so nothing changes; 480x640 gives 204800 against 115200, so the remote container
     * is resized.
     */
    override fun onRemoteVideoDecoded(width: Int, height: Int) {
        if (remoteVideoSize[0] * height != remoteVideoSize[1] * width) {
            remoteVideoSize[0] = width
            remoteVideoSize[1] = height
            DebugLog.i("gyTest", "remoteVideoFrameSize [" + remoteVideoSize[0] + "," + remoteVideoSize[1] + "]")
            if (call.callType == 1 && callState == STATE_VIDEO) {
                TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.rootView))
                constraints.setVisibility(R.id.remote_video_container, 0)
                constraints.setAlpha(R.id.remote_video_container, 1.0f)
                constraints.setDimensionRatio(R.id.remote_video_container, "H," + remoteVideoSize[0] + ":" + remoteVideoSize[1])
                updateRemoteVideoLayout()
            }
        }
    }

    /**
     * State ids stored in callState. Only their distinctness and their difference from the initial
     * -1 matter to the code shown.
     */
    companion object {
        private const val STATE_INCOMING = 1
        private const val STATE_VIDEO = 2
        private const val STATE_VOICE = 3
        private const val STATE_DIALING = 4
        private const val STATE_ENDED = 5
        private const val STATE_REJECTED = 6

        val VOIP_MSG_KEY = "Key_VoipMsg"
        val CALL_ID_KEY = "Key_CallId"
        val CALL_MSG_ID_KEY = "Key_CallMsgId"
        val CALL_TYPE_KEY = "Key_CallType"

        /**
         * The only message id that callHandler acts on.
         */
        private const val MSG_FINISH = 2

        /**
         * Android requires FLAG_ACTIVITY_NEW_TASK when starting from a context that isn't an
         * Activity, and it is added here together with the other flags. When started from an
         * Activity, the intent carries only the call.
         */
        fun startVoipCall(context: Context, voipMsg: VoipCall) {
            TimSdk.printMethodStackTrace("startVoipCall")
            val intent = Intent(context, VoipConverseActivity::class.java)
            intent.putExtra("VoipCall", voipMsg)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            }
            context.startActivity(intent)
        }

        /**
         * Off and on durations in milliseconds, passed to SoundPlayer for incoming calls in
         * vibrate and normal ringer modes.
         */
        private var vibratePattern: LongArray = longArrayOf(100L, 400L, 100L, 400L)

        var finishing = false

        /** Extras of the call notification's tap intent, read back by IMReceiveMsgBroadcast. */
        const val voipMsgKey = "Key_IsVoipMsg"
        const val callIdKey = "Key_CallId"
        const val callTypeKey = "Key_CallType"
        const val callMsgIdKey = "Key_CallMsgId"
    }
}
