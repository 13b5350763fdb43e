/*
 * Waits until the Bluetooth scan permission is granted, then starts a BLE scan through
 * RecordManagerUtils (passing this activity) and lists each newly found device, keyed by serial
 * number. Found devices go into two parallel lists, which are filtered by the edit box text into
 * two more parallel lists, and a copy of the filtered devices is diffed into DeviceAdapter. The
 * activity writes a shared map from serial number to status string, and the adapter reads it when
 * binding rows, so each status change needs a row refresh to show. A row's bind button sends that
 * row's current position back to handleDeviceBind.
 */
package com.hc.intelli_easy.webview.activity

import android.Manifest
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hc.intelli_easy.R
import com.zalneto.qhsdr.device.connector.ble.OnDeviceFoundListener
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.utils.RecordManagerUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestScanActivity : FragmentActivity(), OnDeviceFoundListener {
   
    private val deviceRecyclerView: RecyclerView by lazy { findViewById(R.id.rv_devices) }
    private val filterEdit: EditText by lazy { findViewById(R.id.et_scan_devices) }
    private val statusTextView: TextView by lazy { findViewById(R.id.tv_scan_status) }


    
    /**
     * The same map object is handed to DeviceAdapter, so writes here are seen by the adapter on
     * its next onBindViewHolder; the exact strings "Binding..." and "Bound successfully" also
     * decide whether a row's button is enabled.
     */
    private val deviceStates = mutableMapOf<String, String>()

    private lateinit var adapter: DeviceAdapter
    /**
     * allDevices[i] and allScanResults[i] come from the same onDeviceFound call; the two lists are
     * only appended together so their indexes stay aligned.
     */
    private val allDevices = mutableListOf<BleDevice>()
    private val allScanResults = mutableListOf<ScanResult>()
    /**
     * Filtered pair with the same index alignment, so a row position picks both its device and its
     * ScanResult.
     */
    private val filteredDevices = mutableListOf<BleDevice>()
    private val filteredScanResults = mutableListOf<ScanResult>()

    companion object {
        fun newIntent(context: Context) = Intent(context, TestScanActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_scan)
        setupRecyclerView()
        setupFilter()
        requestPermission()

        lifecycleScope.launch {
            // 等待蓝牙扫描权限
            withContext(Dispatchers.IO) {
                while (ContextCompat.checkSelfPermission(this@TestScanActivity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                    delay(2000)
                }
            }

            // Runs after withContext returns, back on lifecycleScope's main dispatcher, so the
            // status text can be set directly.
            RecordManagerUtils.startBleScan(this@TestScanActivity)
            statusTextView.text = "Scanning..."
        }
    }

    override fun onDestroy() {
        // Stops the scan before the activity is torn down so no more devices are delivered to it.
        RecordManagerUtils.stopBleScan()
        super.onDestroy()
    }

    override fun onDeviceFound(device: ScanResult, bleDevice: BleDevice, rsp: ScanRsp) {
        // 确保设备不重复添加
        if (allDevices.none { it.sn == bleDevice.sn }) {
            allDevices.add(bleDevice)
            allScanResults.add(device)
            deviceStates[bleDevice.sn] = "Discovered"
            // Re-applies the current filter text so a new device only appears if it matches.
            filterDevices(filterEdit.text.toString())
        }
    }

    /**
     * position indexes the filtered lists, not allDevices; the row is marked "Binding..." and
     * redrawn, which also disables its button.
     */
    private fun handleDeviceBind(position: Int) {
        val device = filteredDevices[position]
        val scanResult = filteredScanResults[position]
        
        deviceStates[device.sn] = "Binding..."
        adapter.notifyItemChanged(position)

        // Marks the device bound, redraws its row, then closes the screen after a short delay.
        fun onBindSuccess(first: String?, second: String?, third: String?) {
            deviceStates[device.sn] = "Bound successfully"
            adapter.notifyItemChanged(position)
            finishAfterDelay()
        }

        // Marks the device failed, which re-enables its bind button on redraw.
        fun onBindError(code: Int, message: String?) {
            deviceStates[device.sn] = "Binding failed"
            adapter.notifyItemChanged(position)
        }
    }

    private fun finishAfterDelay() {
        // Posting to the view delays finish by 1500 ms so the success status is visible first.
        deviceRecyclerView.postDelayed({ finish() }, 1500)
    }

    private fun filterDevices(query: String) {
        // Matches on name or the last four characters of the serial number, ignoring case; e.g.
        // query "a1" matches serial "XYZ00A1B" via "0A1B". An empty query matches every device.
        val indices = allDevices.indices.filter {
            val device = allDevices[it]
            device.name.contains(query, ignoreCase = true) || 
            device.sn.takeLast(4).contains(query, ignoreCase = true)
        }

        filteredDevices.clear()
        filteredScanResults.clear()
        indices.forEach {
            filteredDevices.add(allDevices[it])
            filteredScanResults.add(allScanResults[it])
        }
        
        // Passes a copy so the adapter's list is not changed when filteredDevices is cleared on
        // the next filter.
        adapter.submitList(filteredDevices.toList())
        updateStatusText()
    }

    private fun requestPermission() {
        // Only BLUETOOTH_SCAN is checked; if it is missing, all six permissions are requested
        // together with request code 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED
        )
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT), 100
            )
    }

    private fun setupFilter() {
        filterEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Re-filters on every edit, so the list follows the text as it is typed.
                filterDevices(s.toString())
            }
        })
    }

    private fun setupRecyclerView() {
        adapter = DeviceAdapter(deviceStates) { position ->
            handleDeviceBind(position)
        }
        deviceRecyclerView.layoutManager = LinearLayoutManager(this)
        deviceRecyclerView.adapter = adapter
    }

    private fun updateStatusText() {
        statusTextView.text = when {
            // Distinguishes "nothing matches the filter" from "nothing scanned yet".
            filteredDevices.isEmpty() && allDevices.isNotEmpty() -> "No matching devices"
            filteredDevices.isEmpty() -> "No devices found"
            else -> "Found ${filteredDevices.size}  devices"
        }
    }

    // RecyclerView Adapter
        class DeviceAdapter(
            private val deviceStates: Map<String, String>,
            private val onBindClick: (Int) -> Unit
        ) : RecyclerView.Adapter<DeviceViewHolder>() {

            private var devices = listOf<BleDevice>()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ble_device, parent, false)
                return DeviceViewHolder(view)
            }

            override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
                val device = devices[position]
                // Devices with no map entry show "Unknown".
                val status = deviceStates[device.sn] ?: "Unknown"
                holder.bind(device, status, position, onBindClick)
            }

            override fun getItemCount() = devices.size

            fun submitList(newList: List<BleDevice>) {
                // The diff is computed against the old list before devices is replaced;
                // dispatching after the swap lets the adapter read the new list during the
                // updates.
                val diffResult = DiffUtil.calculateDiff(DeviceDiffCallback(devices, newList))
                devices = newList
                diffResult.dispatchUpdatesTo(this)
            }
        }

    class DeviceDiffCallback(
        private val oldList: List<BleDevice>,
        private val newList: List<BleDevice>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows are the same item when serial numbers match, matching the de-duplication key in
            // onDeviceFound.
            return oldList[oldItemPosition].sn == newList[newItemPosition].sn
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Uses BleDevice equality to decide whether a matched row needs redrawing.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val nameText: TextView = view.findViewById(R.id.tv_device_name)
        private val snText: TextView = view.findViewById(R.id.tv_device_sn)
        private val statusText: TextView = view.findViewById(R.id.tv_device_status)
        private val bindButton: TextView = view.findViewById(R.id.btn_bind)

        fun bind(device: BleDevice, status: String, position: Int, onBindClick: (Int) -> Unit) {
            nameText.text = device.name
            snText.text = "SN后四位: ${device.sn.takeLast(4)}"
            statusText.text = status

            bindButton.setOnClickListener {
                // Reads the position at click time instead of the bound one, so clicks stay
                // correct after the diff moves rows; NO_POSITION is skipped while a row is being
                // removed.
                val current = adapterPosition
                if (current != RecyclerView.NO_POSITION) onBindClick(current)
            }
            // Blocks repeat bind taps while binding is in progress or already done; "Binding
            // failed" keeps the button enabled.
            bindButton.isEnabled = status !in listOf("Binding...", "Bound successfully")
        }
    }
}
