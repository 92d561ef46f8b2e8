package com.example.relay_apk

import android.app.Application
import app.i18n.LanguageText
import java.util.concurrent.atomic.AtomicBoolean

// Temporary build scaffold of part A, not app code: it stands in for App.kt (left out until the
// classes that App.onCreate calls compile) so that the files that name App build; it is deleted
// in the same step that lands App.kt.
class App : Application() {
    companion object {
        @Volatile
        @JvmField
        var startupState: Int = 0

        @JvmField
        val initialized: AtomicBoolean = AtomicBoolean(false)
    }

    override fun onCreate() {
        super.onCreate()
        LanguageText.attach(this)
    }
}
