/*
 * Views of layout activity_dev_users, looked up by id, for the screens that import this
 * package (DeviceUsersActivity).
 */
package kotlinx.android.synthetic.main.activity_dev_users

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R

/**
 * Each read calls findViewById again and nothing is cached; the result is cast to the property's
 * declared type, so a layout view of another class fails at that cast.
 */
val Activity.btn_admin_unbound_self: Button
    get() = findViewById(R.id.btn_admin_unbound_self)

val Activity.container_admin: View
    get() = findViewById(R.id.container_admin)

val Activity.line_other_users: View
    get() = findViewById(R.id.line_other_users)

val Activity.rv_dev_users: RecyclerView
    get() = findViewById(R.id.rv_dev_users)

/**
 * tv_admin_ keeps the trailing underscore of its layout id.
 */
val Activity.tv_admin_: TextView
    get() = findViewById(R.id.tv_admin_)

val Activity.tv_other_users: TextView
    get() = findViewById(R.id.tv_other_users)

val Activity.tv_user_relationship: TextView
    get() = findViewById(R.id.tv_user_relationship)
