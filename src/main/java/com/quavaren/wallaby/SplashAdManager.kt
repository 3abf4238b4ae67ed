/*
 * Shows a splash ad at app start and finishes it along one of two paths: the preroll dialog
 * callbacks below, or the result of an activity started through splashAdLauncher and handled by
 * SplashAdResultCallback. Each path clears active, calls MainCommonActivity.onSplashAdComplete and
 * then runs every onCompleteRunnables entry in list order, so the completion sequence must stay
 * the same in all three places. A pending webLink is opened at most once and then set to null.
 */
package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.jacobsmedia.activity.VideoPlayerActivity

/**
 * Displays a Splash Ad when the application is started and handles its click events.
 *
 *  - When finished, [MainCommonActivity.onSplashAdComplete] will be called and the
 *    [onCompleteRunnables] will be run.
 */
class SplashAdManager(val activity: MainCommonActivity) : PrerollDialogFragment.PrerollDialogListener {
    /** Splash Ad is in progress */
    var active = false

    /** Preloaded AppOpenAd */
    var appOpenAd: AppOpenAd? = null

    /** Preloaded InterstitialAd */
    var interstitialAd: InterstitialAd? = null

    /** Web Link button URL */
    var webLink: String? = null

    /** Runnables to run on completion */
    val onCompleteRunnables = ArrayList<Runnable>(3)

    val dismissRunnable = Runnable {
        // no-op
    }

    /**
     * Bound to the main looper, so the completion blocks posted below run on the UI thread after
     * the current callback returns.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Initializers run in declaration order, so this check runs before splashAdLauncher registers
     * below, and only a lifecycle state below CREATED lets registration proceed.
     */
    init {
        check(activity.lifecycle.currentState < Lifecycle.State.CREATED) { "Must create SplashAdManager before Activity.onCreated()" }
    }

    val splashAdLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            SplashAdResultCallback(this, activity)
        )

    override fun onImageClicked() {
        handler.removeCallbacks(dismissRunnable)

        // Completion is posted rather than run directly, so openLink below starts its activity
        // before onSplashAdComplete and the runnables run.
        handler.post {
            active = false

            activity.onSplashAdComplete()

            for (runnable in onCompleteRunnables) {
                runnable.run()
            }
        }

        webLink?.also { link ->
            openLink(link)

            // Cleared so the same link is not opened again by a later click or by
            // SplashAdResultCallback.
            webLink = null
        }
    }

    override fun onPrerollDialogClosed() {
        handler.removeCallbacks(dismissRunnable)

        handler.post {
            active = false

            activity.onSplashAdComplete()

            for (runnable in onCompleteRunnables) {
                runnable.run()
            }
        }
    }

    /**
     * Opens the specified link `url` in an email client, the dialer, a media player or a browser.
     */
    fun openLink(url: String) {
        // mailto links become an ACTION_SEND intent; to and cc are wrapped in one-element arrays
        // because those extras take string arrays, and the rfc822 type targets email apps.
        if (MailTo.isMailTo(url)) {
            val mt = MailTo.parse(url)
            val i = Intent(Intent.ACTION_SEND)
            if (mt.to != null) i.putExtra(Intent.EXTRA_EMAIL, arrayOf(mt.to))
            i.putExtra(Intent.EXTRA_TEXT, mt.body)
            i.putExtra(Intent.EXTRA_SUBJECT, mt.subject)
            if (mt.cc != null) i.putExtra(Intent.EXTRA_CC, arrayOf(mt.cc))
            i.type = "message/rfc822"
            try {
                activity.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                // ignored
            }
        } else if (url.startsWith("tel:")) {
            val i = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            try {
                activity.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                // ignored
            }
        } else {
            val uri = Uri.parse(url)

            // The type comes from the URL's file extension: a URL ending in .mp4 gives video/mp4
            // and opens VideoPlayerActivity, while no extension or an unknown one gives null and
            // falls through to ACTION_VIEW below.
            val mimeType =
                MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))

            if (mimeType != null) {
                // Video is played in the internal player
                if (mimeType.startsWith("video/")) {
                    val intent = Intent(activity, VideoPlayerActivity::class.java)
                    intent.data = uri
                    activity.startActivity(intent)
                    return
                } else if (mimeType.startsWith("audio/")) {
                    // Audio is opened in an external player
                    val i = Intent(Intent.ACTION_VIEW)
                    i.setDataAndType(uri, Intent.normalizeMimeType(mimeType))
                    try {
                        activity.startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                        // ignored
                    }
                    return
                }
            }

            // Fallback for any URL that is not mailto, tel, video or audio; a missing handler
            // leaves nothing opened.
            val i = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                // ignored
            }
        }
    }
}
