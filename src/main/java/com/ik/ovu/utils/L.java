/*
 * Debug-only wrapper around android.util.Log. Every method does nothing unless the shared static
 * debugMode flag is true. Each appends "-" to the message and catches OutOfMemoryError raised
 * while building or writing the text, logging that error under this class's name instead. logLong
 * writes long text as consecutive 2000-character entries. Requests go to tag "request" at info
 * level, and responses go through logLong at info level under tag "responce".
 */
package com.ik.ovu.utils;

import android.util.Log;

public final class L {

    private static final String REQUEST = "request";
    private static final String RESPONCE = "responce";

    private enum Logmode {
        E,
        I
    }

    /**
     * Public, static and mutable, so it is shared by every caller in the process; it starts true,
     * so logging is on until setDebugMode(false) runs.
     */
    public static boolean debugMode = true;

    public static void setDebugMode(final boolean mode) {
        debugMode = mode;
    }

    public static void log(final String TAG, final Object message) {
        if (debugMode) {
            try {
                // String concatenation turns a null message into "null-" instead of throwing.
                Log.e(TAG, message + "-");
            } catch (OutOfMemoryError e) {
                Log.e(L.class.getName(), e.getMessage(), e);
            }
        }
    }

    public static void logE(final String TAG, final Object message,
                            final Throwable e) {
        if (debugMode) {
            try {
                Log.e(TAG, message + "-", e);
            } catch (OutOfMemoryError error) {
                Log.e(L.class.getName(), error.getMessage(), error);
            }
        }
    }

    public static void logE(final Exception e) {
        if (debugMode) {
            try {
                // Logs under an empty tag; if the exception has no message this prints "null-"
                // followed by the stack trace.
                Log.e("", e.getMessage() + "-", e);
            } catch (OutOfMemoryError error) {
                Log.e(L.class.getName(), error.getMessage(), error);
            }
        }
    }

    /**
     * TAG must be non-null, because toString() is called on it outside any NullPointerException
     * handling.
     */
    public static void logLong(final Object TAG, final Object messageObject,
                               final Logmode mode) {
        if (debugMode) {
            try {
                String message = "" + messageObject;
                // Runs length/2000 + 1 times. For 4500 chars that is 3 chunks: [0,2000),
                // [2000,4000) and [4000,4500). For exactly 4000 chars the third chunk is empty and
                // logs just "-", and an empty message logs one "-".
                for (int i = 0; i <= message.length() / 2000; i++) {
                    int start = i * 2000;
                    int end = (i + 1) * 2000;
                    // Clamps the last chunk's end to the string length so substring never goes
                    // past the end.
                    end = end > message.length() ? message.length() : end;
                    switch (mode) {
                        case I:
                            Log.i(TAG.toString(),
                                    message.substring(start, end) + "-");
                            break;
                        case E:
                        default:
                            Log.e(TAG.toString(),
                                    message.substring(start, end) + "-");
                            break;
                    }
                }
            } catch (OutOfMemoryError error) {
                Log.e(L.class.getName(), error.getMessage(), error);
            }
        }
    }

    public static void logLong(final Object TAG, final Object messageObject) {
        logLong(TAG, messageObject, Logmode.E);
    }

    public static void logRequest(final Object message) {
        if (debugMode) {
            try {
                Log.i(REQUEST, message + "-");
            } catch (OutOfMemoryError error) {
                Log.e(L.class.getName(), error.getMessage(), error);
            }
        }
    }

    public static void logResponce(final Object responce) {
        // Responses can be large, so they go through the chunking path rather than a single Log.i.
        logLong(RESPONCE, responce, Logmode.I);
    }
}
