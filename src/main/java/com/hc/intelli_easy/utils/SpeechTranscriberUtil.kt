/*
 * Wraps a native speech recognition engine as one app-wide instance that records microphone audio
 * and passes recognized sentences to a caller-supplied callback. Engine calls are posted to a
 * single background HandlerThread, so init, start, stop and release tasks run in the order they
 * were queued, and startRecording queues initialization ahead of the start when needed. Once a
 * dialog starts, the engine drives the microphone through callbacks: it asks to open, pause or
 * close audio and pulls PCM frames through onNuiNeedAudioData. Sentences that end during a session
 * are held in pendingTexts and reach the callback only when stopRecording runs. After that, later
 * sentences go straight through until the completion event clears the callback.
 */
package com.hc.intelli_easy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import com.hc.voicetostr.SentenceResponse

import org.json.JSONObject

/**
 * Utility class for speech transcription functionality using Alibaba's NUI SDK
 */
class SpeechTranscriberUtil private constructor(private val context: Context): INativeNuiCallback {
    private val TAG = "SpeechTranscriberUtil"
    /**
     * Used both for the AudioRecord and for the sample_rate sent in the recognition parameters, so
     * the two always agree.
     */
    private val SAMPLE_RATE = 16000

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var audioRecorder: AudioRecord? = null

    /**
     * Set only under the pendingTexts lock. When true, finished sentences bypass the buffer, and
     * the completion event clears the callback.
     */
    private var mStopping = false
    private var isInitialized = false
    /**
     * Becomes true only after the recorder is prepared and the dialog is started. stopRecording
     * reads it to choose between stopping the dialog and dropping the callback.
     */
    private var isRecording = false

    /**
     * Bytes in one 20 ms frame of 16-bit mono audio: 16000 * 20 * 2 / 1000 = 640.
     */
    private val WAVE_FRAM_SIZE = (SAMPLE_RATE * 20 * 2 / 1000)

    private var nuiInstance: com.alibaba.idst.nui.NativeNui = NativeNui()
    private val apiKey = "YOUR_API_KEY" // Replace with your API key
    private val url = "wss://dashscope.aliyuncs.com/api-ws/v1/inference"

    /**
     * Replaced on every startRecording. Cleared on completion after a stop, on a stop with no
     * active session, or on release.
     */
    private var callback: SpeechTranscriberCallback? = null
    // Sentences recognised before stopRecording, handed to the callback when the user stops
    private val pendingTexts = mutableListOf<String>()

    interface SpeechTranscriberCallback {
        fun onStart()
        fun onTextResult(text: String)
        fun onComplete()
        fun onError(code: Int, message: String)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SpeechTranscriberUtil? = null

