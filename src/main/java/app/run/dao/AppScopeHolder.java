package app.run.dao;

import app.coach2.CoachUtils;

public abstract class AppScopeHolder {

    /** Process-wide coroutine scope, created once when this class is loaded. */
    public static final f4.c_2 APP_SCOPE;

    static {
        a4.m0_2 job = a4.x_2.d();
        h4.e_2 defaultScheduler = a4.F_2.a;
        // Every user of APP_SCOPE shares this one context and its job.
        APP_SCOPE = a4.x_2.b(CoachUtils.plusContext(job, h4.d_2.c));
    }

}
