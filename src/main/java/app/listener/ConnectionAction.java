package app.listener;

import kotlin.jvm.functions.Function1;

/** Work run on a database connection (P) yielding R, as Room's connection lambdas are. */
public interface ConnectionAction<P, R> extends Function1<P, R> {
}
