/*
 * Hosts subclass-supplied content in a bottom sheet dialog. onCreateView inflates a wrapper
 * layout, attaches a BottomSheetBehavior to its bottom_sheet frame, and adds the view returned by
 * createContentView into that frame. The behavior's callback dismisses the dialog once the sheet
 * is hidden, and hideable follows the cancelable flag, so a non-cancelable dialog cannot be
 * dragged away. A height requested before the views exist is kept in sheetHeight and applied
 * during onCreateView. The window is stretched to full width and anchored to the bottom, and
 * back-key releases are routed to onBackPressed.
 */
package com.ralrafen.ui.view

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralrafen.R

abstract class BottomSheetDialogFragment : AppCompatDialogFragment() {
    private lateinit var behavior: BottomSheetBehavior<*>

    private var containerView: ViewGroup? = null
    private var bottomSheet: FrameLayout? = null
    private var contentView: View? = null

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * -1 means no height has been requested yet; any other value is replayed onto the sheet when
     * the view is created.
     */
    private var sheetHeight: Int = -1
    /**
     * Held apart from behavior so the flag has a value before behavior is created; onCreateView
     * copies it into the behavior.
     */
    private var hideable = true

    private var bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Hiding the sheet by dragging or by code closes the whole dialog, so no empty dimmed
            // window is left on screen.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        containerView = inflater.inflate(R.layout.bottom_sheet_layout, container) as ViewGroup
        bottomSheet = containerView?.findViewById(R.id.bottom_sheet)

        // from() looks up the BottomSheetBehavior in the frame's CoordinatorLayout params and
        // throws if there is none, so the layout must declare it.
        behavior = BottomSheetBehavior.from(bottomSheet!!).apply {
            setBottomSheetCallback(bottomSheetCallback)
            isHideable = hideable
        }

        contentView = createContentView(inflater, containerView!!)

        bottomSheet?.addView(contentView)

        // Reapplies a height that was stored while bottomSheet did not yet exist and
        // setSheetHeight could only record it.
        if (sheetHeight != -1) {
            setSheetHeight(sheetHeight)
        }

        applyWindowStyle() // ✅ Apply width/height/gravity
        updatePeekHeight() // ✅ Set proper peek height
        setupKeyListener()

        return containerView
    }

    private fun applyWindowStyle() {
        dialog?.window?.apply {

            setBackgroundDrawable(GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(0xFFFDFDFD.toInt())
            })

            decorView.setPadding(0, 0, 0, 0) // ✅ remove white space

            val layoutParams = attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = layoutParams

            setGravity(Gravity.BOTTOM) // ✅ align to bottom
            setWindowAnimations(R.style.DialogAnimation)
        }
    }

    private fun updatePeekHeight() {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // Peek height is set to the full display height in pixels, so the sheet opens at its whole
        // laid-out height and not partly collapsed. On a 1920-pixel display, peekHeight becomes
        // 1920.
        behavior.peekHeight = displayMetrics.heightPixels
    }

    fun setSheetHeight(height: Int) {
        sheetHeight = height
        // When bottomSheet is still null, both writes are skipped and only the stored sheetHeight
        // keeps the request.
        bottomSheet?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheet?.layoutParams?.height = height
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup): View

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // behavior is touched only when the flag actually changes. With cancelable false, the
        // sheet cannot be hidden, so dragging it down never reaches STATE_HIDDEN and never
        // dismisses it.
        if (hideable != cancelable) {
            hideable = cancelable
            if (::behavior.isInitialized) behavior.isHideable = cancelable
        }
    }

    private fun setupKeyListener() {
        // The lambda's result tells the dialog whether the key was consumed. Only a back-key
        // release for which onBackPressed returns true is consumed. Key-down events and a false
        // result fall through to the dialog's normal cancel handling.
        dialog?.setOnKeyListener { _, keyCode, event ->
            keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                    event.action == android.view.KeyEvent.ACTION_UP &&
                    onBackPressed()
        }
    }

    /**
     * Returning false leaves the back key to the dialog's default handling; subclasses return true
     * to keep the dialog open.
     */
    open fun onBackPressed(): Boolean = false

    open fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
