/*
 * Views of layout activity_im_chat_background_settings, looked up by id, for the screens that
 * import this package (IMChatBackgroundSettingsActivity).
 */
package kotlinx.android.synthetic.main.activity_im_chat_background_settings

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R

val Activity.mRecyclerView: RecyclerView
    get() = findViewById<RecyclerView>(R.id.mRecyclerView)!!
