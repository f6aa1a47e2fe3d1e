/*
 * A RequestCallback with no overrides, so every result gets only the base class's handling.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback

class EmptyHolder internal constructor() : RequestCallback<Any>()
