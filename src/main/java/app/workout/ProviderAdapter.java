/*
 * Answers identity queries by building a new SessionManager on the owner session's appContext for
 * every call.
 */
package app.workout;

import app.session.IdentitySource;
import app.session.SessionManager;

public final class ProviderAdapter implements IdentitySource {

  public String getClientEpoch() {
    return new SessionManager(owner.appContext).getClientEpoch();
  }

  public String getToken() {
    return new SessionManager(owner.appContext).getToken();
  }

  public String getPhone() {
    // Despite the method name, the value returned is the manager's instance id.
    return new SessionManager(owner.appContext).getInstanceId();
  }

  public long getUserId() {
    return new SessionManager(owner.appContext).getUserId();
  }
  public final VoiceCoachSession owner;
  public ProviderAdapter(VoiceCoachSession o) { owner = o; }
}
