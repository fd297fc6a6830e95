/*
 * Holds app, device and user identifiers; app version and device type default to
 * BlitzDeviceUtils.appVersion and ANDROID, and adid may stay null.
 */
package com.lanbetec.bi.blitzbi.models

import com.lanbetec.bi.common.BlitzConstants.BLITZ_ANDROID_CAPS
import com.lanbetec.bi.common.BlitzDeviceUtils

data class BlitzUserRequest(
      private val blitzAppId: String,
      private val blitzDeviceId: String,
      private val blitzUserId: String,
      private val installAppVersion: String = BlitzDeviceUtils.appVersion,
      private val deviceType: String = BLITZ_ANDROID_CAPS,
      private val adid: String? = null
)
