package app.coach

/** GuidePlan's event builder names the stored transport event EventRecord. */
typealias EventRecord = EventData
