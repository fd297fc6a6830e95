/*
 * Holds app, device and user identifiers as module-internal fields; device type defaults to
 * ANDROID.
 */
package com.lanbetec.bi.blitzbi.models

import com.lanbetec.bi.common.BlitzConstants.BLITZ_ANDROID_CAPS

data class BlitzUserResponse (
     internal val blitzAppId: String,
     internal val blitzDeviceId: String,
     internal val blitzUserId: String,
     internal val deviceType: String = BLITZ_ANDROID_CAPS
)
