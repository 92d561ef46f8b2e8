/*
 * Reads a run again by the entity's local id within the owner namespace and returns whatever the
 * DAO finds, which may be null.
 */
package com.example.relay_apk.ui

import com.example.relay_apk.db.AppDatabase
import com.example.relay_apk.db.RunEntity

class RunEntityLookupTask(val database: AppDatabase, val entity: RunEntity, val ownerNamespace: String) { suspend operator fun invoke(): RunEntity? = database.getRunDao().findRun(entity.localId, ownerNamespace) }
