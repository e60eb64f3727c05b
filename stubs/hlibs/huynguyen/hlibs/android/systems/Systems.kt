// Stand-in for the unavailable huynguyen.hlibs library: tells a side-loaded install from a store one.
package huynguyen.hlibs.android.systems

import android.content.Context

object Systems {
    /** True unless Google Play installed the app. */
    fun isSideLoad(context: Context): Boolean =
        runCatching { context.packageManager.getInstallerPackageName(context.packageName) }.getOrNull() != "com.android.vending"
}
