package app.task

/** A task posted to a handler, which DispatchingLambda (tag 1) takes back off it. */
interface PostedRunnable : Runnable
