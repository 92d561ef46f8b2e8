// Stand-in for the glasses SDK's custom-command result callback of the link.
package com.qualerix.cxr.link.callbacks;

public interface ICustomCmdCbk {
    void onCustomCmdResult(String cmd, byte[] result);
}
