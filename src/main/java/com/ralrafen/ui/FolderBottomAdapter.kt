/*
 * Folder adapter variant that inflates album_list_item and shows the album name and album.getCount() in
 * separate views instead of one parenthesised label. Selection marks, placeholder fallback and
 * cover loading follow the same steps as the base bind, and the click handling and
 * selectedPosition come unchanged from the inherited holder. A new one is built each time the
 * folder list opens.
 */
package com.ralrafen.ui

import android.content.Context
import com.ralrafen.R
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zhihu.matisse.internal.entity.Album

import com.zhihu.matisse.internal.entity.SelectionSpec

internal class FolderBottomAdapter internal constructor(context: Context, selectedPosition: Int) :
    FolderMediaAdapter(context, selectedPosition) {

    override fun onBindViewHolder(holder: FolderViewHolder, cursor: Cursor) {
        val album: Album = Album.valueOf(cursor)
        holder.nameView.text = album.getDisplayName(holder.nameView.context)
        // Set only when the layout has media_count; for example, 7 is shown as "7".
        holder.countView?.let {
            it.text = album.getCount().toString()
        }
        // Kept in step with the base bind so both lists show the selection the same way.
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
        // Without album.getCoverUri() no load is started and the placeholder fills the cover.
        if (album.getCoverUri() == null) {
            holder.coverView.setImageDrawable(placeholder)
            return
        }
        val context = holder.coverView.context
        val imageEngine = SelectionSpec.getInstance().imageEngine
        if (imageEngine != null) {
            imageEngine.loadThumbnail(
                context,
                context.resources.getDimensionPixelSize(R.dimen.media_grid_size),
                placeholder,
                holder.coverView,
                album.getCoverUri()
            )
        }
    }

    /**
     * The holder is the base FolderViewHolder, so album_list_item must supply the ids it looks up;
     * media_count and indicator are optional.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.album_list_item, parent, false)
        return FolderViewHolder(parent, view)
    }
}
