package app.analytics

/** Key of the analytics component that notification events would be logged to. */
interface AnalyticsBridge
