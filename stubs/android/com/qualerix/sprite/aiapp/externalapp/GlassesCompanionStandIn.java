// Stand-in for the glasses companion app's media-stream service (the other end of IMediaStreamService): paired glasses that take the HUD view and report their status.
package com.qualerix.sprite.aiapp.externalapp;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The companion app with one pair of glasses. A link client binds it with the action
 * "com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE"; the glasses report that they are
 * connected as soon as a status callback registers, keep the custom view the app opens and
 * updates and the icons it sets, and answer a device-info request with their battery.
 */
public class GlassesCompanionStandIn extends IMediaStreamService.Stub {
    public static final String ACTION = "com.qualerix.sprite.aiapp.externalapp.MEDIA_STREAM_SERVICE";

    public boolean glassesConnected = true;
    public int batteryLevel = 80;
    public boolean charging;
    public int sdkVersion;
    private IDeviceStatusCallback statusCallback;
    private ICustomViewCallback viewCallback;
    private boolean viewOpen;
    private String viewData;
    private String icons;

    @Override public String getServiceVersion() { return "stand-in"; }
    @Override public int getServiceVersionCode() { return 10110000; }
    @Override public void uploadAndInstallApk(String fileName, ParcelFileDescriptor apk, IGlassAppCallback callback) { }
    @Override public void openApp(String packageName, String activityName, IGlassAppCallback callback) { }
    @Override public void queryGlassAppInstalled(String packageName, IGlassAppCallback callback) { }
    @Override public void stopApp(String packageName, IGlassAppCallback callback) { }
    @Override public void uninstallApp(String packageName, IGlassAppCallback callback) { }
    @Override public boolean interruptAiWake(boolean interrupt) { return false; }
    @Override public boolean sendExit(boolean playSound) { return false; }
    @Override public void sendSdkVersion(int version) { sdkVersion = version; }

    @Override
    public boolean registerDeviceStatusCallback(IDeviceStatusCallback callback) throws RemoteException {
        statusCallback = callback;
        callback.onDeviceConnectChanged(glassesConnected);
        return true;
    }

    @Override public boolean unregisterDeviceStatusCallback(IDeviceStatusCallback callback) {
        if (statusCallback == callback) statusCallback = null;
        return true;
    }

    @Override public boolean registerAudioCallback(IAudioStreamCallback callback) { return true; }
    @Override public boolean unregisterAudioCallback(IAudioStreamCallback callback) { return true; }
    @Override public boolean registerImageCallback(IImageStreamCallback callback) { return true; }
    @Override public boolean unregisterImageCallback(IImageStreamCallback callback) { return true; }

    @Override public boolean registerCustomViewCallback(ICustomViewCallback callback) {
        viewCallback = callback;
        return true;
    }

    @Override public boolean unregisterCustomViewCallback(ICustomViewCallback callback) {
        if (viewCallback == callback) viewCallback = null;
        return true;
    }

    @Override public boolean registerCustomCmdCallback(ICustomCmdCallback callback) { return true; }
    @Override public boolean unregisterCustomCmdCallback(ICustomCmdCallback callback) { return true; }
    @Override public boolean registAiEventCallback(IAiEventCallback callback) { return true; }
    @Override public boolean unregistAiEventCallback(IAiEventCallback callback) { return true; }

    @Override public boolean isCustomViewOpened() { return viewOpen; }

    /** The glasses show the view only while they are connected. */
    @Override
    public boolean openCustomView(String data) throws RemoteException {
        if (!glassesConnected) return false;
        viewOpen = true;
        viewData = data;
        if (viewCallback != null) viewCallback.onCustomViewOpened();
        return true;
    }

    @Override
    public boolean updateCustomView(String data) throws RemoteException {
        if (!glassesConnected || !viewOpen) return false;
        viewData = data;
        if (viewCallback != null) viewCallback.onCustomViewUpdated();
        return true;
    }

    @Override
    public boolean closeCustomView() throws RemoteException {
        if (!viewOpen) return false;
        viewOpen = false;
        if (viewCallback != null) viewCallback.onCustomViewClosed();
        return true;
    }

    /** The glasses keep the icons (such as the route map) the app hands them while connected. */
    @Override
    public boolean setIcons(String iconData) {
        if (!glassesConnected) return false;
        icons = iconData;
        return true;
    }

    @Override public String getCurrentIcons() { return icons; }
    @Override public String getCurrentCustomViewData() { return viewOpen ? viewData : null; }
    @Override public int sendCustomCmd(String cmd, byte[] payload) { return -1; }
    @Override public int sendCustomCmdStream(String cmd, byte[] payload, byte[] stream) { return -1; }
    @Override public boolean takePhoto(int width, int height, int quality) { return false; }
    @Override public boolean startAudioStream(int codec) { return false; }
    @Override public boolean stopAudioStream() { return false; }
    @Override public boolean isDeviceConnected() { return glassesConnected; }
    @Override public boolean getWearingSwitch() { return true; }

    /** The glasses answer with their battery through the status callback. */
    @Override
    public void getDeviceInfo() throws RemoteException {
        if (statusCallback == null || !glassesConnected) return;
        try {
            statusCallback.onDeviceInfoNotifiy(new JSONObject().put("batteryLevel", batteryLevel)
                    .put("ischarging", charging).put("screenOn", true).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public boolean setBrightness(int level) { return glassesConnected; }
    @Override public boolean setVolume(int level) { return glassesConnected; }
}
