/*
 * Shows a scrolling list of console messages inside a frame layout, backed by an in-memory list
 * that the inner adapter reads directly. Callers add rows with either append overload or empty the
 * list with clear. Each change notifies the adapter, and appends then jump to the newest row. Each
 * row is a bare TextView, red when the level is "ERROR" and black otherwise.
 */
package com.talvira.webborwer.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talvira.webborwer.event.ConsoleMsg

class Console : FrameLayout {

    /**
     * Shared by the outer view and the adapter as the only store of rows; nothing trims it, so it
     * grows until clear is called.
     */
    private val mData = mutableListOf<ConsoleMsg>()

    /**
     * Built on first access, which each constructor body triggers when adding it as a full-size
     * child.
     */
    val recyclerView by lazy { RecyclerView(context) }

    constructor(context: Context) : super(context) {
        addView(recyclerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ConsoleAdapter()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(recyclerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ConsoleAdapter()
    }


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(recyclerView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ConsoleAdapter()
    }

    fun clear() {
        mData.clear()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun append(msg: ConsoleMsg) {
        mData.add(msg)
        // The new row's index is the size minus one; for example, a third message lands at
        // position 2, and the scroll then aligns that row's top with the list's top.
        recyclerView.adapter?.notifyItemInserted(mData.size - 1)
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            mData.size - 1,
            0
        )
    }

    fun append(msg: List<ConsoleMsg>) {
        mData.addAll(msg)
        // The range starts at the old end: adding 3 messages to 5 notifies positions 5 through 7.
        recyclerView.adapter?.notifyItemRangeInserted(mData.size - msg.size, msg.size)
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            mData.size - 1,
            0
        )
    }

    inner class ConsoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ConsoleAdapter : RecyclerView.Adapter<ConsoleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsoleViewHolder {

            return ConsoleViewHolder(TextView(parent.context))
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ConsoleViewHolder, position: Int) {
            (holder.itemView as TextView).apply {
                // The comparison is exact and case-sensitive. Both branches set a color because
                // recycled TextViews keep the color from their previous row.
                if (mData[position].mLevel == "ERROR")
                    this.setTextColor(Color.RED)
                else this.setTextColor(Color.BLACK)
                text = mData[position].mMessage
            }
        }
    }
}
