/*
 * Loads a bitmap from a URL on a background thread and sets it on an ImageView on the UI thread,
 * with optional placeholder and error drawables.
 */
package com.pelrovo.core.utils

import android.graphics.BitmapFactory
import android.support.annotation.DrawableRes
import android.widget.ImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

object SimpleLoadImage {
    fun loadOnlineImage(imageView: ImageView, url: String) = loadOnlineImage(imageView, url, 0, 0)

    fun loadOnlineImage(imageView: ImageView, url: String, @DrawableRes defaultImg: Int, @DrawableRes errorImg: Int) {
        // 0 means no drawable, so no placeholder is shown.
        if (defaultImg != 0) imageView.setImageResource(defaultImg)
        doAsync {
            // A failed request shows the error image too.
            val img = try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
            uiThread {
                if (img == null) {
                    // decodeStream also yields null for data it cannot decode, which lands here as
                    // well.
                    if (errorImg != 0) imageView.setImageResource(errorImg)
                } else {
                    imageView.setImageBitmap(img)
                }
            }
        }
    }
}
