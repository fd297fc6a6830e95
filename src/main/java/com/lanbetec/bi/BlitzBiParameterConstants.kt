/*
 * Fixed key names for entries in the event maps handed to sendEvent and the logging helpers. Three
 * numbered groups give 25 string, 20 int and 16 float slots for logCustomEventWithEventName. That
 * method merges its three maps into one map, and the distinct prefixes keep slots from different
 * groups apart. The remaining keys name purchase, subscription, registration and screen details.
 */
package com.lanbetec.bi

/**
 * Constant names count from 1 but the key values count from 0: BlitzBiParameterStringDetails1 is
 * "str_field0" and BlitzBiParameterStringDetails25 is "str_field24", so use the constant rather
 * than typing the key by hand.
 */
const val BlitzBiParameterStringDetails1 = "str_field0"
const val BlitzBiParameterStringDetails2 = "str_field1"
const val BlitzBiParameterStringDetails3 = "str_field2"
const val BlitzBiParameterStringDetails4 = "str_field3"
const val BlitzBiParameterStringDetails5 = "str_field4"
const val BlitzBiParameterStringDetails6 = "str_field5"
const val BlitzBiParameterStringDetails7 = "str_field6"
const val BlitzBiParameterStringDetails8 = "str_field7"
const val BlitzBiParameterStringDetails9 = "str_field8"
const val BlitzBiParameterStringDetails10 = "str_field9"
const val BlitzBiParameterStringDetails11 = "str_field10"
const val BlitzBiParameterStringDetails12 = "str_field11"
const val BlitzBiParameterStringDetails13 = "str_field12"
const val BlitzBiParameterStringDetails14 = "str_field13"
const val BlitzBiParameterStringDetails15 = "str_field14"
const val BlitzBiParameterStringDetails16 = "str_field15"
const val BlitzBiParameterStringDetails17 = "str_field16"
const val BlitzBiParameterStringDetails18 = "str_field17"
const val BlitzBiParameterStringDetails19 = "str_field18"
const val BlitzBiParameterStringDetails20 = "str_field19"
const val BlitzBiParameterStringDetails21 = "str_field20"
const val BlitzBiParameterStringDetails22 = "str_field21"
const val BlitzBiParameterStringDetails23 = "str_field22"
const val BlitzBiParameterStringDetails24 = "str_field23"
const val BlitzBiParameterStringDetails25 = "str_field24"


/**
 * Same numbering shift as the string keys: BlitzBiParameterIntDetails20 is "int_field19". These
 * fit the intParams map, which is merged after strParams, so a repeated key keeps the int value.
 */
const val BlitzBiParameterIntDetails1 = "int_field0"
const val BlitzBiParameterIntDetails2 = "int_field1"
const val BlitzBiParameterIntDetails3 = "int_field2"
const val BlitzBiParameterIntDetails4 = "int_field3"
const val BlitzBiParameterIntDetails5 = "int_field4"
const val BlitzBiParameterIntDetails6 = "int_field5"
const val BlitzBiParameterIntDetails7 = "int_field6"
const val BlitzBiParameterIntDetails8 = "int_field7"
const val BlitzBiParameterIntDetails9 = "int_field8"
const val BlitzBiParameterIntDetails10 = "int_field9"
const val BlitzBiParameterIntDetails11 = "int_field10"
const val BlitzBiParameterIntDetails12 = "int_field11"
const val BlitzBiParameterIntDetails13 = "int_field12"
const val BlitzBiParameterIntDetails14 = "int_field13"
const val BlitzBiParameterIntDetails15 = "int_field14"
const val BlitzBiParameterIntDetails16 = "int_field15"
const val BlitzBiParameterIntDetails17 = "int_field16"
const val BlitzBiParameterIntDetails18 = "int_field17"
const val BlitzBiParameterIntDetails19 = "int_field18"
const val BlitzBiParameterIntDetails20 = "int_field19"

/**
 * BlitzBiParameterFloatDetails16 is "float_field15". floatParams is merged last in
 * logCustomEventWithEventName, so it wins any key it shares with the other two maps.
 */
const val BlitzBiParameterFloatDetails1 = "float_field0"
const val BlitzBiParameterFloatDetails2 = "float_field1"
const val BlitzBiParameterFloatDetails3 = "float_field2"
const val BlitzBiParameterFloatDetails4 = "float_field3"
const val BlitzBiParameterFloatDetails5 = "float_field4"
const val BlitzBiParameterFloatDetails6 = "float_field5"
const val BlitzBiParameterFloatDetails7 = "float_field6"
const val BlitzBiParameterFloatDetails8 = "float_field7"
const val BlitzBiParameterFloatDetails9 = "float_field8"
const val BlitzBiParameterFloatDetails10 = "float_field9"
const val BlitzBiParameterFloatDetails11 = "float_field10"
const val BlitzBiParameterFloatDetails12 = "float_field11"
const val BlitzBiParameterFloatDetails13 = "float_field12"
const val BlitzBiParameterFloatDetails14 = "float_field13"
const val BlitzBiParameterFloatDetails15 = "float_field14"
const val BlitzBiParameterFloatDetails16 = "float_field15"

/**
 * Meant for the params map of the purchase and subscription helpers; "discountedAmount" is
 * separate from the "amount" key those helpers set from price, so it is not overwritten.
 */
const val BlitzBiParameterCurrency = "currency"
const val BlitzBiParameterDiscountedPrice = "discountedAmount"
const val BlitzBiParameterOrderID = "orderId"
const val BlitzBiParameterProductID = "productId"
const val BlitzBiAction = "action"

const val BlitzBiParameterRenewalPeriod = "renewalPeriod"
const val BlitzBiParameterRegistrationDetails = "registrationDetails"
const val BlitzBiParameterTrialSubscription = "trialSubscription"
const val BlitzBiParameterTrialDays = "trialDays"
/**
 * Same key that logScreenVisitedEventWithScreenName fills from its argument, so other helpers'
 * params can carry a screen name under the matching key.
 */
const val BlitzBiParameterScreenName = "screenName"
const val BlitzBiParameterFBC = "fbc"
const val BlitzBiParameterFBP = "fbp"
