/*
 * Function object that saves the shared RegisterData instance when invoked.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.entity.RegisterData

object SaveRegisterDataAction : () -> Unit {
    override fun invoke() {
        RegisterData.getInstance().save()
    }
}
