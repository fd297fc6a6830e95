/*
 * The lifecycle signals an implementer must handle; BlitzBiLifeCycleCallBacks delivers all of them
 * except onAppCrash.
 */
package com.lanbetec.bi.blitzbi.interfaces

/**
 * The app's lifecycle as the event sender sees it: resume and pause of the app, a crash, and the
 * end of an activity.
 */
internal interface IBlitzBiLifeCycleCallBacks {
    fun onResume()
    fun onPause()
    fun onAppCrash()
    fun onDestroy()
}
