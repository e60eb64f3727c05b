/*
 * Application class that installs Conscrypt as the first security provider, runs
 * LegacyTls.initialize and picks the night mode at startup. ACRA crash reporting is configured
 * only when Systems.isSideLoad is true.
 */
package com.zalroria.kplayer

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import huynguyen.hlibs.android.systems.Systems
import java.security.Security
import org.acra.config.httpSender
import org.acra.config.toast
import org.acra.data.StringFormat
import org.acra.ktx.initAcra
import org.conscrypt.Conscrypt
import org.acra.sender.HttpSender

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Prefer Conscrypt for TLS; on failure the platform provider stays in use.
        runCatching { Security.insertProviderAt(Conscrypt.newProvider(), 1) }
        LegacyTls.initialize(this)

        // Force white wins; otherwise devices below Android 9 (API 28) always get dark mode, and
        // newer ones follow the system setting.
        when {
            AppPreferences.isForceWhite(this) -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)

        if (!Systems.isSideLoad(base)) return
        initAcra {
            buildConfigClass = BuildConfig::class.java
            // Reports are sent as JSON in a POST to the configured URI, and a toast is shown to
            // the user.
            reportFormat = StringFormat.JSON

            toast {
                // getString resolves through the base context, which is attached just above.
                text = getString(R.string.msg_acra_comment_prompt)
            }

            httpSender {
                uri = "https://acra.appvendor.example/"
                httpMethod = HttpSender.Method.POST
            }
        }
    }
}
