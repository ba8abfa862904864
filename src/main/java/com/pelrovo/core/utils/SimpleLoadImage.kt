package com.pelrovo.core.utils

import android.graphics.BitmapFactory
import android.support.annotation.DrawableRes
import android.widget.ImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

object SimpleLoadImage {
    /**
     * 0 means no placeholder and no error image.
     */
    fun loadOnlineImage(imageView: ImageView, url: String) = loadOnlineImage(imageView, url, 0, 0)

    fun loadOnlineImage(imageView: ImageView, url: String, @DrawableRes defaultImg: Int, @DrawableRes errorImg: Int) {
        if (defaultImg != 0) imageView.setImageResource(defaultImg)
        // The network read runs off the main thread.
        doAsync {
            val inputStream = URL(url).openStream()
            val img = BitmapFactory.decodeStream(inputStream)
            uiThread {
                // decodeStream returns null when the data can't be decoded.
                if (img == null) {
                    if (errorImg != 0) imageView.setImageResource(errorImg)
                } else {
                    imageView.setImageBitmap(img)
                }
            }
        }
    }
}
