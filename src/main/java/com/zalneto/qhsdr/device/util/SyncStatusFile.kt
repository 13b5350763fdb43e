/*
 * Owns a resumable download target. start opens the file read-write and builds a SyncFileHandler
 * on a dedicated handler thread. write, getOffset and length delegate to that handler until close.
 * close marks the object closed, drops queued writes, stops the thread and closes the file; after
 * that, length reads the size from disk.
 */
package com.zalneto.qhsdr.device.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import java.io.RandomAccessFile

class SyncStatusFile(private val filePath: String) {
    private lateinit var file: RandomAccessFile
    private val lostPackageHistoryFile = File("$filePath.lost")
    private lateinit var syncFile: SyncFileHandler

    private val handlerThread = HandlerThread("SyncStatusFile")

    @Volatile
    private var isClosed = false

    fun absolutePath(): String = filePath
    fun length(): Long {
        return if (isClosed)
            File(filePath).length()
        else
            syncFile.length()
    }


    @Synchronized
    fun close() {
        if (isClosed)
            return

        logD("close syncFile....")
        try {
            // Set first so write stops forwarding packages before the queue is cleared.
            isClosed = true
            syncFile.removeCallbacksAndMessages(null)
            handlerThread.quitSafely()

            file.close()
        } catch (e: Exception) {
            logD("close syncFile error....")
            e.printStackTrace()
        }
    }

    fun delete() {
        val file = File(filePath)
        if (file.exists())
            file.delete()
        
        if (lostPackageHistoryFile.exists())
            lostPackageHistoryFile.delete()
    }


    fun getOffset(onResult: (offset: Long, lastOffset: Long) -> Unit) {
        syncFile.getOffset(onResult)
    }

    /*
     rename source file to target file
     */
    fun renameTo(oggFile: File) {
        val tmpFile = File(filePath)
        if (tmpFile.exists())
            tmpFile.renameTo(oggFile)

        // The lost-range history is discarded together with the move.
        if (lostPackageHistoryFile.exists())
            lostPackageHistoryFile.delete()
    }

    fun write(
        blockPackage: VoicePackageResponse,
        function: (() -> Unit)? = null
    ) {
        if (!isClosed)
            syncFile.write(blockPackage, function)
    }

    /**
     * Must run before write, getOffset, length or close, since file and syncFile are
     * late-initialised. A HandlerThread can be started only once, so one start per instance.
     */
    @Synchronized
    fun start(fileSize: Long) {
        isClosed = false
        handlerThread.start()

        val file = File(filePath)
        if (!file.exists()) {
            file.createNewFile()
        }

        this.file = RandomAccessFile(filePath, "rw")
        syncFile = SyncFileHandler(
            this.file,
            lostPackageHistoryFile,
            fileSize,
            handlerThread.looper
        )
    }


    private val timeoutHandler = Handler(Looper.getMainLooper())
}
