/*
 * Completes the splash ad when the launched ad activity returns. It opens the pending webLink only
 * on RESULT_FIRST_USER, then clears active, notifies the activity and runs the completion
 * runnables directly rather than posting them.
 */
package com.quavaren.wallaby

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class SplashAdResultCallback(
    private val splashAdManager: SplashAdManager,
    private val activity: MainCommonActivity
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        Log.d("SplashAdManager", "splash ad result " + result.resultCode)

        // Only RESULT_FIRST_USER (a tap on the video) opens the pending link; any other code just
        // completes.
        if (result.resultCode == Activity.RESULT_FIRST_USER) {
            splashAdManager.webLink?.also { link ->

                splashAdManager.openLink(link)

                splashAdManager.webLink = null
            }
        }

        // Reached for every result code, including cancellation, so the ad always finishes here.
        splashAdManager.active = false

        activity.onSplashAdComplete()

        for (runnable in splashAdManager.onCompleteRunnables) {
            runnable.run()
        }
    }
}
