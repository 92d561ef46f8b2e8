// Stand-in for the glasses SDK's custom-view (HUD) callback of the link.
package com.qualerix.cxr.link.callbacks;

public interface ICustomViewCbk {
    void onCustomViewOpened();
    void onCustomViewUpdated();
    void onCustomViewError(int errorCode, String errorMessage);
    void onCustomViewIconsSent();
    void onCustomViewClosed();
}
