/*
 * Sets up the face (emoji) panel of a MyXhsEmoticonsKeyBoard. With hideFaceButton the face button
 * is hidden, for inputs that take plain text only. Otherwise the panel is filled with the emoji
 * themes the SDK has loaded: one page set per theme, each page a grid of emoji cells, and a tap or
 * long press on a cell goes to onEmojiClickListener. A cell's view id is its position in the
 * page's grid adapter, which is how a touch handler maps a cell back to its emoji.
 */
package com.jalvifen.zenvafen3.widgets

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.EmojiEntity
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.utils.DisplayUtils
import sj.keyboard.adpater.PageSetAdapter
import sj.keyboard.data.PageEntity
import sj.keyboard.data.PageSetEntity

class DynamicEmojiKeyBoard(private val keyBoard: MyXhsEmoticonsKeyBoard, hideFaceButton: Boolean) {

    interface OnEmojiClickListener {
        fun onEmojiClick(emojiEntity: EmojiEntity, emojiView: View)
        fun onEmojiLongClick(emojiEntity: EmojiEntity, emojiView: View)
    }

    /**
     * Keeps the view of every page the pager has made, so a touch handler can reach the grid of
     * the current page.
     */
    class MyPageSetAdapter : PageSetAdapter() {
        private val pageViews = HashMap<Int, View>()

        fun getPageView(position: Int): View? = pageViews[position]

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = super.instantiateItem(container, position)
            pageViews[position] = view as View
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            pageViews.remove(position)
            super.destroyItem(container, position, `object`)
        }
    }

    var onEmojiClickListener: OnEmojiClickListener? = null

    val adapter = MyPageSetAdapter()

    init {
        if (hideFaceButton) {
            keyBoard.findViewById<View>(R.id.btn_face)?.visibility = View.GONE
        } else {
            TimSdk.emojiThemes?.forEach { theme ->
                val items = theme.items.orEmpty()
                if (items.isNotEmpty()) {
                    val pages = items.chunked(PAGE_SIZE).map { EmojiPage(it) }
                    adapter.add(PageSetEntity(pages, theme.img_id, pages.size > 1))
                }
            }
            keyBoard.setAdapter(adapter)
        }
    }

    private inner class EmojiPage(private val emojis: List<EmojiEntity>) : PageEntity {
        override fun instantiateItem(container: ViewGroup, position: Int, pageEntity: PageEntity): View {
            val grid = GridView(container.context)
            grid.id = R.id.gv_keyboard
            grid.numColumns = COLUMNS
            grid.adapter = object : BaseAdapter() {
                override fun getCount(): Int = emojis.size

                override fun getItem(position: Int): Any = emojis[position]

                override fun getItemId(position: Int): Long = position.toLong()

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val cell = convertView as? FrameLayout ?: FrameLayout(parent.context).apply {
                        val size = DisplayUtils.dpToPx(parent.context, 60f)
                        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                        addView(ImageView(parent.context).apply { id = R.id.iv_avatar },
                            FrameLayout.LayoutParams(size * 2 / 3, size * 2 / 3, android.view.Gravity.CENTER))
                    }
                    val emoji = emojis[position]
                    cell.id = position
                    val icon = cell.findViewById<ImageView>(R.id.iv_avatar)
                    GlideProvider.withView(icon).load(emoji.static_id_url).into(icon)
                    cell.setOnClickListener { onEmojiClickListener?.onEmojiClick(emoji, it) }
                    cell.setOnLongClickListener {
                        onEmojiClickListener?.onEmojiLongClick(emoji, it)
                        onEmojiClickListener != null
                    }
                    return cell
                }
            }
            return grid
        }
    }

    companion object {
        private const val COLUMNS = 4
        private const val PAGE_SIZE = 8
    }
}
