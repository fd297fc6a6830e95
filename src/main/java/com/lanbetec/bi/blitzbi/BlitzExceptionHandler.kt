/*
 * Installs itself as the process-wide default uncaught exception handler when its single instance
 * is first created, and keeps whatever handler was set before. On a crash it logs the throwable
 * and asks BlitzBiService to handle the exception. It then passes the crash on to the previous
 * handler in a finally block, so that handler still runs even if the reporting step throws.
 */
package com.lanbetec.bi.blitzbi

internal class BlitzExceptionHandler private constructor() : Thread.UncaughtExceptionHandler
{
    companion object {
        @Volatile
        private var instance: BlitzExceptionHandler? = null

        /**
         * Double-checked locking on the volatile field creates at most one instance, so the
         * default handler is replaced only once.
         */
        internal fun getInstance(): BlitzExceptionHandler {
            if (instance == null) {
                synchronized(BlitzExceptionHandler::class.java) {
                    if (instance == null) {
                        instance = BlitzExceptionHandler()
                    }
                }
            }
            return instance!!
        }
    }

    private val TAG = BlitzExceptionHandler::class.java.simpleName
    private val mBlitzLogger by lazy { BlitzLogger.getInstance() }

    // This is initialised before the init block runs, so it captures the handler that was in place
    // before this one. It is null if none was set.
    private var rootHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()



    init {
        // setup the uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(this)
    }
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try {
            // The inner catch only traps Exception subclasses, and the outer finally forwards the
            // crash whatever happens here.
            try {
                mBlitzLogger.e(TAG, "uncaughtException", ex)

                mBlitzLogger.e(TAG,"sending app crash bi event ",ex)
                BlitzBiService.getInstance().handleException()

            } catch (e: Exception) {
                //something went wrong! Let's consider this in your logs
                mBlitzLogger.e(TAG, "Blitz Exception handler failed!", e)
            }
        } finally {
            // last one to handle the error over
            rootHandler?.uncaughtException(thread,ex)
        }
    }
}
