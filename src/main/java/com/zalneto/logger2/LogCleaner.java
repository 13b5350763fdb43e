/*
 * Deletes old daily log files from the app's external cache log folder, but only once that folder
 * holds more than twenty entries. cleanOldLogs lists the folder and checks each file named
 * SmartVox*.log. For each one it calls parseDate, which reads the date from the second
 * underscore-separated part of the name. Files dated before now minus KEEP_DAYS are deleted; names
 * that cannot be parsed are kept.
 */
package com.zalneto.logger2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogCleaner {
    public static final String TAG = LogCleaner.class.getCanonicalName();

    // 日志文件数量超过 20 个时，删除文件日期早于 7 天前的日志。
    private static final int KEEP_DAYS = 7;

    public static void cleanOldLogs(Context context) {

        if(context.getExternalCacheDir()==null){
            return;
        }
        String filePath = context.getExternalCacheDir().getAbsolutePath() + File.separatorChar + "log/SmartVox";

        Calendar calendar = Calendar.getInstance();
        // The cutoff is this moment minus seven days, with the time of day kept. If the run is at
        // 10:00 on day 15, the cutoff is 10:00 on day 8. A file dated day 8 parses to midnight,
        // which falls before the cutoff, so it is deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);

        Log.d(TAG, "cachePath = " + filePath);
        File[] files = new File(filePath).listFiles();

        // -1 marks a missing or unreadable folder, so the size check below fails and nothing is
        // deleted.
        int length=-1;
        if (files!=null){
            length=files.length;
        }
        // The count includes every entry in the folder, not only log files; with 20 or fewer
        // entries, no file is removed, however old.
        if(length>20){
            assert files != null;
            for (File file : files) {

                String fileName = file.getName();
                Log.d(TAG, "fileName = " + fileName);
                if (fileName.startsWith("SmartVox") && fileName.endsWith(".log")) {

                    try {
                        // 以日志文件日期为唯一判定依据，超过保留天数的文件直接删除。
                        Date fileDate = parseDate(fileName);
                        // A name without a parsable date leaves the file in place.
                        if (fileDate == null) {
                            continue;
                        }
                        if (fileDate.before(calendar.getTime())) {
                            file.delete();
                            Log.d(TAG, "file.deleteOnExit() = " + fileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    public static Date parseDate(String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        try {
            String[] split = file.split("_");
            // "SmartVox_<date>.log" splits into two parts; a name with one more underscore gives
            // three parts and still takes its date from the second.
            if (split.length != 2 && split.length != 3) {
                return null;
            }
            // SmartVox_yyyy-MM-dd.log
            String dateStr = split[1].replace(".log", "");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                // DateFormat.parse may stop before the end of the text, so anything after a valid
                // leading yyyy-MM-dd is ignored.
                return sdf.parse(dateStr);
            } catch (ParseException e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

}
