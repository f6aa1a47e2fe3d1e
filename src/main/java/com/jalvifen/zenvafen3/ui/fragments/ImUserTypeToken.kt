/*
 * Declares an empty RequestCallback subclass fixed to ImUser, with no overridden members.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.entity.ImUser

class ImUserTypeToken internal constructor() : RequestCallback<ImUser>()
