/*
 * Sets up process-wide state when the application starts. It first makes the stored language
 * choice and the platform's per-app locale agree, then runs a synchronous startup job, migrates
 * owner preferences and turns on leaseEnabled. After that it installs the crash handler once, runs
 * startup tasks unless consent is still pending, and registers an activity lifecycle tracker.
 */
package com.example.relay_apk

import android.app.Application
import android.app.LocaleManager
import android.os.Build
import androidx.appcompat.app.q_2
import app.backup.AppUtils
import app.backup.LocalBackupManager
import app.backup.OwnerPreferences
import app.backup.StartupJob
import com.example.relay_apk.ui.RunShareHelper
import crash.CrashHandler
import app.di.StorageLocationUtils
import app.i18n.LanguageText
import lifecycle.ActivityLifecycleTracker
import locales.AppLocaleList
import app.lock.UpdatePromptManager
import app.relay.support.ExperienceRenderer
import app.relay.support.RelayHelpers
import java.util.concurrent.atomic.AtomicBoolean

class App : Application() {

    companion object {
        /**
         * Volatile, so a value written on one thread is seen by reads on other threads.
         */
        @Volatile
        @JvmField
        var startupState: Int = 0

        @JvmField
        val initialized: AtomicBoolean = AtomicBoolean(false)
    }

    override fun onCreate() {
        super.onCreate()
        // LanguageText gets the application before any of its language lookups below run.
        LanguageText.app = this
        LanguageText.attach(this)

        // From API 33 (TIRAMISU) the platform keeps the per-app locale, so that value overwrites
        // the stored selection. Below API 33, the stored selection is applied instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A RuntimeException from the service lookup is treated like a missing service, so the
            // stored selection is applied instead.
            val systemLocales = try {
                getSystemService(LocaleManager::class.java)?.applicationLocales
            } catch (e: RuntimeException) {
                null
            }
            if (systemLocales != null) {
                // An empty locale list is saved as "system". Otherwise the first locale is mapped
                // to a supported language key. apply() writes in the background.
                applicationContext.getSharedPreferences("sportmaster_language145", MODE_PRIVATE)
                    .edit()
                    .putString("selection", if (systemLocales.isEmpty) "system" else LanguageText.toSupportedLanguage(systemLocales[0]))
                    .apply()
            } else {
                val stored = applicationContext.getSharedPreferences("sportmaster_language145", MODE_PRIVATE)
                    .getString("selection", "system") ?: "system"
                // A stored value that isSupportedLanguage rejects falls back to "system".
                val selection = if (LanguageText.isSupportedLanguage(stored)) stored else "system"
                // "system" picks AppLocaleList.SYSTEM. Any other key becomes a locale tag wrapped
                // by forTags.
                q_2.k(
                    if ("system" == selection) AppLocaleList.SYSTEM
                    else AppLocaleList.forTags(LanguageText.toLocaleTag(selection))
                )
            }
        } else {
            // Same stored-selection path as the fallback above, for devices below API 33.
            val stored = applicationContext.getSharedPreferences("sportmaster_language145", MODE_PRIVATE)
                .getString("selection", "system") ?: "system"
            val selection = if (LanguageText.isSupportedLanguage(stored)) stored else "system"
            q_2.k(
                if ("system" == selection) AppLocaleList.SYSTEM
                else AppLocaleList.forTags(LanguageText.toLocaleTag(selection))
            )
        }
        // Called only for the instance; the returned value is not kept.
        UpdatePromptManager.getInstance(this)
        // Reading the lock loads its holder class before the startup job runs.
        val backupLock = LocalBackupManager.LOCK
        // Runs before legacy preference migration and before leaseEnabled is set.
        StorageLocationUtils.runSynchronized(
            StartupJob(0, this)
        )
        OwnerPreferences.migrateLegacyPreferences(this)
        synchronized(AppUtils::class.java) {
            AppUtils.leaseEnabled = true
        }
        // The enabled flag keeps a second install from wrapping the handler again. The previous
        // default handler is passed in, so CrashHandler can still reach it.
        if (!ExperienceRenderer.enabled) {
            ExperienceRenderer.enabled = true
            Thread.setDefaultUncaughtExceptionHandler(
                CrashHandler(
                    applicationContext,
                    Thread.getDefaultUncaughtExceptionHandler(),
                )
            )
        }
        // Startup tasks run only when needsConsentAccepted returns false.
        if (!RunShareHelper.needsConsentAccepted(this)) {
            RelayHelpers.runStartupTasks(this)
        }
        // Registered at the end of Application.onCreate, which runs before any activity is
        // created, so every activity reaches the tracker.
        val tracker = ActivityLifecycleTracker()
        registerActivityLifecycleCallbacks(tracker)
    }

}
