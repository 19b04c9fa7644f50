/*
 * Tag and message pass through unchanged, with nothing filtered or buffered.
 */
package com.evtenia.speed;

/**
 * The library's logging, handed on to the Android log at debug level.
 */
class Log {

    static void log(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
