/*
 * Views of layout fragment_child_info_usage_explain, looked up by id in the fragment's view, for the screens that import this
 * package (ChildInfoUsageExplainFragment).
 */
package kotlinx.android.synthetic.main.fragment_child_info_usage_explain

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.StatedButton

val Fragment.btn_done: StatedButton
    get() = requireView().findViewById(R.id.btn_done)

val Fragment.btn_return: ImageView
    get() = requireView().findViewById(R.id.btn_return)

val Fragment.fragment_title: TextView
    get() = requireView().findViewById(R.id.fragment_title)

val Fragment.tv_child_info_usage_detail: TextView
    get() = requireView().findViewById(R.id.tv_child_info_usage_detail)
