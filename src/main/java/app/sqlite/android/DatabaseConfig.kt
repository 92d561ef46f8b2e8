package app.sqlite.android

import android.content.Context
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

/**
 * The platform SQLite helper of a named database; noBackupDirectory keeps the file out of backups.
 * The served sqlite-framework does the work.
 */
class DatabaseConfig(
    context: Context,
    name: String?,
    callback: SupportSQLiteOpenHelper.Callback,
    noBackupDirectory: Boolean,
    allowDataLossOnRecovery: Boolean,
) : SupportSQLiteOpenHelper by FrameworkSQLiteOpenHelperFactory().create(
    SupportSQLiteOpenHelper.Configuration.builder(context)
        .name(name)
        .callback(callback)
        .noBackupDirectory(noBackupDirectory)
        .allowDataLossOnRecovery(allowDataLossOnRecovery)
        .build()
)
