/*
 * Shows a greeting card as title, message and signature text over a theme video, and downloads a
 * missing video or voice file before playback starts. setGreetingCardThemeInfo picks the theme,
 * resets the views, loads the static cover through Glide and then calls loadCardResources.
 * loadCardResources either sets the media URIs at once or queues downloads, and the download
 * listener callbacks finish that setup. The flags cardReady, playing and videoPrepared, and the
 * set downloadTaskIds, are shared by the play button, the media player callbacks, the audio-focus
 * handler and the download listener. Every view lookup goes through findCachedView.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GreetingCardTemplate
import com.zenvafen.timsdk.entity.GreetingCardTheme
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.zenvafen.timsdk.utils.TimAssetsResourceHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadAssetOrUrl
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import java.io.File
import java.util.Collections

/**
 * Registers itself with HeadsetPlugReceiver only while attached to a window, so
 * onHeadsetPlugChanged runs only between onAttachedToWindow and onDetachedFromWindow.
 */
class GreetingCardContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), HeadsetPlugReceiver.HeadsetPlugListener {

    /**
     * Lets a caller veto a play-button press: when shouldInterceptPlay returns true, onPlayClicked
     * returns before any state changes.
     */
    interface OnInterceptBtnPlayListener {
        fun shouldInterceptPlay(): Boolean
    }

    /**
     * The selected item of the resolved template. Null means there is nothing to play, and
     * loadCardResources dereferences it with !!, so it must be non-null before that call.
     */
    private var theme: GreetingCardTheme? = null
    /**
     * Only enableMask sets this, and nothing here clears it. While it is true, the mask view is
     * shown again whenever playback stops or pauses.
     */
    private var maskEnabled: Boolean = false
    /**
     * mListener hears only onCardResourceLoaded, when a non-silent load ends in a retry callback.
     * release clears mListener but not mListener2.
     */
    private var mListener: CardResourceLoadListener? = null
    /**
     * Gets onCardResourceReady each time the media URIs are set, silent prefetch included, and
     * also gets onCardResourceLoaded for silent loads.
     */
    private var mListener2: CardResourceFinishListener? = null
    /**
     * Computed lazily in loadCardResources from the bundled avatar's path, then reused.
     */
    private var cacheDir: File? = null
    /**
     * Becomes true only once media URIs are set. While it is false, a play press starts loading
     * instead of toggling playback.
     */
    private var cardReady: Boolean = false
    /**
     * Changed only through updatePlayState, which also swaps the play button drawable.
     */
    private var playing: Boolean = false
    /**
     * Set by the onPrepared listener and reset for every new theme. It decides whether the cover
     * hides immediately or after 300 ms on play.
     */
    private var videoPrepared: Boolean = false
    /**
     * Set by setUserVideo2, with no way to unset it. It selects video_id_2 and makes watchDelay
     * depend on isLongVideo.
     */
    private var useVideoId2: Boolean = false
    private var onInterceptBtnPlay: OnInterceptBtnPlayListener? = null
    /**
     * While true, onInterceptTouchEvent consumes every touch, so the children, the play button
     * included, receive none.
     */
    private var interceptTouchEvent: Boolean = false

    /**
     * An empty voiceId means the card has no separate voice file, so nothing is downloaded for it.
     */
    private var voiceId: String = ""
    private var videoId: String = ""
    /**
     * Holds the file ids of downloads still outstanding for the current load. It is synchronized
     * because download callbacks are not confined to the main thread. When it empties, the final
     * file is put in place.
     */
    private var downloadTaskIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Playback position in ms at which the text container fades in. It is 8000 by default, or 5000
     * for ids in isLongVideo when useVideoId2 is set.
     */
    private var watchDelay: Int = 8000

    /**
     * Hook for showing download progress elsewhere. This base class does nothing and always
     * reports the bar as hidden.
     */
    open class ProgressBarWrapper {
        // 显示进度条
        open fun showProgressBar() {}
        // 隐藏进度条
        open fun hideProgressBar() {}
        open fun isProgressBarShowing(): Boolean = false
    }

