package com.jalvifen.zenvafen3.business

import com.lorrerel.java.memoryleakfixer.InnerClassHelper

object LeakCleaner {
    /**
     * 清理目标对象持有的引用
     */
    fun clearReferences(target: Any?) {
        clearSyntheticFields(target)
    }

    /**
     * 将目标对象中非基本类型、非 String 的合成字段置空，以断开内部类对外部对象的引用
     */
    private fun clearSyntheticFields(target: Any?) {
        if (target == null) return
        val fields = InnerClassHelper.getSyntheticFields(target.javaClass)
        fields?.forEach { field ->
            try {
                if (!field.type.isPrimitive && field.type != String::class.java) {
                    field.isAccessible = true
                    field.set(target, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
