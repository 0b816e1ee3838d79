/*
 * Routes the package's log messages either to android.util.Log or to an appended text file, chosen
 * by the writeToFile flag. Each level method builds the line with buildMessage and compares
 * logLevel against its own constant before writing it once. File output goes through
 * writeToLogFile, which opens, appends to and closes the file on every call.
 */
package com.talmerex.arcvideoview;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines with the fixed tag TalmeRexView, and the caller's tag is placed before the
 * message.
 */
public class TalmeRexLog {
    static final int LEVEL_ERROR = 1;
    static final int LEVEL_WARN = 2;
    static final int LEVEL_INFO = 3;
    static final int LEVEL_DEBUG = 4;
    static final int LEVEL_VERBOSE = 5;
    /**
     * logLevel is mutable and package-visible, and each level method reads it at call time, so a
     * change applies from the next call.
     */
    static int logLevel = LEVEL_VERBOSE;

    private static boolean writeToFile = false;
    private static final String TAG = "TalmeRexView";
    /**
     * The path is built once, when the class loads, under the external storage directory.
     */
    private static String logFilePath = Environment.getExternalStorageDirectory() + File.separator + "TalmeRexView" + ".log";

    public static void verbose(String tag, String msg) {
    	if(logLevel>LEVEL_VERBOSE) {
            String logStr = buildMessage(tag,msg);
	    	if (writeToFile) {
	    		writeToLogFile(logStr,logFilePath);
	    	} else {
	            Log.v(TAG, logStr);
	    	}
    	}

    }

    public static void debug(String tag, String msg) {
    	if(logLevel>LEVEL_DEBUG) {
            String logStr = buildMessage(tag,msg);
            if (writeToFile) {
                writeToLogFile(logStr,logFilePath);
            } else {
                Log.d(TAG, logStr);
            }
    	}
    }

    public static void info(String tag, String msg) {
        if(logLevel>LEVEL_INFO) {
            String logStr = buildMessage(tag,msg);
            if (writeToFile) {
                writeToLogFile(logStr,logFilePath);
            } else {
                Log.i(TAG, logStr);
            }
        }
    }

    public static void warn(String tag, String msg) {
        if(logLevel>LEVEL_WARN) {
            String logStr = buildMessage(tag,msg);
            if (writeToFile) {
                writeToLogFile(logStr,logFilePath);
            } else {
                Log.w(TAG, logStr);
            }
        }
    }

    public static void error(String tag, String msg) {
        if(logLevel>LEVEL_ERROR) {
            String logStr = buildMessage(tag,msg);
            if (writeToFile) {
                writeToLogFile(logStr,logFilePath);
            } else {
                Log.e(TAG, logStr);
            }
        }
    }

    private static String buildMessage(String tag, String msg) {
        return tag + " " + msg;
    }

    private static void writeToLogFile(String logStr, String fileName) {
        RandomAccessFile raf = null;
        try {
            // Mode rw creates the file if it is absent; seeking to its length makes each write an
            // append rather than an overwrite.
            raf = new RandomAccessFile(fileName, "rw");
            raf.seek(raf.length());
            Date date = new Date();
            SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
            String timeStr = format.format(date);
            // Each entry is the MM-dd HH:mm:ss.SSS timestamp, a colon and a space, the tagged
            // message, then a carriage return; writeBytes keeps only the low byte of each
            // character.
            raf.writeBytes(timeStr + ": " + logStr + '\r');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
