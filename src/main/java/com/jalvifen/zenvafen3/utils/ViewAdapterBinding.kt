/*
 * Extends i_2 so that a() also calls h with the inherited f, after the superclass work.
 */
package com.jalvifen.zenvafen3.utils

import c5.i_2
import d5.a_2

open class ViewAdapterBinding(viewAdapter: a_2): i_2(viewAdapter) {
    override fun a() {
        super.a()
        h(f)
    }

    override fun c() {
        super.c()
    }
}
