// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.util

import android.content.Context

/**
 * The runtime's image loader set-up. Nothing in the stand-in loads images, so there is nothing to set up.
 */
object ImageLoaderUtil {
    @JvmStatic
    fun initImageLoader(context: Context) {
    }

    @JvmStatic
    fun initImageLoaderL(context: Context) {
    }
}
