/*
 * Views of layout activity_test, looked up by id, for the screens that import this
 * package (TestActivity).
 */
package kotlinx.android.synthetic.main.activity_test

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import com.jalvifen.zenvafen3.R

val Activity.text_result_api: TextView
    get() = findViewById(R.id.text_result_api)

val Activity.tv_test_afont: TextView
    get() = findViewById(R.id.tv_test_afont)

val Activity.webView: WebView
    get() = findViewById(R.id.webView)
