/*
 * Views of layout activity_device_sms, looked up by id, for the screens that import this
 * package (DeviceSMSListActivity).
 */
package kotlinx.android.synthetic.main.activity_device_sms

import android.app.Activity
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

val Activity.mRefreshLayout: MyEasyRefreshLayout
    get() = findViewById(R.id.mRefreshLayout)

val Activity.mRecyclerView: RecyclerView
    get() = findViewById(R.id.mRecyclerView)

val Activity.id_ivRight: ImageView
    get() = findViewById(R.id.id_ivRight)
