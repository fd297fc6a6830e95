/*
 * Key names for shared context values such as test group, locale, geo and build number, meant for
 * addCommonParamsWithKey.
 */
package com.lanbetec.bi

const val BlitzBiCommonParameterAbTestGroup = "ab_test_group"
const val BlitzBiCommonParameterCountryGroup = "country_group"
const val BlitzBiCommonParameterLocaleCode = "locale_code"
const val BlitzBiCommonParameterGeo = "geo"
const val BlitzBiCommonParameterNotificationId = "notification_id"
const val BlitzBiCommonParameterBuildNum = "build_num"
