// Stand-in for the Alibaba Cloud NUI speech SDK's NativeNui (com.alibaba.idst.nui). It RECOGNISES NOTHING: no speech
// service is reached. It runs the SDK's callback sequence on the audio it is given: startDialog reports
// EVENT_TRANSCRIBER_STARTED, opens the audio (STATE_OPEN) and pulls 20 ms frames through onNuiNeedAudioData at real-time
// pace, dropping them; stopDialog closes the audio (STATE_CLOSE) and reports EVENT_TRANSCRIBER_COMPLETE. A negative
// read ends the dialog with EVENT_MIC_ERROR. No EVENT_SENTENCE_END is ever sent.
package com.alibaba.idst.nui;

public class NativeNui {
    private static final int FRAME_BYTES = 640; // 20 ms of 16 kHz 16-bit mono
    private static final long FRAME_NANOS = 20_000_000L;

    private volatile INativeNuiCallback callback;
    private volatile boolean running;
    private Thread dialog;

    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        if (callback == null) return -1;
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        return callback == null ? -1 : 0;
    }

    public synchronized int startDialog(Constants.VadMode vadMode, String params) {
        INativeNuiCallback cb = callback;
        if (cb == null || running) return -1;
        running = true;
        dialog = new Thread(() -> runDialog(cb), "NativeNui-dialog");
        dialog.start();
        return 0;
    }

    public int stopDialog() {
        running = false;
        return 0;
    }

    public int release() {
        running = false;
        Thread thread;
        synchronized (this) {
            thread = dialog;
            dialog = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        callback = null;
        return 0;
    }

    private void runDialog(INativeNuiCallback cb) {
        cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED, 0, 0, null, null);
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        byte[] frame = new byte[FRAME_BYTES];
        boolean micError = false;
        long start = System.nanoTime();
        for (long frames = 1; running; frames++) {
            if (cb.onNuiNeedAudioData(frame, FRAME_BYTES) < 0) {
                micError = true;
                break;
            }
            long ahead = start + frames * FRAME_NANOS - System.nanoTime();
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead / 1_000_000L, (int) (ahead % 1_000_000L));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        running = false;
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        if (micError) cb.onNuiEventCallback(Constants.NuiEvent.EVENT_MIC_ERROR, -1, 0, null, null);
        else cb.onNuiEventCallback(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE, 0, 0, null, null);
    }
}
