package com.example.relay_apk.ui;

import java.util.List;

/**
 * One page of the signed-in user's runs that the leaderboard left out: whether the user takes
 * part publicly, the verdicts (app.ui4.BindingResult) and the cursor of the next page, null on
 * the last one.
 */
public final class CountdownState {
    public boolean privacyOptedIn;
    public List items;
    public Long nextCursor;

    /**
     * As a run's pending pause request (RunDialogClick): the request it answers, the id sent as
     * pause_request_id, and whether the speed was known when it was made.
     */
    public Object session;
    public String requestId;
    public boolean speedKnown;
}
