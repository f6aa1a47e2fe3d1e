/*
 * ListView adapter that shows each string as a dash-bulleted row in the given color, pixel text
 * size and regular font. Each row is built in code on first use as a horizontal LinearLayout
 * holding a dash TextView and a body TextView. Recycled rows are reused as they are and only the
 * body text is rebound, so styling is applied once per row.
 */
package com.jalvifen.zenvafen3.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.setTextSizePx
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath

internal class BulletListAdapter(
    private val items: List<String>,
    private val listView: ListView,
    private val textColor: Int,
    private val textSize: Float
) : BaseAdapter() {
    override fun getCount(): Int = items.size

    override fun getItem(pos: Int): Any = items[pos]

    override fun getItemId(pos: Int): Long = pos.toLong()

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
        // A non-null convertView must be a row built below, because the body is read from child
        // index 1.
        var row = convertView as ViewGroup?
        if (row == null) {
            row = LinearLayout(listView.getContext())
            row.setOrientation(LinearLayout.HORIZONTAL)
            row.setLayoutParams(
                AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
                )
            )

            val bulletView = TextView(row.getContext())
            bulletView.setTextColor(textColor)
            bulletView.setTextSizePx(textSize)
            bulletView.setTypefaceFromPath(AppContextHolder.FontNames.regularFont)
            bulletView.setText("- ")
            row.addView(
                bulletView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            val textView = TextView(row.getContext())
            textView.setTextColor(textColor)
            textView.setTextSizePx(textSize)
            textView.setTypefaceFromPath(AppContextHolder.FontNames.regularFont)
            textView.setGravity(Gravity.LEFT or Gravity.TOP)
            textView.setLineSpacing(0.0f, 1.05f)
            // MATCH_PARENT width lets the body fill the space after the dash, so its wrapped lines
            // stay indented past the bullet.
            row.addView(
                textView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Index 0 is the fixed dash and index 1 the body, for both new and recycled rows.
        val inner = row.getChildAt(1) as TextView
        inner.setText(getItem(pos).toString())
        return row
    }
}
