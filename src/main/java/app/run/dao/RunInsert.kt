/*
 * Inserts a RunEntity through RunDao2's insert, returning its Long result.
 */
package app.run.dao

import com.example.relay_apk.db.RunEntity

suspend fun RunDao2.runInsert(run: RunEntity): Long {
    return insert(run)
}
