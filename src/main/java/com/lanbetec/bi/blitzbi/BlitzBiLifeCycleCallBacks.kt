/*
 * Forwards the activity lifecycle one to one to the session interface: every activity's resume,
 * pause and destroy become onResume, onPause and onDestroy. With two activities, moving from one
 * to the next gives a pause and then a resume, because Android pauses the old activity before it
 * resumes the new one.
 */
package com.lanbetec.bi.blitzbi

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanbetec.bi.blitzbi.interfaces.IBlitzBiLifeCycleCallBacks

/**
 * Registered on the Application, it turns activity resume, pause and destroy into the session
 * calls of mLifeCycleCallBacks; the other activity callbacks are not needed.
 */
internal class BlitzBiLifeCycleCallBacks(private val mLifeCycleCallBacks: IBlitzBiLifeCycleCallBacks) :
    Application.ActivityLifecycleCallbacks {

    /**
     * The resume for apps that do not register these callbacks.
     */
    internal fun onApplicationResumed() {
        // This is the same call an activity resume makes, so both paths look the same to the
        // receiver.
        mLifeCycleCallBacks.onResume()
    }

    override fun onActivityResumed(activity: Activity) {
        mLifeCycleCallBacks.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        mLifeCycleCallBacks.onPause()
    }

    override fun onActivityDestroyed(activity: Activity) {
        mLifeCycleCallBacks.onDestroy()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
