/*
 * Subclass of the happybubble BubbleLayout with JvmOverloads constructors so it can be inflated
 * from XML. It adds no behaviour.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import com.xujiaji.happybubble.BubbleLayout

class MyBubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defAttrStyle: Int = 0) :
    BubbleLayout(context, attrs, defAttrStyle) {

}