    /**
     * Toggles the layout's own mProgressBar between VISIBLE and GONE, and reports it as showing
     * only when it is VISIBLE.
     */
    val defaultProgressBarWraper: ProgressBarWrapper = object : ProgressBarWrapper() {
        override fun showProgressBar() {
            (findCachedView(R.id.mProgressBar) as? ProgressBar)?.visibility = View.VISIBLE
        }

        override fun hideProgressBar() {
            (findCachedView(R.id.mProgressBar) as? ProgressBar)?.visibility = View.GONE
        }

        override fun isProgressBarShowing(): Boolean {
            return (findCachedView(R.id.mProgressBar) as? ProgressBar)?.visibility == View.VISIBLE
        }
    }
    /**
     * Can be replaced by callers. Its isProgressBarShowing result also gates one branch of
     * onTaskRetry, so a wrapper that always reports false disables that branch.
     */
    var mProgressBarWraper: ProgressBarWrapper = defaultProgressBarWraper

    /**
     * 音频焦点丢失时暂停播放的 Handler
     */
    val mAudioFocusHandler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the view updates are on the UI thread. msg.what carries an
        // AudioManager focus-change code; gain codes match no branch and are ignored.
        override fun handleMessage(msg: Message) {
            // 任何一种“暂时丢失”或“被其他软件接管”的情况，都先强制暂停
            when (msg.what) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // Before the resources are ready there is no playback to pause.
                    if(!cardReady) return
                    if (playing) {
                        // playing was just checked, so this always passes false. The handler only
                        // updates the flag, the button and the mask; it makes no pausePlayback
                        // call itself.
                        updatePlayState(!playing)
                        findCachedView(R.id.btn_play)?.let {
                            // Fades the play button back in over 150 ms, the same as a manual
                            // pause in onPlayClicked.
                            val x = it.animate().alpha(1f)
                            x.setDuration(150)
                            x.start()
                        }
                        if (maskEnabled) {
                            findCachedView(R.id.view_mask)?.setVisibility(View.VISIBLE)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the title, message and signature of the greeting card.
     */
    fun setGreetingCard(greetingCard: GreetingCard) {
        (findCachedView(R.id.tv_greeting_card_title) as TextView).setText(greetingCard.Title)
        (findCachedView(R.id.tv_greeting_card_content) as TextView).setText(greetingCard.Message)
        (findCachedView(R.id.tv_greeting_card_signature) as TextView).setText(greetingCard.Signature)
    }

    /**
     * Shows the current theme of the template with the given id and loads its video and the given voice.
     *
     * @see GreetingCardTemplate
     * @see GreetingCardTheme
     * @see TimSdk.getGreetingCardTemplate
     */
    fun setGreetingCardThemeInfo(themeId: String, voiceId: String = "", autoPlay: Boolean = false) {
        // The template's current theme is items[currentThemeIndex], taken only when items is
        // non-empty. A missing template or an empty list leaves theme null. The index is not
        // range-checked here.
        val tpl = TimSdk.getGreetingCardTemplate(themeId)
        this.theme = (tpl?.takeIf { it.items?.isNotEmpty() == true }
            ?.let { it.items!![it.currentThemeIndex] })
        val mVideoView = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        // Focus changes seen by the video view are forwarded as messages to mAudioFocusHandler.
        mVideoView.setAudioFocusHandler(mAudioFocusHandler)

        // The UI is reset before the theme is checked, so a null theme leaves a card with no play
        // button, no progress bar and no text container.
        findCachedView(R.id.btn_play)!!.visibility = GONE
        // Hide the progress bar
        mProgressBarWraper.hideProgressBar()
        findCachedView(R.id.watch_content_container)!!.visibility = GONE

        if (maskEnabled) {
            findCachedView(R.id.view_mask)?.setVisibility(View.VISIBLE)
        } else {
            findCachedView(R.id.view_mask)?.setVisibility(View.GONE)
        }

        // Reset so that, for the new video, the cover is hidden only after its own onPrepared.
        videoPrepared = false
        // With no theme, the ids are cleared, the player is released and the pending download ids
        // are forgotten, so the listener no longer counts those tasks as part of a current load.
        if (this.theme == null) {
            this.voiceId = ""
            this.videoId = ""
            mVideoView.releaseResources()
            cardReady = false
            downloadTaskIds.clear()
            updatePlayState(false)
            return
        }

        (findCachedView(R.id.tv_greeting_card_title) as TextView).setTextColor(theme!!.getTextColorInt())
        (findCachedView(R.id.tv_greeting_card_content) as TextView).setTextColor(theme!!.getTextColorInt())
        (findCachedView(R.id.tv_greeting_card_signature) as TextView).setTextColor(theme!!.getTextColorInt())
        // Clears the old cover before the new one arrives asynchronously through CoverImageTarget.
        (findCachedView(R.id.mVideoCover) as ImageView).setBackgroundCompat(null)
        findCachedView(R.id.mVideoCover)!!.visibility = VISIBLE

        this.voiceId = voiceId
        // loadCardResources recomputes the same choice. Example: with useVideoId2 set and a
        // video_id_2 listed in isLongVideo, watchDelay becomes 5000.
        this.videoId = if (useVideoId2) theme!!.video_id_2 else theme!!.video_id
        if (useVideoId2) {
            watchDelay = if (isLongVideo(videoId)) 5000 else 8000
        }
        LogUtil.i("gyTest", "setGreetingCardThemeInfo videoId $videoId  voiceId $voiceId")
        // The container is laid out but transparent; onProgress fades it in once playback passes
        // watchDelay.
        findCachedView(R.id.watch_content_container)!!.visibility = VISIBLE
        findCachedView(R.id.watch_content_container)!!.alpha = 0f
        // The remote URL is passed to CoverImageTarget as its cache path.
        val staticCoverPath = Constant.DownloadFile_Base_URL + theme!!.static_img_id
        val cachedPath =
            TimAssetsResourceHelper.getFilePathFromAssets(
                "GreetingCard",
                theme!!.static_img_id + ".webp",
                false
            )
        // When no bundled webp asset path is found, the request is built with JustLoadAssetWebP;
        // otherwise it is built with asFile. Both then load static_img_id from the GreetingCard
        // folder.
        val useAssetPlaceholder = cachedPath.isNullOrEmpty()
        (if (useAssetPlaceholder) GlideProvider.with(findCachedView(R.id.mVideoCover) as ImageView).JustLoadAssetWebP() else
            GlideProvider.with(findCachedView(R.id.mVideoCover) as ImageView).asFile()
                ).loadAssetOrUrl(theme!!.static_img_id, "GreetingCard").into(
                CoverImageTarget(
                    staticCoverPath,
                    this
                )
            )

        findCachedView(R.id.btn_play)!!.visibility = VISIBLE
        // Stays false until loadCardResources has set the media URIs.
        cardReady = false
        // autoPlay hides the button, releases the player and loads non-silently, so playback
        // starts as soon as the files exist. Otherwise the files are prefetched silently, with no
        // progress bar and no auto start, and the button stays visible.
        if (autoPlay) {
            findCachedView(R.id.btn_play)!!.alpha = 0f
            mVideoView.releaseResources()
            loadCardResources(true,false)
        } else {
            findCachedView(R.id.btn_play)!!.alpha = 1f
            updatePlayState(false)
            loadCardResources(false,true)
        }
    }

    fun setInterceptTouchEvent(interceptTouchEvent: Boolean) {
        this.interceptTouchEvent = interceptTouchEvent
    }

    fun setOnCardResourceLoadListener(listener: CardResourceLoadListener) {
        this.mListener = listener
    }

    fun setOnCardResourceLoadListener1(listener1: CardResourceFinishListener) {
        this.mListener2 = listener1
    }

    /**
     * Takes effect only for themes set afterwards, because the video id is chosen in
     * setGreetingCardThemeInfo and loadCardResources.
     */
    fun setUserVideo2() {
        useVideoId2 = true
    }

    fun setOnInterceptBtnPlayListener(listener: OnInterceptBtnPlayListener?) {
        onInterceptBtnPlay = listener
    }

    fun getOnInterceptBtnPlayListener(): OnInterceptBtnPlayListener? {
        return onInterceptBtnPlay
    }

    fun getVideoUri(): Uri {
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        return view.videoUri!!
    }

    fun getAudioUri(): Uri? {
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        return view.audioUri
    }

    /**
     * Returning true steals touches from every child until setInterceptTouchEvent(false) is
     * called.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (interceptTouchEvent) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * While attached, the volume keys control the music stream. Audio preparation runs on the io
     * executor, off the main thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        HeadsetPlugReceiver.addListener(this)
        InnerClassHelper.getActivityFromContext(context)
            ?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
        ThreadPools.ioExecutor.execute {
            MediaUtils.prepare()
        }
    }

    /**
     * Undoes both steps of onAttachedToWindow.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        HeadsetPlugReceiver.removeListener(this)
        InnerClassHelper.getActivityFromContext(context)
            ?.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE)
    }

    /**
     * 设置需要遮罩
     */
    fun enableMask() {
        maskEnabled = true
    }

    /**
     * connected is ignored. Any plug event without a microphone while playing simulates a
     * play-button press, which pauses through onPlayClicked unless the intercept listener vetoes
     * it.
     */
    override fun onHeadsetPlugChanged(connected: Boolean, hasMic: Boolean) {
        if (!hasMic && cardReady && playing) {
            findCachedView(R.id.btn_play)?.performClick()
        }
    }

    /**
     * Pauses the player only; playing and the button are unchanged.
     */
    fun pauseVideo() {
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        view.pausePlayback(true)
    }

    /**
     * Chooses by the playing flag: setVideoPaused while playing, otherwise scheduleDeferredSeek.
     * onPlayClicked calls this right after setting playing to true.
     */
    fun resumePlayback() {
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        if (playing) {
            view.startPlayback(true)
        } else {
            view.scheduleDeferredSeek()

        }
    }

    /**
     * Forgets the pending download ids, drops mListener and resets cardReady, so the next play
     * press reloads. theme and mListener2 are kept.
     */
    fun release() {
        downloadTaskIds.clear()
        LogUtil.i("gyTest", "onDestroy downloadTaskIds " + downloadTaskIds)
        mListener = null
        cardReady = false
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView
        view.releaseResources()
    }

    /**
     * A null or empty audioUri passes null, so no separate audio source is set.
     */
    private fun setVideoUri(videoUri: String, audioUri: String?) {
        val view = findCachedView(R.id.mVideoView) as ZenvaFenVideoView?
        view?.setMediaUri(
            Uri.parse(videoUri),
            if (audioUri?.isNotEmpty() == true) Uri.parse(audioUri) else null
        )
    }
    // 缺少的视频和语音先下载，下载完成后再设置播放地址
    private fun loadCardResources(autoPlay: Boolean,silent: Boolean) {
        // Keeps the text container transparent until onProgress reveals it.
        findCachedView(R.id.watch_content_container)!!.alpha = 0f
        // The asset root is the bundled avatar's path cut at "default_user_heads". For example,
        // ".../default_user_heads/common_user_header_default_1.png" gives ".../", and the cache
        // folder becomes ".../GreetingCard". The path must contain that folder name, because
        // indexOf returning -1 would make substring throw.
        if (cacheDir == null) {
            val defaultPicPath =
                TimAssetsResourceHelper.getFilePathFromAssets(
                    "default_user_heads",
                    "common_user_header_default_1.png",
                    false
                )
            val picParentDir = defaultPicPath.substring(
                0,
                defaultPicPath.indexOf("default_user_heads")
            )
            cacheDir = File(picParentDir, "GreetingCard")
            if (!cacheDir!!.exists()) {
                cacheDir!!.mkdirs()
            }
        }

        // The voice file is cacheDir/<voiceId>.amr. An empty voiceId gives null, and no voice is
        // downloaded.
        val remoteVoice = if (voiceId.isEmpty()) null else File(cacheDir, "$voiceId.amr")
        // Same rule as in setGreetingCardThemeInfo; theme must be non-null here.
        val remoteVideoId = if (useVideoId2) theme!!.video_id_2 else theme!!.video_id
        if (useVideoId2) {
            watchDelay = if (isLongVideo(remoteVideoId)) 5000 else 8000
        }
        var finalVideoUrl = ""
        // The first source is the app resource manifest, looked up by the id computed from
        // "GreetingCard", the video id and 5. The !! makes an entry that has no file throw.
        val local = AppResourceManifest.getResourceById(
            AppResourceManifest.computeResourceId(
                "GreetingCard",
                remoteVideoId,
                5
            )
        )
        if (local != null) {
            finalVideoUrl =
                AppResourceManifest.getResourceFile(
                    context,
                    "GreetingCard",
                    local
                )!!.absolutePath
        }
        // The second source is an earlier download, <id>.mp4 in cacheDir, used only if the file is
        // non-empty.
        if (finalVideoUrl.isEmpty()) {
            val remoteVideo = File(cacheDir, "$remoteVideoId.mp4")
            if (isNonEmptyFile(remoteVideo.absolutePath)) {
                finalVideoUrl = remoteVideo.absolutePath
            }
        }

        // Each download is written under a name ending in an underscore, for example "abc.mp4_".
        // moveDownloadedFile then renames it to "abc.mp4", so a partial file never passes the
        // cached-file check above.
        val tasks = ArrayList<DownloadManager.DownloadTask2>()
        if (finalVideoUrl.isEmpty()) {
            tasks += DownloadManager.DownloadTask2(
                Constant.DownloadFile_Base_URL + remoteVideoId,
                cacheDir!!.absolutePath,
                remoteVideoId,
                "$remoteVideoId.mp4_").apply {
                // The stored cookie is sent as a Cookie header only when it is non-empty.
                val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                if (cookie != null && cookie.isNotEmpty()) {
                    addHeader("Cookie", cookie)
                }
            }.also {
                // Records the id so the listener can tell this load's tasks from any others.
                downloadTaskIds.add(remoteVideoId)
            }
        }
        // The voice is downloaded only when its file is missing. Its existence is checked, not its
        // size as for the video.
        if (remoteVoice != null && !remoteVoice.exists()) {
            tasks += DownloadManager.DownloadTask2(
                Constant.DownloadFile_Base_URL + voiceId,
                cacheDir!!.absolutePath,
                voiceId,
                "$voiceId.amr_"
            ).apply {
                val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                if (cookie != null && cookie.isNotEmpty()) {
                    addHeader("Cookie", cookie)
                }
            }.also {
                downloadTaskIds.add(voiceId)
            }
        }

        // Everything is local, so the card is ready at once. Example: a video from the manifest
        // and no voiceId leave tasks empty; the URIs are set and, for a non-silent autoPlay, the
        // video opens and the button fades out over 1000 ms.
        if (tasks.isEmpty()) {
            cardReady = true
            setVideoUri(finalVideoUrl, remoteVoice?.toURI()?.toString())
            if (autoPlay && !silent) {
                (findCachedView(R.id.mVideoView) as ZenvaFenVideoView).openVideo()
                updatePlayState(true)

                findCachedView(R.id.btn_play)?.let {
                    val x = it.animate().alpha(0f)
                    x.setDuration(1000)
                    x.start()
                }
            }
            // Sent even for a silent prefetch.
            mListener2?.onCardResourceReady()
        } else {
            // A silent load downloads in the background and leaves the button and progress bar
            // alone.
            if (!silent) {
                mProgressBarWraper.showProgressBar()
                findCachedView(R.id.btn_play)!!.alpha = 0f
            }
            // Captured for the listener. videoFilePathCopy is the local video path, or "" when the
            // video itself is being downloaded.
            val videoFilePathCopy = finalVideoUrl
            val mVideoFile = remoteVoice
            DownloadManager.facade.startTasksWithListener(
                tasks.toTypedArray(),
                InnerClassHelper.createProxyInnerClassInstance(
                    this,
                    true,
                    true,
                    object : DownloadManager.DownloadListenerAdapter() {
                        // Does nothing; the setup after a download happens in onTaskRetry and
                        // onTaskCompleted.
                        override fun onTaskFailed(task: DownloadManager.DownloadTask2) {
                        }

                        override fun onTaskRetry(task: DownloadManager.DownloadTask2) {
                            // Checks and removes the id; removing an absent id changes nothing.
                            var isInSameTask = downloadTaskIds.contains(task.fileId)
                                downloadTaskIds.remove(task.fileId)

                            LogUtil.d("gyTest", "下载失败：" + task.fileId + " isInSameTask  " + isInSameTask)

                            // For this load's task, a passing checkTaskValid renames the file into
                            // place, and if no ids remain, runCopyTask finishes setup. In every
                            // other case, all ids are dropped and the listeners are told the load
                            // ended. Example: ids {v, a}, a valid retry for v, {a} still pending,
                            // so the ids are cleared and listeners notified.
                            if (isInSameTask) {
                                if (checkTaskValid(task)) {
                                    moveDownloadedFile(File(task.downDir, task.fileName))
                                    if (downloadTaskIds.isEmpty()) {
                                        runCopyTask(task)
                                        return
                                    }
                                }
                                downloadTaskIds.clear()
                                ThreadPools.mainExecutor.execute {
                                    mListener2?.onCardResourceLoaded()
                                    if (!silent) {
                                        findCachedView(R.id.btn_play)!!.alpha = 0f
                                        mProgressBarWraper.hideProgressBar()
                                        mListener?.onCardResourceLoaded()
                                    }
                                }
                            } else if (voiceId != null && mProgressBarWraper.isProgressBarShowing()) {
                                downloadTaskIds.clear()
                                ThreadPools.mainExecutor.execute {
                                    mListener2?.onCardResourceLoaded()
                                    if (!silent) {
                                        findCachedView(R.id.btn_play)!!.alpha = 0f
                                        mProgressBarWraper.hideProgressBar()
                                        mListener?.onCardResourceLoaded()
                                    }
                                }
                            }
                        }

                        // Passes the task to startTasks again, then drops the file name's last
                        // character to get the final file, for example "abc.mp4_" gives "abc.mp4",
                        // and finishes setup on the main executor.
                        private fun runCopyTask(
                            task: DownloadManager.DownloadTask2
                        ) {
                            DownloadManager.facade.startTasks(arrayOf(task))
                            val dpath = task.downDir
                            val fileName = task.fileName
                            val nameWithoutEnd = fileName.substring(0, fileName.lastIndex)
                            val endFile =
                                File(dpath, nameWithoutEnd)
                            ThreadPools.mainExecutor.execute {
                                copyDownloadedFile(task, endFile)
                            }
                        }

                        private fun copyDownloadedFile(
                            task: DownloadManager.DownloadTask2,
                            endFile: File
                        ) {
                            // Continues only while the progress bar view can still be found.
                            if (findCachedView(R.id.mProgressBar) != null) {
                                val isTaskMatchingVideoId =
                                    remoteVideoId == task.fileId
                                // For the video task, its final file URI becomes the video source,
                                // paired with the voice file when voiceId is set.
                                if (isTaskMatchingVideoId) {
                                    cardReady = true
                                    val videoFileUrl =
                                        endFile.toURI().toString()
                                    if (voiceId.isEmpty()) {
                                        setVideoUri(videoFileUrl, null)
                                    } else {
                                        setVideoUri(videoFileUrl, mVideoFile?.absolutePath)
                                    }
                                    mListener2?.onCardResourceReady()
                                    if (!silent) {
                                        val videoView =
                                            findCachedView(R.id.mVideoView) as ZenvaFenVideoView?
                                        videoView?.openVideo()

                                        mProgressBarWraper.hideProgressBar()
                                        updatePlayState(true)
                                        findCachedView(R.id.btn_play)?.let {
                                            val x = it.animate().alpha(0f)
                                            x.setDuration(1000)
                                            x.start()
                                        }
                                    }
                                } else {
                                    // Otherwise only the voice task of a card that has a video id
                                    // continues, and any other task is ignored.
                                    val isVoiceTask = voiceId == task.fileId && remoteVideoId.isNotEmpty()
                                    if (!isVoiceTask) {
                                        return
                                    }
                                    cardReady = true
                                    task.downDir
                                    // Pairs the local video path, or the downloaded video file
                                    // when none was captured, with the downloaded voice file's URI.
                                    setVideoUri(
                                        if (videoFilePathCopy.isEmpty()) File(cacheDir, "$remoteVideoId.mp4").absolutePath else videoFilePathCopy,
                                        endFile.toURI().toString()
                                    )
                                    mListener2?.onCardResourceReady()
                                    if (!silent) {
                                        val videoView =
                                            findCachedView(R.id.mVideoView) as ZenvaFenVideoView?
                                        videoView?.openVideo()

                                        mProgressBarWraper.hideProgressBar()
                                        updatePlayState(true)
                                        findCachedView(R.id.btn_play)?.let {
                                            val x = it.animate().alpha(0f)
                                            x.setDuration(1000)
                                            x.start()
                                        }
                                    }
                                }
                            }
                        }

                        // Deletes any existing final file, then renames the underscore file onto
                        // it. Example: "abc.amr_" becomes "abc.amr". If the rename fails, the
                        // underscore file is left as it is.
                        fun moveDownloadedFile(endFile: File) {
                            val parent = endFile.getParent()
                            val name = endFile.getName()
                            val nameWithoutEnd = name.substring(0, endFile.name.lastIndex)
                            val endFile2 =
                                File(parent, nameWithoutEnd)
                            endFile2.delete()
                            val endSuccess = endFile.renameTo(endFile2)
                            if (endSuccess) {
                                endFile.delete()
                            }
                        }

                        // Removes this task's id and renames its file when it belongs to the load.
                        // If it was the last id of the load, runCopyTask finishes setup.
                        override fun onTaskCompleted(task: DownloadManager.DownloadTask2) {
                            var inSameTask = true
                            if (downloadTaskIds.contains(task.fileId)) {
                                inSameTask = true
                                downloadTaskIds.remove(task.fileId)
                            } else {
                                inSameTask = false
                            }
                            LogUtil.d("gyTest", "下载成功：" + task.fileId)

                            if (inSameTask) {
                                val endFile =
                                    File(task.downDir, task.fileName)
                                moveDownloadedFile(endFile)
                            }
                            if (inSameTask && downloadTaskIds.isEmpty()) {
                                runCopyTask(task)
                            } else if (!inSameTask && downloadTaskIds.isEmpty()) {
                                findCachedView(R.id.btn_play)?.postDelayed({
                                        mProgressBarWraper.hideProgressBar()
                                        if (cardReady) findCachedView(R.id.btn_play)?.callOnClick()},60)
                            }
                        }
                    }
                )
            )
        }
    }

    /**
     * A fixed set of video ids that get a watchDelay of 5000 instead of 8000. Any other id, ""
     * included, returns false.
     */
    private fun isLongVideo(remoteVideoId: String): Boolean {
        return when (remoteVideoId) {
            "c30f9733-895a-4848-8dad-420e8c5890c7" -> true
            "6e713f80-e277-420d-a1f2-cc7a6957f4d3" -> true
            "950c10f0-f2e9-4cd9-837e-0f2543cb735a" -> true
            "f291562d-b515-4446-9488-747c4d45bbbc" -> true
            "7350fdc8-f299-455f-9411-ea04fc0ad434" -> true
            "67ffacd6-2006-4923-97e1-6561aa31eaf8" -> true
            "35a8f0af-e718-42db-9b88-4ffc7945f7de" -> true
            "dbb6a460-1909-49d4-881d-c3a6766ed3b1" -> true
            "fd29afd3-65a9-4de9-abad-3b11d122ced0" -> true
            "b465d29f-5195-4636-bfa2-9744defce8ce" -> true
            "53372a68-deaf-476b-badf-93f03fd43562" -> true
            "a3af1903-4d7a-4e2d-85b8-dddd86a55d48" -> true
            "45329d06-5dd7-489f-bb52-e16f9ca446b6" -> true
            "1f593192-4e24-473f-9666-296bfcf152f5" -> true
            "8a5cb901-ad96-4ed9-9eab-0f549e3978fd" -> true
            "fbf07ed0-fa54-4379-bbcd-cfbfa585d0d8" -> true
            "910c250c-3c1f-44d4-a27d-34b5092e586b" -> true
            "93d698e8-674f-4324-8707-9282e8e07802" -> true
            "00712a67-b959-4638-a62d-9c13c7cc4728" -> true
            "c2235084-d7ed-4a8a-acfe-68ff45967ed1" -> true
            "6e5cbe11-4be9-4c29-b88b-92ac3cee97b7" -> true
            "5e1ebfad321a76000128333d" -> true
            else -> false
        }
    }

    /**
     * onCardResourceLoaded is sent when a download load ends through a retry callback.
     */
    interface CardResourceLoadListener {
        fun onCardResourceLoaded()
    }

    /**
     * Adds onCardResourceReady, which is sent every time the media URIs are set.
     */
    interface CardResourceFinishListener : CardResourceLoadListener {
        fun onCardResourceReady()
    }

    private val watchContentContainer
        get() = findCachedView(R.id.watch_content_container)
    /**
     * If the card is ready, toggles play and pause. If not, starts a non-silent load that plays
     * once the files are available.
     */
    private fun onPlayClicked(`v`: View) {
        if (onInterceptBtnPlay != null && onInterceptBtnPlay!!.shouldInterceptPlay()) {
            // 拦截播放逻辑
            return
        }
        // Play the GreetingCard when the resources are loaded
        // Otherwise, load the card resources and play it when they are downloaded
        if (cardReady) {

            // The state flips first, so the checks below see the new value.
            updatePlayState(!playing)

            // Playback that is still before watchDelay hides the text container so onProgress can
            // fade it in again. Playback past that point keeps the container as it is.
            if (playing) {
                resumePlayback()
                // Hide the watch container for a while if the player is not on the progress of watching the video
                if ((findCachedView(R.id.mVideoView) as ZenvaFenVideoView).getVideoCurrentPosition()
                    < watchDelay
                ) watchContentContainer!!.alpha = 0F
                // Before onPrepared, the cover stays up another 300 ms; onPrepared also hides it.
                if (videoPrepared) {
                    findCachedView(R.id.mVideoCover)?.setVisibility(View.GONE)
                } else {
                    findCachedView(R.id.mVideoCover)?.postDelayed({
                        findCachedView(R.id.mVideoCover)?.setVisibility(View.GONE)
                    }, 300)
                }
                val x = `v`.animate().alpha(0f)
                x.setDuration(1000)
                x.start()
                findCachedView(R.id.view_mask)?.setVisibility(View.GONE)
            } else {
                val x = `v`.animate().alpha(1f)
                x.setDuration(150)
                x.start()
                if (maskEnabled) {
                    findCachedView(R.id.view_mask)?.setVisibility(View.VISIBLE)
                }
                (findCachedView(R.id.mVideoView) as ZenvaFenVideoView).pausePlayback(true)
            }
        } else {
            // The button stays hidden while loading; the progress bar and later callbacks take
            // over from here.
            findCachedView(R.id.btn_play)!!.alpha = 0f
            loadCardResources(true,false)
            LogUtil.i("gyTest", "playCard downloadTaskIds " + downloadTaskIds)
        }
    }

    /**
     * Does nothing when the state is unchanged, so the drawable swap and resetApplied happen only
     * on a real change.
     */
    private fun updatePlayState(newState: Boolean) {
        if (playing == newState) {
            return
        } else {
            playing = newState
        }

        findCachedView(R.id.btn_play)?.setBackgroundResource(
            if (playing) R.drawable.flat_play_button else R.drawable.flat_pause_button)
        (findCachedView(R.id.btn_play) as StatedButton?)?.resetApplied()
    }

    /**
     * Views stay cached for the container's lifetime. A lookup that finds nothing is not cached,
     * so it is repeated next time.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * A convenient way to find and cache views.
     */
    fun findCachedView(id: Int): View? {
        // A cache hit skips findViewById. A miss searches the hierarchy and stores any view it
        // finds.
        return viewCache[id] ?: (findViewById<View>(id)?.also {
            viewCache[id] = it
        })
    }

    init {

        // The layout must be inflated before the lookups below, or they would return null.
        View.inflate(context, R.layout.greeting_card_container, this)
        setBackgroundResource(R.drawable.bg_round_corner_w)

        findCachedView(R.id.btn_play)!!.setOnClickListener { view -> onPlayClicked(view) }

        (findCachedView(R.id.mVideoView) as ZenvaFenVideoView).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            // A prepared video hides the cover and the mask, and marks videoPrepared for later
            // play presses.
            override fun onPrepared(mp: MediaPlayer?) {
                findCachedView(R.id.mVideoCover)?.setVisibility(View.GONE)
                findCachedView(R.id.view_mask)?.setVisibility(View.GONE)
                videoPrepared = true
            }
        })
        (findCachedView(R.id.mVideoView) as ZenvaFenVideoView).setOnCompletionListener(object : MediaPlayer.OnCompletionListener {

            // At the end of playback the card returns to stopped: the button fades in over 100 ms
            // and the mask returns if enabled.
            override fun onCompletion(mp: MediaPlayer?) {
                updatePlayState(false)

                findCachedView(R.id.btn_play)?.let {
                    val x = it.animate().alpha(1f)
                    x.setDuration(100)
                    x.start()
                }
                if (maskEnabled) {
                    findCachedView(R.id.view_mask)?.setVisibility(View.VISIBLE)
                }
            }
        })
        (findCachedView(R.id.mVideoView) as ZenvaFenVideoView).setOnVideoPlayingProgressListener(object :
            ZenvaFenVideoView.PlaybackProgressListener {

            override fun onProgress(position: Int) {
                // Integer division is 1 for positions from watchDelay up to 2×watchDelay−1. With
                // 8000: 7999 gives 0, 8000 and 15999 give 1, 16000 gives 2. The fade runs only
                // while the container is still fully transparent.
                if (position / watchDelay == 1) {
                    if ((findCachedView(R.id.watch_content_container) as? ConstraintLayout)?.alpha == 0F) {
                        LogUtil.i( "gyTest","title "+(findCachedView(R.id.tv_greeting_card_title) as TextView).text )
                        (findCachedView(R.id.watch_content_container) as? ConstraintLayout)?.let {
                            val x = it.animate().alpha(1f)
                            x.setDuration(200)
                            x.start()
                        }
                    }
                }
            }


        })
    }
}
