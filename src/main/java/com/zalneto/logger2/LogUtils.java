/*
 * Entry point for app logging. init registers a disk adapter and a logcat adapter with Logger,
 * then starts a thread that prunes old log files. logInfo and logDebug format their arguments,
 * mask sensitive values through LogSanitizer and pass the text to Logger, which forwards it to the
 * registered adapters. listLogFiles, filterFilesByDate and zipLogs collect daily files from the
 * external cache log folder and pack one day's files into a zip.
 */
package com.zalneto.logger2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUtils {

    private static final String ZIP_DATE_PATTERN = "yyyyMMdd";

    /**
     * This flag is set before any adapter is added, so later init calls return without adding
     * duplicate adapters.
     */
    public static boolean initialized = false;

    public static void logInfo(String message, Object... args) {
        String formatted = formatMessage(message, args);
        Logger.i(LogSanitizer.maskSensitive(formatted));
    }

    public static void logDebug(String message, Object... args) {
        String formatted = formatMessage(message, args);
        Logger.d(LogSanitizer.maskSensitive(formatted));
    }

    public static String formatMessage(String message, Object... args) {
        // With no arguments, String.format is skipped, so a literal '%' in the message needs no
        // escaping.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            // A bad pattern, such as ("%d", "x"), throws an exception, and the raw message is
            // logged instead.
            return String.format(message, args);
        } catch (Exception e) {
            return message;
        }
    }

    public static void init(Context context) {

        if(initialized){
            return;
        }

        initialized = true;

        // This strategy sends its output through logToAndroid, which writes at debug level
        // whatever the priority.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)// 是否展示线程信息
                .methodOffset(0)//方法栈中间隔多少个方法不展示
                .methodCount(7)//最多展示多少行方法栈信息
                .logStrategy((priority, tag, message) -> LogUtils.logToAndroid(priority, tag, message)).
                tag("SmartVox")// tag
                .build();

        // The disk adapter is added only when external storage is present, writing to
        // <cache>/log/SmartVox, the folder the cleaner scans.
        if (context.getExternalCacheDir() != null) {
            Logger.addLogAdapter(new DiskLogAdapter(
                    LogDiskFormat.newBuilder().setDirectory(context.getExternalCacheDir().getAbsolutePath())
                            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()))
                            .build()));

        }


        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // This returns false for every priority, so this adapter prints nothing and logged
                // text reaches only the disk adapter.
                return false;
            }
        });
        // Pruning runs off the calling thread because it lists and deletes files.
        new Thread(() -> LogUtils.cleanLogs(context)).start();
    }


    public static void logToAndroid(int priority, String tag, String message) {

        Log.d(tag, message);
    }

    public static void cleanLogs(Context context) {

        LogCleaner.cleanOldLogs(context);
    }

    public static List<File> listLogFiles(Context context) {

        List<File> fileList = new ArrayList<>();

        if (context != null && context.getExternalCacheDir() != null) {
            String filePath = context.getExternalCacheDir().getAbsolutePath() + File.separatorChar + "log/SmartVox";
            File[] files = new File(filePath).listFiles();
            if (files != null) {
                fileList.addAll(Arrays.asList(files));
                // File names embed yyyy-MM-dd, so sorting by name also sorts the daily logs by
                // date.
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        }

        return fileList;
    }

    /**
     * 按文件名前缀匹配指定日期的日志文件（文件名格式为 SmartVox_yyyy-MM-dd.log）。
     */
    public static List<File> filterFilesByDate(List<File> files, String targetDate) {
        List<File> result = new ArrayList<>();
        // Matching is by prefix, so a partial date such as year and month matches every file in
        // that month.
        String prefix = "SmartVox_" + targetDate;
        for (File file : files) {
            if (file.getName().startsWith(prefix)) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * 打包日志文件为 zip。
     *
     * @param context    上下文
     * @param targetDate 指定日期（格式 yyyy-MM-dd），传 null 或空白则使用当天日期
     * @return 生成的 zip 文件，若无匹配日志文件或打包失败则返回 null
     */
    @Nullable
    public static File zipLogs(Context context, String targetDate) {
        String actualDate = (targetDate != null && !targetDate.trim().isEmpty())
                ? targetDate.trim()
                : LogDiskFormat.getTodayDate();

        List<File> files = filterFilesByDate(listLogFiles(context), actualDate);

        // 指定日期未找到文件时，自动回退到今天
        if (files.isEmpty() && !actualDate.equals(LogDiskFormat.getTodayDate())) {
            actualDate = LogDiskFormat.getTodayDate();
            files = filterFilesByDate(listLogFiles(context), actualDate);
        }

        // A null context already yields an empty list from listLogFiles, so this also covers that
        // case.
        if (files.isEmpty() || context == null || context.getExternalCacheDir() == null) {
            return null;
        }


        // The zip is named after today's date in yyyyMMdd, not the requested date, and
        // FileOutputStream overwrites an existing zip of that name.
        File zip = new File(context.getExternalCacheDir(),
                "SmartVox_logs_" + new SimpleDateFormat(ZIP_DATE_PATTERN, Locale.getDefault()).format(new Date()) + ".zip");

        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zip));
            byte[] buffer = new byte[8192];

            for (File file : files) {
                FileInputStream inputStream = null;
                // An error on one file is ignored and the loop moves to the next, so the zip can
                // hold fewer entries than matched files.
                try {
                    inputStream = new FileInputStream(file);

                    zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    // The file is copied in 8 KB chunks until read reports end of stream.
                    while ((length = inputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, length);
                    }
                    zipOutputStream.closeEntry();
                } catch (Exception e) {
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // The finally block closes the stream before the caller receives the file, which
            // completes the zip's directory.
            return zip;
        } catch (Exception e) {

            try {
                // A failure at the stream level deletes the partly written zip before returning
                // null.
                zip.delete();
            } catch (Exception ignored) {
            }
            return null;
        } finally {
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }




}
