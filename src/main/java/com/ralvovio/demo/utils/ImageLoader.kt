/*
 * display is the one network path. It tags the view with the url, downloads and decodes on the io
 * scheduler, then sets the bitmap on the main thread only while the tag still matches.
 * displayAvatar runs display and displayCircle sets a resource, and then both apply the same oval
 * clip.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DrawableRes
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads drawables and URL images into ImageViews. URL images are decoded on a background thread;
 * round forms clip the view to an oval.
 */
object ImageLoader {

    fun display(context: Context?, view: ImageView?, url: String?, @DrawableRes placeholder: Int = 0, @DrawableRes error: Int = 0) {
        view ?: return
        // With placeholder 0, the previous image stays visible until the new image, or the error
        // image, arrives.
        if (placeholder != 0) view.setImageResource(placeholder)
        // The tag keeps a recycled view from showing an image requested for an earlier item.
        view.tag = url
        if (url.isNullOrEmpty()) {
            if (error != 0) view.setImageResource(error)
            return
        }
        Observable.fromCallable {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Each timeout is 10 s. A timeout throws, and the error reaches the second subscribe
            // callback.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                conn.disconnect()
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A later display call on this view changed the tag, so this stale result is
                // dropped.
                if (view.tag != url) return@subscribe
                if (it != null) view.setImageBitmap(it) else if (error != 0) view.setImageResource(error)
            }, {
                if (view.tag == url && error != 0) view.setImageResource(error)
            })
    }

    fun displayCircle(context: Context?, view: ImageView?, @DrawableRes resId: Int) {
        view ?: return
        view.setImageResource(resId)
        round(view)
    }

    fun displayAvatar(context: Context?, view: ImageView?, url: String?) {
        view ?: return
        display(context, view, url)
        round(view)
    }

    private fun round(view: View) {
        view.outlineProvider = object : ViewOutlineProvider() {
            // Reads the view's size when the outline is taken, so a non-square view gets an
            // ellipse rather than a circle.
            override fun getOutline(v: View, outline: Outline) = outline.setOval(0, 0, v.width, v.height)
        }
        view.clipToOutline = true
    }
}
