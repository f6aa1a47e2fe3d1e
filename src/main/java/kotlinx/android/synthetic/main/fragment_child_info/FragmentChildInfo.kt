/*
 * Views of layout fragment_child_info, looked up by id, for the screens that import this
 * package (ChildInfoActivity).
 */
package kotlinx.android.synthetic.main.fragment_child_info

import android.app.Activity
import android.widget.ImageView
import android.widget.ListView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.MySuperTextView

val Activity.lv_child_info: ListView
    get() = findViewById(R.id.lv_child_info)

val Activity.id_ivRight: ImageView
    get() = findViewById(R.id.id_ivRight)

val Activity.headsContainer: MySuperTextView?
    get() = findViewById(R.id.headsContainer)
