/*
 * Sets up logging. plantFileLogger installs a logcat tree once and replaces the file tree on each
 * call. The file tree's log calls writeLine, which appends one line per entry to gameflux.log and
 * rotates it to gameflux.1.log past a size limit. showSendDialog reads both files, oldest first,
 * into an ACTION_SEND chooser.
 */
package com.ixnenor.gameflux.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnenor.gameflux.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Plants the Timber trees: one to logcat, and one that writes lines at or above the chosen
 * level to a file in the app's log folder, which "Send debug log" mails.
 */
public class Logger {
    private static final String LOG_FILE = "gameflux.log";
    private static final String OLD_LOG_FILE = "gameflux.1.log";
    /**
     * 256 × 1024 = 262144 bytes. The size is checked before each write, so the file can pass the
     * limit by one line.
     */
    private static final long MAX_LOG_SIZE = 256 * 1024;
    private static Timber.Tree logcatTree;
    /**
     * Kept static so a later plantFileLogger call can uproot the old tree, and trees are never
     * stacked.
     */
    private static Timber.Tree fileTree;

    /**
     * The preference is stored as a string. A missing value uses defaultLevel, and a non-number
     * such as "abc" falls back to defaultLevel through the catch.
     */
    public static int getFileLogLevel(Context context, int defaultLevel) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("LOGGER_FILE_LEVEL", String.valueOf(defaultLevel)));
        } catch (Exception e) {
            return defaultLevel;
        }
    }

    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), "logs");
    }

    /**
     * Replaces the file tree with one at the given level; the logcat tree is planted once.
     */
    public static synchronized void plantFileLogger(final File dir, final int level) {
        if (logcatTree == null) {
            logcatTree = new Timber.DebugTree();
            Timber.plant(logcatTree);
        }
        if (fileTree != null) {
            // Without uprooting, every call would add a tree and each line would be written once
            // more.
            Timber.uproot(fileTree);
        }
        // The result of mkdirs is not checked. If the folder is missing, writes fail with
        // IOException and the lines are dropped.
        dir.mkdirs();
        fileTree = new Timber.Tree() {
            @Override
            protected boolean isLoggable(String tag, int priority) {
                return priority >= level;
            }

            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                writeLine(dir, priority, tag, message, t);
            }
        };
        Timber.plant(fileTree);
    }

    /**
     * Synchronized so that lines from different threads do not interleave, and rotation and append
     * do not overlap.
     */
    private static synchronized void writeLine(File dir, int priority, String tag, String message, Throwable t) {
        File file = new File(dir, LOG_FILE);
        // Once gameflux.log is over the limit, it is renamed to gameflux.1.log and the append
        // below starts a new file. At most the two files are kept.
        if (file.length() > MAX_LOG_SIZE) {
            file.renameTo(new File(dir, OLD_LOG_FILE));
        }
        String time = new SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            // Maps the priority to one letter, clamped to the VERBOSE..ASSERT range. For example,
            // ERROR (6) gives min(6,7) − 2 = 4, which is 'E'. The Throwable t is not written.
            writer.write(time + " " + "VDIWEA".charAt(Math.max(0, Math.min(priority, Log.ASSERT) - Log.VERBOSE))
                    + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Logging must never break the app.
        }
    }

    /**
     * Asks, then hands the log files to a mail app with ACTION_SEND.
     */
    public static void showSendDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.MENU_ITEM_SEND_DEBUG)
                .setMessage("Send the debug log to the developers?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder log = new StringBuilder();
                        File dir = getLogDir(activity);
                        // The old file is read first, so the mailed text runs from older to newer
                        // lines.
                        for (String name : new String[]{OLD_LOG_FILE, LOG_FILE}) {
                            try {
                                log.append(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
                            } catch (IOException e) {
                                // a missing file adds nothing
                            }
                        }
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.FEEDBACK_EMAIL)});
                        send.putExtra(Intent.EXTRA_SUBJECT, "[GameFlux] Debug log");
                        send.putExtra(Intent.EXTRA_TEXT, log.toString());
                        // The chooser lets the user pick the app that sends the log.
                        activity.startActivity(Intent.createChooser(send, "Send debug log..."));
                    }
                })
                .show();
    }
}