        fun getInstance(context: Context): SpeechTranscriberUtil {
            return instance ?: synchronized(this) {
                instance ?: SpeechTranscriberUtil(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Generates JSON parameters for dialog initialization
     */
    private fun genDialogParams(): String {
        // Returns an empty string if building the JSON throws.
        var params = ""
        try {
            var jsonObject = JSONObject()
            jsonObject.put("apikey", apiKey)
            params = jsonObject.toString()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error generating dialog params: ${e.message}")
        }
        return params
    }

    /**
     * Generates JSON parameters for SDK initialization
     */
    private fun genInitParams(workPath: String): String {
        var params = ""
        try {
            var jsonObject = JSONObject()
            jsonObject.put("device_id", "empty_device_id")
            jsonObject.put("url", url)
            jsonObject.put("save_wav", "true")
            jsonObject.put("debug_path", workPath)
            // The log size cap is 50 * 1024 * 1024 = 52,428,800 bytes.
            jsonObject.put("max_log_file_size", 50 * 1024 * 1024)
            jsonObject.put("log_track_level", Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE).toString())
            jsonObject.put("service_mode", "1")
            params = jsonObject.toString()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error generating init params: ${e.message}")
        }
        return params
    }

    /**
     * Generates JSON parameters for NUI operation
     */
    private fun genParams(): String {
        var params = ""
        try {
            // The nested nls_config holds the model, audio format and sample rate. The outer
            // object adds the service type.
            var nls_config = JSONObject()
            nls_config.put("sr_format", "opus")
            nls_config.put("model", "paraformer-realtime-v2")
            nls_config.put("sample_rate", SAMPLE_RATE)
            nls_config.put("semantic_punctuation_enabled", false)

            var jsonObject = JSONObject()
            jsonObject.put("nls_config", nls_config)
            jsonObject.put("service_type", 4)
            params = jsonObject.toString()
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "Error generating params: ${e.message}")
        }
        return params
    }

    /**
     * Initializes the AudioRecord instance
     */
    @RequiresPermission(android.Manifest.permission.RECORD_AUDIO)
    @RequiresApi(23)
    private fun prepareAudioRecorder() {
        // An existing recorder is reused, so a second start without a close between does not
        // create another.
        if (audioRecorder == null) {
            try {
                // Check for permission before proceeding
                val permissionCheck = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    throw SecurityException("No RECORD_AUDIO permission")
                }

                // Four 20 ms frames: 640 * 4 = 2560 bytes.
                val buffer_size = WAVE_FRAM_SIZE * 4

                audioRecorder = AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffer_size
                )

                // A bad AudioRecord configuration shows up as an uninitialized state rather than a
                // constructor exception, so the state is checked here.
                if (audioRecorder?.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException("Failed to initialize AudioRecord")
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "Security exception preparing AudioRecorder: ${e.message}")
                // The half-built recorder is released before rethrowing, so the field is null
                // again and the next attempt builds a fresh one.
                releaseAudioRecorder()
                throw e // Re-throw to let caller handle it
            } catch (e: Exception) {
                Log.e(TAG, "Error preparing AudioRecorder: ${e.message}")
                releaseAudioRecorder()
                throw e
            }
        }
    }

    /**
     * Releases the AudioRecord instance
     */
    private fun releaseAudioRecorder() {
        // Stops only a recorder that is capturing and releases only an initialized one. In every
        // case the field is reset to null.
        audioRecorder?.let {
            if (it.state == AudioRecord.STATE_INITIALIZED) {
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
                it.release()
            }
            audioRecorder = null
        }
    }

    /**
     * Starts speech recognition with current parameters
     */
    private fun startRecognition() {
        val params = genParams()
        // Recognition parameters are set again before every dialog, ahead of startDialog.
        nuiInstance.setParams(params)

        val dialogParams = genDialogParams()
        val ret = nuiInstance.startDialog(Constants.VadMode.TYPE_P2T, dialogParams)
        // Any non-zero return is treated as failure and reported to the callback; nothing is
        // thrown.
        if (ret != 0) {
            Log.e(TAG, "Failed to start dialog: $ret")
            callback?.onError(ret, "Failed to start speech recognition")
        }
    }

