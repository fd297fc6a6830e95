/*
 * Wraps android.util.Log behind a process-wide singleton switch. Each level method does nothing
 * unless enableLogs has been called more recently than disableLogs. Otherwise it forwards the tag,
 * the message and an optional throwable to the matching Log call. Logging starts disabled, so
 * output appears only after something in the program enables it.
 */
package com.lanbetec.bi.blitzbi

import android.util.Log

internal class BlitzLogger private constructor()
{
    private var isBlitzLogsEnabled: Boolean = false

    companion object
    {
        @Volatile
        private var instance: BlitzLogger? = null

        // Double-checked locking on the volatile field keeps this to one shared instance, so
        // enabling logs through any caller affects every caller.
        internal fun getInstance(): BlitzLogger {
            if (instance == null) {
                synchronized(BlitzLogger::class.java) {
                    if (instance == null) {
                        instance = BlitzLogger()
                    }
                }
            }
            return instance!!
        }
    }

    fun enableLogs()
    {
        isBlitzLogsEnabled = true
    }

    fun disableLogs()
    {
        isBlitzLogsEnabled = false
    }

    /**
     * The throwable overload of Log is used only when an exception is supplied. A plain call logs
     * only the message.
     */
    fun d(tag:String, message: String, exception: Throwable?=null)
    {
        if (isBlitzLogsEnabled){
            if (exception == null) {
                Log.d(tag, message)
            } else {
                Log.d(tag, message, exception)
            }
        }
    }

    fun e(tag:String, message: String, exception: Throwable?=null)
    {
        if (isBlitzLogsEnabled){
            if (exception == null) {
                Log.e(tag, message)
            } else {
                Log.e(tag, message, exception)
            }
        }
    }

    fun w(tag:String, message: String, exception: Throwable?=null)
    {
        if (isBlitzLogsEnabled){
            if (exception == null) {
                Log.w(tag, message)
            } else {
                Log.w(tag, message, exception)
            }
        }
    }

    fun i(tag:String, message: String, exception: Throwable?=null)
    {
        if (isBlitzLogsEnabled){
            if (exception == null) {
                Log.i(tag, message)
            } else {
                Log.i(tag, message, exception)
            }
        }
    }
}
