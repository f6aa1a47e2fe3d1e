/*
 * Runs the screen for writing a social post made of trimmed text, up to three compressed pictures,
 * one recorded voice clip and a list of users allowed to see it, and submits it with
 * SNSManager.postSNS. The draft state lives in snsEntity, picPaths and voiceMedia/voiceDuration,
 * and refreshInputState recomputes which inputs and the post button are enabled after each change.
 * On start it either restores the current user's saved draft or compresses pictures passed in the
 * intent; both paths work on the io executor and then call loadPicBanner on the main thread, which
 * rebuilds the banner and the picture list from picPaths. Leaving with unsent content opens a
 * save-or-discard dialog, and a post that fails again after three retries opens the same dialog in
 * its post-fail form. Voice playback starts and pauses on the io executor, and its UI changes are
 * posted back to the main executor.
 */
package com.jalvifen.zenvafen3.ui

import imagecompressor.ImageCompressor
import imagecompressor.FileResolver
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSRequestEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.GlideImageLoader
import com.jalvifen.zenvafen3.config.UIConfig
import com.jalvifen.zenvafen3.entity.SnsDraft
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.adapters.SNSBannerAdapter
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.LogMonitor
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.buildGifFrameSet
import com.jalvifen.zenvafen3.utils.buildStateDrawable
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.md5
import com.jalvifen.zenvafen3.utils.onLayoutChangedOnce
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setTextColorFromBuilder
import com.jalvifen.zenvafen3.utils.setTextSizePx
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setTypefaceOrDefault
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.MyScrollview
import com.jalvifen.zenvafen3.widgets.OnCompatScrollChangeListener
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.jalvifen.zenvafen3.widgets.ZenvafenRecordWidget
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.indicator.DrawableIndicator
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.UUID
import sj.keyboard.widget.EmoticonsEditText

/**
 * Implements RecordCallback so the ZenvafenRecordWidget built in loadViewAndDataAfterOnCreate can
 * report when recording starts, ends and finishes, and can ask getOutputPath where to write the
 * clip.
 */
class EditSNSActivity : BaseActivity(), ZenvafenRecordWidget.RecordCallback {

    // wrapped in a proxy so the listener does not leak the activity
    private val mediaListener: MediaUtils.MediaPlayerListener =
        InnerClassHelper.createProxyInnerClassInstance(this, true, true, object : MediaUtils.MediaPlayerListener {
            // Keeps the screen on while a clip plays. The end and pause callbacks below undo this.
            override fun onMediaPlayerStarted(uri: String, tag: Any?) {
                TimSdk.log("onMediaPlayerStart tag $tag")
                ScreenWakeManager.keepScreenOn(thisActivity)
            }

            override fun onMediaPlayerPrepared(uri: String, tag: Any?) {
            }

            // Stops the voice animation on its current frame and resets the play button through
            // the main executor, which is also how the play click handler applies its UI changes.
            override fun onMediaPlayerEnd(uri: String, tag: Any?, isError: Boolean) {
                TimSdk.log("onMediaPlayerEnd")
                findViewById<FrameAnimView>(R.id.iv_gif_voice).endAnim()
                ThreadPools.mainExecutor.execute { updateVoicePlayButton(false) }
                ScreenWakeManager.makeScreenNotAlwaysOn(thisActivity, 10000)
            }

            // Unlike the end callback, this does not touch the play button. The play click handler
            // flips the button itself after it calls pausePlayback.
            override fun onMediaPlayerPaused(uri: String, tag: Any?) {
                TimSdk.log("onMediaPlayerPause")
                ScreenWakeManager.makeScreenNotAlwaysOn(thisActivity, 10000)
            }
        })

    /**
     * Mirrors the tag of btn_voice_play. Only updateVoicePlayButton writes it, and the play,
     * play-mode and media callbacks read it to decide whether to pause or play.
     */
    private var voicePlaying = false

    /**
     * The view tag stores the last state that was applied, so a repeated call with the same value
     * does nothing. On the first call the tag is null, so null != false holds and the drawable is
     * built once.
     */
    private fun updateVoicePlayButton(isPlaying: Boolean) {
        if (findViewById<TextView>(R.id.btn_voice_play).tag != isPlaying) {
            findViewById<TextView>(R.id.btn_voice_play).tag = isPlaying
            voicePlaying = isPlaying

            if (isPlaying) {
                findViewById<TextView>(R.id.btn_voice_play).createStateDrawableFromRes(
                    R.drawable.sns_voice_stop_pressed,
                    R.drawable.sns_voice_stop_normal
                )
            } else {
                findViewById<TextView>(R.id.btn_voice_play).createStateDrawableFromRes(
                    R.drawable.sns_voice_play_pressed,
                    R.drawable.sns_voice_play_normal
                )
            }
            // setCompoundDrawables uses the drawable's current bounds, so the size of dp(45.36) by
            // dp(25.13) must be set before the background is moved to the left compound slot and
            // the background is cleared.
            findViewById<TextView>(R.id.btn_voice_play).background.apply {
                setBounds(
                    0,
                    0,
                    UIConfig.Dimens.dp(45.36f),
                    UIConfig.Dimens.dp(25.13f)
                )
            }
            findViewById<TextView>(R.id.btn_voice_play).setCompoundDrawables(
                findViewById<TextView>(R.id.btn_voice_play).background,
                null,
                null,
                null
            )
            findViewById<TextView>(R.id.btn_voice_play).setBackgroundCompat(null)
        }
    }

