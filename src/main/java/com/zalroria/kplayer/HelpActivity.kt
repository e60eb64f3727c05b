/*
 * Shows a help screen whose toolbar title and back button come from the app's localized context.
 * Each support button opens an external page or starts an email, and any failure to launch is
 * swallowed so the tap has no effect.
 */
package com.zalroria.kplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import huynguyen.hlibs.android.inet.Browser

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Strings are read through this context, not the activity's resources, so they follow the
        // language chosen in the app's preferences.
        val localizedContext = AppPreferences.localizedContext(this)
        setContentView(R.layout.activity_help)
        findViewById<Toolbar>(R.id.help_toolbar).apply {
            title = localizedContext.getString(R.string.help)
            applyOrbitronToToolbar(this)
            setNavigationIcon(R.drawable.outline_back)
            navigationContentDescription = localizedContext.getString(R.string.back)
            // Back from the toolbar finishes this activity and returns to whatever opened it.
            setNavigationOnClickListener { finish() }
        }
        findViewById<Button>(R.id.help_facebook_group).setOnClickListener {
            openLink("https://group.example/support")
        }
        findViewById<Button>(R.id.help_follow_page).setOnClickListener {
            // The page link differs by language, checked each time the button is tapped.
            openLink(if (AppPreferences.isEnglish(this)) "https://page.example/en" else "https://page.example/local")
        }
        findViewById<Button>(R.id.help_reddit).setOnClickListener {
            openLink("https://forum.example/support")
        }
        findViewById<Button>(R.id.help_email).setOnClickListener {
            val subject = localizedContext.getString(R.string.email_subject)
            // The subject is percent-encoded so spaces and reserved characters survive inside the
            // mailto query. As with the links, a device with no mail app leaves the tap doing nothing.
            runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example?subject=${Uri.encode(subject)}"))) }
        }
        findViewById<Button>(R.id.help_telegram).setOnClickListener { openLink("https://chat.example/support") }
        findViewById<Button>(R.id.help_messenger).setOnClickListener { openLink("https://messenger.example/support") }
    }

    /**
     * Every link button goes through here, so an exception from the browser helper never reaches
     * the click handler.
     */
    private fun openLink(url: String) {
        runCatching { Browser.openLink(this, url) }
    }
}
