// Stand-in for the unavailable huynguyen.hlibs library: opens links with the system's browser.
package huynguyen.hlibs.android.inet

import android.content.Context
import android.content.Intent
import android.net.Uri

object Browser {
    fun openLink(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Without a custom-tab host, a tab is the browser itself. */
    fun startTab(context: Context, url: String) = openLink(context, url)
}
