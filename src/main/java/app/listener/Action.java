package app.listener;

import kotlin.jvm.functions.Function0;

/** A deferred piece of work run by invoke(), as a Kotlin () -> Unit lambda is. */
public interface Action extends Function0<Object> {
}
