/*
 * Shows a flat list that mixes String section titles with SessionItem rows. When the list is
 * non-empty, a 60dp blank footer follows the last entry. Selection mode adds a checkbox to each
 * row, and their state lives in selectedItems, a set of adapter positions capped at 50. In that
 * mode a tap on a row or its checkbox toggles the row. Outside it, taps and long presses go to the
 * listener.
 */
package com.hc.intelli_easy.webview.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hc.intelli_easy.R
import com.hc.intelli_easy.network.SessionItem
import com.hc.intelli_easy.utils.HcToast
import java.text.SimpleDateFormat

/**
 * Each chatList entry must be a String or a SessionItem, since any other type is bound with the
 * SessionItem cast. The context must be an Activity for the limit toast to show.
 */
class ChatAdapter(
    val chatList: MutableList<Any>,
    private val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        // View Type 常量
        const val TYPE_TITLE = 0
        const val TYPE_SESSION = 1
        const val TYPE_FOOTER = 2
        /**
         * When 50 rows are already selected, tapping an unselected row leaves it unselected and
         * shows a toast instead.
         */
        const val MAX_SELECT_COUNT = 50 // 最大选择数量
    }

    // 多选状态相关
    var isSelectionMode = false
        set(value) {
            field = value
            // Turning the mode off empties the selection; turning it on keeps earlier picks. In
            // both cases every row rebinds to show or hide its checkbox.
            if (!value) {
                selectedItems.clear()
            }
            notifyDataSetChanged()
        }
    /**
     * Keys are list positions, not sessions, so inserting or removing entries changes which rows
     * appear selected.
     */
    val selectedItems = mutableSetOf<Int>() // 记录选中的position

    interface OnItemClickListener {
        // 单击事件
        fun onItemClick(position: Int, item: SessionItem)

        // 长按事件
        fun onItemLongClick(position: Int, item: SessionItem): Boolean

        // 多选框状态改变事件
        fun onItemCheckedChange(position: Int, isChecked: Boolean)
    }

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Converts a yyyy-MM-dd'T'HH:mm:ss.SSSXXX timestamp to year.month.day hour:minute in the
     * device's default time zone. If parsing fails, the raw string is shown unchanged.
     */
    private fun String.formatTime(): String {
        return try {
            val sdfInput = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
            val date = sdfInput.parse(this)
            val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm")
            formatter.format(date!!)
        } catch (e: Exception) {
            e.printStackTrace()
            this
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_title, parent, false)
                TitleViewHolder(view)
            }

            TYPE_SESSION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat, parent, false)
                SessionViewHolder(view)
            }

            TYPE_FOOTER -> {
                val view = View(parent.context)
                // Converts 60dp to pixels: at density 2.0 this gives 120 px, and toInt drops any
                // fraction.
                val height = (60 * parent.context.resources.displayMetrics.density).toInt()
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )

                FooterViewHolder(view)
            }

            else -> {
                // Any unknown view type falls back to a session row.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_chat, parent, false)
                SessionViewHolder(view)
            }
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> {
                // Positions at or past chatList.size belong to the footer slot, so the check keeps
                // binding inside the list.
                if (position < chatList.size) {
                    val title = chatList[position] as String
                    holder.titleTv.text = title
                }
            }

            is SessionViewHolder -> {
                if (position < chatList.size) {
                    val session = chatList[position] as SessionItem
                    holder.titleTv.text = session.title
                    holder.timeTv.text = session.updatedAt.formatTime()

                    // 控制多选框显示和选中状态
                    if (isSelectionMode) {
                        holder.checkboxIv.visibility = View.VISIBLE
                        holder.checkboxIv.setImageResource(
                            if (selectedItems.contains(position)) R.drawable.selected_icon
                            else R.drawable.un_selected_icon
                        )
                    } else {
                        holder.checkboxIv.visibility = View.GONE
                    }

                    // 条目点击事件
                    holder.itemView.setOnClickListener {
                        // The position is captured at bind time, so callbacks report the row's
                        // position as of its last bind.
                        if (isSelectionMode) {
                            // 多选模式下，点击条目切换选中状态
                            toggleItemSelection(position)
                            // Reports the state after the toggle, which is false when the 50 limit
                            // blocked the selection.
                            onItemClickListener?.onItemCheckedChange(
                                position,
                                selectedItems.contains(position)
                            )
                        } else {
                            // 正常模式下，执行单击事件
                            onItemClickListener?.onItemClick(position, session)
                        }
                    }
                    holder.itemView.setOnLongClickListener {
                        if (!isSelectionMode) {
                            // Without a listener this returns false, so the long press stays
                            // unhandled.
                            onItemClickListener?.onItemLongClick(position, session) ?: false
                        } else {
                            false // 多选模式下不响应长按
                        }
                    }
                    // 多选框点击事件
                    holder.checkboxIv.setOnClickListener {
                        // Acts like a row tap in selection mode; outside that mode the tap does
                        // nothing.
                        if (isSelectionMode) {
                            toggleItemSelection(position)
                            onItemClickListener?.onItemCheckedChange(
                                position,
                                selectedItems.contains(position)
                            )
                        }
                    }
                }
            }

            is FooterViewHolder -> {
                // Footer 无需数据绑定
            }
        }
    }

    fun toggleItemSelection(position: Int): Boolean {
        // Outside selection mode nothing changes and the result is false.
        if (!isSelectionMode) return false

        if (selectedItems.contains(position)) {
            selectedItems.remove(position)
        } else {
            if (selectedItems.size < MAX_SELECT_COUNT) {
                selectedItems.add(position)
            } else {
                // 提示超过最大选择数量
                HcToast.showCenter(
                    context as Activity,
                    context.getString(R.string.max_select_50)
                )
            }
        }
        // Only this row rebinds, and its checkbox icon then reflects the updated set.
        notifyItemChanged(position) // 刷新单个条目
        // Returns whether the row is now selected, for example false after a deselect or after a
        // blocked 51st pick.
        return selectedItems.contains(position)
    }

    // 外部可调用的方法：清空选择
    fun clearSelection() {
        // Unlike turning the mode off, this keeps selection mode on with nothing selected.
        selectedItems.clear()
        notifyDataSetChanged()
    }

    // 判断item是否被选中（用于更新全选按钮状态）
    fun isItemSelected(position: Int): Boolean {
        return selectedItems.contains(position)
    }

    override fun getItemCount(): Int {
        // A non-empty list gets one extra slot for the footer, so 5 entries give 6 items. An empty
        // list gives 0 items and no footer.
        return if (chatList.isNotEmpty()) {
            chatList.size + 1
        } else {
            chatList.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // 列表非空时最后一个位置为底部占位
        return when {
            // The footer test must come first, because chatList[chatList.size] would be out of
            // range.
            chatList.isNotEmpty() && position == chatList.size -> TYPE_FOOTER
            chatList[position] is String -> TYPE_TITLE
            else -> TYPE_SESSION
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTv: TextView = itemView.findViewById(R.id.titleTv)
    }

    class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTv: TextView = itemView.findViewById(R.id.chatTitleTv)
        val timeTv: TextView = itemView.findViewById(R.id.chatTimeTv)
        val checkboxIv: ImageView = itemView.findViewById(R.id.checkboxIv) // 多选框
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
