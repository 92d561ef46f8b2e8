// Stand-in for the binder interface IMediaStreamService: the glasses companion app's media-stream service, which the link client binds to (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMediaStreamService extends IInterface {
    String getServiceVersion() throws RemoteException;
    int getServiceVersionCode() throws RemoteException;
    void uploadAndInstallApk(String fileName, android.os.ParcelFileDescriptor apk, IGlassAppCallback callback) throws RemoteException;
    void openApp(String packageName, String activityName, IGlassAppCallback callback) throws RemoteException;
    void queryGlassAppInstalled(String packageName, IGlassAppCallback callback) throws RemoteException;
    void stopApp(String packageName, IGlassAppCallback callback) throws RemoteException;
    void uninstallApp(String packageName, IGlassAppCallback callback) throws RemoteException;
    boolean interruptAiWake(boolean interrupt) throws RemoteException;
    boolean sendExit(boolean playSound) throws RemoteException;
    void sendSdkVersion(int version) throws RemoteException;
    boolean registerDeviceStatusCallback(IDeviceStatusCallback callback) throws RemoteException;
    boolean unregisterDeviceStatusCallback(IDeviceStatusCallback callback) throws RemoteException;
    boolean registerAudioCallback(IAudioStreamCallback callback) throws RemoteException;
    boolean unregisterAudioCallback(IAudioStreamCallback callback) throws RemoteException;
    boolean registerImageCallback(IImageStreamCallback callback) throws RemoteException;
    boolean unregisterImageCallback(IImageStreamCallback callback) throws RemoteException;
    boolean registerCustomViewCallback(ICustomViewCallback callback) throws RemoteException;
    boolean unregisterCustomViewCallback(ICustomViewCallback callback) throws RemoteException;
    boolean registerCustomCmdCallback(ICustomCmdCallback callback) throws RemoteException;
    boolean unregisterCustomCmdCallback(ICustomCmdCallback callback) throws RemoteException;
    boolean registAiEventCallback(IAiEventCallback callback) throws RemoteException;
    boolean unregistAiEventCallback(IAiEventCallback callback) throws RemoteException;
    boolean isCustomViewOpened() throws RemoteException;
    boolean openCustomView(String viewData) throws RemoteException;
    boolean updateCustomView(String viewData) throws RemoteException;
    boolean closeCustomView() throws RemoteException;
    boolean setIcons(String iconData) throws RemoteException;
    String getCurrentIcons() throws RemoteException;
    String getCurrentCustomViewData() throws RemoteException;
    int sendCustomCmd(String cmd, byte[] payload) throws RemoteException;
    int sendCustomCmdStream(String cmd, byte[] payload, byte[] stream) throws RemoteException;
    boolean takePhoto(int width, int height, int quality) throws RemoteException;
    boolean startAudioStream(int codec) throws RemoteException;
    boolean stopAudioStream() throws RemoteException;
    boolean isDeviceConnected() throws RemoteException;
    boolean getWearingSwitch() throws RemoteException;
    void getDeviceInfo() throws RemoteException;
    boolean setBrightness(int level) throws RemoteException;
    boolean setVolume(int level) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one overrides no onTransact, so a call sent from another
     * process reaches only Binder's default handling and none of the service methods runs.
     */
    abstract class Stub extends Binder implements IMediaStreamService {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IMediaStreamService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, so a service in another process cannot be
         * used; AIDL-generated code wraps such a binder in a Proxy.
         */
        public static IMediaStreamService asInterface(IBinder binder) {
            return binder == null ? null : (IMediaStreamService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
