/*
 * Views of layout sms_history_activity, looked up by id, for the screens that import this
 * package (DeviceSMSChatHistoryActivity).
 */
package kotlinx.android.synthetic.main.sms_history_activity

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

val Activity.mRefreshLayout: MyEasyRefreshLayout
    get() = findViewById(R.id.mRefreshLayout)

val Activity.mRecyclerView: RecyclerView
    get() = findViewById(R.id.mRecyclerView)
