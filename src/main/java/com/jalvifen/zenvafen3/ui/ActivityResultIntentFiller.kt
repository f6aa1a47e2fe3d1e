/*
 * Puts two extras on the Intent it receives: the captured path list, and the result of Matisse.obtainResult on
 * the captured intent, stored as a Uri list.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.net.Uri
import com.zhihu.matisse.Matisse
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ActivityResultIntentFiller(
    private val pathList: List<String>,
    private val intent: Intent
) : Lambda<Unit>(1), Function1<Intent, Unit> {
    override fun invoke(it: Intent) {
        it.putStringArrayListExtra("extra_result_selection_path", pathList as ArrayList<String>)
        it.putParcelableArrayListExtra("extra_result_selection", Matisse.obtainResult(intent) as ArrayList<Uri>)
    }
}
