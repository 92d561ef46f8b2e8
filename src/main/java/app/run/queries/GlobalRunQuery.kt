package app.run.queries

import app.run.dao.RunSql

/** Queries over the runs of every owner: 4 lists them newest first, 5 counts them. */
class GlobalRunQuery<R>(kind: Int) : RunSql<R>(
    if (kind == 5) "SELECT COUNT(*) FROM runs" else "SELECT * FROM runs ORDER BY startedAtEpochMs DESC, localId DESC",
    emptyList(),
    if (kind == 5) COUNT else RUNS,
)
