package app.run.queries

import app.run.dao.RunSql

/**
 * Queries over the runs kept on this phone: 4 lists every owner's runs newest first, 5 counts
 * the runs recorded before accounts ("legacy:unclaimed"), which the run screen offers to save.
 */
class GlobalRunQuery<R>(kind: Int) : RunSql<R>(
    if (kind == 5) "SELECT COUNT(*) FROM runs WHERE ownerNamespace = ?" else "SELECT * FROM runs ORDER BY startedAtEpochMs DESC, localId DESC",
    if (kind == 5) listOf(app.achievements.AppSupport.UNCLAIMED_NAMESPACE) else emptyList(),
    if (kind == 5) COUNT else RUNS,
)
