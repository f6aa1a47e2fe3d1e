/*
 * Shows one image full screen on a black window. `onViewCreated` reads a URI string from the
 * fragment arguments under `KEY_IMAGE_URI` and loads it into a `PhotoView`, and the close button
 * dismisses the dialog. Window sizing comes from the base class calling `configureWindow` in
 * `onStart`.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.PhotoView
import com.jalvifen.zenvafen3.widgets.StatedButton

class ScaleImageDisplayDialog : BaseDialogFragment() {
    companion object {
        private const val IMAGE_URI_KEY = "KEY_IMAGE_URI"
    }

    private fun dismissDialog(dailog: ScaleImageDisplayDialog?, v: View?) {
        // Allowing state loss avoids an exception if the close button is tapped after state was
        // saved; a null dialog does nothing.
        dailog?.dismissAllowingStateLoss()
    }

    /**
     * Replaces the base settings entirely: full width and full height with an opaque black
     * background, and no dim amount is set.
     */
    override fun configureWindow() {
        val window = dialog!!.window
        val windowParams = window!!.attributes
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        window.attributes = windowParams
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root's XML layout params are not applied; the window
        // size set in `configureWindow` governs.
        return inflater.inflate(R.layout.dialog_image_preview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, or no URI stored under the key, the image view is left empty.
        arguments?.let { args ->
            args.getString(IMAGE_URI_KEY)?.let { uriString ->
                view.findViewById<PhotoView>(R.id.mDisplayImageView).setImageURI(Uri.parse(uriString))
            }
        }

        val dialog = this
        view.findViewById<StatedButton>(R.id.btn_close).setOnClickListener { v: View? ->
            dismissDialog(dialog, v)
        }

    }
}
