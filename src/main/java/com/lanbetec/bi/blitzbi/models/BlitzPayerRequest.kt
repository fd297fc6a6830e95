package com.lanbetec.bi.blitzbi.models

/**
 * Body of the payer data update; adid stays null unless ad tracking is on.
 */
data class BlitzPayerRequest(
      private val blitzUserId: String,
      private val payerData: String,
      private val adid: String? = null
)
