/*
 * Static pass-through wrappers for SQLiteDatabase.execPerConnectionSQL and
 * EditorInfo.setInitialSurroundingSubText. The latter always uses a start offset of 0.
 */
package app.db

import android.database.sqlite.SQLiteDatabase
import android.view.inputmethod.EditorInfo

object SqlInputUtils {
    @JvmStatic
    fun execPerConnectionSql(db: SQLiteDatabase, sql: String, args: Array<Any?>?) = db.execPerConnectionSQL(sql, args)

    @JvmStatic
    fun setSurroundingSubText(info: EditorInfo, sequence: CharSequence) = info.setInitialSurroundingSubText(sequence, 0)
}
