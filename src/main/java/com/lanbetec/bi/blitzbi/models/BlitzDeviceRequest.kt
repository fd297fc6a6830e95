package com.lanbetec.bi.blitzbi.models

/**
 * Body of the device updates; ids left null are not sent.
 */
data class BlitzDeviceRequest(
      private val appId: String,
      private val deviceId: String,
      private val appSpecificDeviceId: String? = null,
      private val adId: String? = null,
      private val partnerDeviceId: String? = null
)
