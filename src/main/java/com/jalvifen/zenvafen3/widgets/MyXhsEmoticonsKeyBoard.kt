/*
 * A chat input bar built on AutoHeightLayout, which reports the soft keyboard popping up, closing
 * and changing height. It combines a text field, a voice/text toggle, a send button and a
 * FuncLayout panel that holds the emoticon pager and a multimedia view. Init inflates the layout,
 * finds the views, registers the emoticon panel, and then wires this instance in as click,
 * back-key, page and func-change listener before setupListeners attaches the text handling. The
 * send button's tag holds a Boolean "has text" flag that afterTextChanged, OnSoftPop and
 * resetSendButton all read to choose its background. Back presses pass state through
 * onBackKeyClick, dispatchKeyEventPreIme and dispatchKeyEvent, so that pressing back closes open
 * panels instead of leaving the screen.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.setDefaultPadding

import sj.keyboard.utils.EmoticonsKeyboardUtils

import sj.keyboard.adpater.PageSetAdapter
import sj.keyboard.data.PageSetEntity
import sj.keyboard.widget.AutoHeightLayout
import sj.keyboard.widget.EmoticonsEditText
import sj.keyboard.widget.EmoticonsFuncView
import sj.keyboard.widget.EmoticonsIndicatorView
import sj.keyboard.widget.FuncLayout

/**
 * One instance serves as the listener for its own clicks, for the pager's indicator callbacks, for
 * the edit text's back key and for FuncLayout panel switches.
 */