    /**
     * Has three cases. With no text and no voice, every input is enabled. With a voice clip, the
     * text is cleared and the text field is locked. With text and no voice, only recording is
     * locked, so a post carries text or voice but never both.
     */
    private fun refreshInputState() {
        if (snsEntity.Content.isNullOrEmpty() && voiceMedia == null) {
            if (!findViewById<EmoticonsEditText>(R.id.et_input).text.isNullOrEmpty())
                findViewById<EmoticonsEditText>(R.id.et_input).setText("")

            findViewById<EmoticonsEditText>(R.id.et_input).isEnabled = true
            findViewById<TextView>(R.id.btn_record).isEnabled = true
            findViewById<TextView>(R.id.tv_sns_input_tips).isEnabled = true
        } else if (voiceMedia != null) {
            if (!findViewById<EmoticonsEditText>(R.id.et_input).text.isNullOrEmpty())
                findViewById<EmoticonsEditText>(R.id.et_input).setText("")

            findViewById<EmoticonsEditText>(R.id.et_input).isEnabled = false
            findViewById<TextView>(R.id.btn_record).isEnabled = true
            findViewById<TextView>(R.id.tv_sns_input_tips).isEnabled = false
        } else {
            findViewById<EmoticonsEditText>(R.id.et_input).isEnabled = true
            findViewById<TextView>(R.id.tv_sns_input_tips).isEnabled = true
            findViewById<TextView>(R.id.btn_record).isEnabled = false
        }
        // Posting needs both text and at least one picture, or else a voice clip. For example, the
        // text "hi" with zero pictures keeps the button disabled, while a clip alone enables it.
        btnPost.isEnabled = (snsEntity.Content.isNotEmpty() && snsEntity.Media_List.isNotEmpty()) || voiceMedia != null
    }

    /**
     * Returns true when it has shown the dialog, so onBackPressed and onToolbarLeftButtonClick
     * skip their default close. Returns false when there is nothing to save. isFromPostFail
     * changes the message, the button texts and the button layout argument (1 instead of -1).
     */
    private fun checkIfNeedSaveSnsDraft(isFromPostFail: Boolean = false): Boolean {
        if (voiceMedia != null || snsEntity.Content.isNotEmpty() || snsEntity.Media_List.isNotEmpty()) {
            val confirm =
                ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_tips, if (isFromPostFail) R.string.sns_repost_confirm else R.string.sns_discard_draft)
            confirm.setButtonTexts(
                if (isFromPostFail) R.string.dialog_button_retry_post else R.string.dialog_button_yes,
                R.string.dialog_button_cancel,
                R.string.dialog_button_discard
            )
            confirm.setButtonLayout(if (isFromPostFail) 1 else -1)

            // In the normal back-out dialog the second button is restyled as a mode-2 StatedButton
            // with its own pressed and released layer drawables. resetApplied is called only after
            // both drawables have been set.
            if (!isFromPostFail) {
                val btnNo: TextView = confirm.getButtons()[1]
                (btnNo as? StatedButton)?.let { btn ->
                    btn.mode = 2
                    btn.setLayerDownDrawable(
                        ContextCompat.getDrawable(thisActivity, R.drawable.dialog_button_layer_down)
                    )
                    btn.setLayerUpDrawable(
                        ContextCompat.getDrawable(thisActivity, R.drawable.dialog_button_layer_up)
                    )
                    btn.resetApplied()
                }
            }

            confirm.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onCenterClick(dialog: ZenvafenStyleDialog?) {
                    super.onCenterClick(dialog)
                }

                // Discards: deletes the current user's draft and its unused media files on the io
                // executor. finish() runs at once and does not wait for that work to end.
                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                    super.onLeftClick(dialog)
                    ThreadPools.ioExecutor.execute(object : RunnableTask(arrayOf()) {
                        override fun execute() {
                            SNSDraftManager.getCurrentUserDraft()?.let { d ->
                                SNSDraftManager.deleteSNSDraft(d.id)
                            }
                            SNSDraftManager.clearUnusedMediaFiles()
                        }
                    })
                    finish()
                }

