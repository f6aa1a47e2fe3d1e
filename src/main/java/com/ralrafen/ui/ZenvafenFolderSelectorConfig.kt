/*
 * Drives a drop-down folder list inside a MatisseActivity: the list starts hidden above its place,
 * and tapping the title container slides it in or out while rotating the arrow. attach() looks up
 * the views and wires the toggle. Each opening builds a fresh FolderBottomAdapter over the inherited
 * cursor. Picking a row stores its position in selectedPosition, moves the cursor to that row,
 * shows the album name, passes the album to activity.onAlbumSelected and slides the list away,
 * while detach() detaches the cursor from the adapter.
 */
package com.ralrafen.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.applyMargins
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.ralrafen.R
import com.zhihu.matisse.MatisseUi
import com.zhihu.matisse.internal.entity.Album
import com.zhihu.matisse.ui.MatisseActivity

import com.zhihu.matisse.internal.entity.SelectionSpec

class ZenvafenFolderSelectorConfig : MatisseUi.FolderSelector() {
    private var folderAdapter: FolderMediaAdapter? = null
    private var arrowView: View? = null
    private var folderContainer: ViewGroup? = null
    private var folderList: RecyclerView? = null
    private var folderNameView: TextView? = null
    private var titleView: TextView? = null
    /**
     * Stays zero until the list has been measured, and attach only schedules the measurement while it
     * is zero.
     */
    private var folderHeight: Float = 0f


    // Once measured, moves the folder list up out of sight by its own height
    private fun initFolderPosition(){
        // Posted so that it runs after layout, when measuredHeight is real. The offset is applied
        // only while translationY is still 0; for example, a 600 px list ends at -600.
        folderHeight = folderList?.measuredHeight!!.toFloat()
        if (folderList?.translationY == 0.0f) {
            folderList?.translationY = - folderHeight
        }
    }


   override fun attach(activity: MatisseActivity?) {
        super.attach(activity)
       titleView = activity?.findViewById<TextView?>(R.id.button_apply)
       folderNameView = activity?.findViewById<TextView?>(R.id.folder_name)
       folderList = activity?.findViewById<RecyclerView?>(R.id.folder_list)
       folderContainer = activity?.findViewById<ViewGroup?>(R.id.title_container)
       // The arrow is taken to be the container's second child.
       arrowView = if (folderContainer != null) folderContainer?.getChildAt(1) else null
        if (folderHeight == 0f) {
            folderList?.post { initFolderPosition() }
        }
        titleView?.let {
            it.setPressedTextColor(-0xb19e95, setColorAlpha(-0xb19e95, 0.6f))
            it.setText(R.string.key_done)
        }
        folderList?.layoutManager = LinearLayoutManager(activity!!)
        folderContainer!!.applyMargins(0, AppContextHolder.DimenValues.helper.dpToPx(24.0f), 0)
       folderContainer!!.setOnClickListener { toggleFolder(it) }
    }

    override fun detach() {
        this.cursor = null
        folderAdapter?.swapCursor(null)
    }

    private fun toggleFolder(view:View) {
         // The shown state is read from translationY being exactly 0, the value showFolderBottom
         // animates to.
         if (folderList!!.translationY == 0.0f) {
             hideFolder()
         } else {
             arrowView!!.animate().rotation(180f).start()
             showFolderBottom()
         }
    }
     /**
      * Slides the list back by the measured height and turns the arrow back to 0 degrees; the list
      * stays VISIBLE and only moves out of place.
      */
     fun hideFolder() {
        folderList!!.animate().translationY(-folderHeight).start()
        arrowView!!.animate().rotation(0f).start()
    }

    fun isFolderShown(): Boolean = folderList?.translationY == 0.0f

    fun showFolderBottom() {
        // A new adapter is made on every opening, with the stored b as its selected row.
        folderAdapter = FolderBottomAdapter(folderList!!.context, this.selectedPosition)
        folderAdapter?.itemClickListener = object : FolderMediaAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // b is updated before a is moved, so the next opening marks this row.
                selectedPosition = position
                this@ZenvafenFolderSelectorConfig.activity.albumCollection.setStateCurrentSelection(position)
                cursor.moveToPosition(position)
                val album = Album.valueOf(cursor)
                folderNameView?.text = album.getDisplayName(this@ZenvafenFolderSelectorConfig.activity)
                if (album.isAll() && !MatisseUi.captureDisabled && SelectionSpec.getInstance().capture) {
                    album.addCaptureCount()
                }
                activity.onAlbumSelected(album)
                // The list slides back and the arrow turns back to 0 degrees.
                this@ZenvafenFolderSelectorConfig.hideFolder()
            }


        }
        folderList!!.adapter = folderAdapter
        // The adapter is attached before a is swapped in, then the list is made visible and slides
        // to 0.
        folderAdapter?.swapCursor(cursor)
        folderList!!.visibility = View.VISIBLE
        folderList!!.animate().translationY(0f).start()
    }

}
