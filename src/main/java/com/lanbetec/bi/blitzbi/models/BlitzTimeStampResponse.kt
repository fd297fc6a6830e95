package com.lanbetec.bi.blitzbi.models

/**
 * The server's current time in epoch seconds.
 */
data class BlitzTimeStampResponse(
     internal val epochTime: Long
)
