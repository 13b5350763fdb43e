/*
 * Shows tag items as tabs with exactly one selected position. The selected tab uses the selected
 * text color and shows the indicator and the star icon. A click on a different tab first moves the
 * selection, then reports the new position and tag through onItemClick. A click on the current tab
 * is only tracked.
 */
package com.hc.intelli_easy.webview.fragment.agent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hc.intelli_easy.R
import com.hc.intelli_easy.databinding.ItemAgentTabBinding
import com.hc.intelli_easy.network.TagItem
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class AgentTabAdapter(
    private val onItemClick: (position: Int, tag: TagItem) -> Unit
) : RecyclerView.Adapter<AgentTabAdapter.ViewHolder>() {

    private val dataList = mutableListOf<TagItem>()
    /**
     * Index into dataList. It starts at 0 so the first tab shows as selected, and setData does not
     * change it.
     */
    private var selectedPosition = 0

    fun getTagAt(position: Int): TagItem? = dataList.getOrNull(position)

    fun getTagById(tagId: String): TagItem? = dataList.firstOrNull { it.tagId == tagId }

    fun getSelectedPosition(): Int = selectedPosition

    fun currentTagIds(): List<String> = dataList.map { it.tagId }

    fun setData(newList: List<TagItem>) {
        dataList.clear()
        dataList.addAll(newList)
        notifyDataSetChanged()
    }

    fun setSelected(position: Int) {
        // Out-of-range or unchanged positions are ignored, so re-selecting causes no rebind.
        if (position !in dataList.indices || selectedPosition == position) return
        val old = selectedPosition
        selectedPosition = position
        // Rebinds only the old and new rows instead of the whole list.
        notifyItemChanged(old)
        notifyItemChanged(selectedPosition)
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(dataList[position], position == selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemAgentTabBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(val binding: ItemAgentTabBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(tag: TagItem, isSelected: Boolean) {
            binding.textJing.text = tag.name
            binding.textJing.setTextColor(
                ContextCompat.getColor(
                    binding.textJing.context,
                    if (isSelected) R.color.agent_tab_selected_text else R.color.agent_tab_unselected_text
                )
            )
            val visibility = if (isSelected) View.VISIBLE else View.GONE
            binding.tabIndicator.visibility = visibility
            binding.starIcon.visibility = visibility
            binding.root.setOnClickListener { v ->
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION && pos != selectedPosition) {
                    setSelected(pos)
                    onItemClick(pos, dataList[pos])
                }

                // Runs for every click, including clicks that the check above ignores.
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }
}
