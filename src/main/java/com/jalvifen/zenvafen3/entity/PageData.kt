/*
 * Pairs a Long total with an optional list of Parcelable items.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcelable

class PageData<T : Parcelable>(var total: Long = 0, var items: List<T>? = null)
