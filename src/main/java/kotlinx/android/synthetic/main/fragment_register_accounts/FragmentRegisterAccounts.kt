/*
 * Views of layout fragment_register_accounts, looked up by id in the fragment's view, for the
 * screens that import this package (ResetPasswordStep1Fragment).
 */
package kotlinx.android.synthetic.main.fragment_register_accounts

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Lookups go through requireView(), which throws IllegalStateException when the fragment has no
 * view, so read these only while its view exists. They extend Fragment, so they do not clash with
 * activity_register's Activity btn_next.
 */
val Fragment.btn_next: StatedButton
    get() = requireView().findViewById(R.id.btn_next)

val Fragment.btn_select_email: TextView
    get() = requireView().findViewById(R.id.btn_select_email)

val Fragment.btn_select_phone: TextView
    get() = requireView().findViewById(R.id.btn_select_phone)

val Fragment.et_user: EditText
    get() = requireView().findViewById(R.id.et_user)

/**
 * line_login_account_input is typed View, so only View members are reachable without a cast.
 */
val Fragment.line_login_account_input: View
    get() = requireView().findViewById(R.id.line_login_account_input)

val Fragment.tv_account_tips: TextView
    get() = requireView().findViewById(R.id.tv_account_tips)

val Fragment.tv_country_code: TextView
    get() = requireView().findViewById(R.id.tv_country_code)
