// Stand-in for the glasses SDK's camera-image callback of the link.
package com.qualerix.cxr.link.callbacks;

public interface IImageStreamCbk {
    void onImageReceived(byte[] imageData);
    void onImageError(int errorCode, String errorMessage);
}
