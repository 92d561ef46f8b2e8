package app.results

import app.di.StorageLocationUtils

/** The contract that reads a key's result and the callback that receives it. */
class ResultEntry<O>(
    @JvmField val contract: StorageLocationUtils,
    @JvmField val callback: ResultCallback2<O>,
)
