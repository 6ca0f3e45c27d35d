/*
 * Per-name logger that writes timestamped lines into app-private storage on one shared background
 * HandlerThread, rolls a log into a zip once it passes a size limit, and can also mirror entries
 * to stdout and to a broadcast limited to the app's own package. Instances are cached by name
 * through getLogger, while the context, package and app names, console settings and size limit are
 * static and shared by all of them. setContext must run first: until it stores a context,
 * appendLog drops every line and no broadcast is sent. ERROR entries with showToast set are also
 * passed to ErrorReportSubmitter on the same thread, unless the call already comes from the
 * submitter.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.Formatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.transmit.ErrorReportSubmitter;

public class M2SdkLogger {

    /**
     * Levels are ordered so that an entry passes a threshold when its level is greater than or
     * equal to it; levelToString maps each one to its name.
     */
    public static final int VERBOSE = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int ASSERT = 5;

    /**
     * Stdout echo switch and threshold; they are never persisted, so each process starts with echo
     * off, and turning it on without lowering the level prints only ASSERT entries.
     */
    public static boolean STDIO_LOGGING_ENABLED = false;
    public static int STDIO_LOGGING_LEVEL = ASSERT;

    private static final String SHARED_PREFERENCES_NAME = "AppMonitorLoggerPrefs";
    private static final String TAG = "M2SdkLogger";

    /**
     * Twelve-hour clock with milliseconds and an AM/PM marker, in the US locale so the output does
     * not change with device language; within this class it is used only inside appendLog's posted
     * task.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);

    /**
     * Stays "none" until setContext or log() resolves it from a stored context, and it becomes
     * part of every log file path.
     */
    private static String packageName = "none";
    /**
     * Application label, or the package name when the label lookup fails; null means not yet
     * resolved, which is the test both setContext and log() make before resolving.
     */
    private static String appName;
    private String logName;

    /**
     * Repeated getLogger calls with the same name share one instance and therefore one log file.
     */
    private static final HashMap<String, M2SdkLogger> loggers = new HashMap<>();

    /**
     * Byte threshold for rolling the .log file into a .zip; setMaxLogFileSize overrides it and
     * setContext restores the saved value.
     */
    private static long MAX_LOG_FILE_SIZE = 1024 * 1024; // 1 MB

    /**
     * Broadcast switch and minimum level; their setters persist them, and setContext reloads them
     * using the current values as defaults.
     */
    private static boolean CONSOLE_LOGGING_ENABLED = false;
    private static int CONSOLE_LOGGING_LEVEL = ASSERT;

    /**
     * Holds the application context weakly; when it is null or cleared, file output and broadcasts
     * are skipped.
     */
    private static WeakReference<Context> weakContext;

    public M2SdkLogger(String logName) {
        this.logName = logName;
    }

    /**
     * Moves the whole source into the destination through a channel transfer; FileOutputStream
     * creates or truncates the destination, and both streams close even when the copy throws.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        try (FileInputStream inStream = new FileInputStream(sourceFile);
             FileOutputStream outStream = new FileOutputStream(destFile)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void exportLogs(Context context) {
        // Copies every regular file in the internal logs folder, current .log and rolled .zip
        // alike, into the external files directory under the same name; subfolders are skipped,
        // and a failed copy is printed while the loop carries on.
        File newLogsFolder = getLogsFolder(context);
        File externalFilesDir = context.getExternalFilesDir(null);
        if (newLogsFolder.exists()) {
            for (File newFile : newLogsFolder.listFiles()) {
                if (!newFile.isDirectory())
                    try {
                        copyFile(newFile, new File(externalFilesDir, newFile.getName()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * One background thread and handler shared by all loggers; file appends and error report
     * submission run there in the order they were posted.
     */
    private static HandlerThread mainThread;
    private static Handler mainHandler;

    public static synchronized Handler getHandler() {
        // Rebuilds the thread when it was never started or has died, so callers get a handler
        // bound to a live looper; synchronized keeps two callers from starting two threads.
        if (mainThread == null || !mainThread.isAlive()) {
            mainThread = new HandlerThread("AppMonitorLoggerThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
            // If starting throws InternalError, mainHandler keeps its previous value, which is
            // null on the first call; callers check for null and then drop the work.
            try {
                mainThread.start();
                Looper looper = mainThread.getLooper();
                mainHandler = new Handler(looper);
            } catch (InternalError e) {
                e.printStackTrace();
            }
        }
        return mainHandler;
    }

    public static M2SdkLogger getLogger() {
        // Default logger named "main", used by printLogsInfo.
        return getLogger("main");
    }

    private static File getLogsFolder(Context context) {
        // Internal folder that holds all log and zip files; appendLog reaches the same folder
        // through its "logs/" path prefix.
        return new File(context.getFilesDir(), "logs");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void printLogsInfo(Context context) {
        File newLogsFolder = getLogsFolder(context);
        if (newLogsFolder.exists()) {
            for (File newFile : newLogsFolder.listFiles()) {
                String name = newFile.getName();
                long fileSize = newFile.length();
                String readableFileSize = Formatter.formatFileSize(context, fileSize);
                getLogger().i(TAG, "Log File", name + " - " + readableFileSize);
            }
        }
    }

    /**
     * Takes effect at once and is saved with apply(), which writes asynchronously, so setContext
     * in a later process restores it.
     */
    public static void setConsoleLoggingEnabled(Context context, boolean enabled) {
        CONSOLE_LOGGING_ENABLED = enabled;
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("CONSOLE_LOGGING_ENABLED", enabled)
                .apply();
    }

    /**
     * Entries below this level are not broadcast: with ERROR (4) set, a WARN (3) entry is skipped
     * and an ASSERT (5) entry is sent.
     */
    public static void setConsoleLoggingLevel(Context context, int level) {
        CONSOLE_LOGGING_LEVEL = level;
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("CONSOLE_LOGGING_LEVEL", level)
                .apply();
    }

    /**
     * Stores the application context rather than the one passed in, reloads the console and size
     * settings saved by the setters, and resolves the package and app names; a null argument
     * changes nothing.
     */
    public static void setContext(Context c) {
        if (c != null) {
            weakContext = new WeakReference<>(c.getApplicationContext());
            SharedPreferences sp = c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            CONSOLE_LOGGING_ENABLED = sp.getBoolean("CONSOLE_LOGGING_ENABLED", CONSOLE_LOGGING_ENABLED);
            CONSOLE_LOGGING_LEVEL = sp.getInt("CONSOLE_LOGGING_LEVEL", CONSOLE_LOGGING_LEVEL);
            MAX_LOG_FILE_SIZE = sp.getLong("MAX_LOG_FILE_SIZE", MAX_LOG_FILE_SIZE);

            // Names are resolved only while appName is null, so later calls keep the first result.
            if (appName == null && weakContext.get() != null) {
                PackageManager packageManager = weakContext.get().getPackageManager();
                packageName = weakContext.get().getPackageName();
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    appName = (String) packageManager.getApplicationLabel(applicationInfo);
                } catch (final PackageManager.NameNotFoundException e) {
                    appName = packageName;
                }
            }
        }
    }

    /**
     * The value is in bytes; appendLog compares with strictly greater than, so a file exactly at
     * the limit is still appended to.
     */
    public static void setMaxLogFileSize(Context context, long maxLogFileSize) {
        MAX_LOG_FILE_SIZE = maxLogFileSize;
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong("MAX_LOG_FILE_SIZE", maxLogFileSize)
                .apply();
    }

    /**
     * This appends a text file to the log
     *
     * @param s string to append
     */
    public void appendLog(final String s) {
        // Without a live context there is no files directory, so the line is dropped without
        // notice.
        if (weakContext == null || weakContext.get() == null) {
            return;
        }

        // Thread ids are taken on the caller's thread before posting, because inside the task
        // currentThread would be the logger thread.
        final long tId = Thread.currentThread().getId();
        final long mId = Looper.getMainLooper().getThread().getId();
        // Writing happens asynchronously, and a null handler means the line is lost.
        Handler mHandler = getHandler();
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Same path as getBaseLogFilename: package pkg and log name main give
                    // logs/pkg_main.log under the files directory.
                    String baseLogFilename = "logs/" + getPackageName() + "_" + getLogName(M2SdkLogger.this);
                    File logFile = new File(weakContext.get().getFilesDir(), baseLogFilename + ".log");
                    // On the first write it creates the logs folder if needed and then an empty
                    // file, and the line is dropped if either step fails; an IOException is
                    // printed and the write is still attempted.
                    if (!logFile.exists()) {
                        try {
                            File logsFolder = new File(weakContext.get().getFilesDir(), "logs");
                            if (logsFolder.exists() || logsFolder.mkdir()) {
                                //noinspection ResultOfMethodCallIgnored
                                if (!logFile.createNewFile()) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Roll-over: with the 1 MB default, a file of 1,048,577 bytes is
                        // compressed into a .zip with the same base name, then deleted and created
                        // again empty before this line is written; if compression or deletion
                        // fails, the line is dropped.
                        if (logFile.length() > getMaxLogFileSize()) {
                            // Names the same path as logFile, which is reused for the new empty
                            // file after deletion.
                            File oldFile = new File(weakContext.get().getFilesDir(), baseLogFilename + ".log");
                            File zipFile = new File(weakContext.get().getFilesDir(), baseLogFilename + ".zip");
                            FileZipper fileZipper = new FileZipper(new String[] {oldFile.getAbsolutePath()}, zipFile.getAbsolutePath());
                            //noinspection ResultOfMethodCallIgnored
                            if (!fileZipper.compress() || !oldFile.delete()) {
                                return;
                            }
                            try {
                                //noinspection ResultOfMethodCallIgnored
                                if (!logFile.createNewFile()) {
                                    return;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //BufferedWriter for performance, true to set append to file flag
                    try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                        // Each line reads timestamp:pid-mainThreadId-callerThreadId:message, where
                        // the message already holds LEVEL:tag:text from log(); the writer appends
                        // and is closed even when a write fails.
                        buf.append(sdf.format(new Date()));
                        buf.append(":");
                        // Comparing the caller thread id with the main thread id shows whether the
                        // log call came from the UI thread.
                        buf.append(String.valueOf(android.os.Process.myPid())).append("-").append(String.valueOf(mId)).append("-").append(String.valueOf(tId));
                        buf.append(":");
                        buf.append(s);
                        buf.newLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    public String convertStringArrayToString(String[] strArray) {
        return convertStringArrayToString(strArray, ",");
    }

    /**
     * Appends the delimiter after every element and then trims the last one: ["a","b"] gives
     * "a,b", an empty array gives "", and null elements appear as "null".
     */
    public String convertStringArrayToString(String[] strArray, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String str : strArray) {
            sb.append(str).append(delimiter);
        }

        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - delimiter.length());
        }

        return "";
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void d(String tag, String log, String... items) {
        log(tag, log, items.length == 0 ? null : convertStringArrayToString(items), DEBUG);
    }

    public void e(String tag, String log) {
        // Goes through the error path with null data, and since submission needs data, nothing is
        // submitted.
        e(tag, log, (String) null);
    }

    public void e(String tag, String log, Throwable throwable) {
        e(tag, log, throwable, true);
    }

    public void e(String tag, String log, Throwable throwable, boolean showToast) {
        // Builds the data from the message line, the direct cause's toString when there is one,
        // then one "at ..." line per frame; throwable is used at once, so it must not be null, and
        // the capacity given is only a sizing hint.
        StackTraceElement[] trace = throwable.getStackTrace();
        StringBuilder msg = new StringBuilder(trace.length);
        msg.append(throwable.getMessage()).append("\n");
        Throwable cause = throwable.getCause();
        if (cause != null) {
            msg.append(cause.toString()).append("\n");
        }

        for (StackTraceElement t : trace) {
            msg.append("at ").append(t.toString()).append("\n");
        }

        e(tag, log, msg.toString(), showToast);
    }

    public void e(String tag, String log, String data) {
        // In log(), showToast only decides whether an ERROR entry is sent as an error report; here
        // it defaults to true.
        e(tag, log, data, true);
    }

    public void e(String tag, String log, String data, boolean showToast) {
        log(tag, log, data, ERROR, showToast);
    }

    public String getBaseLogFilename() {
        // Relative path shared with appendLog's file naming, for example logs/pkg_main.
        return "logs/" + packageName + "_" + logName;
    }

    public String getLogFilename() {
        // Precondition: setContext has stored a context that is still alive, since weakContext is
        // used without checks here and in getLogZipFilename.
        return new File(weakContext.get().getFilesDir(), getBaseLogFilename() + ".log").getAbsolutePath();
    }

    public String getLogZipFilename() {
        return new File(weakContext.get().getFilesDir(), getBaseLogFilename() + ".zip").getAbsolutePath();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void i(String tag, String log, String... items) {
        log(tag, log, items.length == 0 ? null : convertStringArrayToString(items), INFO);
    }

    public void v(String tag, String log, String... items) {
        log(tag, log, items.length == 0 ? null : convertStringArrayToString(items), VERBOSE);
    }

    public void w(String tag, String log, String... items) {
        log(tag, log, items.length == 0 ? null : convertStringArrayToString(items), WARN);
    }

    public void log(String tag, String log, String data) {
        // An untyped log call defaults to INFO.
        log(tag, log, data, INFO);
    }

    public void log(String tag, String log, String data, int level) {
        // Passes showToast as true, so an ERROR logged through this overload with data is also
        // submitted.
        log(tag, log, data, level, true);
    }

    public void log(String tag, String log, String data, final int level, boolean showToast) {
        // Data follows " - " only when present: log "Send failed" with data "timeout" gives "Send
        // failed - timeout".
        final String formatted = log + (data != null ? " - " + data : "");
        final String levelStr = levelToString(level);

        String writeToFormat = levelStr + ":" + tag + ":" + formatted;
        // Every call is written to the file whatever its level; only the broadcast and stdout are
        // filtered by level.
        appendLog(writeToFormat);

        // The same name resolution as setContext, so the broadcast below carries the names once a
        // context is known.
        if (appName == null && weakContext != null && weakContext.get() != null) {
            PackageManager packageManager = weakContext.get().getPackageManager();
            packageName = weakContext.get().getPackageName();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                appName = (String) packageManager.getApplicationLabel(applicationInfo);
            } catch (final PackageManager.NameNotFoundException e) {
                appName = packageName;
            }
        }

        // Tag, log and data travel as separate extras rather than as the formatted line, and
        // setPackage keeps delivery inside the app's own package.
        if (CONSOLE_LOGGING_ENABLED && level >= CONSOLE_LOGGING_LEVEL) {
            if (weakContext != null && weakContext.get() != null) {
                Intent logData = new Intent("com.pelmelix.sdk.LogData");
                logData.putExtra("com.pelmelix.sdk.tag", tag);
                logData.putExtra("com.pelmelix.sdk.log", log);
                logData.putExtra("com.pelmelix.sdk.data", data);
                logData.putExtra("com.pelmelix.sdk.level", level);
                logData.putExtra("com.pelmelix.sdk.app_name", appName);
                logData.putExtra("com.pelmelix.sdk.package_name", packageName);
                logData.addCategory(Intent.CATEGORY_DEFAULT);
                logData.setPackage(weakContext.get().getPackageName());
                weakContext.get().sendBroadcast(logData);
            }
        }

        // The stdout mirror prints the same LEVEL:tag:text line as the file, with no timestamp or
        // thread ids.
        if (STDIO_LOGGING_ENABLED && level >= STDIO_LOGGING_LEVEL) {
            String stdioFormat = levelStr + ":" + tag + ":" + formatted;
            System.out.println(stdioFormat);
        }

        // Handle Error Reports
        if (level != ERROR || !showToast)
            return;

        // Check to see if error reporting service has encountered an error
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // If any frame on the current call stack belongs to ErrorReportSubmitter, this error arose
        // while a report was being submitted, and submitting again could loop, so submission is
        // turned off.
        String submitterClassName = ErrorReportSubmitter.class.getName();
        for (StackTraceElement t : trace) {
            if (t.toString().contains(submitterClassName)) {
                showToast = false;
                break;
            }
        }

        // Only errors that carry data are submitted, and data that mentions the SubmitErrorReport
        // class name is skipped as a second guard against reporting the reporter.
        if (showToast && data != null) {
            if (data.contains("com.pelmelix.sdk.service.datatransmit.SubmitErrorReport"))
                return;

            // Submission runs on the logger thread, queued behind pending file writes, and sends
            // the formatted text rather than the file.
            Handler mHandler = getHandler();
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Try to submit error report
                        ErrorReportSubmitter erService = new ErrorReportSubmitter();
                        WeakReference<Context> context = getWeakContext();
                        if (context != null) {
                            erService.submitErrorReport(context.get(), formatted);
                        }
                    }
                });
            }
        }
    }

    public String levelToString(int level) {
        // Unknown levels map to "none"; the entry is still written, and the broadcast and stdout
        // compare the raw number.
        switch (level) {
            case VERBOSE:
                return "VERBOSE";
            case INFO:
                return "INFO";
            case DEBUG:
                return "DEBUG";
            case WARN:
                return "WARN";
            case ERROR:
                return "ERROR";
            case ASSERT:
                return "ASSERT";
            default:
                return "none";
        }
    }

    /**
     * Creates the logger on its first request and caches it, so the same name always returns the
     * same instance.
     */
    public static M2SdkLogger getLogger(String logName) {
        M2SdkLogger logger = loggers.get(logName);
        if (logger == null) {
            logger = new M2SdkLogger(logName);
            loggers.put(logName, logger);
        }
        return logger;
    }

    /**
     * Static accessor that appendLog's anonymous task uses to reach the outer instance's log name.
     */
    public static String getLogName(M2SdkLogger m2SdkLogger) {
        return m2SdkLogger.logName;
    }

    public static long getMaxLogFileSize() {
        return MAX_LOG_FILE_SIZE;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Returns the raw WeakReference, so callers still have to call get() and handle a cleared
     * reference.
     */
    public static WeakReference getWeakContext() {
        return weakContext;
    }
}
