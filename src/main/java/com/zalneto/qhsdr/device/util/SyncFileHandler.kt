/*
 * Writes received voice packages into a random-access file, each at the byte offset the package
 * names, and records gaps in the stream as "start,end" lines in a side file. write routes each
 * package to handlePackage, which seeks, writes and compares the package start with lastOffset.
 * getOffset tells the caller where to resume. lostPackages is shared by both paths, and length()
 * subtracts it from the file length.
 */
package com.zalneto.qhsdr.device.util

import android.os.Handler
import android.os.Looper
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import java.io.RandomAccessFile

internal class SyncFileHandler(
    val file: RandomAccessFile,
    private val lostPackageHistoryFile: File,
    private val fileSize: Long,
    looper: Looper
) : Handler(looper) {
    /**
     * End offset of the last written package, or 0 before any data; getOffset sets it to the file
     * length when resuming a short file.
     */
    private var lastOffset = 0L
    /**
     * Missing byte count: getOffset resets it, handlePackage grows it per gap, and the side-file
     * branch replaces it with the merged sum.
     */
    private var lostPackages = 0L
    private val cachePackages = mutableListOf<Long>()  // for recent 20 offset

    private fun handlePackage(
        response: VoicePackageResponse,
        function: (() -> Unit)? = null
    ) {
        // An empty package at offset 0 after data has arrived marks the end of the stream. Only
        // this case invokes the callback, and nothing is written.
        if (lastOffset > 0L && response.start == 0L &&
            response.data.isEmpty()) {
            logD("the last empty package...")
            function?.invoke()
            return
        }
        val start = response.start

        file.seek(start)
        file.write(response.data)

        if (lastOffset > 0L) {
            // A start beyond lastOffset counts as a gap unless that start was already seen or the
            // file was already complete. E.g. lastOffset 1000 and a 500-byte package at 3000 add
            // 2000 lost bytes, append "1000,3000" and move lastOffset to 3500.
            if (lastOffset < start && !cachePackages.contains(start) && lastOffset != fileSize) {
                if (response.start == 0L &&
                    response.data.isEmpty()) {
                    logD("the last empty package...")
                    lastOffset = 0
                    return
                }

                logD("lost lastOffset:$lastOffset, start:$start")
                lostPackages += (start - lastOffset)
                if (!lostPackageHistoryFile.exists())
                    lostPackageHistoryFile.createNewFile()

                lostPackageHistoryFile.appendText("$lastOffset,$start\n")
            } else {
                cachePackages.add(start)
                // Evicts the oldest start once the list reaches 20 entries, so it holds at most 19
                // after each add.
                if (cachePackages.size >= 20)
                    cachePackages.removeAt(0)
            }
        }

        lastOffset = start + response.data.size
    }

    fun getOffset(onResult: (offset: Long, lastOffset: Long) -> Unit) {
        lostPackages = 0
        // A file shorter than fileSize resumes at its end, and the callback runs synchronously on
        // the calling thread. The side-file branch answers later on the handler thread.
        if (file.length() < fileSize) {
            val offset = file.length()
            lastOffset = offset
            onResult(offset, fileSize)
        } else if (lostPackageHistoryFile.exists() && lostPackageHistoryFile.length() != 0L) {
            post {
                val data = mutableListOf<BlockOffset>()
                try {
                    try {
                        lostPackageHistoryFile.bufferedReader().use { line ->
                            line.lineSequence().forEach {
                                val item = it.split(",")
                                if (item.size == 2) {
                                    data.add(BlockOffset(item[0].toLong(), item[1].toLong()))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        logD("lostPackageHistoryFile read error:$e")
                    }

                    data.removeIf {
                        it.start >= it.end
                    }

                    if (data.isNotEmpty()) {
                        if (data.size > 1) {
                            data.sortBy {
                                it.start
                            }
                        }

                        // merge blocks whose gap to the previous one is at most 1600 bytes
                        val mergedData = mutableListOf(data[0])
                        data.forEachIndexed { i, it ->
                            if (i <= 0)
                                return@forEachIndexed

                            // E.g. sorted blocks (0,100), (1500,2000) and (5000,6000): 1500 is
                            // within 100+1600, so the first two become (0,2000). 5000 starts a new
                            // block, and lostPackages becomes 3000.
                            if (it.start <= mergedData.last().end + 400 * 4) {
                                mergedData.last().end = maxOf(mergedData.last().end, it.end)
                            } else {
                                mergedData.add(it)
                            }
                        }
                        lostPackages = mergedData.sumOf {
                            it.end - it.start
                        }

                        // Only the first merged range goes back to the caller, and the rest is
                        // rewritten to the side file, so each call resumes one gap.
                        val block = mergedData.removeAt(0)
                        lostPackageHistoryFile.delete()
                        if (mergedData.isNotEmpty()) {
                            lostPackageHistoryFile.createNewFile()
                            lostPackageHistoryFile.writeText(
                                mergedData.joinToString("\n", postfix = "\n") {
                                    "${it.start},${it.end}"
                                }
                            )
                        }

                        logD("lost history:$lostPackages, start:${block.start}, end:${block.end}")
                        onResult(block.start, block.end)
                    } else {
                        lostPackageHistoryFile.delete()
                        onResult(fileSize, fileSize)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    logD("getOffset error:$e")
                    // Any failure while merging or rewriting restarts the whole range from 0.
                    onResult(0, fileSize)
                }
            }
        } else {
            onResult(fileSize, fileSize)
            logD("lost bytes: 0, lost percent: 0%")
        }
    }

    fun length(): Long {
        logI("file length:${file.length() - lostPackages}, lostPackages:$lostPackages end:${file.length()} fileSize:$fileSize")
        return file.length() - lostPackages
    }

    fun write(blockPackage: VoicePackageResponse, function: (() -> Unit)? = null) {
        // Calls from the main thread are queued onto this handler's looper. Calls from other
        // threads write directly on the calling thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            post {
                handlePackage(blockPackage, function)
            }
        } else {
            handlePackage(blockPackage, function)
        }
    }
}
