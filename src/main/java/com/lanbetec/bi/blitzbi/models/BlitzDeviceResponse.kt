package com.lanbetec.bi.blitzbi.models

/**
 * The server's device id and the app-specific id it keeps for the device.
 */
data class BlitzDeviceResponse(
     internal val blitzDeviceId: String?,
     internal val appSpecificDeviceId: String?
)
