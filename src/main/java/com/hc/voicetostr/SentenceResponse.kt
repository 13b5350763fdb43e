/*
 * Holds one sentence message from speech-to-text, read by Gson through the SerializedName keys and
 * made Parcelable by @Parcelize. A header holds the task id and event name. The sentence sits
 * under payload, then output. Each nesting level is its own Parcelable data class, so a parsed
 * response can be passed through a Parcel whole.
 */
package com.hc.voicetostr

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class SentenceResponse(
    @SerializedName("header")
    val header: Header,
    @SerializedName("payload")
    val payload: Payload
) : Parcelable {
    @Parcelize
    data class Header(
        @SerializedName("task_id")
        val taskId: String,
        @SerializedName("event")
        val event: String
    ) : Parcelable

    @Parcelize
    data class Payload(
        @SerializedName("output")
        val output: Output
    ) : Parcelable {
        @Parcelize
        data class Output(
            @SerializedName("sentence")
            val sentence: Sentence
        ) : Parcelable {
            /**
             * Only speakerId may be null; every other field is declared non-null. beginTime and
             * endTime are plain Ints whose units the code does not fix. sentenceEnd flags whether
             * the sentence is finished.
             */
            @Parcelize
            data class Sentence(
                @SerializedName("sentence_id")
                val sentenceId: Int,
                @SerializedName("begin_time")
                val beginTime: Int,
                @SerializedName("end_time")
                val endTime: Int,
                @SerializedName("text")
                val text: String,
                @SerializedName("channel_id")
                val channelId: Int,
                @SerializedName("speaker_id")
                val speakerId: String?,
                @SerializedName("sentence_end")
                val sentenceEnd: Boolean
            ) : Parcelable
        }
    }
}
