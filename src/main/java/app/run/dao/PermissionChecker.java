/*
 * Pairs a Context with a permission string, and the two constructors differ only in argument
 * order. isDenied builds a fresh SessionManager on every call and negates AppSupport.isCurrentUser
 * for that permission.
 */
package app.run.dao;

import android.content.Context;

import app.achievements.AppSupport;

import app.session.SessionManager;

public final class PermissionChecker {
    public final Context context;
    public final String permission;

    public PermissionChecker(Context context, String permission) {
        this.context   = context;
        this.permission = permission;
    }

    public PermissionChecker(String permission, Context context) {
        this.permission = permission;
        this.context   = context;
    }

    public boolean isDenied() {
        return !AppSupport.isCurrentUser(new SessionManager(context), permission);
    }
}
