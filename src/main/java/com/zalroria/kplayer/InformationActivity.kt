/*
 * Fills an information screen with localized developer, version and build date text, plus a
 * website link and an update row. At creation it asks the update checker for a newer release. The
 * update row is shown with the returned tag, or hidden when the tag is null or the activity is
 * finishing.
 */
package com.zalroria.kplayer

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import huynguyen.hlibs.android.inet.Browser

class InformationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val localizedContext = AppPreferences.localizedContext(this)
        setContentView(R.layout.activity_information)
        findViewById<Toolbar>(R.id.information_toolbar).apply {
            title = localizedContext.getString(R.string.information)
            applyOrbitronToToolbar(this)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = localizedContext.getString(R.string.back)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.information_developer).text = localizedContext.getString(R.string.developed_by)
        // The version shown joins the version name and the build flavor with a dot.
        findViewById<TextView>(R.id.information_version).text = localizedContext.getString(R.string.app_version, "${BuildConfig.VERSION_NAME}.${BuildConfig.FLAVOR}")
        findViewById<TextView>(R.id.information_build_date).text = localizedContext.getString(R.string.build_date, BuildConfig.BUILD_DATE)
        findViewById<TextView>(R.id.information_website).setOnClickListener { Browser.openLink(this, "https://www.app.example") }
        // Tapping the update row opens the update page even before the check has answered.
        findViewById<TextView>(R.id.information_update).setOnClickListener { AppUpdateChecker.openUpdatePage(this) }
        // Runs last, so the update row already has its click listener when the result arrives.
        checkForAppUpdate()
    }

    private fun checkForAppUpdate() {
        AppUpdateChecker.checkForAppUpdate(this, false) { tag ->
            val view = findViewById<TextView>(R.id.information_update)
            // A null tag means no newer release was reported, and a finishing activity gets the
            // row hidden instead of updated.
            if (tag == null || isFinishing) {
                view.visibility = View.GONE
            } else {
                // The localized context is fetched again inside the callback instead of being
                // captured from onCreate.
                view.text = AppPreferences.localizedContext(this)
                    .getString(R.string.update_available, tag)
                view.visibility = View.VISIBLE
            }
        }
    }
}
