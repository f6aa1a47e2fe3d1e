/*
 * A radio group whose RadioButtons may sit anywhere below it (e.g. one per column layout), where
 * android's RadioGroup only manages direct children. Checking one button unchecks the others and
 * reports the new id to the listener; oldCheckedId keeps the id checked before, so a caller can
 * put it back with setCheckWithoutNotify when the change is refused.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton

class SuperRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(group: SuperRadioGroup, checkedId: Int)
    }

    var checkedId = View.NO_ID
        private set

    var oldCheckedId = View.NO_ID
        private set

    private var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var notify = true
    private var protectFromCheckedChange = false

    private val childListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (protectFromCheckedChange || !isChecked) return@OnCheckedChangeListener
        setCheckedId(buttonView.id)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        onCheckedChangeListener = listener
    }

    /** Checks the button with this id without telling the listener. */
    fun setCheckWithoutNotify(id: Int) {
        notify = false
        try {
            check(id)
        } finally {
            notify = true
        }
    }

    fun check(id: Int) {
        if (id == checkedId) return
        val button = if (id == View.NO_ID) null else findViewById<RadioButton>(id)
        if (button == null) {
            setCheckedId(View.NO_ID)
        } else {
            // The button's listener does the rest.
            button.isChecked = true
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        attachButtons(this)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        attachButtons(child)
    }

    private fun attachButtons(view: View) {
        if (view is RadioButton) {
            view.setOnCheckedChangeListener(childListener)
            if (view.isChecked && view.id != checkedId) {
                setCheckedId(view.id)
            }
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) attachButtons(view.getChildAt(i))
        }
    }

    private fun setCheckedId(id: Int) {
        oldCheckedId = checkedId
        checkedId = id
        protectFromCheckedChange = true
        uncheckOthers(this, id)
        protectFromCheckedChange = false
        if (notify) {
            onCheckedChangeListener?.onCheckedChanged(this, id)
        }
    }

    private fun uncheckOthers(view: View, id: Int) {
        if (view is RadioButton) {
            if (view.id != id && view.isChecked) view.isChecked = false
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) uncheckOthers(view.getChildAt(i), id)
        }
    }
}
