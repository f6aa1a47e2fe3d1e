/*
 * Views of layout activity_im_chat_background_settings, looked up by id, for the screens that
 * import this package (IMChatBackgroundSettingsActivity).
 */
package kotlinx.android.synthetic.main.activity_im_chat_background_settings

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R

val Activity.mRecyclerView: RecyclerView
    get() = findViewById<RecyclerView>(R.id.mRecyclerView)!!

val Activity.fun_choose_from_photos: View
    get() = findViewById<View>(R.id.fun_choose_from_photos)!!
