// Stand-in for the aiview recorder's OpusManager (com.aiview.sound_record.recorder.opus), a native Opus decoder that
// is not served: it hands on to Concentus, a served pure-Java Opus decoder. Decoders are known by a handle; 0 means
// none could be made (Opus decodes at 8, 12, 16, 24 or 48 kHz, mono or stereo).
package com.aiview.sound_record.recorder.opus;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OpusManager {
    private static final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> channelCounts = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public static long createDecoder(int sampleRate, int channels) {
        try {
            OpusDecoder decoder = new OpusDecoder(sampleRate, channels);
            long handle = nextHandle.getAndIncrement();
            decoders.put(handle, decoder);
            channelCounts.put(handle, channels);
            return handle;
        } catch (OpusException | IllegalArgumentException e) {
            return 0;
        }
    }

    /** Decodes one packet into pcm (interleaved); the samples per channel, or -1 when it cannot be decoded. */
    public static int decode(long decoder, byte[] packet, short[] pcm) {
        OpusDecoder opusDecoder = decoders.get(decoder);
        if (opusDecoder == null) return -1;
        try {
            return opusDecoder.decode(packet, 0, packet.length, pcm, 0, pcm.length / channelCounts.get(decoder), false);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public static void destroyDecoder(long decoder) {
        decoders.remove(decoder);
        channelCounts.remove(decoder);
    }
}