class MyXhsEmoticonsKeyBoard(
    context: Context, attrs: AttributeSet
) : AutoHeightLayout(context, attrs),
    View.OnClickListener,
    EmoticonsFuncView.OnEmoticonsPageViewListener,
    EmoticonsEditText.OnBackKeyClickListener,
    FuncLayout.OnFuncChangeListener {

    /**
     * Called with true from showInputBox and with false from hideInputBox.
     */
    interface OnInputBoxVisibleListener {
        fun onInputBoxVisibilityChanged(visible: Boolean)
    }

    /**
     * Called with true at the end of OnSoftPop and with false at the end of OnSoftClose.
     */
    interface OnKeyboardChangedListener {
        fun onKeyboardStateChanged(isOpen: Boolean)
    }

    /** 基本控件 */
    protected var mBtnVoiceOrText: Button? = null
    protected var mBtnVoice: Button? = null
    /**
     * A StatedButton, so resetApplied can be called before each background change; its tag carries
     * the Boolean text flag.
     */
    protected var mBtnSend: StatedButton? = null
    protected var mBtnFace: Button? = null
    protected var mBtnMultimedia: Button? = null
    protected var mEtChat: EmoticonsEditText? = null
    protected var mRlInput: RelativeLayout? = null

    /**
     * Holds the panels keyed by FUNC_KEY_FACE and FUNC_KEY_MULTIMEDIA; whether it is shown decides
     * how back presses are handled.
     */
    protected var mLyKvml: FuncLayout? = null
    protected var mEmoticonsIndicatorView: EmoticonsIndicatorView? = null
    protected var mEmoticonsFuncView: EmoticonsFuncView? = null

    val btnVoiceOrText: Button?
        get() = mBtnVoiceOrText
    val btnVoice: Button?
        get() = mBtnVoice
    /**
     * Exposes the StatedButton only as a plain Button.
     */
    val btnSend: Button?
        get() = mBtnSend
    val multimediaButton: Button?
        get() = mBtnMultimedia
    val etChat: EmoticonsEditText?
        get() = mEtChat
    val funcLayout: FuncLayout?
        get() = mLyKvml
    val emoticonsIndicatorView: EmoticonsIndicatorView?
        get() = mEmoticonsIndicatorView
    val emoticonsFuncView: EmoticonsFuncView?
        get() = mEmoticonsFuncView

    /**
     * Resolved once in init as the parent group of R.id.inputLayout.
     */
    val inputKeyBoardLayout: ViewGroup

    /**
     * Set by onBackKeyClick when it closes panels, then cleared by the next back event in
     * dispatchKeyEvent, which it consumes.
     */
    protected var mDispatchKeyEventPreImeLock = false

    /**
     * Updated by emoticonSetChanged each time the pager moves to another emoticon set.
     */
    var currentPageSetEntity: PageSetEntity<*>? = null

    private var onKeyboardChangedListener: OnKeyboardChangedListener? = null

    fun setOnKeyboardChangedListener(l: OnKeyboardChangedListener) {
        this.onKeyboardChangedListener = l
    }

    /** 基础监听 */

    private var onInputBoxVisibleListener: OnInputBoxVisibleListener? = null

    /**
     * Forwards to FuncLayout and does nothing if ly_kvml was not found.
     */
    fun addKeyBoardListener(l: FuncLayout.OnFuncKeyBoardListener) {
        mLyKvml?.addOnKeyBoardListener(l)
    }

    init {
        // Must run first, because every findViewById below searches the views it inflates.
        View.inflate(context, R.layout.view_keyboard, this)

        // The !! throws during construction if getParentGroup returns null.
        inputKeyBoardLayout = findViewById<View>(R.id.inputLayout).getParentGroup()!!

        /** 找到控件 */
        mBtnVoiceOrText = findViewById(R.id.btn_voice_or_text)
        mRlInput = findViewById(R.id.rl_input)
        mEtChat = findViewById(R.id.et_chat)
        mBtnFace = findViewById(R.id.btn_face)
        mBtnVoice = findViewById(R.id.btn_voice)
        mBtnSend = findViewById(R.id.btn_send)
        mLyKvml = findViewById(R.id.ly_kvml)
        mBtnMultimedia = findViewById(R.id.btn_multimedia)

        /** 添加表情面板（初始） */
        mLyKvml?.addFuncView(
            FUNC_KEY_FACE,
            View.inflate(context, R.layout.view_funcview, null)
        )

        // Looked up after addFuncView, so the search also covers the views of the panel just
        // added.
        mEmoticonsIndicatorView = findViewById(R.id.viewPagerIndicator)
        mEmoticonsFuncView = findViewById(R.id.viewPager)

        mBtnFace?.let {
            it.setDefaultPadding(10)
        }

        mBtnVoiceOrText?.setOnClickListener(this)
        mBtnFace?.setOnClickListener(this)
        mBtnMultimedia?.setOnClickListener(this)

        mEtChat?.setOnBackKeyClickListener(this)
        
        // Starts as false, meaning no text; later checks compare the tag with true, so any
        // non-Boolean value counts as false.
        mBtnSend?.tag = false

        mEmoticonsFuncView?.setOnIndicatorListener(this)
        mLyKvml?.setOnFuncChangeListener(this)

        // -------------------------
        // 最后安装事件
        // -------------------------
        setupListeners()
    }

    /**
     * A shown voice button means voice mode: the toggle shows the keyboard icon and send is
     * hidden. Otherwise the toggle shows the voice icon and send is visible. isShown also needs
     * every ancestor to be visible.
     */
    private fun updateVoiceButtonState() {
        mBtnVoice?.let { voice ->
            if (voice.isShown) {
                mBtnVoiceOrText?.setBackgroundResource(R.drawable.keyboard_icon)
                mBtnSend?.visibility = View.GONE
            } else {
                mBtnVoiceOrText?.setBackgroundResource(R.drawable.btn_voice_keyboard_icon)
                mBtnSend?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * When textWasEmpty is true, the button is switched to send_shape once and only if its tag is
     * not already true. Otherwise the flag and background are recomputed from the current text,
     * for example "" gives tag false and btn_send_shape.
     */
    private fun resetSendButton() {
        mBtnSend?.let { btn ->
            if (textWasEmpty) {
                if (btn.tag != true) {
                    btn.tag = true
                    btn.resetApplied()
                    btn.setBackgroundResource(R.drawable.send_shape)
                }
            } else {
                // The !! throws if et_chat is missing.
                val text = mEtChat!!.text
                val hasText = !(text == null || text.isEmpty())
                btn.tag = hasText
                btn.resetApplied()
                btn.setBackgroundResource(
                    if (hasText) R.drawable.send_shape else R.drawable.btn_send_shape
                )
                android.util.Log.w("Test", "resetSendButton false")
            }
        }
    }

    /**
     * Clears textWasEmpty first, so resetSendButton inside hideAllPanels recomputes the button
     * from the text.
     */
    fun resetAndHidePanels() {
        textWasEmpty = false
        hideAllPanels()
    }

    fun showInputBox() {
        mRlInput?.visibility = View.VISIBLE
        mBtnVoice?.visibility = View.GONE

        mBtnSend?.visibility = View.VISIBLE

        onInputBoxVisibleListener?.onInputBoxVisibilityChanged(true)
    }

    /**
     * Closes the keyboard and panels before hiding send and notifying the listener.
     */
    private fun hideInputBox() {
        mRlInput?.visibility = View.GONE
        mBtnVoice?.visibility = View.VISIBLE

        hideAllPanels()

        mBtnSend?.visibility = View.GONE
        onInputBoxVisibleListener?.onInputBoxVisibilityChanged(false)
    }

    /**
     * Written by OnSoftPop, resetAndHidePanels and both back paths; read only by resetSendButton.
     */
    private var textWasEmpty = false

    /**
     * If FuncLayout was showing only the soft keyboard, everything is closed; otherwise a panel
     * stays open and onFuncChange refreshes the toggle icon.
     */
    override fun OnSoftClose() {
        super.OnSoftClose()
        mLyKvml?.let {
            if (it.isOnlyShowSoftKeyboard) {
                hideAllPanels()
            } else {
                onFuncChange(it.currentFuncKey)
            }
        }
        onKeyboardChangedListener?.onKeyboardStateChanged(false)
    }

    override fun OnSoftPop(height: Int) {
        super.OnSoftPop(height)

        // onFuncChange ignores its key, so Int.MIN_VALUE just triggers updateVoiceButtonState.
        mLyKvml?.setVisibility(true)
        onFuncChange(Int.MIN_VALUE)

        // Cleared so that a later resetSendButton recomputes from the text instead of forcing
        // send_shape.
        textWasEmpty = false

        // The tag picks the background: true gives send_shape, and false or unset gives
        // btn_send_shape.
        mBtnSend?.apply {
            resetApplied()
            if (tag == true) {
                setBackgroundResource(R.drawable.send_shape)
            } else {
                setBackgroundResource(R.drawable.btn_send_shape)
            }
        }

        onKeyboardChangedListener?.onKeyboardStateChanged(true)
    }

    /**
     * When the lock is set, or FuncLayout is shown, the back event is consumed after textWasEmpty
     * is recorded as "edit text shown and non-empty". Every other key goes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {

            // 如果是 preIme 拦截的那次返回
            if (mDispatchKeyEventPreImeLock) {

                // For example, with "hi" typed in a visible field, textWasEmpty becomes true, so
                // the next resetSendButton keeps send_shape.
                mEtChat?.let { edit ->
                    val text = edit.text
                    textWasEmpty = edit.isShown && !(text == null || text.isEmpty())
                }

                // Cleared so that only one back event is swallowed for each lock set by
                // onBackKeyClick.
                mDispatchKeyEventPreImeLock = false
                return true   // ⭐ 阻止系统默认返回行为
            }

            // ====== 面板打开但未 preIme 拦截（软键盘关闭或普通返回） ======
            if (mLyKvml?.isShown == true) {

                // Panels are hidden before textWasEmpty is recorded, so resetSendButton here uses
                // the value from earlier.
                hideAllPanels()

                mEtChat?.let { edit ->
                    val text = edit.text
                    textWasEmpty = edit.isShown && !(text == null || text.isEmpty())
                }

                return true     // ⭐ 不进入 super
            }

            // ====== 普通返回（系统默认处理）======
            return super.dispatchKeyEvent(event)
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Reflects only the most recent pre-IME event; onBackKeyClick acts only when that event was
     * back.
     */
    private var backKeyPressed = false

    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        backKeyPressed = (event?.keyCode == KeyEvent.KEYCODE_BACK)
        return super.dispatchKeyEventPreIme(event)
    }

    /**
     * Keeps the set the pager now shows, for reading through currentPageSetEntity.
     */
    override fun emoticonSetChanged(pageSetEntity: PageSetEntity<*>?) {
        currentPageSetEntity = pageSetEntity
    }

    /**
     * Runs when the edit text reports back. If a panel is open, it sets the lock and closes the
     * panels.
     */
    override fun onBackKeyClick() {
        if (!backKeyPressed) return

        // 面板打开时关闭面板，并由 dispatchKeyEvent 拦截本次返回
        if (mLyKvml?.isShown == true) {
            // The lock is set before hiding, so the back event that dispatchKeyEvent sees next is
            // consumed.
            mDispatchKeyEventPreImeLock = true
            hideAllPanels()
        }
    }

    /**
     * 初始化监听：输入框触摸与文字变化
     */
    protected fun setupListeners() {

        // Called once from init; each extra call would add a second TextWatcher.
        mEtChat?.apply {

            // ---- 首次点击输入框的处理 ----
            setOnTouchListener { v, event ->

                val et = mEtChat ?: return@setOnTouchListener false
                // Restores focusability on touch when the field lacks focus; returning false still
                // lets the edit text handle the touch.
                if (!et.isFocused) {
                    et.isFocusable = true
                    et.isFocusableInTouchMode = true
                }

                false   // 让系统继续处理输入行为
            }

            // ---- 监听文字发生变化 ----
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p: CharSequence, s: Int, c: Int, a: Int) {}
                override fun onTextChanged(p: CharSequence, s: Int, b: Int, c: Int) {}

                // Empty text resets the tag to false with btn_send_shape. Non-empty text sets the
                // tag to true with send_shape only on the change from not-true, so each further
                // character leaves the background alone.
                override fun afterTextChanged(s: Editable) {
                    val btn = mBtnSend ?: return

                    if (s.isEmpty()) {
                        btn.tag = false
                        android.util.Log.w("Test", "afterTextChanged false")
                        btn.resetApplied()
                        btn.setBackgroundResource(R.drawable.btn_send_shape)
                        android.util.Log.w("Test", "输入框清空")
                    } else {
                        if (btn.tag != true) {
                            btn.tag = true
                            btn.resetApplied()
                            btn.setBackgroundResource(R.drawable.send_shape)
                        }
                    }
                }
            })
        }
    }

    /**
     * Hides the keyboard and all panels, then updates the send button from textWasEmpty or the
     * text.
     */
    fun hideAllPanels() {
        EmoticonsKeyboardUtils.hideKeyboard(this)
        mLyKvml?.hideAllFuncView()
        resetSendButton()
    }

    fun setAdapter(adapter: PageSetAdapter?) {
        mEmoticonsFuncView?.setAdapter(adapter)
    }

    fun setOnInputBoxVisibleListener(l: OnInputBoxVisibleListener?) {
        this.onInputBoxVisibleListener = l
    }

    /**
     * Refuses focus while the host activity is finishing.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return if (EmoticonsKeyboardUtils.isActivityFinishing(InnerClassHelper.getActivityFromContext( context) )) {
            false
        } else {
            super.requestFocus(direction, previouslyFocusedRect);
        }
    }

    /**
     * Drops child focus requests while the host activity is finishing.
     */
    override fun requestChildFocus(child: View, focused: View) {
        if (!EmoticonsKeyboardUtils.isActivityFinishing(InnerClassHelper.getActivityFromContext(context))) {
            super.requestChildFocus(child, focused)
        }
    }

    override fun onClick(view: View?) {
        if (view == null) return

        if (view === mBtnVoiceOrText) {

            // A shown input row means text mode, so this branch switches to voice; the !! throws
            // if rl_input is missing.
            if (mRlInput!!.isShown) {
                //展开语音
                mBtnVoiceOrText!!.setBackgroundResource(R.drawable.keyboard_icon)
                ( mBtnVoiceOrText as? StatedButton )?.resetApplied()
                hideInputBox()
            } else {
                //展开键盘
                showInputBox()
                mBtnVoiceOrText?.setBackgroundResource(R.drawable.btn_voice_keyboard_icon)
                ( mBtnVoiceOrText as? StatedButton )?.resetApplied()
                // The keyboard opens after the input row is made visible.
                EmoticonsKeyboardUtils.showKeyboard(mEtChat)
            }

        } else if (view === mBtnFace) {
            toggleFuncView(FUNC_KEY_FACE)

        } else if (view === mBtnMultimedia) {
            toggleFuncView(FUNC_KEY_MULTIMEDIA)
        }
    }

    /**
     * Shows the input row first, so a panel opened from voice mode comes with the text field.
     * isSoftKeyboardPop lets FuncLayout choose how to switch away from the keyboard.
     */
    protected fun toggleFuncView(key: Int) {
        showInputBox()
        mLyKvml?.toggleFuncView(key, isSoftKeyboardPop, mEtChat)
    }

    /**
     * The cast throws if FuncLayout's parameters are not RelativeLayout.LayoutParams; assigning
     * them again applies the new height.
     */
    protected fun setFuncViewHeight(height: Int) {
        mLyKvml?.apply {
            layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                this.height = height
            }
        }
    }

    /**
     * Only the toggle and send button state is refreshed, whatever the key.
     */
    override fun onFuncChange(key: Int) {
        updateVoiceButtonState()
    }

    /**
     * Keeps the panel height matched to the last reported soft keyboard height.
     */
    override fun onSoftKeyboardHeightChanged(height: Int) {
        mLyKvml?.updateHeight(height)
    }

    /**
     * Forwards page movement to the indicator.
     */
    override fun playBy(position: Int, amount: Int, pageSetEntity: PageSetEntity<*>?) {
        mEmoticonsIndicatorView?.playBy(position, amount, pageSetEntity)
    }

    override fun playTo(position: Int, pageSetEntity: PageSetEntity<*>?) {
        mEmoticonsIndicatorView?.playTo(position, pageSetEntity)
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
    }

    /* -----------------------------------
       companion
       ----------------------------------- */
    companion object {

        /**
         * Negative keys, distinct from the Int.MIN_VALUE that OnSoftPop passes to onFuncChange.
         */
        private const val FUNC_KEY_FACE = -1
        private const val FUNC_KEY_MULTIMEDIA = -2
    }
}
