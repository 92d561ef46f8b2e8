/*
 * Adds no members to EventCallback and only gives it a distinct type.
 */
package app.ui2;

import routeScale.EventCallback;

public final class ViewHostB extends EventCallback {
}
