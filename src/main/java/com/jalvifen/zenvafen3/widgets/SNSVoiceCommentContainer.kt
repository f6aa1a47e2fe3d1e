/*
 * Shows a voice comment as a rounded bubble between two radio buttons, with a play button, a frame
 * animation, a static first-frame icon and a duration label. The constructor builds the views and
 * loads the shared frame set into the companion if it is still null. applyTheme then picks the
 * green or gray look, records it in highlighted and caches a first-frame drawable per theme.
 * setRecordMedia stores the media, re-selects a radio from the stored speaker setting without
 * notifying the listener, and shows the duration. setPlaying swaps the button icons and starts or
 * ends the animation, whose start and end callbacks hide and reshow the static icon.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton

import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.jalvifen.zenvafen3.R as OBB
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.obb.AppResourceId.GifFrame
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.buildGifFrameSet
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setCheckedStateDrawableRes
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath

class SNSVoiceCommentContainer : RadioGroup, FrameAnimView.FrameAnimListener {
    companion object {
        /** SNS语音消息 的动图 */
        private var sharedAnimData: FrameAnimView.FrameAnim? = null
        /**
         * Generated once for the companion, so every instance uses the same two IDs; selectRadio
         * checks one of them.
         */
        val firstRadioId = View.generateViewId()
        private val secondRadioId = View.generateViewId()
    }

    /**
     * Set by setRecordMedia; read only for the log line in setPlaying and by isSameMedia.
     */
    @set:JvmName("assignRecordMedia")
    var recordMedia: SNSMediaEntity? = null
    /** 背景是否是高亮状态 */
    private var highlighted = false

    /** 手动保存一下已设置的listener, Android原生的方法无法获取 */
    private var checkedChangeListener: RadioGroup.OnCheckedChangeListener? = null

    /**
     * Indexes 0 and 1 are the normal and pressed icons when not playing, and 2 and 3 when playing;
     * setPlaying reads this array while highlighted is true.
     */
    private val startIconIds =
        intArrayOf(OBB.drawable.ic_sns_voice_play,
            OBB.drawable.ic_sns_voice_play_pressed, OBB.drawable.ic_sns_voice_play_green, OBB.drawable.ic_sns_voice_play_green_pressed)
    /**
     * Same index layout as startIconIds, read while highlighted is false.
     */
    private val pauseIconIds =
        intArrayOf(OBB.drawable.ic_sns_voice_comment_play,
            OBB.drawable.ic_sns_voice_comment_play_pressed, OBB.drawable.ic_sns_voice_play_gray, OBB.drawable.ic_sns_voice_play_gray_pressed)

    /** 同一个点开的Icon，仅需要创建一次Drawable*/
    private val frameDrawables = arrayOfNulls<Drawable?>(2)

    // -------------------------------------------------------- UI Components ----------------------------------------------------

    private val firstRadioButton = AppCompatRadioButton(context)
    private val secondRadioButton = AppCompatRadioButton(context)
    /**
     * Its height equals radioSize, and applyTheme derives the corner radius from that height.
     */
    private val bubbleContainer: FrameLayout

    /** 语音播放按钮 */
    val btnPlay: Button
    /**
     * Drawn in the same spot as playIconView; only one of the two is meant to show while the
     * animation runs.
     */
    private val frameAnimView: FrameAnimView
    private val playIconView: View
    private val durationText: TextView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Children are added in the order second radio, bubble, first radio, so in this horizontal
     * group the second radio sits at the start and the first radio at the end.
     */
    init {
        orientation = HORIZONTAL
        firstRadioButton.id = firstRadioId
        secondRadioButton.id = secondRadioId
        // In the layout editor preview, install runs before the AppContextHolder lookups below.
        if (isInEditMode) {
            AppContextHolder.installer.install(context)
        }
        // One size serves as the side of both radio buttons and as the bubble height.
        val radioSize = AppContextHolder.Dimens.dpToPx(29.98f)
        addView(secondRadioButton, radioSize, radioSize)

        this.bubbleContainer = FrameLayout(context)
        // Zero width with weight 1 lets the bubble fill whatever width the two fixed-size radio
        // buttons leave.
        bubbleContainer.layoutParams = LinearLayout.LayoutParams(0, radioSize).apply {
            weight = 1.0f
            setLeftMarginCompat(AppContextHolder.Dimens.dpToPx(14f))
            setRightMarginCompat(AppContextHolder.Dimens.dpToPx(14f))
        }

        btnPlay = Button(context)
        btnPlay.layoutParams = FrameLayout.LayoutParams(AppContextHolder.Dimens.dpToPx(36.89f), AppContextHolder.Dimens.dpToPx(20.33f)).apply {
            setLeftMarginCompat(AppContextHolder.Dimens.dpToPx(6.18f))
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        bubbleContainer.addView(btnPlay)

        this.frameAnimView = FrameAnimView(context)
        frameAnimView.layoutParams = FrameLayout.LayoutParams(AppContextHolder.Dimens.dpToPx(34.57f), AppContextHolder.Dimens.dpToPx(15.21f)).apply {
            gravity = Gravity.CENTER
        }
        bubbleContainer.addView(frameAnimView)

        this.playIconView = ImageView(context).apply {
            // Copies frameAnimView's size and centering, so the static first frame sits exactly
            // where the animation draws.
            layoutParams = FrameLayout.LayoutParams(frameAnimView.layoutParams.width, frameAnimView.layoutParams.height).apply {
                this.gravity = Gravity.CENTER
            }
        }
        bubbleContainer.addView(playIconView)

        this.durationText = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                setRightMarginCompat(AppContextHolder.Dimens.dpToPx(8f))
            }
            textSize = 12.09f
            // The custom font is loaded only outside edit mode; the preview keeps the default
            // typeface.
            if (!isInEditMode) setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
            // Placeholder duration, kept until setRecordMedia writes the real value.
            text = "0\u201d"
        }
        bubbleContainer.addView(durationText)

        addView(bubbleContainer)
        addView(firstRadioButton, radioSize, radioSize)

        // Registers this view for the start and end callbacks that toggle playIconView.
        frameAnimView.autoEndAnim = true
        frameAnimView.setOnAnimListener(this)
        // Only the first instance that finds the package fills sharedAnimData. If the lookup
        // returns null, the field stays null and the next instance tries again. The lookup's
        // second argument is false in edit mode.
        if (sharedAnimData == null) {
            val animPkg =
                AppResourceManifest.getGifFramePackageById(GifFrame.anim_sns_voice.toInt(), !isInEditMode)
            if (animPkg != null) {
                sharedAnimData = FrameAnimView.buildGifFrameSet(context, animPkg)
            }
        }

        if (isInEditMode) {
            // preview for AndroidStudio
            applyTheme(true)
        }
    }

    /**
     * post moves the visibility change onto the view's message queue instead of running it inside
     * the callback.
     */
    override fun onAnimStart() {
        post {
            this@SNSVoiceCommentContainer.playIconView.visibility = GONE
        }
    }

    override fun onAnimEnd() {
        post {
            this@SNSVoiceCommentContainer.playIconView.visibility = VISIBLE
        }
    }

    override fun onFrameDrawn(frameData: FrameAnimView.Frame, frameIndex: Int) {
    }

    // ---------------------------------------------------- Function -----------------------------------------------------

    fun applyTheme(send: Boolean) {
        // send = true selects the green bubble and startIconIds; false selects the white, stroked
        // bubble and pauseIconIds. The flag is stored so later setPlaying calls use the matching
        // icon array.
        this.highlighted = send
        if (send) {
            firstRadioButton.setCheckedStateDrawableRes(
                OBB.drawable.rb_copy_sns_voice_comment_green_first,
                OBB.drawable.rb_copy_sns_voice_comment_green_first_pressed
            )
            secondRadioButton.setCheckedStateDrawableRes(
                OBB.drawable.rb_copy_sns_voice_comment_green_second,
                OBB.drawable.rb_copy_sns_voice_comment_green_second_pressed
            )
            bubbleContainer.let {
                it.setBackgroundCompat(GradientDrawable().apply {
                    this.setColor(0xFF51656F.toInt())
                    shape = GradientDrawable.RECTANGLE
                    // Half the height makes the ends fully round: with a 60 px bubble height, the
                    // radius is 30 px.
                    cornerRadius = it.layoutParams.height / 2f
                })
                // The same layout params persist across calls, so each branch sets its own
                // margins: 14 dp here and 10 dp in the gray branch.
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                val v = AppContextHolder.Dimens.dpToPx(14f)
                params.setLeftMarginCompat(v)
                params.setRightMarginCompat(v)
            }
            btnPlay.createStateDrawableFromRes(startIconIds[0], startIconIds[1])
            val textColor = AppContextHolder.ColorValues.white
            durationText.setTextColor(textColor)

            frameAnimView.setTintColor(textColor)
            frameAnimView.logTag = "SNSFrameAnimView"
            // Builds the drawable only once. It decodes the first frame's file and tints it with
            // the text color. The first frame must be a FileFrameData, and the frame list must not
            // be empty.
            sharedAnimData?.let { animData ->
                if (frameDrawables[0] == null) {
                    frameDrawables[0] = run {
                        val res = this.context.resources
                        val firstFrame = animData.getFrames().first() as FrameAnimView.FileFrame
                        val bitmap = BitmapFactory.decodeFile(firstFrame.getFilePath())
                        val tint = BitmapUtils.tintBitmap(bitmap, textColor)!!
                        BitmapDrawable(res, tint)
                    }
                }
                // When sharedAnimData is null, playIconView keeps whatever background it had.
                playIconView.setBackgroundCompat(frameDrawables[0])
            }

        } else {
            firstRadioButton.setCheckedStateDrawableRes(
                OBB.drawable.rb_copy_sns_voice_comment_gray_first,
                OBB.drawable.rb_copy_sns_voice_comment_gray_first_pressed
            )
            secondRadioButton.setCheckedStateDrawableRes(
                OBB.drawable.rb_copy_sns_voice_comment_gray_second,
                OBB.drawable.rb_copy_sns_voice_comment_gray_second_pressed
            )
            bubbleContainer.let {
                it.setBackgroundCompat(GradientDrawable().apply {
                    this.setColor(AppContextHolder.ColorValues.white)
                    setStroke(AppContextHolder.Dimens.dpToPx(1f), 0xFF51656F.toInt())
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = it.layoutParams.height / 2f
                })
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                val v = AppContextHolder.Dimens.dpToPx(10f)
                params.setLeftMarginCompat(v)
                params.setRightMarginCompat(v)
            }
            btnPlay.createStateDrawableFromRes(pauseIconIds[0], pauseIconIds[1])
            durationText.setTextColor(0xFF51656F.toInt())

            // A zero tint is used for the gray theme, matching the untinted cached frame below.
            frameAnimView.setTintColor(0)
            frameAnimView.logTag = "SNSCommentFrameAnimView"
            sharedAnimData?.let { animData ->
                if (frameDrawables[1] == null) {
                    // Same first-frame decode as the highlighted branch, but without tinting.
                    frameDrawables[1] = run {
                        val res = this.context.resources
                        val firstFrame = animData.getFrames().first() as FrameAnimView.FileFrame
                        val bitmap = BitmapFactory.decodeFile(firstFrame.getFilePath())
                        BitmapDrawable(res, bitmap)
                    }
                }
                playIconView.setBackgroundCompat(frameDrawables[1])
            }
        }
    }

    fun setPlaying(isPlaying: Boolean) {
        LogUtil.info("SNSVoiceCommentContainer", "changePlayState ${recordMedia?._id ?: ""} isPlaying $isPlaying")
        // The array comes from the last applyTheme call. For example, highlighted true with
        // isPlaying true uses startIconIds[2] and [3].
        val theme = if (highlighted) {
            startIconIds
        } else {
            pauseIconIds
        }
        // Made visible on both paths; when an animation starts, onAnimStart hides it again through
        // a posted call.
        playIconView.visibility = VISIBLE
        if (isPlaying) {
            btnPlay.createStateDrawableFromRes(theme[2], theme[3])
            frameAnimView.visibility = VISIBLE
        } else {
            btnPlay.createStateDrawableFromRes(theme[0], theme[1])
            frameAnimView.visibility = GONE
        }

        // If frameAnimView already holds an animation, it is moved to frame 0 rather than started
        // again. Otherwise the shared frame set is started, which requires sharedAnimData to be
        // loaded.
        if (isPlaying) {
            if (frameAnimView.hasAnim()) {
                frameAnimView.stopAtFrame(0)
            } else {
                frameAnimView.startAnim(sharedAnimData!!)
            }
        } else {
            frameAnimView.endAnim()
        }
    }

    fun isSameMedia(recordSNSMediaId: String): Boolean {
        // With no media, the comparison is against the literal "Unknown", so only that exact
        // string returns true.
        return recordSNSMediaId == (recordMedia?._id ?: "Unknown")
    }

    /**
     * Removes the listener before check so the selection made in code does not notify it, then
     * restores it. true selects firstRadioId and false selects secondRadioId.
     */
    fun selectRadio(autoPlayVoiceCommentInSpeaker: Boolean) {
        val originalListener = this.checkedChangeListener
        // Calls super directly so the saved checkedChangeListener is not overwritten with null.
        super.setOnCheckedChangeListener(null)
        if (autoPlayVoiceCommentInSpeaker) {
            check(firstRadioId)
        } else {
            check(secondRadioId)
        }
        // Restores through the override, so the saved copy stays the same listener.
        setOnCheckedChangeListener(originalListener)
    }

    fun setAutoDestroyedFrameAnimViewWorkThreadDelayOnDetachedFromWindow(autoLeakFixerInDebugMode: Boolean) {
        // Passes the flag straight through to frameAnimView.
        this.frameAnimView.setAutoDestroyedDelayOnDetachedFromWindow(autoLeakFixerInDebugMode)
    }

    /**
     * Keeps a copy of the listener because selectRadio needs to restore it after detaching it.
     */
    override fun setOnCheckedChangeListener(listener: RadioGroup.OnCheckedChangeListener?) {
        super.setOnCheckedChangeListener(listener)
        this.checkedChangeListener = listener
    }

    /**
     * Must be called after the view is built. It re-selects the radio every time, even if the
     * media is unchanged.
     */
    fun setRecordMedia(
        recordMedia: SNSMediaEntity?
    ) {
        this.recordMedia = recordMedia
        // Defaults to true when no value is stored, which selects the first radio.
        val autoPlayVoiceCommentInSpeaker =
            AppConfig.get(
                AppConfig.ConfigKey.autoPlayVoiceCommentInSpeaker,
                Boolean::class.java,
                true
            )
        selectRadio(autoPlayVoiceCommentInSpeaker)

        recordMedia?.also { media ->
            media.parseMediaContent()
            // parseMediaContent runs first so the parameter can be read. For example, a
            // MediaDuration of 12 displays as 12 followed by the closing quote mark.
            val duration = media.getMediaContentParamValue("MediaDuration").toInt()
            durationText.text = "$duration\u201d"
        } ?: run {
            durationText.text = "0\u201d"
        }
    }
}
