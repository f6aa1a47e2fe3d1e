/*
 * Shows a live log list in a screen whose whole view tree is built in code. In onCreate the
 * activity registers itself with DebugManager as a Handler callback. Each LogInfo that arrives in
 * a message is appended to a RecyclerView. The activity and its LogAdapter share one list, so
 * handleMessage adds the entry to that list and then reports the new index to the adapter.
 * onDestroy clears the registration by passing null.
 */
package com.jalvifen.zenvafen3.debug

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.LineDividerItemDecoration
import com.jalvifen.zenvafen3.utils.setHtmlText
import java.text.SimpleDateFormat
import java.util.ArrayList

class DebugTestActivity : AppCompatActivity(), Handler.Callback {
    /**
     * 1000 is only the initial capacity. handleMessage adds an entry for every message, and
     * nothing here ever removes one.
     */
    private val logs = ArrayList<DebugManager.LogInfo>(1000)
    private val adapter = LogAdapter()
    private lateinit var titleView: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        recyclerView = RecyclerView(this);
        val fl = FrameLayout(this)
        // This one value sets both the toolbar height and the RecyclerView top margin, so the list
        // starts right below the toolbar.
        val topHeight = AppContextHolder.DimenValues.contentWidth

        val toolbar = FrameLayout(this)
        toolbar.setBackgroundColor(AppContextHolder.ColorValues.primaryColor)

        val imageView = ImageView(this)
        imageView.setMinimumHeight(0)
        imageView.setMinimumWidth(0)
        imageView.setImageResource(R.drawable.ic_arrow_back)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        layoutParams.setMargins(
            AppContextHolder.DimenValues.textPadding,
            AppContextHolder.DimenValues.textPadding,
            AppContextHolder.DimenValues.textPadding,
            AppContextHolder.DimenValues.textPadding
        )
        imageView.setLayoutParams(layoutParams)
        // The back arrow finishes this activity.
        imageView.setOnClickListener { view -> this.finishActivity(view) }
        toolbar.addView(imageView)

        titleView = TextView(this)
        titleView.setTextColor(AppContextHolder.ColorValues.white)
        titleView.textSize = 22f
        titleView.setText("DebugTest")
        val layoutParams2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams2.gravity = Gravity.CENTER
        titleView.setLayoutParams(layoutParams2)
        toolbar.addView(titleView)
        fl.addView(toolbar, FrameLayout.LayoutParams.MATCH_PARENT, topHeight)

        recyclerView.setBackgroundColor(AppContextHolder.ColorValues.black)
        val rl = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        rl.topMargin = topHeight
        recyclerView.setLayoutParams(rl)
        fl.addView(recyclerView)

        setContentView(fl)

        // handleMessage may run from here on. It updates titleView, which is already created
        // above.
        DebugManager.setHandlerCallback(this)

        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.addItemDecoration(LineDividerItemDecoration(AppContextHolder.ColorValues.white, 2))
        // The adapter holds the activity's own list rather than a copy, so entries added in
        // handleMessage are counted by getItemCount.
        adapter.logs = logs
        recyclerView.setAdapter(adapter)
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate, so the two lifecycle calls stay paired.
        DebugManager.setHandlerCallback(null)
        super.onDestroy()
    }

    private fun finishActivity(view: View) {
        this.finish()
    }

    /**
     * msg.obj must be a DebugManager.LogInfo, or the cast throws. The insert is reported at the
     * new last index; for example, the fifth entry is index 4, and the title then reads
     * DebugTest(5). Returning true marks the message as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        logs.add(msg.obj as DebugManager.LogInfo)
        adapter.notifyItemInserted(logs.size - 1)
        titleView.setText("DebugTest(" + logs.size + ")")
        return true
    }

    private class LogAdapter : RecyclerView.Adapter<LogViewHolder>() {
        /**
         * One formatter is reused for every row and shows times to the millisecond.
         */
        private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        var logs = emptyList<DebugManager.LogInfo>()

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            val log = logs.get(position)
            // Each row is one HTML paragraph shaped like "<time> 123-456  Net: ok", with two
            // spaces before the tag.
            holder.textView.setHtmlText("<p>" + timeFormat.format(log.time) + " "
                + log.pid + "-" + log.tid + " "
                + " " + TextUtils.htmlEncode(log.tag.toString()) + ": "
                + TextUtils.htmlEncode(log.message.toString()) + "</p>")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
            val textView = TextView(parent.context)
            textView.textSize = 14f
            textView.setTextColor(AppContextHolder.ColorValues.white)
            textView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return LogViewHolder(textView)
        }

        override fun getItemCount(): Int {
            return logs.size
        }
    }

    private class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast holds because onCreateViewHolder always creates a bare TextView as the item
         * view.
         */
        val textView = itemView as TextView
    }
}
