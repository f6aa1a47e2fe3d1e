/*
 * Takes an ImUser result, hands it back through contact.element to whoever holds that ref, and
 * caches a non-null user in thisRun.imUserCache under its _id.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.ImUser
import kotlin.jvm.internal.Ref

internal class ContactInfoResultHandler(private val contact: Ref.ObjectRef<ImUser?>, private val thisRun: TimSdk.Companion) : (ImUser?) -> Unit {

    override fun invoke(result: ImUser?) {
        contact.element = result

        if (result != null) {
            thisRun.imUserCache.put(result._id, result)
        }
    }
}