    /**
     * Initializes the speech transcriber
     */
    fun init() {
        // This returns early only after the posted initialization has succeeded. Calls made before
        // that each post another task, and the check inside the task skips the repeats.
        if (isInitialized) {
            return
        }

        // After release() clears these fields, the next init creates and starts a new thread.
        if (handlerThread == null) {
            handlerThread = HandlerThread("SpeechTranscriberThread")
            handlerThread?.start()
            handler = Handler(handlerThread!!.looper)
        }

        // Debug output path for the SDK, empty when no external cache dir is available
        val externalCacheDir = context.externalCacheDir
        // For example, with a cache dir of /x the path is /x/debug.
        val nui_debug_path = externalCacheDir?.absolutePath?.let { "$it/debug" } ?: ""
        
        val initParams = genInitParams(nui_debug_path)

        // The engine is initialized on the handler thread, with this object registered as the
        // receiver of its callbacks.
        handler?.post {
            if (isInitialized) return@post
            try {
                val ret = nuiInstance.initialize(
                    this,
                    initParams,
                    Constants.LogLevel.LOG_LEVEL_DEBUG,
                    true
                )
                // Only a return value of 0 marks the transcriber as initialized. Otherwise the
                // error goes to the current callback, which may still be null.
                if (ret == 0) {
                    isInitialized = true
                    Log.i(TAG, "SpeechTranscriber initialized successfully")
                } else {
                    Log.e(TAG, "Failed to initialize SpeechTranscriber: $ret")
                    callback?.onError(ret, "Failed to initialize SpeechTranscriber")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing SpeechTranscriber: ${e.message}")
                callback?.onError(-1, "Error initializing SpeechTranscriber: ${e.message}")
            }
        }
    }

    @RequiresApi(23)
    @RequiresPermission(android.Manifest.permission.RECORD_AUDIO)
    private fun startRecordingInternal(callback: SpeechTranscriberCallback) {
        // Runs on the caller's thread before the start task is posted. This clears the stopping
        // flag and any sentences buffered from an earlier session.
        synchronized(pendingTexts) { mStopping = false; pendingTexts.clear() }
        handler?.post {
            try {
                // Check for permission
                val permissionCheck = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "No RECORD_AUDIO permission")
                    callback.onError(-1, "No RECORD_AUDIO permission")
                    isRecording = false
                    return@post
                }

                // If preparing the recorder throws, recognition is never started, and the catch
                // below reports the error instead of onStart.
                prepareAudioRecorder()
                startRecognition()
                isRecording = true
                callback.onStart()
            } catch (e: Exception) {
                Log.e(TAG, "Error starting recording: ${e.message}")
                callback.onError(-1, "Error starting recording: ${e.message}")
                isRecording = false
            }
        }
    }

    /**
     * Starts speech recording and recognition
     */
    @RequiresPermission(android.Manifest.permission.RECORD_AUDIO)
    @RequiresApi(23)
    fun startRecording(callback: SpeechTranscriberCallback) {
        // The field is set before any task is posted, so the queued tasks and the engine events
        // all report to this callback.
        this.callback = callback
        
        if (!isInitialized) {
            init()
            // The start task is queued behind the initialization task on the same thread
            startRecordingInternal(callback)
        } else {
            // The start task is posted only after any earlier task, so it runs behind queued
            // initialization or stops.
            startRecordingInternal(callback)
        }
    }

    /**
     * Stops speech recording and recognition
     */
    fun stopRecording() {
        // This is posted, so it runs after a start that is still queued.
        handler?.post {
            // The same lock guards the sentence-end handler. Each sentence is therefore either
            // buffered and flushed here, or delivered directly after the flag flips. None is sent
            // twice, and the order is kept.
            synchronized(pendingTexts) {
                mStopping = true
                pendingTexts.forEach { callback?.onTextResult(it) }
                pendingTexts.clear()
            }
            // With no active session no completion event will come, so the callback is dropped at
            // once.
            if (isRecording) {
                // The engine's completion event then calls onComplete and, because mStopping is
                // now true, clears the callback.
                nuiInstance.stopDialog()
                isRecording = false
            } else {
                this.callback = null
            }
        }
    }

    /**
     * Releases resources
     */
    fun release() {
        // Drops pending work, including a queued start from startRecording, before the cleanup
        // task is queued.
        handler?.removeCallbacksAndMessages(null)
        // Keep the thread reference; the field is cleared before the posted task runs
        val thread = handlerThread
        // Cleanup is queued after the removal above, so it is the only task left for this thread.
        handler?.post {
            nuiInstance.release()
            releaseAudioRecorder()
            // quitSafely lets the looper finish this task before the thread ends.
            thread?.quitSafely()
            isInitialized = false
            isRecording = false
            callback = null
        }
        // Clearing the fields right away makes later stopRecording calls do nothing until init
        // creates a new thread.
        handler = null
        handlerThread = null
    }

    override fun onNuiAssistEventCallback(
        p0: Constants.NuiEvent?,
        p1: String?,
        p2: Int,
        p3: ByteArray?
    ) {
    }

    @RequiresApi(23)
    override fun onNuiAudioStateChanged(state: Constants.AudioState) {
        when(state) {
            // The recorder was already built by prepareAudioRecorder; here capture begins. The
            // permission is checked again because it can be revoked between start and open.
            Constants.AudioState.STATE_OPEN -> {
                Log.i(TAG, "Audio recorder start")
                try {
                    // Check for permission before starting the recorder
                    val permissionCheck = context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    if (permissionCheck == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        audioRecorder?.startRecording()
                    } else {
                        Log.e(TAG, "No RECORD_AUDIO permission when starting recording")
                        callback?.onError(-1, "No RECORD_AUDIO permission")
                        isRecording = false
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, "Security exception starting AudioRecorder: ${e.message}")
                    callback?.onError(-1, "Security exception starting recording: ${e.message}")
                    isRecording = false
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting AudioRecorder: ${e.message}")
                    callback?.onError(-1, "Error starting recording: ${e.message}")
                    isRecording = false
                }
            }
            // Releasing here means the next session builds a new recorder in prepareAudioRecorder.
            Constants.AudioState.STATE_CLOSE -> {
                Log.i(TAG, "Audio recorder close")
                releaseAudioRecorder()
            }
            // Stops capture without releasing, so a later open can call startRecording on the same
            // recorder.
            Constants.AudioState.STATE_PAUSE -> {
                Log.i(TAG, "Audio recorder pause")
                try {
                    audioRecorder?.stop()
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping AudioRecorder: ${e.message}")
                }
            }
            else -> {}
        }
    }

    override fun onNuiAudioRMSChanged(p0: Float) {}

    override fun onNuiVprEventCallback(p0: Constants.NuiVprEvent) {}

    override fun onNuiEventCallback(
        event: Constants.NuiEvent,
        resultCode: Int,
        arg2: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        when(event) {
            Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED -> {
                Log.i(TAG, "Transcriber started")
            }

            // onComplete fires on every completion. The callback is cleared only when a stop was
            // requested, and the flag is then reset.
            Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE -> {
                Log.i(TAG, "Transcriber completed")
                isRecording = false
                callback?.onComplete()
                if (mStopping) callback = null
                mStopping = false
            }

            Constants.NuiEvent.EVENT_SENTENCE_END -> {
                if (asrResult != null) {
                    try {
                        // The full JSON response is parsed with Gson into SentenceResponse, and
                        // the text is read from payload.output.sentence.text. Any exception along
                        // the way is logged, and that sentence is dropped.
                        val result = asrResult.allResponse
                        val gson = com.google.gson.Gson()
                        val sentenceResponse = gson.fromJson(result, SentenceResponse::class.java)
                        val text = sentenceResponse.payload.output.sentence.text
                        Log.i(TAG, "Recognition result: $text")
                        // Before stopRecording the text is buffered. After it, the text goes
                        // straight to the callback.
                        synchronized(pendingTexts) { if (mStopping) callback?.onTextResult(text) else pendingTexts.add(text) }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing recognition result: ${e.message}")
                    }
                }
            }

            // The engine's result code is passed on. With isRecording false, a later stopRecording
            // drops the callback instead of calling stopDialog.
            Constants.NuiEvent.EVENT_ASR_ERROR -> {
                Log.e(TAG, "ASR error: $resultCode")
                callback?.onError(resultCode, "ASR error occurred")
                isRecording = false
            }

            Constants.NuiEvent.EVENT_MIC_ERROR -> {
                Log.e(TAG, "Microphone error")
                callback?.onError(-1, "Microphone error occurred")
                isRecording = false
            }
            else -> {}
        }
    }

    override fun onNuiLogTrackCallback(p0: Constants.LogLevel, p1: String) {}

    /**
     * The engine pulls audio here. The return value is whatever AudioRecord.read gives for up to
     * length bytes, or -1 when there is no initialized recorder.
     */
    override fun onNuiNeedAudioData(audioData: ByteArray, length: Int): Int {
        audioRecorder?.let {
            if (it.state == AudioRecord.STATE_INITIALIZED) {
                return it.read(audioData, 0, length)
            }
        }
        return -1
    }
}
