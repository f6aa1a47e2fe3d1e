/*
 * Views of layout activity_ucsrtc_select_video, looked up by id, for the screens that import this
 * package (UcsrtcSelectVideoActivity).
 */
package kotlinx.android.synthetic.main.activity_ucsrtc_select_video

import android.app.Activity
import android.view.View
import com.jalvifen.zenvafen3.R

val Activity.btn_cancel: View
    get() = findViewById(R.id.btn_cancel)

val Activity.btn_select_google_pixel: View
    get() = findViewById(R.id.btn_select_google_pixel)

val Activity.btn_select_samsung: View
    get() = findViewById(R.id.btn_select_samsung)

val Activity.toolbar_container: View
    get() = findViewById(R.id.toolbar_container)
