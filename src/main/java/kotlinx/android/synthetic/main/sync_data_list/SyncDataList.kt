/*
 * Views of layout sync_data_list, looked up by id, for the screens that import this
 * package (SyncDataActivity).
 */
package kotlinx.android.synthetic.main.sync_data_list

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.StatedButton

val Activity.btn_done: StatedButton
    get() = findViewById(R.id.btn_done)

val Activity.line_divider: View
    get() = findViewById(R.id.line_divider)

val Activity.rv_dev_list: RecyclerView
    get() = findViewById(R.id.rv_dev_list)

val Activity.rv_sync_type_list: RecyclerView
    get() = findViewById(R.id.rv_sync_type_list)
