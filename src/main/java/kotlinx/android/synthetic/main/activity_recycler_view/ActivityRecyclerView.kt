/*
 * Views of layout activity_recycler_view, looked up by id, for the screens that import this
 * package (CustomTextResponsesActivity).
 */
package kotlinx.android.synthetic.main.activity_recycler_view

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.GifLayout
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

val Activity.mRecyclerView: RecyclerView
    get() = findViewById(R.id.mRecyclerView)

val Activity.mRefreshLayout: MyEasyRefreshLayout
    get() = findViewById(R.id.mRefreshLayout)

val Activity.tips_container: GifLayout
    get() = findViewById(R.id.tips_container)

val Activity.id_ivRight: android.widget.ImageView
    get() = findViewById(R.id.id_ivRight)
