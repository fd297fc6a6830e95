package com.lanbetec.bi.blitzbi.models

/**
 * Body of the common params update for a user.
 */
data class BlitzUpdateCommonParam(
      private val blitzUserId: String?,
      private val commonParams: Map<String, String>
)
