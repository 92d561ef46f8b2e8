/*
 * Turns a token response into a UI task posted to a TicketFragment. A body that parses as a JSON
 * array yields a TicketListRunnable carrying the request fields. A parse failure or an error
 * yields a ViewUpdateTask. Both tasks are posted under requestToken.
 */
package app.workout;

import org.json.JSONArray;
import org.json.JSONException;

import app.ble.ViewUpdateTask;
import app.session.TokenCallback;
import app.ui4.TicketFragment;
import app.ui4.TicketListRunnable;

public final class ResponseCallback implements TokenCallback {
    public Object target;
    public long retryCount;
    public long requestTime;
    public long requestToken;
    public boolean cancelled;

    public synchronized void reset(){ this.target = null; this.retryCount = 0; this.requestTime = 0; this.requestToken = 0; this.cancelled = false; }
    /**
     * target is cast to TicketFragment before parsing, so any other target type throws
     * ClassCastException.
     */
    @Override
    public void onToken(String body){ long rid=requestToken; Object ctx=target; TicketFragment p=(TicketFragment)ctx; try{ JSONArray a=new JSONArray(body); p.postToUi(new TicketListRunnable(this,requestTime,cancelled,a,retryCount),rid);}catch(JSONException ex){ p.postToUi(new ViewUpdateTask(p,requestTime,28),rid);} }
    @Override
    public void onError(String err){ Object ctx=target; TicketFragment p=(TicketFragment)ctx; p.postToUi(new ViewUpdateTask(p,requestTime,28),requestToken); }
}
