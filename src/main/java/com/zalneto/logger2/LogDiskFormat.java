/*
 * Turns each log call into one text line and hands it to a disk strategy that appends it to a file
 * for the current day. The Builder fills in defaults: the external storage root, the log/SmartVox
 * subfolder and a yyyy.MM.dd HH:mm:ss.SSS timestamp pattern. When no strategy is set, the Builder
 * also starts a HandlerThread whose WriteHandler performs the file writes, and DiskLogStrategy
 * posts each line to that handler. log() reuses one Date and one SimpleDateFormat held by the
 * instance on every call.
 */
package com.zalneto.logger2;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.DiskLogStrategy;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDiskFormat implements FormatStrategy {

    public static final String lineSeparator = System.getProperty("line.separator");


    /**
     * This single mutable Date is reset to the current time on each log call instead of creating a
     * new Date.
     */
    public final Date date;
    public final SimpleDateFormat dateFormat;
    public final LogStrategy logStrategy;
    public final String tag;

    private LogDiskFormat(@NonNull Builder builder) {
        requireNonNull(builder);

        date = builder.date;
        dateFormat = builder.dateFormat;
        logStrategy = builder.logStrategy;
        tag = builder.tag;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        requireNonNull(message);

        String tag = buildTag(onceOnlyTag);

        // The shared date must be set before dateFormat.format reads it below.
        date.setTime(System.currentTimeMillis());

        // Each line has the shape "(pid)timestamp,message" plus the separator, for example
        // "(1234)<timestamp>,hello".
        StringBuilder builder = new StringBuilder();

        // append pid
        builder.append("(")
                .append(Process.myPid())
                .append(")")
                .append(this.dateFormat.format(date));

        // append the separator
        message = !message.contains(lineSeparator)
                ? message
                : message.replaceAll(lineSeparator, " <br> ");
        // Earlier separators inside the message become " <br> ", so each entry takes exactly one
        // line in the file.
        builder.append(",").append(message).append(lineSeparator);
        logStrategy.log(priority, tag, builder.toString());
    }

    @Nullable
    public final String buildTag(@Nullable String tag) {
        // With a base tag of "SmartVoxLog" and the tag "Net", the result is "SmartVoxLog-Net". A
        // null or empty tag, or one equal to the base, gives just the base.
        if (!isEmpty(tag) && !equals(this.tag, tag)) {
            return this.tag + "-" + tag;
        }
        return this.tag;
    }

    public static final class Builder {

        public String tag = "SmartVoxLog";
        /**
         * This subfolder is joined to the directory. When the directory is the external cache, the
         * result is the folder LogCleaner and LogUtils scan.
         */
        public final String folder = "log/SmartVox";
        public Date date;
        public SimpleDateFormat dateFormat;
        public LogStrategy logStrategy;
        public String directory;

        /**
         * This is used only when setDateFormat was not called before build.
         */
        public final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.getDefault());

        private Builder() {
        }


        @NonNull
        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        @NonNull
        public Builder setDateFormat(SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        @NonNull
        public LogDiskFormat build() {
            if (date == null) {
                date = new Date();
            }

            // Without setDirectory, files go under the external storage root rather than the app
            // cache.
            if (directory == null) {
                directory = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            if (this.dateFormat == null) {
                this.dateFormat = defaultDateFormat;
            }
            if (logStrategy == null) {
                // The HandlerThread is named after the target path. Its looper runs the
                // WriteHandler, so lines are written one at a time, in the order they were posted.
                String diskPath = directory + File.separatorChar + folder;
                HandlerThread ht = new HandlerThread("AndroidFileLogger." + diskPath);
                ht.start();
                Handler handler = new WriteHandler(ht.getLooper(), diskPath);
                logStrategy = new DiskLogStrategy(handler);
            }
            return new LogDiskFormat(this);
        }

    }

    public static class WriteHandler extends Handler {

        public final File logDir;

        public WriteHandler(@NonNull Looper looper, @NonNull String folder) {
            super((Looper) requireNonNull(looper));
            requireNonNull(folder);

            // mkdirs also creates any missing parent folders of the log directory.
            this.logDir = new File(folder);

            if (!this.logDir.exists()) {
                this.logDir.mkdirs();
            }
        }

        @SuppressWarnings({"checkstyle:EmptyBlock"})
        @Override
        public void handleMessage(@NonNull Message msg) {
            String content = (String) msg.obj;

            FileWriter fileWriter = null;

            // The file is picked per message from the current date, so writing moves to a new file
            // after midnight. The SmartVox_yyyy-MM-dd.log name is the format parseDate and
            // filterFilesByDate expect.
            File file = new File(logDir, "SmartVox_" + getTodayDate() + ".log");


            try {
                // Append mode keeps earlier lines of the same day's file.
                fileWriter = new FileWriter(file, true);

                write(fileWriter, content);

                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                // If writing fails, the line is dropped and only closing the writer is attempted.
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e1) { /* fail silently */ }
                }
            }
        }

        public final void write(@NonNull FileWriter fileWriter, @NonNull String content) throws IOException {
            requireNonNull(fileWriter);
            requireNonNull(content);

            fileWriter.append(content);
        }

    }

    /**
     * Throws a NullPointerException if the object is null.
     *
     * @param obj the object to be checked
     * @return the same object
     */
    @NonNull
    public static Object requireNonNull(@Nullable Object obj) {
        if (obj == null) throw new NullPointerException();
        return obj;
    }

    /**
     * Returns true if the sequence is null or 0-length.
     *
     * @param str the sequence to be examined
     * @return true if str is null or zero length
     */
    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Two null references, or the same reference, are equal. Two Strings are compared with
     * String.equals; other sequences are compared char by char, but only when their lengths match.
     */
    public static boolean equals(@Nullable CharSequence a, @Nullable CharSequence b) {
        if (a == b) return true;
        int length;
        if (a != null && b != null && (length = a.length()) == b.length()) {
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A new formatter is made on each call; the date uses the device's default time zone.
     */
    public static String getTodayDate() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return simpleDateFormat.format(System.currentTimeMillis());
    }

}
