// Placeholder for the aiview Opus decoder (com.aiview.sound_record.recorder.opus.OpusManager, a native library that
// cannot be had): it keeps the decoder handles the callers open and close, and decodes nothing (decode answers -1,
// the callers' "no samples" path). The stand-in written for the aiview decoder under stubs/ supersedes this file.
package com.aiview.sound_record.recorder.opus;

import java.util.concurrent.atomic.AtomicLong;

public class OpusManager {
    private static final AtomicLong handles = new AtomicLong();

    public static long createDecoder(int sampleRate, int channels) {
        return sampleRate > 0 && (channels == 1 || channels == 2) ? handles.incrementAndGet() : 0L;
    }

    public static int decode(long decoder, byte[] packet, short[] pcm) {
        return -1;
    }

    public static void destroyDecoder(long decoder) {
    }
}
