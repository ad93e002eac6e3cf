// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.application

import android.app.Application

/**
 * The runtime's Application base class; the stand-in adds nothing to Application.
 */
open class DCloudApplication : Application()
