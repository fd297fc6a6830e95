/*
 * Holds a base URL string given at construction, readable within the module.
 */
package com.lanbetec.bi.blitzbi

internal class BlitzBiConfig(mBaseUrl: String)
{
    internal val mBaseUrl:String = mBaseUrl
}
