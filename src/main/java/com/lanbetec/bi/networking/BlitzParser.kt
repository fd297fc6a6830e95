/*
 * Holds the single Gson instance the SDK shares, created on first use.
 */
package com.lanbetec.bi.networking

import com.google.gson.Gson

/**
 * The one Gson instance that reads and writes the SDK's JSON.
 */
internal class BlitzParser private constructor() {

    private val mGson = Gson()

    internal fun getmGson(): Gson {
        return mGson
    }

    companion object {
        /**
         * The volatile field and the locked second check make getInstance build exactly one
         * instance, which callers share across threads.
         */
        @Volatile
        private var instance: BlitzParser? = null

        internal fun getInstance(): BlitzParser {
            if (instance == null) {
                synchronized(BlitzParser::class.java) {
                    if (instance == null) {
                        instance = BlitzParser()
                    }
                }
            }
            return instance!!
        }
    }
}
