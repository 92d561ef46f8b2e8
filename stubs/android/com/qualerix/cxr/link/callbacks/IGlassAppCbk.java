// Stand-in for the glasses SDK's glasses-app (install, open, stop) callback of the link.
package com.qualerix.cxr.link.callbacks;

public interface IGlassAppCbk {
    void onInstallAppResult(boolean success);
    void onUnInstallAppResult(boolean success);
    void onOpenAppResult(boolean success);
    void onQueryAppResult(boolean installed);
    void onStopAppResult(boolean success);
    void onGlassAppResume(boolean resume);
}
