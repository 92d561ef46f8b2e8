// Stand-in for the glasses SDK's session-state callback of the link.
package com.qualerix.cxr.link.callbacks;

import com.qualerix.cxr.link.utils.CxrDefs;

public interface ICXRSessionCbk {
    void onSessionAvailable(CxrDefs.CXRSessionReason reason);
    void onSessionUnavailable(CxrDefs.CXRSessionReason reason);
    void onSessionStart(CxrDefs.CXRSessionReason reason);
    void onSessionPause(CxrDefs.CXRSessionReason reason);
}
