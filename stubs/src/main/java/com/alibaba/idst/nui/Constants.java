// Stand-in for the Alibaba Cloud NUI speech SDK's Constants (com.alibaba.idst.nui).
package com.alibaba.idst.nui;

/**
 * Keeps only a few of the SDK's enum values, and NuiVprEvent is empty here.
 */
public class Constants {
    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_SENTENCE_END,
        EVENT_ASR_ERROR,
        EVENT_MIC_ERROR
    }

    public enum AudioState {
        STATE_OPEN,
        STATE_CLOSE,
        STATE_PAUSE
    }

    public enum NuiVprEvent {
    }

    public enum VadMode {
        TYPE_P2T
    }

    public enum LogLevel {
        LOG_LEVEL_DEBUG(1),
        LOG_LEVEL_NONE(5);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public static int toInt(LogLevel level) {
            return level.value;
        }
    }
}
