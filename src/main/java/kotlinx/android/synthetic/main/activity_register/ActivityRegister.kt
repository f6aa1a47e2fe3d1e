/*
 * Views of layout activity_register, looked up by id, for the screens that import this package
 * (RegisterActivity).
 */
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Each read repeats findViewById on the activity's content view, so these properties work only
 * after setContentView has inflated activity_register.
 */
val Activity.btn_get_verification_code: StatedButton
    get() = findViewById(R.id.btn_get_verification_code)

val Activity.btn_next: StatedButton
    get() = findViewById(R.id.btn_next)

val Activity.et_name: EditText
    get() = findViewById(R.id.et_name)

val Activity.et_email: EditText
    get() = findViewById(R.id.et_email)

/**
 * et_phone_code is typed TextView, unlike the other et_ fields, so only TextView members are
 * available on it.
 */
val Activity.et_phone_code: TextView
    get() = findViewById(R.id.et_phone_code)

val Activity.et_phone: EditText
    get() = findViewById(R.id.et_phone)

val Activity.et_password: EditText
    get() = findViewById(R.id.et_password)

val Activity.et_password_again: EditText
    get() = findViewById(R.id.et_password_again)

val Activity.et_input_verification_code: EditText
    get() = findViewById(R.id.et_input_verification_code)

val Activity.tv_birth: TextView
    get() = findViewById(R.id.tv_birth)

val Activity.tv_remain_time: TextView
    get() = findViewById(R.id.tv_remain_time)

/**
 * headsContainer is a plain View here; the fragment_child_info package declares a property of the
 * same name typed MySuperTextView?, so the import decides which lookup applies.
 */
val Activity.headsContainer: View
    get() = findViewById(R.id.headsContainer)
