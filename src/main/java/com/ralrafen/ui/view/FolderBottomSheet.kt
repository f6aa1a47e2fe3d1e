/*
 * Shows the media folder list in a bottom sheet at half the screen height. The content is inflated
 * once and kept in rootView. When the dialog view is rebuilt, that same view is detached from its
 * old parent and reused. onCreate reads the checked position from the arguments before
 * createContentView builds the FolderMediaAdapter with it. listener hears when the adapter is
 * ready and, after a tap dismisses the sheet, receives the adapter's cursor and the tapped
 * position.
 */
package com.ralrafen.ui.view

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrafen.R
import com.ralrafen.ui.FolderMediaAdapter
import com.jalvifen.zenvafen3.utils.DisplayUtils

class FolderBottomSheet : BottomSheetDialogFragment() {

    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    var adapter: FolderMediaAdapter? = null
        private set
    var listener: FolderListener? = null

    private var checkedPosition: Int = 0

    private val viewCache = mutableMapOf<Int, View>()


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflating, sizing and list setup happen only on the first call; later calls return the
        // kept view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.bottom_sheet_content_layout, container, false)
            // A 2000-pixel-high screen gives a 1000-pixel sheet. It applies at once because the
            // base class locates bottomSheet before it calls createContentView.
            val height = DisplayUtils.getScreenHeight(context!!) / 2
            setSheetHeight(height)
            setupRecyclerView()
        } else {
            // Nếu đã tồn tại, remove khỏi parent nếu đang gắn
            if (rootView?.parent != null) {
                (rootView?.parent as ViewGroup).removeView(rootView)
            }
        }

        return rootView!!
    }

    private fun setupRecyclerView() {
        recyclerView = rootView!!.findViewById(R.id.folder_recyclerview)
        recyclerView!!.layoutManager = LinearLayoutManager(context)
        recyclerView!!.setHasFixedSize(true)

        // checkedPosition has already been read from the arguments in onCreate, which runs before
        // the view is created.
        adapter = FolderMediaAdapter(context!!, checkedPosition)
        recyclerView!!.adapter = adapter

        // 👇 Gọi callback khi adapter sẵn sàng
        listener?.onAdapterReady(adapter!!)

        adapter?.itemClickListener = object : FolderMediaAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The sheet is dismissed before the listener runs. The adapter's cursor is read
                // with !!, so it must hold a cursor whenever an item can be clicked.
                dismiss()
                listener?.onFolderSelected(adapter?.cursor!!, position)

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the arguments or the key are missing, this falls back to 0, the first folder.
        checkedPosition = arguments?.getInt(EXTRA_FOLDER_CHECK_POSITION, 0) ?: 0
    }


    override fun clearViewCache() {
        viewCache.clear() // Đảm bảo cache bị xóa
    }

    /**
     * super.onDestroyView already calls clearViewCache, which dispatches to this override, so this
     * second call clears an already empty map.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache() // Xóa cache khi onDestroyView được gọi
    }

    /**
     * onAdapterReady fires only when rootView is first built, right after the adapter is attached
     * to the list and before its click listener is set.
     */
    interface FolderListener {
        fun onFolderSelected(cursor: Cursor, position: Int)
        fun onAdapterReady(adapter: FolderMediaAdapter)
    }

    companion object {
        private const val EXTRA_FOLDER_CHECK_POSITION = "folder_check_position"
    }
}
