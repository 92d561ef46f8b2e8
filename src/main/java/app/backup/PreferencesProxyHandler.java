/*
 * Serves as the InvocationHandler behind the preference proxies made in OwnerPreferences. With
 * kind 0 it wraps a SharedPreferences: calls are forwarded, except edit(), which returns an Editor
 * proxy backed by a kind-1 handler. With any other kind it wraps an Editor. Chained calls stay on
 * the proxy, and both apply() and commit() become a synchronous commit that runs only while
 * AppUtils grants a data lease.
 */
package app.backup;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class PreferencesProxyHandler implements InvocationHandler {
    public final int kind;
    public final Object target;

    public PreferencesProxyHandler(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Any kind other than 0 falls to default and treats the target as an Editor.
        switch (this.kind) {
            default:
                final String name = method.getName();
                final boolean equals = "apply".equals(name);
                final SharedPreferences.Editor editor = (SharedPreferences.Editor)this.target;
                // Failures inside forwarded methods surface as InvocationTargetException from
                // Method.invoke.
                if ((!equals && !"commit".equals(name))) {
                    final Object result = method.invoke(editor, args);
                    // Keep chained calls on the proxy
                    if (result == editor) {
                        return proxy;
                    }
                    return result;
                }
                else {
                    // apply() is turned into a synchronous commit
                    boolean commit = false;
                    // Without a lease nothing is written, so commit() returns false and apply()
                    // returns null. The lease is released in finally even if commit throws.
                    if (AppUtils.tryAcquireDataLease()) {
                        try {
                            commit = editor.commit();
                            return "commit".equals(name) ? commit : null;
                        }
                        finally {
                            AppUtils.releaseDataLease();
                        }
                    }
                    return "commit".equals(name) ? commit : null;
                }
            case 0:
                if (!"edit".equals(method.getName())) {
                    return method.invoke(this.target, args);
                }
                final Object newEditor = ((SharedPreferences)this.target).edit();
                // Each edit() call makes a fresh Editor from the real preferences and a new proxy
                // around it.
                return Proxy.newProxyInstance(SharedPreferences.Editor.class.getClassLoader(), new Class[] { SharedPreferences.Editor.class }, new PreferencesProxyHandler(1, newEditor));
        }
    }
}
