/*
 * Binds one folder row per cursor row in a RecyclerView and marks the row at selectedPosition as
 * chosen. onBindViewHolder reads each row as an Album, sets its label and selection marks, then
 * loads a cover through the global image engine or falls back to the themed placeholder. A click
 * goes to the holder, which first reports the position to itemClickListener, then updates
 * selectedPosition and redraws the marks on the visible rows directly, rebinding only the row
 * selected before. The class is open so subclasses can change the layout and label while reusing
 * the holder and placeholder.
 */
package com.ralrafen.ui

import android.content.Context
import com.ralrafen.R
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zhihu.matisse.internal.entity.Album
import com.zhihu.matisse.internal.ui.adapter.RecyclerViewCursorAdapter
import com.zhihu.matisse.internal.ui.widget.CheckRadioView

import com.zhihu.matisse.internal.entity.SelectionSpec

open class FolderMediaAdapter(private val context: Context, var selectedPosition: Int) :
    RecyclerViewCursorAdapter<FolderMediaAdapter.FolderViewHolder>(null) {

    /**
     * Read once from the theme's item_placeholder attribute; the theme must supply it, since the
     * !! throws when it resolves to no drawable.
     */
    protected val placeholder: Drawable
    var itemClickListener: OnItemClickListener? = null

    init {
        val typedArray: TypedArray = context.theme.obtainStyledAttributes(intArrayOf(R.attr.item_placeholder))
        placeholder = typedArray.getDrawable(0)!!
        typedArray.recycle()
    }

    override fun onBindViewHolder(holder: FolderViewHolder, cursor: Cursor) {
        val album = Album.valueOf(cursor)
        // The label is the display name followed by album.getCount() in parentheses, for example "Camera"
        // and 12 give "Camera(12)".
        holder.nameView.text = album.getDisplayName(holder.nameView.context) + "(" + album.getCount() + ")"
        // The selected row animates its check up to full size, while other rows snap to zero scale
        // at once, because a recycled holder can still carry an earlier row's scale.
        if (cursor.position == selectedPosition) {
            holder.selectedCheck.animate().scaleX(1f).scaleY(1f).start()
            holder.selectedCheck.isChecked = true
            holder.indicatorView?.visibility = View.VISIBLE
        } else {
            holder.selectedCheck.scaleX = 0f
            holder.selectedCheck.scaleY = 0f
            holder.selectedCheck.isChecked = false
            holder.indicatorView?.visibility = View.GONE
        }
        // Without a value from album.getCoverUri() the placeholder fills the cover and no load is started.
        if (album.getCoverUri() == null) {
            holder.coverView.setImageDrawable(placeholder)
            return
        }
        val context = holder.coverView.context
        // With no image engine set, the cover keeps whatever drawable the recycled view already
        // showed.
        val imageEngine = SelectionSpec.getInstance().imageEngine
        if (imageEngine != null) {
            // The thumbnail is sized to media_grid_size pixels, and the placeholder shows while it
            // loads.
            imageEngine.loadThumbnail(
                context,
                context.resources.getDimensionPixelSize(R.dimen.media_grid_size),
                placeholder,
                holder.coverView,
                album.getCoverUri()
            )
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_folder_item, parent, false)
        return FolderViewHolder(parent, view)
    }

    /**
     * Every row uses the same single view type.
     */
    override fun getItemViewType(i: Int, cursor: Cursor): Int = 0

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Inner so that a click can write the adapter's selectedPosition and reach itemClickListener;
     * parentView is kept so sibling rows can be reached.
     */
    inner class FolderViewHolder(
        private val parentView: ViewGroup,
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val bucketNameView: TextView = itemView.findViewById(R.id.tv_bucket_name)!!
        /**
         * countView and indicatorView are nullable because a layout may leave those ids out, and
         * every use of them is null-checked.
         */
        val countView: TextView? = itemView.findViewById(R.id.media_count)
        val coverView: ImageView = itemView.findViewById(R.id.iv_bucket_cover)!!
        val selectedCheck: CheckRadioView = itemView.findViewById(R.id.rb_selected)!!
        val indicatorView: ImageView? = itemView.findViewById(R.id.indicator)

        init {
            itemView.setOnClickListener(this)
        }

        // Clears the selection marks of every item currently laid out in the list
        private fun resetCheckStates(group: ViewGroup?) {
            // Only children currently attached to the group are touched, so rows scrolled off
            // screen get their state from selectedPosition when they are rebound.
            if (group == null || group.childCount < 1) return
            val childCount = group.childCount
            for (i in 0 until childCount) {
                val view = group.getChildAt(i)
                // Each child is expected to hold rb_selected, while indicator may be absent.
                val selectedCheck = view.findViewById<CheckRadioView>(R.id.rb_selected)!!
                val indicatorView = view.findViewById<ImageView>(R.id.indicator)
                selectedCheck.animate().scaleX(0f).scaleY(0f).start()
                selectedCheck.isChecked = false
                indicatorView?.visibility = View.GONE
            }
        }

        val nameView: TextView
            get() = bucketNameView

        /**
         * The listener runs before selectedPosition changes. The clearing pass covers every
         * visible row, this one included, so this row's marks must be set after it. The row
         * selected before is also rebound, since a row kept off screen in the view cache misses
         * that pass.
         */
        override fun onClick(v: View) {
            itemClickListener?.onItemClick(v, this.layoutPosition)
            val previousPosition = selectedPosition
            selectedPosition = this.layoutPosition
            resetCheckStates(parentView)
            notifyItemChanged(previousPosition)
            selectedCheck.animate().scaleX(1f).scaleY(1f).start()
            selectedCheck.isChecked = true
            indicatorView?.visibility = View.VISIBLE
        }
    }
}