                // The right button is disabled first so a second tap cannot start another save
                // while saveToSNSDraft is running. finish() runs inside the callback whatever the
                // result is.
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog!!.getButtons()[2].isEnabled = false
                    SNSDraftManager.saveToSNSDraft(
                        isFromPostFail,
                        snsEntity,
                        voiceMedia
                    ) { result, draft ->
                        if (isFromPostFail && result && draft != null) {
                            val profile = draft.toUnSentSNSDashBoard()
                            ZenvaFenApplication.getInstance()
                                .notifySNSDashBoard(profile.PubUserId, profile)
                        }

                        SNSDraftManager.clearUnusedMediaFiles()
                        finish()
                    }
                }

            })
            confirm.showWithTag()
            return true
        }
        return false
    }

    /**
     * Set to title_button inside initToolbar. initToolbar must therefore run before
     * refreshInputState or any other code that touches btnPost.
     */
    private lateinit var btnPost: TextView

    /**
     * Holds three picture slots in banner order, where "" marks an empty slot. loadPicBanner keeps
     * only the slots whose path is a non-empty file, so stale paths drop out.
     */
    private val picPaths = arrayOf("", "", "")

    private var snsEntity = SNSEntity()
    private var inputHint = ""

    /**
     * Non-null only while a recorded or restored clip exists. Its presence locks the text field in
     * refreshInputState and is enough on its own to enable posting.
     */
    private var voiceMedia: SNSMediaEntity? = null
    /**
     * Holds seconds, as onRecordFinished passes durationSeconds. The value is shown in
     * tv_voice_duration.
     */
    private var voiceDuration = 0L

    /**
     * Holds the compressed pictures and the recording files. It is created again with mkdirs when
     * missing before it is written to.
     */
    private lateinit var draftDir: File

    /**
     * Used only by getOutputPath. The pattern gives 14 digits from the year down to the second.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    private lateinit var mZenvafenRecordWidget: ZenvafenRecordWidget

    /**
     * Does the reverse of showVoiceControls. Setting alpha to 0 hides the voice container but
     * keeps its space in the layout, unlike GONE.
     */
    private fun showRecordButton() {
        findViewById<StatedButton>(R.id.btn_voice_play_mode).visibility = View.GONE
        findViewById<StatedButton>(R.id.btn_voice_delete).visibility = View.GONE
        findViewById<FrameLayout>(R.id.sns_voice_container).alpha = 0f
        findViewById<TextView>(R.id.btn_record).visibility = View.VISIBLE
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // initToolbar has to run before the draft and intent handling below, because their UI
        // updates enable or disable btnPost.
        setContentView(R.layout.activity_edit_sns)

        initToolbar()

        var checkPic = false
        draftDir = SNSDraftManager.ensureDraftDir()
        // With no saved draft, pictures can arrive as intent extras. Both extras are removed after
        // they are read, so later reads of this intent find nothing to import again.
        SNSDraftManager.getCurrentUserDraft().let { sns ->
            if (sns == null) {
                intent.getStringArrayListExtra("extra_result_selection_path")?.let { picSelectedList ->
                    intent.removeExtra("extra_result_selection_path")
                    val picSelectedUris: List<Uri> =
                        intent.getParcelableArrayListExtra<Uri>("extra_result_selection") ?: emptyList()
                    intent.removeExtra("extra_result_selection")
                    // checkPic is true only on a fresh start (no savedInstanceState). It then
                    // forces the post button off at the end of setup and again after compression.
                    checkPic = savedInstanceState == null
                    compressAndSaveImages(picSelectedList, picSelectedUris, checkPic = checkPic)
                }
            } else {
                // Stored paths of a saved draft may no longer exist. When the md5 is known, the
                // path is rebuilt from the draft id and md5 through getMediaFile, and restoreDraft
                // later skips any file that is still missing.
                sns.recordMedia?.let { mediaObj ->
                    if (!isNonEmptyFile(mediaObj.filePath)) {
                        if (mediaObj.md5.isNotEmpty()) {
                            mediaObj.filePath =
                                SNSDraftManager.getMediaFile(sns.id, mediaObj.md5).absolutePath
                        }
                    }
                }

                for (m in sns.imgMediaList) {
                    if (!isNonEmptyFile(m.filePath)) {
                        if (m.md5.isNotEmpty()) {
                            m.filePath = SNSDraftManager.getMediaFile(sns.id, m.md5).absolutePath
                        }
                    }
                }
                restoreDraft(sns)
            }
        }


        val imgPicBanner = findViewById<BannerViewPager>(R.id.sns_content_pic_banner)

        val indicatorDrawable = DrawableIndicator(this)
            .setIndicatorDrawable(R.drawable.banner_indicator_normal, R.drawable.banner_indicator_selected)
            .setIndicatorGap(UIConfig.Dimens.dp(8.0f))
        imgPicBanner.setIndicatorView(indicatorDrawable)
        imgPicBanner.setCanLoop(true)
        imgPicBanner.setAutoPlay(true)
        imgPicBanner.setInterval(3000)

        // The adapter gets the screen width minus dp(32) as its item width and the layout height
        // of the banner's parent as its item height. The !! needs the banner to sit inside a
        // parent group.
        imgPicBanner.setAdapter(
            SNSBannerAdapter(
                DisplayUtils.getScreenWidthMetrics(
                    thisActivity,
                    true
                ) - UIConfig.Dimens.dp(32f),
                imgPicBanner.getParentGroup()!!.layoutParams.height
            )
        )
        imgPicBanner.create()

        findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).setImageDrawable(
            BitmapUtils.createStateDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.sns_add_pic_empty
                )!!
            )
        )
        findViewById<Button>(R.id.btn_add_sns_pic).createStateDrawableFromRes(
            R.drawable.sns_add_pic_normal,
            R.drawable.sns_add_pic_pressed
        )

        findViewById<Button>(R.id.btn_del_sns_pic).createStateDrawableFromRes(
            R.drawable.sns_del_pic_normal,
            R.drawable.sns_del_pic_pressed
        )

        // On this first call the tag is still null, so the play drawable is applied even though
        // the state is false.
        updateVoicePlayButton(false)
        findViewById<FrameAnimView>(R.id.iv_gif_voice).setAutoEndAnim(true)
        // Loads the voice frames and then stops at once, so a still frame shows until playback
        // calls playAnim. The !! requires the anim_sns_voice frame package to be present in the
        // manifest.
        findViewById<FrameAnimView>(R.id.iv_gif_voice).startAnim(
            FrameAnimView.buildGifFrameSet(
                findViewById<FrameAnimView>(R.id.iv_gif_voice).context,
                AppResourceManifest.getGifFramePackageById(AppResourceId.GifFrame.anim_sns_voice.toInt())!!
            )
        )
        findViewById<FrameAnimView>(R.id.iv_gif_voice).endAnim()

        // Color state lists take the first matching entry, so the disabled and pressed states must
        // come before the empty array, which matches every state.
        findViewById<TextView>(R.id.btn_record).setTextColorFromBuilder {
            addState(intArrayOf(-android.R.attr.state_enabled), 0xffa9b9c1.toInt())
            addState(intArrayOf(android.R.attr.state_pressed), UIConfig.Colors.textLight)
            addState(intArrayOf(), 0xff4e616b.toInt())
            build()
        }
        findViewById<TextView>(R.id.btn_record).createStateDrawableFromRes(
            R.drawable.sns_record_pressed,
            R.drawable.sns_record_normal
        )
        findViewById<TextView>(R.id.tv_sns_input_tips).setTextColorFromBuilder {
            addState(intArrayOf(-android.R.attr.state_enabled), 0xffa9b9c1.toInt())
            addState(intArrayOf(), 0xff4e616b.toInt())
            build()
        }
        btnPost.isEnabled = false

        val btnRecord = findViewById<TextView>(R.id.btn_record)
        // The widget is bound to btn_record, and this activity receives its callbacks through
        // setCallback.
        mZenvafenRecordWidget = ZenvafenRecordWidget(this, btnRecord)
        mZenvafenRecordWidget.setCallback(this)
        mZenvafenRecordWidget.roundLayout.makeVpCanDraw()
        mZenvafenRecordWidget.roundLayout.roundParams.apply {
            roundAsCircle = false
            isRoundBottomLeft = false
            isRoundBottomRight = false
            isRoundTopLeft = true
            isRoundTopRight = true
            roundCornerRadius = UIConfig.Dimens.dp(17.24f).toFloat()
        }

        mZenvafenRecordWidget.remainTimeView.apply {
            setTextSizePx(UIConfig.Dimens.dp(34f).toFloat())
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                verticalBias = 0.45f
                height = ConstraintLayout.LayoutParams.WRAP_CONTENT
            }
            setTextColor(UIConfig.Colors.textLight)
            setTypefaceFromPath(UIConfig.TextStyles.mediumFont)
        }
        mZenvafenRecordWidget.setWaveMaxHeight(UIConfig.Dimens.dp(186.47f))

        // Runs once after layout. The extra offset is the record button's screen Y minus the
        // banner's bottom edge. For example, a button at 900 px and a banner at 200 px with a
        // height of 500 px give an offset of 200.
        findViewById<TextView>(R.id.btn_record).onLayoutChangedOnce { btn ->
            intArrayOf(0, 0).let { loc ->
                btn.getLocationOnScreen(loc)
                val btnY = loc[1]
                findViewById<BannerViewPager>(R.id.sns_content_pic_banner).let { ref ->
                    ref.getLocationOnScreen(loc)
                    val offSet = btnY - (loc[1] + ref.measuredHeight)
                    mZenvafenRecordWidget.setExtraOffset(offSet)
                }
            }
            true
        }

        // Opens the contact list in accessible-selection mode, preselected with the current allow
        // list. The result returns with request code 200. The cast needs allow_Uid_List to be an
        // ArrayList at runtime.
        findViewById<MySuperTextView>(R.id.tv_access_users).setOnClickListener {
            if (!it.releaseLock()) {
                val intent = Intent(this, IMContactListActivity::class.java)
                intent.putExtra(
                    IMContactListActivity.Key_Action,
                    IMContactListActivity.modeSelectAccessible
                )
                intent.putStringArrayListExtra(
                    IMContactListActivity.extraSelectedSnsUsers,
                    snsEntity.Allow_Uid_List as ArrayList<String>
                )
                startActivityForResult(intent, 200)
            }
        }
        // Both add buttons go through EditSNSActivityPermissionsDispatcher and do not call
        // openImagePicker directly.
        findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).setOnClickListener {
            if (!it.releaseLock()) {
                openImagePickerWithPermissionCheck()
            }
        }
        findViewById<Button>(R.id.btn_add_sns_pic).setOnClickListener {
            if (!it.releaseLock()) {
                openImagePickerWithPermissionCheck()
            }
        }
        // Removes the current banner page and its media entry, then compacts the slots from the
        // remaining media. For example, deleting index 1 of [p0, p1, p2] leaves [p0, p2, ""]. The
        // index matches because loadPicBanner builds the banner and media_List from the same
        // paths.
        findViewById<Button>(R.id.btn_del_sns_pic).setOnClickListener { v ->
            if (!v.releaseLock()) {
                val deleteIndex = findViewById<BannerViewPager>(R.id.sns_content_pic_banner).currentItem
                findViewById<BannerViewPager>(R.id.sns_content_pic_banner).removeItem(
                    deleteIndex
                )
                picPaths[0] = ""
                picPaths[1] = ""
                picPaths[2] = ""

                val deletedMedia = (snsEntity.Media_List as MutableList).removeAt(deleteIndex)
                if (snsEntity.Media_List.isEmpty()) {
                    findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_add_sns_pic).visibility = View.GONE
                    findViewById<Button>(R.id.btn_del_sns_pic).visibility = View.GONE
                } else {
                    snsEntity.Media_List.forEachIndexed { i, media ->
                        picPaths[i] = media.localFilePath
                    }
                    findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).visibility = View.GONE
                    findViewById<Button>(R.id.btn_add_sns_pic).visibility = View.VISIBLE
                }
                // The deleted picture's compressed copy in draftDir is removed from disk as well.
                if (deletedMedia.localFilePath.isNotEmpty())
                    File(deletedMedia.localFilePath).delete()
                refreshInputState()
            }
        }

        // The player is released before the clip file is deleted. Clearing voiceMedia then lets
        // refreshInputState unlock text input.
        findViewById<StatedButton>(R.id.btn_voice_delete).setOnClickListener { v ->
            if (!v.releaseLock()) {
                MediaUtils.releasePlayer()
                updateVoicePlayButton(false)
                showRecordButton()
                voiceMedia?.let {
                    it.localFilePath?.let { filePath ->
                        if (filePath.isNotEmpty())
                            File(filePath).delete()
                    }
                }
                voiceMedia = null
                voiceDuration = 0

                refreshInputState()
            }
        }

        // Stores whether playback goes to the speaker, and true is the default when the key was
        // never set.
        val configKey = AppConfig.ConfigKey.snsEditModeVoicePlayModeInSpeaker
        if (AppConfig.get(configKey, Boolean::class.java, true))
            findViewById<StatedButton>(R.id.btn_voice_play_mode).setBackgroundResource(R.drawable.sns_voice_mode_speaker)
        else
            findViewById<StatedButton>(R.id.btn_voice_play_mode).setBackgroundResource(R.drawable.sns_voice_mode_earpiece)

        val touchOffset = UIConfig.Dimens.dp(8.0f)
        findViewById<StatedButton>(R.id.btn_voice_delete).expandTouchArea(touchOffset)

        findViewById<StatedButton>(R.id.btn_voice_play_mode).expandTouchArea(touchOffset)

        findViewById<StatedButton>(R.id.btn_voice_play_mode).setOnClickListener { v ->
            if (!v.releaseLock()) {
                // Flips the stored route. voicePlaying is read before stopPlayback, so the restart
                // decision uses the state from before the stop.
                val isPlaySpeaker = !(AppConfig.get(configKey, Boolean::class.java, true))
                AppConfig.put(configKey, isPlaySpeaker)
                val isPlaying = voicePlaying
                MediaUtils.stopPlayback()
                findViewById<StatedButton>(R.id.btn_voice_play_mode).setBackgroundResource(
                    if (isPlaySpeaker) R.drawable.sns_voice_mode_speaker else R.drawable.sns_voice_mode_earpiece
                )
                // If a clip was playing, the play button is clicked again after 200 ms so playback
                // restarts on the new route.
                if (isPlaying) {
                    v.postDelayed({
                        findViewById<TextView>(R.id.btn_voice_play).performClick()
                    }, 200)
                }
            }
        }


        // The clip path is read on the main thread before the work moves to the io executor. The
        // request lock checked here is cleared only at the end of the main-thread step, after the
        // button state has flipped.
        findViewById<TextView>(R.id.btn_voice_play).setOnClickListener { v ->
            val recordFilePath = voiceMedia?.localFilePath.orEmpty()

            if (!v.tryLock()) {
                (mediaListener as InnerClassHelper.InnerClassTarget<*>).notifyNeedCheck()
                ThreadPools.ioExecutor.execute {
                    // A playing clip is paused with the speaker switched on. Otherwise Bluetooth
                    // SCO is turned off and stopped before playFile uses the stored speaker
                    // setting.
                    if (voicePlaying) {
                        MediaUtils.setSpeakerOn(true)
                        MediaUtils.pausePlayback()
                    } else {
                        recordFilePath.let { path ->
                            if (path.isNotEmpty()) {
                                val isPlaySpeaker = AppConfig.get(configKey, Boolean::class.java, true)
                                HeadsetPlugReceiver.Companion.let { mHeadsetPlugReceiver ->
                                    mHeadsetPlugReceiver.setScoListener(null)
                                    if (mHeadsetPlugReceiver.isBluetoothScoOn()) {
                                        mHeadsetPlugReceiver.setBluetoothScoOn2(false)
                                    }
                                    mHeadsetPlugReceiver.stopBluetoothSco2()
                                }
                                MediaUtils.playVoice(
                                    path,
                                    mediaListener,
                                    null,
                                    true,
                                    resumeOnFocus = isPlaySpeaker
                                )
                            }
                        }
                    }
                    ThreadPools.mainExecutor.execute {
                        findViewById<FrameAnimView>(R.id.iv_gif_voice).let { imgGif ->
                            if (imgGif.hasAnim()) {
                                if (voicePlaying)
                                    imgGif.endAnim()
                                else
                                    imgGif.stopAtFrame(0)
                            }
                        }
                        // The button flips when a clip was playing, or when a file path exists to
                        // start. An empty path while idle leaves the button as it is.
                        val oldPlaying = voicePlaying
                        if (oldPlaying || (!oldPlaying && recordFilePath.isNotEmpty())) {
                            updateVoicePlayButton(!voicePlaying)
                        }
                        v.clearRequestLock()
                    }
                }
            }
        }

        // The hint shows only while the field has focus or holds text. Otherwise the hint is
        // cleared and tv_sns_input_tips is shown, so the two never overlap.
        inputHint = getString(R.string.hint_sns_input)
        findViewById<EmoticonsEditText>(R.id.et_input).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TextView>(R.id.tv_sns_input_tips).visibility = View.GONE
                findViewById<EmoticonsEditText>(R.id.et_input).hint = inputHint
                findViewById<TextView>(R.id.tv_sns_input_words).visibility = View.VISIBLE
                refreshInputState()
                // Recording stays disabled while the field has focus, even if the text is empty.
                // This overrides what refreshInputState just set.
                findViewById<TextView>(R.id.btn_record).isEnabled = false
            } else {
                if (!findViewById<EmoticonsEditText>(R.id.et_input).text.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tv_sns_input_tips).visibility = View.GONE
                    findViewById<EmoticonsEditText>(R.id.et_input).hint = inputHint
                    findViewById<TextView>(R.id.tv_sns_input_words).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.tv_sns_input_words).visibility = View.GONE
                    findViewById<EmoticonsEditText>(R.id.et_input).hint = ""
                    findViewById<TextView>(R.id.tv_sns_input_tips).visibility = View.VISIBLE
                    refreshInputState()
                }
            }
        }

        findViewById<EmoticonsEditText>(R.id.et_input).addTextWatcher(object :
            TextWatcherAdapter() {
            override fun afterTextChanged(textView: TextView, editable: Editable?) {
                // Counts the trimmed length. For example, "  hi " gives 2 and shows "2/260", and
                // the counter color changes only at exactly 260. The trimmed text becomes
                // snsEntity.Content.
                val inputText = editable?.toString()?.trim()?.toString().orEmpty()
                val words = inputText.length
                if (0 == words) {
                    findViewById<TextView>(R.id.tv_sns_input_words).text = ""
                } else {
                    findViewById<TextView>(R.id.tv_sns_input_words).text = "$words/260"
                    findViewById<TextView>(R.id.tv_sns_input_tips).visibility = View.GONE
                }
                findViewById<TextView>(R.id.tv_sns_input_words).setTextColor(
                    if (words == 260) 0xff84c153.toInt() else 0xffedf2f5.toInt()
                )

                snsEntity.Content = inputText
                refreshInputState()
            }
        })


        // The divider is visible only when the scroll view is away from the top.
        findViewById<MyScrollview>(R.id.mScrollView).onCompatScrollChangeListener = OnCompatScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY == 0) {
                findViewById<View>(R.id.line_divider).visibility = View.INVISIBLE
            } else {
                findViewById<View>(R.id.line_divider).visibility = View.VISIBLE
            }
        }

        if (checkPic) {
            btnPost.isEnabled = false
        }

        btnPost.setOnClickListener { v ->
            if (!v.releaseLock()) {
                // Builds the request from the allow list and the text, with the pictures first and
                // the voice clip, if any, appended last.
                val post = SNSRequestEntity(
                    null,
                    null,
                    snsEntity.Allow_Uid_List,
                    snsEntity.Content
                ).apply {
                    (Media_List as MutableList).addAll(snsEntity.Media_List)
                    voiceMedia?.let { (Media_List as MutableList).add(it) }
                }
                showProgressBar()
                SNSManager.sendSNS(
                    post,
                    createActivityProxy(object : RequestCallback<Any>() {
                        override fun onResultOnUiThread(
                            resultCode: Int,
                            resultObject: Any?
                        ) {
                            dismissLoading()
                            // 10000 is the only result code treated as success here. Closing the
                            // success dialog finishes the screen.
                            if (resultCode == ResponseCode.Result_OK) {
                                showSimpleDialogTips(
                                    -1,
                                    R.string.dialog_message_saved,
                                    callback = object :
                                        ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            super.onCloseClick(dialog)
                                            finish()
                                        }
                                    })
                            } else {
                                // The first three failures offer a retry, which calls performClick
                                // on btnPost again. retryCount goes 0→1→2→3 over those failures,
                                // and the fourth failure opens the post-fail save-draft dialog
                                // instead.
                                if (retryCount == 3) {
                                    checkIfNeedSaveSnsDraft(true)
                                } else {
                                    retryCount++
                                    showSimpleTwoButtonsDialog(
                                        R.string.dialog_title_error,
                                        R.string.sns_post_failed,
                                        R.string.dialog_button_cancel,
                                        R.string.dialog_button_retry,
                                        object : ZenvafenStyleDialog.DialogCallback() {
                                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                super.onRightClick(dialog)
                                                btnPost.performClick()
                                            }
                                        })
                                }
                            }
                        }
                    })
                )
            }
        }
    }

    /**
     * Counts retries over every post attempt made on this screen.
     */
    private var retryCount = 0

    /**
     * Copies the draft into snsEntity, picPaths and voiceMedia on the io executor, then updates
     * the UI on the main handler after 60 ms. loadPicBanner then clears media_List and rebuilds it
     * from picPaths, replacing the entries added here.
     */
    private fun restoreDraft(snsDraft: SnsDraft) {
        ThreadPools.ioExecutor.execute {
            if (snsDraft.allowedUserList.isNotEmpty()) {
                (snsEntity.Allow_Uid_List as MutableList).addAll(snsDraft.allowedUserList)
            }

            if (snsDraft.content.isNotEmpty()) {
                snsEntity.Content = snsDraft.content
            }

            var loadPicNum = 0
            for (media in snsDraft.imgMediaList) {
                if (isNonEmptyFile(media.filePath)) {
                    val mediaEntity =
                        SNSMediaEntity(null, media.content, TMessageType.Picture)
                    mediaEntity.localFilePath = media.filePath
                    mediaEntity.parseMediaContent()
                    (snsEntity.Media_List as MutableList).add(mediaEntity)

                    // The slot index advances only for pictures whose file exists, so missing
                    // files leave no gaps in picPaths.
                    picPaths[loadPicNum] = media.filePath
                    loadPicNum++
                }
            }

            snsDraft.recordMedia?.let { media ->
                if (isNonEmptyFile(media.filePath)) {
                    val sm = SNSMediaEntity(null, media.content, TMessageType.Voice)
                    sm.localFilePath = media.filePath
                    sm.parseMediaContent()
                    voiceMedia = sm
                    // The duration comes from the clip's MediaDuration parameter. For example,
                    // "12" gives 12, while a value that is not a number gives 0 and falls back to
                    // reading the length from the audio file.
                    sm.getMediaContentParamValue("MediaDuration")?.let {
                        if (it.isNotEmpty()) {
                            voiceDuration = it.toLongOrNull() ?: 0L
                        }
                    }
                    if (voiceDuration == 0L) {
                        voiceDuration = MediaUtils.getAudioDuration(media.filePath)
                    }
                }
            }

            if (!draftDir.exists()) {
                draftDir.mkdirs()
            }

            ThreadPools.mainExecutor.handler.postDelayed({
                refreshAccessUsers()
                loadPicBanner()
                if (voiceMedia != null) {
                    showVoiceControls()
                }
                if (snsEntity.Content.isNotEmpty()) {
                    // setText fires the text watcher, which writes the trimmed text back into
                    // snsEntity.Content and refreshes the input state.
                    findViewById<EmoticonsEditText>(R.id.et_input).setText(snsEntity.Content)
                }
            }, 60)
        }
    }

    private fun showVoiceControls() {
        findViewById<StatedButton>(R.id.btn_voice_play_mode).visibility = View.VISIBLE
        findViewById<StatedButton>(R.id.btn_voice_delete).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.sns_voice_container).alpha = 1f
        findViewById<TextView>(R.id.btn_record).visibility = View.GONE
        // Shows the seconds followed by a right double quote, so 12 is shown as 12”.
        findViewById<TextView>(R.id.tv_voice_duration).text = "$voiceDuration\u201d"
        updateVoicePlayButton(false)
        refreshInputState()
    }

    /**
     * Rebuilds media_List from the slots each time, keeping only paths that are non-empty files.
     * For example, ["a", "", "b"] with both files present gives two pages and a visible add
     * button. The add button hides when three pictures exist.
     */
    private fun loadPicBanner(currentItem: Int = 0) {
        val items = ArrayList<SNSBannerAdapter.ItemData>()
        val existedPaths = picPaths.filter { path ->
            isNonEmptyFile(path)
        }

        (snsEntity.Media_List as MutableList).clear()

        if (existedPaths.isEmpty()) {
            findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_add_sns_pic).visibility = View.GONE
            findViewById<Button>(R.id.btn_del_sns_pic).visibility = View.GONE
        } else {
            existedPaths.forEach { path ->
                items.add(SNSBannerAdapter.ItemData(File(path), true, false))
                val mediaEntity = SNSMediaEntity(null, null, TMessageType.Picture)
                mediaEntity.localFilePath = path
                (snsEntity.Media_List as MutableList).add(mediaEntity)
            }

            findViewById<ImageButton>(R.id.btn_add_sns_pic_empty).visibility =
                View.GONE

            if (existedPaths.size == 3) {
                findViewById<Button>(R.id.btn_add_sns_pic).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.btn_add_sns_pic).visibility = View.VISIBLE
            }
            findViewById<Button>(R.id.btn_del_sns_pic).visibility = View.VISIBLE
        }
        refreshInputState()

        findViewById<BannerViewPager>(R.id.sns_content_pic_banner).refreshData(items)

        findViewById<BannerViewPager>(R.id.sns_content_pic_banner).setCurrentItem(
            currentItem
        )
    }

    /**
     * Writes the compressed paths into picPaths from startIndex onward. onActivityResult passes
     * the current picture count, so new pictures follow the existing ones.
     */
    private fun compressAndSaveImages(
        fileList: List<String>,
        uriList: List<Uri>,
        startIndex: Int = 0, checkPic: Boolean = false
    ) {
        if (!draftDir.exists()) {
            draftDir.mkdirs()
        }

        if (fileList.isNotEmpty()) {
            val ctx = applicationContext
            ThreadPools.ioExecutor.execute {
                var picIndex = startIndex
                fileList.forEachIndexed { i, path ->
                    val file = FileResolver.toFile(path)
                    // On Android Q and later the matching entry of uriList is used, so uriList
                    // must be at least as long as fileList there. Older versions build a file Uri
                    // instead.
                    val fileUri =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uriList[i] else Uri.fromFile(
                            file
                        )
                    // The target name is "Compressed_" plus the md5 of the source's absolute path,
                    // so picking the same source again reuses an existing non-empty copy and skips
                    // compression.
                    val imgFile = File(
                        draftDir.absolutePath + "/Compressed_" + md5(file!!.absolutePath)
                    )
                    if (!isNonEmptyFile(imgFile.absolutePath)) {
                        imgFile.delete()
                        val compressed = ImageCompressor.Builder(ctx)
                            .setTargetDir(
                                draftDir.absolutePath
                            )
                            .setFilename("Compressed_")
                            .enableCompress(true)
                            .build()
                            .compress(fileUri)
                        // After a successful rename the old path no longer exists, so the delete
                        // removes the output only when the rename failed.
                        compressed.renameTo(imgFile)
                        compressed.delete()
                    }
                    picPaths[picIndex] = imgFile.absolutePath
                    picIndex++
                }

                // Back on the main thread, the banner opens on the first newly added picture.
                ThreadPools.mainExecutor.execute {
                    loadPicBanner(startIndex)
                    if (checkPic)
                        btnPost.isEnabled = false
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 is the value passed at the end of openImagePicker's chain. Request code
        // 200 comes from the access-users contact list.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            val pathList = Matisse.obtainPathResult(data)
            if (pathList.isNotEmpty()) {
                val uris = Matisse.obtainResult(data)
                compressAndSaveImages(pathList, uris ?: emptyList(), snsEntity.Media_List.size)
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK && data != null) {
            val selectedUserStringList: List<String> =
                data.getStringArrayListExtra(IMContactListActivity.extraSelectedSnsUsers)
                    ?: emptyList()

            // The selection replaces the shield and allow lists. An empty selection leaves both
            // lists empty.
            (snsEntity.Shield_Uid_List as MutableList).clear()
            (snsEntity.Allow_Uid_List as MutableList).clear()
            if (selectedUserStringList.isNotEmpty()) {
                (snsEntity.Allow_Uid_List as MutableList).addAll(selectedUserStringList)
            }

            refreshAccessUsers()
        }
    }

    /**
     * The system back key and the toolbar back button share the same save-draft check.
     */
    override fun onBackPressed() {
        if (checkIfNeedSaveSnsDraft()) {
            return
        }
        super.onBackPressed()
    }

    override fun onToolbarLeftButtonClick(v: View) {
        if (checkIfNeedSaveSnsDraft()) {
            return
        }
        super.onToolbarLeftButtonClick(v)
    }

    override fun onSecondTick(remainingSeconds: Int) {
    }

    override fun onRecordStart() {
        // 禁用键盘输入
        if (!findViewById<EmoticonsEditText>(R.id.et_input).text.isNullOrEmpty())
            findViewById<EmoticonsEditText>(R.id.et_input).setText("")
        // The text field and tips are locked until onRecordEnd re-enables them.
        findViewById<EmoticonsEditText>(R.id.et_input).isEnabled = false
        findViewById<TextView>(R.id.tv_sns_input_tips).isEnabled = false
    }

    override fun onRecordCancel() {
        // Re-enabled through the main executor, the same way the playback callbacks update views.
        ThreadPools.mainExecutor.execute {
            findViewById<EmoticonsEditText>(R.id.et_input).isEnabled = true
            findViewById<TextView>(R.id.tv_sns_input_tips).isEnabled = true
        }
    }

    override fun onRecordFinished(filePath: String?, fileSizeBytes: Long, durationSeconds: Long) {
        // The previous clip's file is deleted before the new path is checked, so a new recording
        // replaces the old file on disk.
        if (voiceMedia != null && !voiceMedia!!.localFilePath.isNullOrEmpty()) {
            File(voiceMedia!!.localFilePath).delete()
            voiceDuration = 0
        }

        if (filePath.isNullOrEmpty()) return

        voiceDuration = durationSeconds

        // The new clip carries only its local path, and refreshInputState in showVoiceControls
        // then locks text input.
        voiceMedia = SNSMediaEntity(null, null, TMessageType.Voice)
        voiceMedia?.localFilePath = filePath

        showVoiceControls()
    }

    override fun getOutputPath(): String {
        // Names the file "temp-", then the 14-digit timestamp, a dash, a random UUID and ".amr",
        // inside draftDir.
        return File(draftDir, "temp-" + dateFormat.format(Date()) + "-" + UUID.randomUUID() + ".amr").absolutePath
    }

    override fun initToolbar() {
        super.initToolbar()
        getTitleView()?.setText(R.string.title_edit_sns)

        val radius = UIConfig.Dimens.dp(20.41f)

        // There are three rounded drawables: the normal gradient, the translucent gradient for the
        // pressed state and the flat fill for the disabled state. setSize(-1, radius) makes their
        // height equal to the corner radius.
        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.LINEAR_GRADIENT
            setUseLevel(true)
            colors = intArrayOf(0xff53ba6c.toInt(), 0xff00ab89.toInt())
            orientation = GradientDrawable.Orientation.BOTTOM_TOP
            setSize(-1, radius)
            cornerRadius = radius * 1f
        }

        val gradientDrawableSelect = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.LINEAR_GRADIENT
            setUseLevel(true)
            colors = intArrayOf(0xb38cbc57.toInt(), 0xb300a282.toInt())
            orientation = GradientDrawable.Orientation.BOTTOM_TOP
            setSize(-1, radius)
            cornerRadius = radius * 1f
        }

        val disableDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.LINEAR_GRADIENT
            setUseLevel(true)
            setColor(0xffecf1f4.toInt())
            setSize(-1, radius)
            cornerRadius = radius * 1f
        }

        // btnPost is assigned only when title_button exists. The extra state passed to
        // buildStateDrawable adds the disabled look.
        findViewById<TextView>(R.id.title_button)?.apply {
            buildStateDrawable(
                gradientDrawable,
                gradientDrawableSelect
            ) {
                it.addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    disableDrawable
                )
            }
            val padding = UIConfig.Dimens.dp(14f)
            setHorizontalPadding(padding, padding)
            setTextColorFromBuilder {
                addState(intArrayOf(-android.R.attr.state_enabled), 0xffa9b9c1.toInt())
                addState(intArrayOf(), UIConfig.Colors.textLight)
                build()
            }
            translationX = 22f
            layoutParams.setRightMarginCompat(UIConfig.Dimens.TOOLBAR_TEXT_PADDING)
            layoutParams.setLeftMarginCompat(UIConfig.Dimens.TOOLBAR_TEXT_PADDING)
            textSize = 14.05f
            setTypefaceOrDefault()
            gravity = Gravity.CENTER
            setText(R.string.sns_button_post)
            visibility = View.VISIBLE
            btnPost = this
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Forwards results to EditSNSActivityPermissionsDispatcher after the base class has
        // handled them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    fun requestStoragePermission() {
        // Requests both external-storage permissions together, with null passed for the other two
        // arguments.
        showPermissionDeniedDialog(
            thisActivity!!, null, null,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    fun openImagePicker() {
        // LogMonitor is installed once, 8000 ms after the first picker opens, unless it is already
        // installed.
        if (!LogMonitor.installed) {
            ThreadPools.mainExecutor.handler.postDelayed({
                LogMonitor.install()
            }, 8000L)
        }

        // The picker returns its result under request code 100. The argument 3 - media_List.size
        // is 2 when one picture is already attached.
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP))
            .countable(true)
            .spanCount(3)
            .theme(R.style.Matisse_SnsPickerTheme)
            .maxSelectable(3 - snsEntity.Media_List.size)
            .thumbnailScale(0.85f)
            .crop(false)
            .showSingleMediaType(true)
            .showPreview(true)
            .autoHideToolbarOnSingleTap(true)
            .imageEngine(GlideImageLoader())
            .forResult(100, getString(R.string.picker_max_selected))
    }


    /**
     * Shows a fixed string when the allow list is empty. Otherwise each user appears as a friend's
     * remark name, or else as the default nickname built from contactId or the uid, joined with ",
     * ". For example, "A" and "B" give "A, B", and the result is cut to 300 characters.
     */
    private fun refreshAccessUsers() {
        if (snsEntity.Allow_Uid_List.isEmpty()) {
            findViewById<MySuperTextView>(R.id.tv_access_users).setText(R.string.sns_access_all_friends)
        } else {
            val sb = StringBuffer()
            val por = snsEntity.Allow_Uid_List.size - 1
            snsEntity.Allow_Uid_List.forEachIndexed { index, uidStr ->
                val friend = TSessionManager.getSession(uidStr) as? Friend
                if (friend?.fr_Friend_RemarkName.isNullOrEmpty()) {
                    sb.append(
                        ImUser.getDefaultNickName(
                            friend?.contactId ?: uidStr,
                            friend?.uinfo?.NickName
                        )
                    )
                } else {
                    sb.append(friend!!.fr_Friend_RemarkName)
                }
                if (index < por) {
                    sb.append(", ")
                }
            }
            findViewById<MySuperTextView>(R.id.tv_access_users)
                .setText(sb.substring(0, if (sb.length <= 300) sb.length else 300))
        }
    }

    companion object {
        /**
         * The picked picture paths; the same key as the picker's own result extra, which
         * loadViewAndDataAfterOnCreate reads when there is no saved draft.
         */
        const val KEY_FILE_PATH_ARRAY = "extra_result_selection_path"
    }
}
