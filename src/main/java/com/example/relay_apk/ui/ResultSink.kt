package com.example.relay_apk.ui

import com.example.relay_apk.db.RunEntity

/**
 * One page of local run history: the page's runs, the account's other runs (after the last
 * page), the cursor of the next page (started-at time and local id) when more follow, or an error.
 */
class ResultSink(
    @JvmField val pageRuns: List<RunEntity>,
    @JvmField val trailingRuns: List<RunEntity>,
    @JvmField val nextOffset: Long?,
    @JvmField val pageSize: Long?,
    @JvmField val hasMore: Boolean,
    @JvmField val error: String?,
)
