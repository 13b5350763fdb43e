/*
 * Shows a fixed list of hardware devices in a RecyclerView. onCreateViewHolder inflates one item
 * binding per row, and onBindViewHolder passes the device at that position to ViewHolder.bind.
 * bind fills in the row and sends taps to the onItemClick callback given to the constructor.
 */
package com.hc.intelli_easy.webview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hc.intelli_easy.databinding.ItemHardwareDeviceBinding
import com.hc.intelli_easy.webview.bean.HardwareDevice

// 硬件设备适配器
class HardwareDeviceAdapter(  private val devices: List<HardwareDevice>,  private val onItemClick: (HardwareDevice) -> Unit) :  RecyclerView.Adapter<HardwareDeviceAdapter.ViewHolder>() {

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val binding = ItemHardwareDeviceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(val binding: ItemHardwareDeviceBinding) :
        RecyclerView.ViewHolder(binding.root)
    {
        fun bind(device: HardwareDevice) {
            binding.deviceName.text = device.name
            binding.deviceDescription.text = device.description
            // GONE rather than INVISIBLE, so rows without the new tag leave no empty space.
            binding.newTag.visibility = if (device.isNew) View.VISIBLE else View.GONE
            binding.root.setOnClickListener { onItemClick(device) }
        }
    }
}
