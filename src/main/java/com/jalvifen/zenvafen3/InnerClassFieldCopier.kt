/*
 * Uses reflection to copy named field values from a wrapped inner-class instance onto the helper
 * object that wraps it. Fields are looked up on the wrapped object's superclass, or on its own
 * class when that superclass is Any. Other inputs are ignored.
 */
package com.jalvifen.zenvafen3

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.zenvafen.timsdk.LogSink

class InnerClassFieldCopier : LogSink {

    override fun write(proxyClassInstance: Any, vararg fields: String) {
        val logcat = proxyClassInstance as? InnerClassHelper.InnerClassTarget<*> ?: return
        val raw = logcat.innerClassInstance ?: return
        val sup = raw.javaClass.superclass
        val superclass = if (sup == Any::class.java || sup == null) raw.javaClass else sup
        for (field in fields) {
            val javaField = JavaReflectUtils.getField(superclass, field)
            javaField?.set(logcat, javaField.get(raw))
        }
    }

}
